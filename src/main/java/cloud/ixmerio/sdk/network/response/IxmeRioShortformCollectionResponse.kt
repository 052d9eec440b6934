/*
 * Holds one page of a shortform collection, keeping each short as a raw map until shortsList
 * converts it.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

@Keep
data class IxmeRioShortformCollectionResponse (
    val srn:String?,
    val cursor:String?,
    val hasMore:Boolean,
    val reference:String?,
    @SerializedName("shortsList")
    private val _shortsList:List<Map<String, Any?>>?,
    val title: String?
) {
    /**
     * Recomputed on each read, building a new Gson and reparsing every map.
     */
    val shortsList: List<IxmeRioShortformData>? get() {
        return _shortsList?.mapNotNull {
            val inputData = try {
                GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformData>(
                    JSONObject(it).toString(),
                    object : TypeToken<IxmeRioShortformData>() {}.type
                )
            }catch (e:Exception){
                // A map that fails to parse becomes null, which mapNotNull drops instead of
                // failing the list.
                null
            } as IxmeRioShortformData?
            inputData?.copy(json = JSONObject(it))
        }
    }
}

/*
 * Holds one short and its raw JSON.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import org.json.JSONObject
import java.util.Locale

@Keep
data class IxmeRioShortformData(
    val shortsId: String?,
    val srn: String?,
    val activity: IxmeRioShortformActivity?,
    val cards: List<IxmeRioShortformCardData>?,
    val shortsDetail: IxmeRioShortformDetailData?,
    val shortsType: String?,
    val json: JSONObject? = null
) {
    /**
     * Taken from the first card; null when cards is null or empty.
     */
    val playerType: IxmeRioShortformCardType? get() {
        return cards?.firstOrNull()?.playerType
    }
    
    /**
     * Matches "empty" in any case via the root locale; a null type yields false.
     */
    fun isEmpty(): Boolean {
        return shortsType?.lowercase(Locale.ROOT) == "empty"
    }
}

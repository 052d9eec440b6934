/*
 * Holds the query for a shortform collection as a Parcelable value and converts it into the
 * network request for that collection.
 */
package cloud.ixmerio.sdk.shorts

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import kotlinx.parcelize.Parcelize

/**
 * Every property is optional or defaulted, so an empty instance is valid and yields a request with
 * all fields null and shuffle false.
 */
@Keep
@Parcelize
data class IxmeRioShortformCollectionData(
    var shortsId : String? = null,
    var shortsCollectionId : String? = null,
    var tags : List<String>? = null,
    var tagSearchOperator : IxmeRioShortformTagSearchOperator? = null,
    var brands : List<String>? = null,
    var skus : List<String>? = null,
    var shuffle : Boolean = false,
    var referrer : String? = null
) : Parcelable {

    /**
     * Copies every property except referrer, using values current at call time since all
     * properties are vars.
     */
    internal fun toRequest() : IxmeRioShortformCollectionRequest {
        return IxmeRioShortformCollectionRequest(
            shortsId = shortsId,
            shortsCollectionId = shortsCollectionId,
            tags = tags,
            tagSearchOperator = tagSearchOperator,
            brands = brands,
            skus = skus,
            shuffle = shuffle
        )
    }

}

/*
 * Holds a related-shorts query that can travel in a Bundle as a Parcelable and becomes a network
 * request through toRequest.
 */
package cloud.ixmerio.sdk.shorts

import android.os.Parcelable
import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.request.IxmeRioShortformRelatedRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import kotlinx.parcelize.Parcelize

/**
 * The query for shorts related to a product or page: the detail player and the preview fetch
 * their list with it.
 */
@Keep
@Parcelize
open class IxmeRioShortformRelatedData(
    val shortsId: String? = null,
    val productId: String? = null,
    val customerProductId: String? = null,
    val name: String? = null,
    val skus: List<String>? = null,
    val url: String? = null,
    val tags: List<String>? = null,
    val tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    val brands: List<String>? = null,
    val shuffle: Boolean = false,
    val referrer: String? = null
) : Parcelable {

    /**
     * Copies every field except referrer, so referrer never reaches the request. shuffle is sent
     * as false when the caller left it out.
     */
    internal fun toRequest(): IxmeRioShortformRelatedRequest = IxmeRioShortformRelatedRequest(
        shortsId = shortsId,
        productId = productId,
        customerProductId = customerProductId,
        name = name,
        skus = skus,
        url = url,
        tags = tags,
        tagSearchOperator = tagSearchOperator,
        brands = brands,
        shuffle = shuffle
    )
}

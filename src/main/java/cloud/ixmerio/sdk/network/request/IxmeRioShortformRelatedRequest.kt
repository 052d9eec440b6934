/*
 * Bundles optional lookup criteria, such as ids, name, SKUs, URL, tags with a search operator,
 * brands, flags and a count. Every field defaults to null, so callers pass only the criteria they
 * set.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformRelatedRequest(
    val shortsId: String? = null,
    val productId: String? = null,
    val customerProductId: String? = null,
    val name: String? = null,
    val skus: List<String>? = null,
    val url: String? = null,
    val tags: List<String>? = null,
    val tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    val brands: List<String>? = null,
    val detailInfo: Boolean? = null,
    val finite: Boolean? = null,
    val shuffle:Boolean? = null,
    val reference: String? = null,
    val count: Int? = null
)

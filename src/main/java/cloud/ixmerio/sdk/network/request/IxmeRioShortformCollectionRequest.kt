/*
 * Builds the request for a shortform collection, with every field nullable and defaulting to null,
 * so callers set only the filters they need.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformCollectionRequest(
    val shortsId: String? = null,
    val shortsCollectionId: String? = null,
    val tags: List<String>? = null,
    val tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    val brands: List<String>? = null,
    val skus: List<String>? = null,
    val finite: Boolean? = null,
    val shuffle: Boolean? = null,
    val reference: String? = null,
    val count: Int? = null,
    val webp: Boolean? = null
)

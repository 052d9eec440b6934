/*
 * Describes a short's detail content; productCount is a non-null Long, separate from the optional
 * products list.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformDetailData(
    val brand: IxmeRioShortformBrand?,
    val description: String?,
    val productBanner: IxmeRioShortformProductBanner?,
    val productCount: Long,
    val products: List<IxmeRioShortformProductData>?,
    val tags: List<String>?,
    val title: String?
)

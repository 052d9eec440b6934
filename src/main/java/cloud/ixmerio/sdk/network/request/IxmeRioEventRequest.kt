package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/** Body of a conversion event. */
@Keep
data class IxmeRioEventRequest(
    val product: List<IxmeRioEventProduct>?,
    val anonymousId: String?,
    val context: String?,
    val orderId: String?,
    val referrer: String?,
    val type: String?,
    val userId: String?,
    val platform: String?,
    val sdkType: String?,
    val sendAt: Long,
    val ceId: String?,
    val adIdentifier: String?,
)

/** One purchased product of a conversion event. */
@Keep
data class IxmeRioEventProduct(
    val productId: String?,
    val customerProductId: String?,
    val sku: String?,
    val url: String?,
    val purchaseQuantity: Int?,
    val purchaseUnitPrice: Double?,
)

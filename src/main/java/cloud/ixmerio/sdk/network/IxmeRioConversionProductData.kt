/*
 * One purchased product of a conversion, copied field for field into the request product type.
 */
package cloud.ixmerio.sdk.network

import androidx.annotation.Keep

import cloud.ixmerio.sdk.network.request.IxmeRioEventProduct

@Keep
data class IxmeRioConversionProductData(
    val productId:String? = null,
    val customerProductId:String? = null,
    val sku:String? = null,
    val url:String? = null,
    val purchaseQuantity:Int? = 0,
    val purchaseUnitPrice:Double? = 0.0,
){
    /**
     * Invoked per product when a conversion is sent; omitted quantity and price arrive as zero,
     * explicit nulls stay null.
     */
    fun toRequest():IxmeRioEventProduct {
        return IxmeRioEventProduct(
            productId = productId,
            customerProductId = customerProductId,
            sku = sku,
            url = url,
            purchaseQuantity = purchaseQuantity,
            purchaseUnitPrice = purchaseUnitPrice
        )
    }
}

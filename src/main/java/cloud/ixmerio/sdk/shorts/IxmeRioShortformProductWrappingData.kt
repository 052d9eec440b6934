/*
 * Pairs a shortform identifier with product data; either side may be null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData

@Keep
data class IxmeRioShortformProductWrappingData (
    val shorts : IxmeRioShortformIdentifier?,
    val product : IxmeRioShortformProductData?
)

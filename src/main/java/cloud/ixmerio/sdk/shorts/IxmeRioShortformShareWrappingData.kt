package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * @exclude
 * @suppress
 */
@Keep
data class IxmeRioShortformShareWrappingData(
    val shorts: IxmeRioShortformData?,
    val url: String?
)

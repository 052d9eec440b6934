/*
 * Pairs an optional shortform API endpoint with optional SDK settings.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformConfig (
    val shortformApiEndpoint: String?,
    val sdk: IxmeRioShortformSDKConfig?
)

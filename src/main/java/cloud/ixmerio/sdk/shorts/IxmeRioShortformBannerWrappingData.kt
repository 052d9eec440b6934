/*
 * Immutable holder pairing an optional shorts identifier with an optional scheme string.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformBannerWrappingData(
    val shorts: IxmeRioShortformIdentifier?,
    val scheme: String?
)

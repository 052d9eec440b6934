package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * @exclude
 * @suppress
 */
@Keep
data class IxmeRioShortformReceiveSetVideoSeekTime(
    val videoUrl: String?,
    val seekTime: Double
)

/*
 * Carries a mute flag for a video URL, which may be null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformReceiveSetVideoMute (
    val videoUrl: String?,
    val mute : Boolean
)

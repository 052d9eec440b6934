/*
 * Carries a pause flag for a video URL, which may be null.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformReceiveSetVideoPause (
    val videoUrl: String?,
    val pause : Boolean
)

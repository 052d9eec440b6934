/*
 * Holds a video's paused flag with its nullable srn and URL.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoPaused(
    val srn: String?,
    val videoUrl: String?,
    val paused: Boolean,
) : IxmeRioShortformBaseMessage()

/*
 * Holds a video's muted flag with its nullable srn and URL.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoMuted(
    val srn: String?,
    val videoUrl: String?,
    val muted: Boolean,
) : IxmeRioShortformBaseMessage()

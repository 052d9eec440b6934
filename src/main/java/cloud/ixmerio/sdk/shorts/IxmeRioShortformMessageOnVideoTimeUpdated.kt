/*
 * Holds a video's current playback time with its nullable srn and URL.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoTimeUpdated(
    val srn: String?,
    val videoUrl: String?,
    val currentTime: Double
) : IxmeRioShortformBaseMessage()

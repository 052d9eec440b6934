/*
 * Holds a video's duration together with its nullable srn and URL.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoDurationChanged (
    val srn: String?,
    val videoUrl: String?,
    val duration: Double
) : IxmeRioShortformBaseMessage()

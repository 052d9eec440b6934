/*
 * Holds the nullable srn and URL of a video that looped.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageOnVideoLooped(
    val srn: String?,
    val videoUrl: String?,
) : IxmeRioShortformBaseMessage()

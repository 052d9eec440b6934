/*
 * Seek payload carrying a srn, a YouTube id and a target, all nullable.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformYoutubeMessageSdkYtpSeekTo(
    val srn: String?,
    val youtubeId: String?,
    val target: Double?
) : IxmeRioShortformBaseMessage()

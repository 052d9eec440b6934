/*
 * Message payload pairing a srn with a YouTube id, both nullable.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
internal data class IxmeRioShortformYoutubeBaseMessage(
    val srn: String?,
    val youtubeId: String?
) : IxmeRioShortformBaseMessage()

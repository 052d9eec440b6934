/*
 * Holds a single nullable URL as a shortform preview request message.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageRequestShortformPreview(
    val url: String?,
) : IxmeRioShortformBaseMessage()

/*
 * Holds a single nullable template string as a shortform message.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageTemplateInNative(
    val template: String?,
) : IxmeRioShortformBaseMessage()

/*
 * Holds a single non-null integer height as a shortform message.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageSetChatListMarginBottom(
    val height: Int
) : IxmeRioShortformBaseMessage()

/*
 * Carries the text of a shortform comment as a base-message subtype.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageWriteShortformComment(
    val content: String
): IxmeRioShortformBaseMessage()

package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * Which short a product or banner tap came from; read from the `shorts` field of the detail
 * page's message and handed to the host's listeners.
 */
@Keep
data class IxmeRioShortformIdentifier(
    val shortsId: String?,
    val srn: String?
)

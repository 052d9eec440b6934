/*
 * Holds whether the player is shown, alongside a nullable srn.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessagePlayerShown(
    val srn: String?,
    val isShown: Boolean
) : IxmeRioShortformBaseMessage()

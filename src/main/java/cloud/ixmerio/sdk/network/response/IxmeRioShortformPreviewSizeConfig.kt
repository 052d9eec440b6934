/*
 * Carries four nullable integers for the top, bottom, left and right edges.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformPreviewSizeConfig(
    val top: Int?,
    val bottom: Int?,
    val left: Int?,
    val right: Int?
)

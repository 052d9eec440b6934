/*
 * One clip of a card, bounded by from and to, with an optional title.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformClip (
    val from: Int,
    val title: String?,
    val to: Int,
)

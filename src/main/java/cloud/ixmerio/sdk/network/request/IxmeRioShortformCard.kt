/*
 * Describes one card, with an optional type, its source, video id and clips.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCard(
    val cardType: String?,
    val source: String,
    val videoId: String,
    val clips: List<IxmeRioClip>
)

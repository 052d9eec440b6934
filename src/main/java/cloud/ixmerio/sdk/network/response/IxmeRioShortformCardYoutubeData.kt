/*
 * External video fields for a YouTube card, built by toYoutube.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCardYoutubeData(
    val externalVideoUrl: String?,
    val externalVideoId: String?,
    val externalVideoThumbnail : String?
)

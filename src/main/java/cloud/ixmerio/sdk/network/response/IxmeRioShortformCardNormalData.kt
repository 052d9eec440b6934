/*
 * Playback data for a normal card. Both screenshot URLs are private and reachable only through
 * poster.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCardNormalData(
    val clips: List<IxmeRioShortformClip>?,
    val duration: Long,
    val previewVideoUrl: String?,
    private val screenshotUrl: String?,
    private val specifiedScreenshotUrl: String?,
    val source: String?,
    val videoId: String?,
    val videoUrl: String?,
    val width: Int,
    val height: Int,
) {
    /**
     * Falls back to specifiedScreenshotUrl only when screenshotUrl is null, so an empty
     * screenshotUrl still wins.
     */
    val poster get() = screenshotUrl ?: specifiedScreenshotUrl
}

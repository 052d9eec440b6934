/*
 * Holds one shortform card with fields for two player kinds and splits it into a typed view chosen
 * by playerType. toNormal and toYoutube each return a narrower data object only when playerType
 * matches, and otherwise return null. A null playerType or any other value therefore gives null
 * from both, so callers check isNormal or isYoutube first or handle the null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformCardData (
    val playerType: IxmeRioShortformCardType?,
    private val cardType: String?,
    private val clips: List<IxmeRioShortformClip>?,
    private val duration: Long,
    private val previewVideoUrl: String?,
    private val screenshotUrl: String?,
    private val specifiedScreenshotUrl: String?,
    private val source: String?,
    private val videoId: String?,
    private val videoUrl: String?,
    private val width: Int,
    private val height: Int,
    private val externalVideoUrl: String?,
    private val externalVideoId : String?,
    private val externalVideoThumbnail : String?,
){
    val isNormal :Boolean
        get() = playerType == IxmeRioShortformCardType.NORMAL

    val isYoutube :Boolean
        get() = playerType == IxmeRioShortformCardType.YOUTUBE
    /**
     * Copies the ten playback fields. cardType and the three external fields are dropped.
     */
    fun toNormal() : IxmeRioShortformCardNormalData? {
        if (playerType != IxmeRioShortformCardType.NORMAL) return null
        return IxmeRioShortformCardNormalData(
            clips = clips,
            duration = duration,
            previewVideoUrl = previewVideoUrl,
            screenshotUrl = screenshotUrl,
            specifiedScreenshotUrl = specifiedScreenshotUrl,
            source = source,
            videoId = videoId,
            videoUrl = videoUrl,
            width = width,
            height = height
        )
    }
    /**
     * Carries only the three external fields. For example, a NORMAL card returns null here.
     */
    fun toYoutube() : IxmeRioShortformCardYoutubeData? {
        if (playerType != IxmeRioShortformCardType.YOUTUBE) return null
        return IxmeRioShortformCardYoutubeData(
            externalVideoUrl = externalVideoUrl,
            externalVideoId = externalVideoId,
            externalVideoThumbnail = externalVideoThumbnail
        )
    }
}

/*
 * Live player response with campaign data, live and preview URLs, and an aspect ratio string from
 * which orientation is derived.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * 라이브 비디오 플레이어 정보 응답.
 */
@Keep
data class IxmeRioPlayerLiveResponse(
    val campaignId: Int?,
    val campaignStatus: IxmeRioPlayerCampaignStatus?,
    val activityType: String?,
    val liveUrl: String?,
    val previewLiveUrl: String?,
    val videoAspectRatio: String?,
    val startHorizontalViewOnLandscapeVideo: Boolean?,
) {

    /**
     * [videoAspectRatio]("가로:세로")로 영상 방향을 판단한다. 형식이 맞지 않으면 `null`
     */
    val orientation: IxmeRioPlayerLiveOrientation?
        get() {
            // Non-numeric parts are dropped, so "16:9" gives [16, 9] while "16:x" gives [16] and
            // fails the size check.
            val splited = videoAspectRatio?.split(":")?.mapNotNull{
                it.toIntOrNull()
            }?:return null
            if(splited.size != 2) return null
            // Width not above height counts as portrait: "9:16" and "1:1" give PORTRAIT, "16:9"
            // gives LANDSCAPE.
            return if(splited[0]<=splited[1]) IxmeRioPlayerLiveOrientation.PORTRAIT else IxmeRioPlayerLiveOrientation.LANDSCAPE
        }
}

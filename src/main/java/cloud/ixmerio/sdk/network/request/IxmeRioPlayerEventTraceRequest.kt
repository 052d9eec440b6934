package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/** Body of a live-player event trace. */
@Keep
data class IxmeRioPlayerEventTraceRequest(
    val campaignEvents: List<IxmeRioPlayerCampaignEventTraceInfo>,
    val campaignId: Int?,
    val videoToken: String?,
    val activityType: String?,
    val liveStreamEdgeType: String?,
)

/** One event of a live-player trace. */
@Keep
data class IxmeRioPlayerCampaignEventTraceInfo(
    val type: String?,
    val action: String?,
    val label: String?,
    val variables: List<Any?>?,
)

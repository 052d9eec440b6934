/*
 * Campaign event whose equals, hashCode and copy use only campaignId and leave out both body
 * properties.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerCampaignEvent(
    var campaignId: Int? = null,
) {
    var activityType: String? = null
    var liveStreamEdgeType: String? = null
}

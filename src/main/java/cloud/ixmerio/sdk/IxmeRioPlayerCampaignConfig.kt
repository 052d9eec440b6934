/*
 * Holds a mutable campaign id and a stream edge type, which is read from the JSON key
 * streamEdgeType.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IxmeRioPlayerCampaignConfig(
    var campaignId: Int? = null,
    @SerializedName("streamEdgeType") val liveStreamEdgeType: String? = null,
)

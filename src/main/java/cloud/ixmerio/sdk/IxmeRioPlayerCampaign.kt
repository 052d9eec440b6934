/*
 * Pairs a campaign's nullable title with its nullable campaign status.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerCampaignStatus

@Keep
data class IxmeRioPlayerCampaign(
    val title: String?,
    val campaignStatus: IxmeRioPlayerCampaignStatus?,
)

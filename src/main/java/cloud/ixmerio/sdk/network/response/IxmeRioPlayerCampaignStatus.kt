package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/** Stage of a live campaign (JSON `campaignStatus`). */
@Keep
enum class IxmeRioPlayerCampaignStatus { READY, ONAIR, CLOSED }

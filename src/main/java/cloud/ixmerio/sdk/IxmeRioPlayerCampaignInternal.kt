/*
 * Carries chat input settings, campaign info and config maps, a replay flag and an aspect ratio;
 * every field except isReplay may be null.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerCampaignInternal(
    val chatInputPlaceholderText: String?,
    val chatInputSendText: String?,
    val chatInputMaxLength: Int?,
    val campaignInfo: Map<String, Any>?,
    val isReplay: Boolean,
    val videoAspectRatio: String?,
    val configJson: Map<String, Any>?,
)

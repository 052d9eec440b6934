/*
 * Holds a campaign key plus a settable referrer and flag; only campaignKey counts in equals and
 * hashCode.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerData(
    val campaignKey: String,
) {
    var referrer: String? = null
    var keepWindowStateOnPlayExecuted: Boolean = true
}

/*
 * Holds nullable app and SDK version strings as one shortform message.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformMessageSendClientVersion(
    val appVersion: String?,
    val sdkVersion: String?,
) : IxmeRioShortformBaseMessage()

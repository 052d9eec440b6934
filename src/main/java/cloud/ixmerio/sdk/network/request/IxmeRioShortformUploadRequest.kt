/*
 * Wraps shortform data with a status that defaults to OPENED and a startAt time in epoch
 * milliseconds, read when each instance is built.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformUploadRequest(
    val shorts: IxmeRioShortFormData,
    val shortsStatus: IxmeRioShortformStatus = IxmeRioShortformStatus.OPENED,
    val startAt: Long = System.currentTimeMillis()
)

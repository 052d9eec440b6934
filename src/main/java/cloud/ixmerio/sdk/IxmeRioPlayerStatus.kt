/*
 * Reports the isPipMode flag alongside a nullable IxmeRio.PlayerLifecycle value.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerStatus(
    val isPipMode: Boolean,
    val playerLifecycle: IxmeRio.PlayerLifecycle?,
)

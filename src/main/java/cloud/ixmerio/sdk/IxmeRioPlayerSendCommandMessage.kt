/*
 * Pairs an optional command string with a map payload whose values may be null.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerSendCommandMessage(
    val command: String?,
    val payload: Map<String, Any?>
)

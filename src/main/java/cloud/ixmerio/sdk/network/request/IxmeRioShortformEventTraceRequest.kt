/*
 * Builds an event trace payload whose fields are mostly optional, with fixed defaults for env and
 * osType.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * The createdAt default is evaluated at each construction, so each instance gets its own
 * epoch-millisecond timestamp.
 */
@Keep
data class IxmeRioShortformEventTraceRequest(
    val srn: String?,
    val eventName: String?,
    val eventType: String?,
    val eventCategory: String?,
    val createdAt: Long = System.currentTimeMillis(),
    val env: String? = "SDK",
    val osType: String? = "a", // a: android
    val ixmerioSessionId: String? = null,
    val referrer: String? = null,
    val values: List<String>? = null
)

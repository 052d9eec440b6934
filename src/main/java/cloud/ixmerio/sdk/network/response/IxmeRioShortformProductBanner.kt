/*
 * Describes one banner through nullable image URL, scheme, title, trace ID and type strings.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformProductBanner(
    val imageUrl: String?,
    val scheme: String?,
    val title: String?,
    val traceId: String?,
    val type: String?
)

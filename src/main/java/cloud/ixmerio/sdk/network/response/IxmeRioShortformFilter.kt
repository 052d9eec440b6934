/*
 * Holds one filter entry whose type, title and content may each be null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformFilter(
    val type: IxmeRioShortformFilterType?,
    val title: String?,
    val content: String?
)

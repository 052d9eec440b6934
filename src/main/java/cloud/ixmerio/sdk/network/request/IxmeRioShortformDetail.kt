/*
 * Holds the title, description and tag list for a shortform.
 */
package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformDetail(
    val title: String,
    val description: String,
    val tags: List<String>
)

/*
 * Wraps a nullable list of filters, so a missing list differs from an empty one.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformFilterResponse(
    val results: List<IxmeRioShortformFilter>?
)

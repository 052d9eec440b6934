/*
 * Carries a nullable url in a data class that code shrinking keeps intact.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
data class IxmeRioPlayerChangeUser(
    val url: String?,
)

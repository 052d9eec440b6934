/*
 * Carries an upload endpoint and a session secret, and both may be null.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioUploadAvailabilityData(
    val uploadApiEndpoint: String?,
    val sessionSecret: String?
)

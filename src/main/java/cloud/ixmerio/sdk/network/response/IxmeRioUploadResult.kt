/*
 * Wraps the single non-null videoId string of an upload response.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioUploadResult(
    val videoId : String
)

package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/** A clip (seconds from..to) of an uploaded card. */
@Keep
data class IxmeRioClip(
    val from: Int,
    val title: String?,
    val to: Int,
)

package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

/**
 * Headers every SDK request carries; the players also append them to stream URLs as query
 * parameters.
 */
@Keep
object IxmeRioCommonNetwork {
    const val SDK_VERSION = "1.5.9"

    @JvmStatic
    val header: Map<String, String>
        get() = mapOf(
            "x-ixmerio-os-type" to "a",
            "x-ixmerio-sdk-version" to SDK_VERSION,
        )
}

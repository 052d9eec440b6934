package cloud.ixmerio.sdk.common.utils

import androidx.annotation.Keep

/** Kind of the active network link; its name is sent to the player page. */
@Keep
enum class IxmeRioNetworkType {
    WIFI, CELLULAR, ETHERNET, NONE
}

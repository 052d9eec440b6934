package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/** Publication status of an uploaded shortform. */
@Keep
enum class IxmeRioShortformStatus { OPENED, CLOSED }

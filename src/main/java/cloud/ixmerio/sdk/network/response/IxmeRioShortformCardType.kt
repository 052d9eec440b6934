package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/** Player a card plays in (JSON `playerType`). */
@Keep
enum class IxmeRioShortformCardType { NORMAL, YOUTUBE }

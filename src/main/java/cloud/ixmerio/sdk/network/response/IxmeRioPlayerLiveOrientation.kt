package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/** Orientation of a live video, from its aspect ratio. */
@Keep
enum class IxmeRioPlayerLiveOrientation { PORTRAIT, LANDSCAPE }

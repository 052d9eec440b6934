package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/** Kind of a video-edit filter; [content] of the filter is read according to it. */
@Keep
enum class IxmeRioShortformFilterType { IMAGE, SHADER }

package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

/** Corner of the screen a preview popup starts in. */
@Keep
enum class IxmeRioPreviewPositionConfig {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}

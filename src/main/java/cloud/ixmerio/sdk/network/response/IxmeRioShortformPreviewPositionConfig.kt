package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig

/** Preview corner as the server config names it (JSON `previewPosition`). */
@Keep
enum class IxmeRioShortformPreviewPositionConfig(val config: IxmeRioPreviewPositionConfig) {
    TOP_LEFT(IxmeRioPreviewPositionConfig.TOP_LEFT),
    TOP_RIGHT(IxmeRioPreviewPositionConfig.TOP_RIGHT),
    BOTTOM_LEFT(IxmeRioPreviewPositionConfig.BOTTOM_LEFT),
    BOTTOM_RIGHT(IxmeRioPreviewPositionConfig.BOTTOM_RIGHT),
}

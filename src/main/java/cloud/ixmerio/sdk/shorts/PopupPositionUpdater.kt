/*
 * Works as a (PopupWindow?) -> Unit. Each call configures the preview and its close handling, then
 * sizes and places the popup from the preview's dimension ratio. Size and position are written
 * into static IxmeRioBasePreview fields, which is shared state, and window.update then applies
 * them. Without a well-formed ratio nothing is resized or moved.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import android.widget.PopupWindow
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType

/**
 * Configures the preview. When its dimension ratio parses, it writes size and position into the
 * shared IxmeRioBasePreview fields and moves the popup window.
 */
class PopupPositionUpdater(
    private val preview: IxmeRioShortformPreview,
    private val type: IxmeRioShortformCardType,
    private val closeButtonEnabled: Boolean,
    private val radius: Float,
    private val list: List<Pair<String?, String>>,
    private val posterUrl: String?,
    private val externalVideoId: String?,
    private val baseHeight: Int,
    private val baseWidth: Int,
    private val config: IxmeRioPreviewPositionConfig,
    private val leftMargin: Int,
    private val activity: Activity,
    private val topMargin: Int,
    private val view: View,
    private val rightMargin: Int,
    private val bottomMargin: Int,
) : (PopupWindow?) -> Unit {
    override fun invoke(window: PopupWindow?) {
        updatePopupWindow(window)
    }

    private fun updatePopupWindow(window: PopupWindow?) {
        // Inside apply, context is the preview's own context. The lifecycle observer is set only
        // when that context is a LifecycleOwner.
        preview.apply {
            setType(this@PopupPositionUpdater.type)
            useCloseButton(closeButtonEnabled)
            setRadius(this@PopupPositionUpdater.radius)
            start(list, this@PopupPositionUpdater.posterUrl, this@PopupPositionUpdater.externalVideoId)
            if (context is LifecycleOwner) {
                setLifecycleObserver(context as LifecycleOwner)
            }
            setOnCloseListener {
                hidePopup(it)
            }
        }
        preview.getDimensionRatio()?.let { ratio ->
            val splitRatio = ratio.split(":").mapNotNull { it.toIntOrNull() }
            if (splitRatio.count() == 2) {
                //가로세로
                if (splitRatio[0] > splitRatio[1]) { // 가로모드
                    // Integer division truncates: baseHeight 1920 with "16:9" gives 1080. Only the
                    // height changes here, and fixedWidth keeps its earlier value.
                    IxmeRioBasePreview.fixedHeight = baseHeight * splitRatio[1] / splitRatio[0]
                } else { // 세로모드
                    // Example: baseWidth 1080 with "9:16" gives 9720 / 16 = 607. Equal parts also
                    // land here, so "0:0" throws ArithmeticException.
                    IxmeRioBasePreview.fixedWidth = baseWidth * splitRatio[0] / splitRatio[1]
                }

                // Positions are pixels from the screen's top left. Right and bottom placements
                // subtract the fixed size and the margin, e.g. 1080 - 607 - 20 = 453. Any other
                // config keeps the previous position.
                when (config) {
                    IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                        IxmeRioBasePreview.positionX = leftMargin
                        // Top placements start below the status bar.
                        IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + topMargin
                    }

                    IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                        IxmeRioBasePreview.positionX =
                            view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - rightMargin
                        IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + topMargin
                    }

                    IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                        IxmeRioBasePreview.positionX = leftMargin
                        // Bottom placements add the notch height back before subtracting the
                        // bottom margin.
                        IxmeRioBasePreview.positionY =
                            view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - bottomMargin
                    }

                    IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                        IxmeRioBasePreview.positionX =
                            view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - rightMargin
                        IxmeRioBasePreview.positionY =
                            view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - bottomMargin
                    }

                    else -> {}
                }


                // With a null window the shared fields are still updated, but nothing moves.
                window?.update(
                    IxmeRioBasePreview.positionX,
                    IxmeRioBasePreview.positionY,
                    IxmeRioBasePreview.fixedWidth,
                    IxmeRioBasePreview.fixedHeight
                )
            }
        }
    }

    /**
     * Hides through IxmeRioBasePreview, whichever preview asked.
     */
    private fun hidePopup(target: IxmeRioShortformPreview) {
        IxmeRioBasePreview.innerHidePopup()
    }
}

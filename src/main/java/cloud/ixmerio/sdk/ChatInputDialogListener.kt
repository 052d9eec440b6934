/*
 * Converts the chat input dialog's keyboard events into a bottom margin for the chat list, and
 * forwards typed messages to the view model. onShowKeyboard first finds the real screen height,
 * from window metrics on API 30 and later or from real display metrics before that. It then
 * subtracts the dialog's bottom position and a system-bar correction that depends on orientation,
 * OS version, notch, soft navigation and status bar heights. The pixel result is divided by
 * density, truncated to an Int and passed to setChatListMarginBottom.
 */
package cloud.ixmerio.sdk

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getSoftNavigationHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight

class ChatInputDialogListener(private val activity: IxmeRioPlayerActivity) : IxmeRioChatInputDialog.Listener {
    /**
     * The getter builds a new lambda on each read, and every call hands the message to
     * sendChatMessage.
     */
    override val messageCallback: (String) -> Unit
        get() = { message ->
            activity.viewModel.sendChatMessage(message)
        }

    override fun onShowKeyboard(screenHeight: Int, bottomPosition: Int) {
        // This is the app-visible height, which is compared with realScreenHeight in landscape to
        // tell whether the navigation bar takes up the missing space.
        val displayMetricsHeight = activity.resources.displayMetrics.heightPixels
        // Chat list bottom margin in dp, corrected for system bars depending on orientation and OS version
        val marginBottom = activity.resources.displayMetrics.density.let { density ->
            val realScreenHeight: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = activity.windowManager.currentWindowMetrics
                val bounds: Rect = windowMetrics.getBounds()
                bounds.bottom
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                displayMetrics.heightPixels
            }

            debugIxmeRioLog("realScreenHeight=$realScreenHeight,displayMetricsHeight=$displayMetricsHeight, screenHeight=$screenHeight, (displayMetricsHeight-screenHeight)=${displayMetricsHeight - screenHeight}, bottom=$bottomPosition, soft=${activity.getSoftNavigationHeight()}, status=${activity.getStatusBarHeight()}, notch=${activity.getNotchHeight()}")
            val result = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Example: with a real height of 1080, a visible height of 950 and a soft
                // navigation height of 130, the gap equals the bar, so this branch is taken.
                if (realScreenHeight - displayMetricsHeight == activity.getSoftNavigationHeight()) {
                    if (activity.getNotchHeight() > 0) {
                        realScreenHeight - bottomPosition
                    } else {
                        if (activity.getSoftNavigationHeight() < activity.getStatusBarHeight()) {
                            screenHeight - bottomPosition - 0
                        } else {
                            // Example: screenHeight 950, bottom 800 and status 60 give 210 px,
                            // which becomes 105 dp at density 2.0.
                            screenHeight - bottomPosition + activity.getStatusBarHeight()
                        }
                    }
                } else {
                    realScreenHeight - bottomPosition - activity.getStatusBarHeight()
                }
            } else {
                debugIxmeRioLog("Android OS:${Build.VERSION.RELEASE}, SDK_INT:${Build.VERSION.SDK_INT}")
                // In portrait on API 29 and lower, the correction is soft minus status when a soft
                // bar exists, and status otherwise. On newer versions it is 0 with a notch, and
                // status otherwise.
                val (height, bottom) =  if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
                    IxmeRio.logInternal("IxmeRioLogType.APP", "realScreenHeight=$realScreenHeight,displayMetricsHeight=$displayMetricsHeight, screenHeight=$screenHeight, bottom=$bottomPosition, soft=${activity.getSoftNavigationHeight()}, status=${activity.getStatusBarHeight()}, notch=${activity.getNotchHeight()}")
                    if (activity.getSoftNavigationHeight() > 0) {
                        screenHeight - bottomPosition to activity.getSoftNavigationHeight() - activity.getStatusBarHeight()
                    } else {
                        screenHeight - bottomPosition to activity.getStatusBarHeight()
                    }
                } else {
                    if (activity.getNotchHeight()>0) {
                        screenHeight - bottomPosition to 0
                    } else {
                        screenHeight - bottomPosition to activity.getStatusBarHeight()
                    }
                }
                // Example: screenHeight 2000, bottom 1500 and correction 80 give 420 px.
                height - bottom
            }
            // Dividing by the Float density and then calling toInt truncates toward zero, so 210.9
            // becomes 210.
            result / density
        }.toInt()
        activity.viewModel.setChatListMarginBottom(marginBottom)
    }
}

/*
 * Runs when the preview is hidden. It looks up the data at the player's current index, reports
 * PREVIEW_HIDDEN through one of two channels chosen by isShortsInNative, and then releases the
 * video.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.launch

class PreviewHiddenAction(
    private val shortformList: List<IxmeRioShortformData>,
    private val preview: IxmeRioShortformPreview,
    private val isShortsInNative: Boolean,
    private val activity: Activity,
    private val parentSrn: String?,
    private val referrer: String?,
) : () -> Unit {
    override fun invoke() {
        // getOrNull gives null for an index outside the list, and the messages then carry null
        // data.
        val currentData = shortformList.getOrNull(preview.getCurrentMediaItemIndex())

        if (isShortsInNative) {
            // When the activity is not a LifecycleOwner, the native path sends nothing.
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch {
                    IxmeRioShortform.handler.onEvent(
                        activity,
                        "PREVIEW_HIDDEN",
                        IxmeRioShortformMessageShortsInNative(currentData).toJson()
                    )
                    IxmeRioEvent.sendShortformEventTrace(
                        IxmeRioShortformEventTraceRequest(
                            parentSrn ?: currentData?.srn, "PREVIEW_HIDDEN", "VIEW", "PREVIEW",
                            referrer = referrer
                        )
                    )
                }
            }
        } else {
            IxmeRioShortformBridgeInterface.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_HIDDEN,
                IxmeRioShortformMessageOnShortformPreviewHidden(currentData)
            )
        }
        // Release happens on every path and does not wait for the launched coroutine to finish.
        preview.releaseVideo()
    }
}

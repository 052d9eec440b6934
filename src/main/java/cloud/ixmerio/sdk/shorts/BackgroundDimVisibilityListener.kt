/*
 * Sets the top dim once, on the first layout where the preview is 10 px or taller: visible only if
 * canUse and the player is playing, and left untouched when the height is below the 60.toDp
 * threshold.
 */
package cloud.ixmerio.sdk.shorts

import android.view.View
import android.view.ViewTreeObserver
import cloud.ixmerio.sdk.common.extension.toDp

class BackgroundDimVisibilityListener(
    private val preview: IxmeRioShortformPreview,
    private val canUse: Boolean,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Returning before the removal keeps the listener registered for the next layout pass.
        if (preview.height < 10) return

        val ratio = preview.height.toFloat()
        val threshold = 60.toDp(preview.context)
        if (ratio >= threshold) {
            val dim = preview.backgroundTopDim
            dim.visibility = if (canUse && preview.playerView.isPlaying()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}

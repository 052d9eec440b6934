/*
 * Picks the close button margins from the preview height on the first layout that is 10 px or
 * taller, then unregisters itself.
 */
package cloud.ixmerio.sdk.shorts

import android.view.ViewGroup
import android.view.ViewTreeObserver
import cloud.ixmerio.sdk.common.extension.toDp

class CloseButtonMarginListener(
    private val preview: IxmeRioShortformPreview
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // This early return keeps the listener registered until a layout with real height arrives.
        if (preview.height < 10) return

        val ratio = preview.height.toFloat()
        val threshold = 200.toDp(preview.context)
        (preview.closeButton.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
            val marginDp = if (ratio < threshold) 6 else 8
            params.setMargins(
                marginDp.toDp(preview.context).toInt(),
                marginDp.toDp(preview.context).toInt(),
                marginDp.toDp(preview.context).toInt(),
                marginDp.toDp(preview.context).toInt(),
            )
        }
        preview.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}

package cloud.ixmerio.sdk.common.extension

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips the view to a rectangle with corners of the given radius in pixels.
 */
fun View.setCornerRounded(radius: Float) {
	outlineProvider = object : ViewOutlineProvider() {
		override fun getOutline(view: View, outline: Outline) {
			outline.setRoundRect(0, 0, view.width, view.height, radius)
		}
	}
	clipToOutline = true
}

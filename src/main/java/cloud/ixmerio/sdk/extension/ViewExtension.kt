package cloud.ixmerio.sdk.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Draws the view as it is laid out into a new bitmap; null while it has no size.
 */
fun View.getBitmapFromView(): Bitmap? {
	if (width <= 0 || height <= 0) return null
	val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
	draw(Canvas(bitmap))
	return bitmap
}

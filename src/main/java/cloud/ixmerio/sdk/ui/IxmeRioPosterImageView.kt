/*
 * Shows one bitmap through three image views from the inflated layout, making one visible
 * depending on orientation and mode. setImage loads the bitmap into all three views and records
 * whether it is landscape. show then reads that flag to choose the visible view, so setImage
 * should come first. showPipMode always selects the full view.
 */
package cloud.ixmerio.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import sk.com.talsavia.R

@SuppressLint("ViewConstructor")
class IxmeRioPosterImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Inflated on first access to any of the image views below, attaching the layout to this view.
     */
    private val view by lazy(PosterImageInflater(context, this))
    private val backgroundImage: ImageView by lazy { view.findViewById(R.id.imageFull) }
    private val backgroundImage916: ImageView by lazy { view.findViewById(R.id.image916) }
    private val backgroundImage169: ImageView by lazy { view.findViewById(R.id.image169) }

    /**
     * Only the 16:9 or 9:16 view is changed, chosen by isLandscape; the params object is changed
     * in place and no layout request is made here.
     */
    fun setAspectRatio(ratio: String, isLandscape: Boolean = false) {
        val params =
            ((if (isLandscape) backgroundImage169 else backgroundImage916).layoutParams as LayoutParams)
        params.dimensionRatio = ratio
    }

    private var isLandscapeImage = false
    fun setImage(
        bitmap: Bitmap,
        isLandscapeImage: Boolean = false
    ) {
        this.isLandscapeImage = isLandscapeImage
        backgroundImage.setImageBitmap(bitmap)
        backgroundImage916.setImageBitmap(bitmap)
        backgroundImage169.setImageBitmap(bitmap)
    }

    /**
     * Landscape images always use the 16:9 view and ignore isFullThumbnail; for portrait, true
     * selects the 9:16 view and false the full view.
     */
    fun show(isFullThumbnail: Boolean = false) {
        if (isLandscapeImage) {
            backgroundImage.visibility = View.GONE
            backgroundImage916.visibility = View.GONE
            backgroundImage169.visibility = View.VISIBLE
        } else {
            if (isFullThumbnail) {
                backgroundImage.visibility = View.GONE
                backgroundImage916.visibility = View.VISIBLE
            } else {
                backgroundImage.visibility = View.VISIBLE
                backgroundImage916.visibility = View.GONE
            }
            backgroundImage169.visibility = View.GONE
        }
    }

    fun showPipMode() {
        backgroundImage.visibility = View.VISIBLE
        backgroundImage916.visibility = View.GONE
        backgroundImage169.visibility = View.GONE
    }
}

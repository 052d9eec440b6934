/*
 * A layout that stacks three WebViews, one full-size, one 9:16 and one landscape, and loads the
 * same URL into all of them. It also holds an ImageView for a captured frame. setImage and
 * setAspectRatio record whether the image is landscape, and show then makes exactly one WebView
 * visible. showPipMode snapshots the current WebView into the ImageView before setting visibility,
 * and destroy tears down all three WebViews.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import sk.com.talsavia.R
import cloud.ixmerio.sdk.extension.getBitmapFromView

internal class IxmeRioWebViewPosterImageView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attr, defStyleAttr) {
    private var isLandscapeImage = false
    /**
     * Inflating with this as root attaches the layout to this view, so the lookups below search
     * its children; it first runs when any of them is accessed.
     */
    private val view: View by lazy {
        inflate(context, R.layout.view_webview_poster_image_ixmerio, this)
    }
    private val backgroundImage: WebView by lazy {
        view.findViewById(R.id.imageFull)
    }

    private val backgroundImage916: WebView by lazy {
        view.findViewById(R.id.image916)
    }

    private val backgroundImage169: WebView by lazy {
        view.findViewById(R.id.image169)
    }

    private val capturedImage: ImageView by lazy {
        view.findViewById(R.id.imageCaptured)
    }

    /**
     * Captures the full-size view, or the landscape view when the flag is set, into the ImageView;
     * the 9:16 view is never captured.
     */
    private fun showCapturedImage() {
        val currentImage = if (!isLandscapeImage) {
            backgroundImage
        } else {
            backgroundImage169
        }
        val bitmap = currentImage.getBitmapFromView()
        capturedImage.setImageBitmap(bitmap)
        capturedImage.visibility = View.VISIBLE
    }

    fun destroy() {
        backgroundImage.destroy()
        backgroundImage916.destroy()
        backgroundImage169.destroy()
    }

    /**
     * Writes ratio into the existing layout params of the landscape view or of the 9:16 view; the
     * full-size view keeps its own ratio.
     */
    fun setAspectRatio(ratio:String, isLandscapeImage:Boolean = false){
        this.isLandscapeImage = isLandscapeImage
        val params = if(isLandscapeImage) backgroundImage169.layoutParams as ConstraintLayout.LayoutParams
        else backgroundImage916.layoutParams as ConstraintLayout.LayoutParams
        params.dimensionRatio = ratio
    }
    /**
     * All three views load the URL so that show can switch between them without reloading.
     */
    fun setImage(url: String, isLandscapeImage:Boolean = false) {
        this.isLandscapeImage = isLandscapeImage
        backgroundImage.loadUrl(url)
        backgroundImage916.loadUrl(url)
        backgroundImage169.loadUrl(url)
    }
    /**
     * The landscape flag wins over use916; in every branch exactly one WebView is left visible.
     */
    fun show(use916:Boolean = false) {
        if (isLandscapeImage) {
            backgroundImage.visibility = View.GONE
            backgroundImage916.visibility = View.GONE
            backgroundImage169.visibility = View.VISIBLE
        } else {
            if(use916){
                backgroundImage.visibility = View.GONE
                backgroundImage916.visibility = View.VISIBLE
            }
            else {
                backgroundImage.visibility = View.VISIBLE
                backgroundImage916.visibility = View.GONE
            }
            backgroundImage169.visibility = View.GONE
        }
    }

    /**
     * Returning false without calling super keeps every child from receiving touches and tells the
     * parent this view did not handle them.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
    /**
     * The bitmap is taken first, then visibility is set as show does with use916 false, and the
     * captured image is hidden at the end.
     */
    fun showPipMode(){
        showCapturedImage()
        if (isLandscapeImage) {
            backgroundImage.visibility = View.GONE
            backgroundImage916.visibility = View.GONE
            backgroundImage169.visibility = View.VISIBLE
        } else {
            backgroundImage.visibility = View.VISIBLE
            backgroundImage916.visibility = View.GONE

            backgroundImage169.visibility = View.GONE
        }
        capturedImage.visibility = View.GONE
    }

}

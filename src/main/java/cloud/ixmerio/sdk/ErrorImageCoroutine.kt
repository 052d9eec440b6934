/*
 * Copies the current video frame from the player's TextureView on the Default dispatcher and shows
 * it in the error image view. Nothing is shown when the surface is not a TextureView or gives no
 * bitmap.
 */
package cloud.ixmerio.sdk

import android.graphics.Bitmap
import android.view.TextureView
import android.view.View
import cloud.ixmerio.sdk.common.extension.isTablet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showErrorImage(activity: IxmeRioPlayerActivity) {
    val bitmap: Bitmap? = withContext(Dispatchers.Default) { (activity.playerView.videoSurfaceView as? TextureView)?.bitmap }
    bitmap?.let {
        activity.errorImageView.setImage(it, activity.viewModel.isLandscapeVideo())
        // Passes true only on tablets with keep-aspect-on-portrait enabled.
        activity.errorImageView.show(if (activity.isTablet() && IxmeRio.isKeepAspectOnTabletPortrait()) true else false)
        activity.errorImageView.visibility =  View.VISIBLE
    }
}

/*
 * Hides the transition image once its animation ends, and ignores start and repeat events.
 */
package cloud.ixmerio.sdk

import android.view.View
import android.view.animation.Animation
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class TransitionAnimationListener(private val activity: IxmeRioPlayerActivity) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {
        // The change runs on the activity's lifecycle scope, so it is cancelled if the lifecycle
        // has already been destroyed.
        activity.lifecycleScope.launch {
            activity.transitionImageView.visibility = View.INVISIBLE
        }
    }
    override fun onAnimationRepeat(animation: Animation?) {}
}

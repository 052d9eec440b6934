/*
 * Abstract frame-layout error screen with a retry callback hook; hide sets GONE so it takes no
 * space.
 */
package co.vellezo.offerwall.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

abstract class ErrorView(context: Context) : FrameLayout(context) {

    abstract fun setOnRetryListener(onRetryListener: ErrorRetryListener)

    fun hide() {
        visibility = View.GONE
    }

    interface ErrorRetryListener {
        fun onRetry()
    }
}

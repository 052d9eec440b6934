/*
 * Abstract frame-layout error screen whose subclasses wire a retry control to an OnRetryListener
 * callback.
 */
package co.vellezo.offerwall.ui

import android.content.Context
import android.widget.FrameLayout

abstract class BaseErrorView(context: Context) : FrameLayout(context) {
    abstract fun setOnRetryListener(onRetryListener: OnRetryListener)

    interface OnRetryListener {
        fun onRetry()
    }
}

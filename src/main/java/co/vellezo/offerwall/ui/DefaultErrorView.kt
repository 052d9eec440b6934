/*
 * Inflates the error layout into this frame and forwards clicks on its retry button to the
 * listener passed to setOnRetryListener.
 */
package co.vellezo.offerwall.ui

import sk.com.talsavia.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton

class DefaultErrorView(context: Context) : BaseErrorView(context) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.vellezo_view_error, null)
        addView(view)
    }

    override fun setOnRetryListener(onRetryListener: OnRetryListener) {
        // If no btn_retry view is found, the null check skips wiring and the given listener is
        // never called.
        findViewById<ImageButton>(R.id.btn_retry)?.setOnClickListener(
            RetryClickListener(
                onRetryListener
            )
        )
    }

    private class RetryClickListener(private val onRetryListener: OnRetryListener) :
        OnClickListener {
        override fun onClick(v: View) {
            onRetryListener.onRetry()
        }
    }
}

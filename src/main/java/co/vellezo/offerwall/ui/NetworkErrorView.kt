/*
 * Inflates the network-error layout into this frame and routes taps on its retry button to an
 * ErrorRetryListener.
 */
package co.vellezo.offerwall.ui

import vellezo.sdk.VellezoSdk
import sk.com.talsavia.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton

class NetworkErrorView(context: Context) : ErrorView(context) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.vellezo_view_network_error, null)
        val iconView = view.findViewById<ImageButton>(R.id.btn_retry)

        addView(view)
    }

    override fun setOnRetryListener(onRetryListener: ErrorRetryListener) {
        // There is no null check here, so the inflated layout must contain btn_retry or this call
        // throws when wiring the listener.
        findViewById<ImageButton>(R.id.btn_retry)
            .setOnClickListener(NetworkRetryClickListener(onRetryListener))
    }


    private class NetworkRetryClickListener(private val onRetryListener: ErrorRetryListener) :
        OnClickListener {
        override fun onClick(v: View) {
            onRetryListener.onRetry()
        }
    }
}

/*
 * A WebViewClient that, when a main-frame page load fails, replaces the page with about:blank and
 * later reloads the last real URL. onPageStarted marks a load as unfinished and records its URL.
 * Either onReceivedError overload feeds handlingError, which logs a message and, while a load is
 * still unfinished, swaps in the blank page. When that blank page finishes, onPageFinished
 * schedules a reload of previousUrl after 2 seconds in the lifecycle scope of the view's context.
 * The three fields are shared state across these callbacks.
 */
package cloud.ixmerio.sdk.common.webview

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class IxmeRioWebViewClient : WebViewClient() {

    /**
     * Last URL that was neither empty nor about:blank, taken at page start or from the view when
     * an error arrives; the delayed retry reloads it.
     */
    private var previousUrl:String? = null
    /**
     * False while a load is in progress or the blank fallback is showing. handlingError only swaps
     * in about:blank while this is false.
     */
    private var loadingFinished = true
    /**
     * The pending delayed retry, if any. It is cancelled before a new one is scheduled, so at most
     * one retry waits at a time.
     */
    private var loadUrlJob : Job? = null

    /**
     * Maps a WebViewClient error code to a log message. A null code or one not listed gives no
     * message, but the blank-page swap below still applies.
     */
    private fun handlingError(view: WebView?, errorCode: Int?) {
        var errorMessages: String? = null
        when(errorCode){
            ERROR_AUTHENTICATION -> errorMessages = "User authentication failed on server"
            ERROR_TIMEOUT -> errorMessages = "The server is taking too much time to communicate. Try again later."
            ERROR_TOO_MANY_REQUESTS -> errorMessages = "Too many requests during this load"
            ERROR_UNKNOWN -> errorMessages = "Generic error"
            ERROR_BAD_URL -> errorMessages = "Check entered URL.."
            ERROR_CONNECT -> errorMessages = "Failed to connect to the server"
            ERROR_FAILED_SSL_HANDSHAKE -> errorMessages = "Failed to perform SSL handshake"
            ERROR_HOST_LOOKUP -> errorMessages = "Server or proxy hostname lookup failed"
            ERROR_PROXY_AUTHENTICATION -> errorMessages = "User authentication failed on proxy"
            ERROR_REDIRECT_LOOP -> errorMessages = "Too many redirects"
        }

        // Remember the current real URL, then load about:blank. When that blank page finishes,
        // onPageFinished starts the retry.
        if (!loadingFinished) {
            view?.url?.let {
                if(it.isNotEmpty() && it != "about:blank"){
                    previousUrl = it
                }
            }
            view?.loadUrl("about:blank")
        }

        errorMessages?.let { Log.e("IxmeRioPlayerWebView","WebView error message : ${it}") }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        val lifeCycleOwner = view?.context as? LifecycleOwner
        // Once the hosting owner is destroyed, neither update state nor schedule a retry.
        if(lifeCycleOwner?.lifecycle?.currentState == Lifecycle.State.DESTROYED){
            return;
        }
        if (!url.isNullOrEmpty() && url != "about:blank") {
            loadingFinished = true
        } else {
            loadingFinished = false
            loadUrlJob?.cancel()
            // Retry the last real page after a short delay once a blank page has loaded
            loadUrlJob = if (view?.context is LifecycleOwner) {
                (view.context as? LifecycleOwner)?.let { it ->
                    it.lifecycleScope.launch {
                        // The coroutine runs in lifecycleScope, so the reload is cancelled if the
                        // owner is destroyed during this wait.
                        delay(2000)
                        view.loadUrl(previousUrl ?: "about:blank")
                    }
                }
            } else null
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Every start, including about:blank, marks the load unfinished.
        loadingFinished = false
        url?.let {
            if(it.isNotEmpty() && it != "about:blank"){
                previousUrl = it
            }
        }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        handlingError(view,errorCode)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource errors are ignored. The code is read only on API 23 and above, where
        // WebResourceError.getErrorCode exists; below that, null is passed.
        if (request?.isForMainFrame == true) {
            handlingError(view,if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M&&error != null) {
                error.errorCode
            } else null)
        }
    }

}

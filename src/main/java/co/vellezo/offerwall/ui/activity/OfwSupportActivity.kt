/*
 * Fills the screen with a JavaScript-enabled WebView that loads the url extra and takes the title
 * extra as the window title. The plain WebViewClient keeps followed links inside the view, and
 * Back walks the page history before closing the activity.
 */
package co.vellezo.offerwall.ui.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** The support (contact) page: the web page of the "url" extra, titled by the "title" extra. */
open class OfwSupportActivity : AppCompatActivity() {
    lateinit var webView: WebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        title = intent.getStringExtra("title")
        // Without a url extra the view stays blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}

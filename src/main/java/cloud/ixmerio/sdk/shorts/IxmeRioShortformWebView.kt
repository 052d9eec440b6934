package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.common.extension.getSoftNavigationHeight
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import org.json.JSONObject

internal class IxmeRioShortformWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflating with this as root attaches the layout to this container; it happens on first
     * access, which init triggers.
     */
    private val view: View by lazy {
        ViewGroup.inflate(context, R.layout.view_short_form_webview_ixmerio, this)
    }

    private val webView: WebView by lazy {
        view.findViewById(R.id.viewShortsIxmeRioWebView)
    }

    /**
     * The bridge wraps the same WebView, so it must be created after the layout is inflated.
     */
    internal val bridgeInterface: IxmeRioShortformBridgeInterface by lazy {
        IxmeRioShortformBridgeInterface(webView)
    }

    /**
     * Both flags are reset to false by loadUrl before each new page.
     */
    internal var isInitialized: Boolean = false
    internal var isActive: Boolean = false


    /**
     * Runs after the lazy delegates above are set up; moving this block above them would make the
     * first webView access fail.
     */
    init {
        setupWebView()
    }

    /**
     * WebView 설정
     */
    private fun setupWebView() {
        webView.apply {
            webChromeClient = object : WebChromeClient() {
                // Alerts are confirmed at once without showing a dialog; returning true tells the
                // WebView the call was handled.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    result?.confirm()
                    return true
                }

                // Confirm dialogs are never shown and always resolve as accepted.
                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    result?.confirm()
                    return true
                }
            }
            webViewClient = object : IxmeRioWebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // The safe-area message is sent only when the soft navigation height is 0. A
                    // null context skips it.
                    view?.context?.getSoftNavigationHeight()?.let {
                        if (it == 0) {
                            onChangedSafeArea()
                        }
                    }
                }
            }

            // Removing first clears any earlier binding under this name before the bridge is
            // attached.
            removeJavascriptInterface("IxmeRioBridgeInterface")
            addJavascriptInterface(bridgeInterface, "IxmeRioBridgeInterface")

            (this@IxmeRioShortformWebView.context as? ComponentActivity)?.let {
                bridgeInterface.observe(it, this, hostPage = false)
            }
        }
    }

    /**
     * 웹뷰 제거
     */
    fun clearView() {
        // Loading a blank page drops the content but keeps the WebView, its clients and the
        // bridge.
        webView.loadUrl("about:blank")
    }

    /**
     * 컨테이너 숨기기
     */
    fun hide() {
        visibility = View.GONE
    }

    /**
     * 컨테이너 표시
     */
    fun show() {
        visibility = View.VISIBLE
    }

    private fun onChangedSafeArea() {
        // The bottom inset is 8 passed through toDp and truncated to Int.
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_CHANGED_SAFE_AREA, IxmeRioShortformMessageOnChangedSafeArea(
                bottom = 8.toDp(webView.context).toInt()
            )
        )
    }

    private fun sendMessageForWebPlayer(message: IxmeRioShortformPlayerSendingMessage, data: IxmeRioShortformBaseMessage) {
        // Optional chaining makes this a no-op when the page has not defined the manager. The enum
        // constant name is the message type. The evaluation result is ignored.
        webView.evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('${message.name}', ${data.toJson()})") {}
    }

    private fun sendMessageForWebPlayer(message: IxmeRioShortformPlayerSendingMessage, data: JSONObject) {
        // JSONObject text is valid JSON, so it is inserted directly as a JavaScript object
        // literal.
        webView.evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('${message.name}', $data)") {}
    }

    /**
     * sessionInfo defaults to null when only the id changes.
     */
    internal fun onChangedSessionInfo(sessionId: String?, sessionInfo: String? = null) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_CHANGED_SESSION_INFO,
            IxmeRioShortformMessageOnChangedSessionInfo(sessionId, sessionInfo)
        )
    }

    internal fun onClickSystemBackButton() {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_CLICK_SYSTEM_BACK_BUTTON,
            IxmeRioShortformMessageEmpty()
        )
    }

    internal fun onCommentNativeInputShown(show: Boolean) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_COMMENT_NATIVE_INPUT_SHOWN,
            IxmeRioShortformMessageOnCommentNativeInputShown(
                show
            )
        )
    }

    internal fun onShortsDetailPageActive(
        shortList: List<IxmeRioShortformData>,
        srn: String?,
        youtubeId: String?,
        index: Int
    ) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_SHORTFORM_DETAIL_PAGE_ACTIVE,
            IxmeRioShortformMessageOnShortformDetailPageActive(
                shortList,
                srn,
                youtubeId,
                index
            )
        )
    }

    internal fun onShortsDetailPageInactive(srn: String?, index: Int) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_SHORTFORM_DETAIL_PAGE_INACTIVE,
            IxmeRioShortformMessageOnShortformDetailPageInactive(
                srn,
                index
            )
        )
    }

    internal fun onVideoDurationChanged(data: IxmeRioShortformMessageOnVideoDurationChanged) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_VIDEO_DURATION_CHANGED,
            data
        )
    }

    internal fun onVideoLooped(data: IxmeRioShortformMessageOnVideoLooped) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_VIDEO_LOOPED,
            data
        )
    }

    internal fun onVideoMuted(data: IxmeRioShortformMessageOnVideoMuted) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_VIDEO_MUTED,
            data
        )
    }

    internal fun onVideoPaused(data: IxmeRioShortformMessageOnVideoPaused) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_VIDEO_PAUSED,
            data
        )
    }

    internal fun onVideoTimeUpdated(data: IxmeRioShortformMessageOnVideoTimeUpdated) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.ON_VIDEO_TIME_UPDATED,
            data
        )
    }

    internal fun sendClientVersion(appVersion: String, sdkVersion: String) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.SEND_CLIENT_VERSION,
            IxmeRioShortformMessageSendClientVersion(
                appVersion,
                sdkVersion
            )
        )
    }

    internal fun sendShortsCommentInputValue(text: String) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.SEND_SHORTFORM_COMMENT_INPUT_VALUE,
            IxmeRioShortformMessageWriteShortformComment(text)
        )
    }

    internal fun setCommentInputHeight(height: Int) {
        // This reuses the margin-bottom payload class; only the message name differs from
        // setCommentListMarginBottom.
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.SET_COMMENT_INPUT_HEIGHT,
            IxmeRioShortformMessageSetChatListMarginBottom(
                height
            )
        )
    }

    internal fun setCommentListMarginBottom(height: Int) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.SET_COMMENT_LIST_MARGIN_BOTTOM,
            IxmeRioShortformMessageSetChatListMarginBottom(
                height
            )
        )
    }

    internal fun setShortsSingleDetailView(jsonObject: JSONObject) {
        sendMessageForWebPlayer(
            IxmeRioShortformPlayerSendingMessage.SET_SHORTS_SINGLE_DETAIL_VIEW,
            jsonObject
        )
    }

    fun loadUrl(url: String) {
        // The flags are cleared before loading so state from the previous page does not carry
        // over.
        isInitialized = false
        isActive = false
        webView.loadUrl(url)
    }
}

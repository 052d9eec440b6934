/*
 * Hosts the player's web page and pushes native events into it by evaluating calls to
 * window.__receiveAppEvent with an event name and an optional payload inlined as JSON, a boolean
 * or a number. Most sends go through the overridden evaluateJavascript, which also logs the script
 * and hands it to evaluateLogListener. The video metadata and time updates use a path that skips
 * logging. Touches go first to a scale detector, only while canPinchInOut is set, which switches a
 * fit/zoom pinch state and notifies a listener. They then go to a fling detector that raises
 * onSwipeDown on a long downward swipe.
 */
package cloud.ixmerio.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.webkit.ValueCallback
import androidx.annotation.Keep
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Lifecycle
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRio.CouponPopupResultAlertType
import cloud.ixmerio.sdk.IxmeRio.CouponPopupStatus
import cloud.ixmerio.sdk.IxmeRioLog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkType
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import com.google.gson.Gson
import kotlin.math.absoluteValue
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
internal class IxmeRioPlayerWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : IxmeRioBaseWebView(context, attrs, defStyleAttr) {
    /**
     * Receives each script sent through the logging evaluateJavascript path, after it has been
     * handed to the WebView.
     */
    var evaluateLogListener: ((log: String) -> Unit)? = null
    var onSwipeDown: (() -> Unit)? = null

    private val gestureDetector =
        GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // With no starting event there is nothing to measure, so no swipe is reported.
                e1?.let {
                    val deltaY = e2.y - e1.y
                    val deltaX = e2.x - e1.x
                    // Needs a mainly vertical, downward (positive y) travel over 300 px and a
                    // speed above 40 px/s; for example, from y=100 to y=450 with x moving 50 gives
                    // deltaY 350 > 300 and 350 > 50, so at 1200 px/s onSwipeDown fires.
                    if(deltaY.absoluteValue>deltaX.absoluteValue && deltaY > 300 && velocityY.absoluteValue > 400 / 10) {
                        onSwipeDown?.invoke()
                    }
                }
                // The fling is never consumed, so the event stays available to other handling.
                return false
            }
        })

    internal interface OnPinchInOutListener {
        fun onPinch(pinch: Pinch)
    }

    internal enum class Pinch {
        IN,
        OUT
    }

    /**
     * Read-only view of the current state; only the scale listener below changes it.
     */
    val pinch get() = _pinch
    /**
     * Gates whether touches reach the scale detector at all; false by default.
     */
    var canPinchInOut = false
    /**
     * Starts as IN, which isResizeModeFit reports as fit.
     */
    private var _pinch = Pinch.IN
    private var pinchInOutListener: OnPinchInOutListener? = null

    @Keep
    private data class ChangedNetworkCapabilityWrapped(
        val capability: String
    )
    @Keep
    private data class ChatListMarginBottomWrapped(
        val value: String
    )

    /**
     * Every script is sent to debugIxmeRioLog and evaluateLogListener after it is handed to the
     * WebView.
     */
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String?>?) {
        super.evaluateJavascript(script, resultCallback)
        debugIxmeRioLog(script)
        evaluateLogListener?.invoke(script)
    }

    /**
     * Used for high-frequency events so they are not logged or passed to evaluateLogListener.
     */
    private fun evaluateJavascriptWithoutLog(
        script: String,
        resultCallback: ValueCallback<String?>?
    ) {
        super.evaluateJavascript(script, resultCallback)
    }

    fun completeCustomAction(id: String) {
        // JSONObject.quote wraps the id in quotes and escapes it, so the id lands in the script as
        // a string literal.
        evaluateJavascript("window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', ${JSONObject.quote(id)});") {}
    }

    fun completeDownloadCoupon(couponId: String) {
        evaluateJavascript("window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', ${JSONObject.quote(couponId)});") {}
    }

    fun couponDownloadResult(
        couponId: String,
        success: Boolean,
        message: String?,
        couponStatus: CouponPopupStatus,
        type: CouponPopupResultAlertType?
    ) {
        val jsonObject = JSONObject()
        // If a put throws, the error is logged and the event is still sent with whatever fields
        // were added before it.
        try {
            jsonObject.put("coupon", couponId)
            jsonObject.put("success", success)
            jsonObject.put("couponStatus", when (couponStatus) {
                CouponPopupStatus.SHOW -> "SHOW"
                CouponPopupStatus.HIDE -> "HIDE"
                CouponPopupStatus.KEEP -> "KEEP"
            })
            // message and alertType are left out of the payload when null rather than sent as
            // null.
            message?.let { message ->
                jsonObject.put("message", message)
            }
            type?.let { type->
                jsonObject.put("alertType", when (type) {
                    CouponPopupResultAlertType.ALERT -> "ALERT"
                    CouponPopupResultAlertType.TOAST -> "TOAST"
                })
            }

        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
        // The JSONObject's text form is inlined as a JavaScript object literal.
        evaluateJavascript(
            "window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', $jsonObject);"
        ) { }
    }

    fun customActionResult(
        id: String,
        success: Boolean,
        message: String?,
        couponStatus: CouponPopupStatus,
        type: CouponPopupResultAlertType?
    ) {
        // Same payload shape as couponDownloadResult, except the identifier goes under the id key
        // instead of coupon.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("id", id)
            jsonObject.put("success", success)
            jsonObject.put("couponStatus", when (couponStatus) {
                CouponPopupStatus.SHOW -> "SHOW"
                CouponPopupStatus.HIDE -> "HIDE"
                CouponPopupStatus.KEEP -> "KEEP"
            })
            message?.let { message->
                jsonObject.put("message", message)
            }
            type?.let { type->
                jsonObject.put("alertType", when (type) {
                    CouponPopupResultAlertType.ALERT -> "ALERT"
                    CouponPopupResultAlertType.TOAST -> "TOAST"
                })
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
        evaluateJavascript("window.__receiveAppEvent('CUSTOM_ACTION_RESULT', $jsonObject);") {}
    }

    fun downKeyboard() {
        evaluateJavascript("window.__receiveAppEvent('DOWN_KEYBOARD');") {}
    }

    fun hiddenChatInput() {
        evaluateJavascript("window.__receiveAppEvent('HIDDEN_CHAT_INPUT');") {}
    }

    /**
     * IN counts as fit, so the initial state reports true until a pinch switches to OUT.
     */
    fun isResizeModeFit(): Boolean = pinch == Pinch.IN
    fun onChangedNetworkCapability(type: IxmeRioNetworkType) {
        // The payload has the form {"capability": <enum name>}.
        evaluateJavascript(
            "window.__receiveAppEvent('ON_CHANGED_NETWORK_CAPABILITY', ${
                Gson().toJson(
                    ChangedNetworkCapabilityWrapped(type.name)
                )
            });"
        ) { }
    }

    fun onPIPModeChanged(isInPipMode: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('ON_PIP_MODE_CHANGED', $isInPipMode);") { }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector only sees the event while pinching is enabled.
        val handled = if (canPinchInOut) {
            scaleGestureDetector.onTouchEvent(event)
        } else {
            false
        }
        // Both branches behave the same: the event always goes on to the fling detector and, if
        // that does not claim it, to the WebView's own handling.
        if (!handled) {
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    fun onVideoDurationChanged(duration: Float) {
        evaluateJavascript(
            "window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', $duration);"
        ) { }
    }

    fun onVideoError(jsonObject: JSONObject) {
        evaluateJavascript(
            "window.__receiveAppEvent('ON_VIDEO_ERROR', $jsonObject);"
        ) { }
    }

    /**
     * json is inlined unescaped, so the caller must pass valid JavaScript value text.
     */
    fun onVideoMetadataUpdated(json: String) {
        evaluateJavascriptWithoutLog(
            "window.__receiveAppEvent('ON_VIDEO_METADATA_UPDATED', $json);"
        ) { }
    }

    fun onVideoTimeUpdated(time: Float) {
        evaluateJavascriptWithoutLog(
            "window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', $time);"
        ) { }
    }

    fun reloadBtn(isVisible: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('RELOAD_BTN', $isVisible);") {}
    }

    fun sendCommandMessage(json: String) {
        evaluateJavascript("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $json);") { }
    }

    fun sendCommandMessage(jsonObject: JSONObject) {
        evaluateJavascript("window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $jsonObject);") { }
    }

    /**
     * The event is sent with no payload, only its mapped name.
     */
    fun sendLifecycleState(event: Lifecycle.Event) {
        evaluateJavascript(
            "window.__receiveAppEvent('${
                when (event) {
                    Lifecycle.Event.ON_START -> "ON_FOREGROUND"
                    Lifecycle.Event.ON_STOP -> "ON_BACKGROUND"
                    Lifecycle.Event.ON_DESTROY -> "ON_TERMINATED"
                    else -> return
                }
            }');"
        ) { }
    }

    /**
     * For example, 24 becomes {"value":"24px"}.
     */
    fun setChatListMarginBottom(marginBottom: Int) {
        evaluateJavascript(
            "window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', ${
                Gson().toJson(
                    ChatListMarginBottomWrapped(
                        "${marginBottom}px"
                    )
                )
            });"
        ) { }
    }

    fun setIsPlayingVideo(isPlaying: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('SET_IS_PLAYING_VIDEO', $isPlaying);") { }
    }

    /**
     * Only one listener is held; a new call replaces the previous one.
     */
    fun setOnPinchInOutListener(listener: OnPinchInOutListener) {
        pinchInOutListener = listener
    }

    fun setVideoMute(isMuted: Boolean) {
        evaluateJavascript("window.__receiveAppEvent('SET_VIDEO_MUTE', $isMuted);") { }
    }

    fun videoInitialized() {
        evaluateJavascript("window.__receiveAppEvent('VIDEO_INITIALIZED');") { }
    }

    fun write(json: String) {
        evaluateJavascript("window.__receiveAppEvent('WRITE', $json);") { }
    }

    private val scaleGestureDetector =
        ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Accumulated scale, starting at 0, so the first onScale gives 0 and the clamp
                // raises it to 0.1, the IN bound.
                private var scaleFactor: Float = 0f

                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Accumulated scale is clamped; reaching either bound switches the pinch state
                    scaleFactor *= detector.scaleFactor
                    // The clamp keeps the value in 0.1 to 0.12 and sets it to exactly a bound when
                    // exceeded, so the == checks below match. For example, 0.1 × 1.1 = 0.11 stays
                    // inside and changes nothing. Then 0.11 × 1.15 = 0.1265 clamps to 0.12 and
                    // switches to OUT.
                    this.scaleFactor = 0.1f.coerceAtLeast(this.scaleFactor.coerceAtMost(0.12f))
                    // Each state change happens once per bound reached; staying at a bound in the
                    // same state does not notify again.
                    if (this.scaleFactor == 0.1f && pinch != Pinch.IN) {
                        pinchInOutListener?.onPinch(Pinch.IN)
                        _pinch = Pinch.IN
                        IxmeRio.log("pinch_zoom_in", IxmeRioLog.Feature.ACTION)
                        return true
                    }
                    if (this.scaleFactor == 0.12f && pinch != Pinch.OUT) {
                        pinchInOutListener?.onPinch(Pinch.OUT)
                        _pinch = Pinch.OUT
                        IxmeRio.log("pinch_zoom_out", IxmeRioLog.Feature.ACTION)
                        return true
                    }
                    // true is returned only when the state switches.
                    return false
                }
            })
}

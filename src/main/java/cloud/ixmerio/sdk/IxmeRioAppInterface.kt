/*
 * Exposes JavaScript-callable methods on a WebView and forwards each one to an
 * IxmeRioAppInterfaceListener. JavaScript calls these methods on a bridge thread, so nearly every
 * method wraps its work in webView.post and the listener runs on the WebView's thread.
 * GET_SDK_VERSION alone answers synchronously. Calls are logged through log before they are
 * forwarded, and onReceiveIxmerioEvent decodes a JSON event envelope and dispatches on its name.
 * Chat input and seeking go through throttled function values, so bursts of those calls reach the
 * listener only once per interval.
 */
package cloud.ixmerio.sdk

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.throttleFirst

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * The WebView is used for posting work to its thread, for finding a lifecycle scope for
 * throttling, and for the context passed to listener calls that need one.
 */
class IxmeRioAppInterface(private val webView: WebView, private val listener: IxmeRioAppInterfaceListener) {

    companion object {
        /**
         * A metadata.type equal to this value sends an event to the user-callback branch of
         * onReceiveIxmerioEvent and skips the built-in handling.
         */
        private const val USER_IMPLEMENTS_CALLBACK = "USER_IMPLEMENTS_CALLBACK"
    }

    // Throttled when the WebView has a lifecycle owner, otherwise called directly
    private val showChatInput: (Unit) -> Unit = webView.findViewTreeLifecycleOwner()?.lifecycleScope?.let { scope ->
        throttleFirst(coroutineScope = scope) { _: Unit ->
            log("SHOW_CHAT_INPUT")
            listener.onChatClicked()
        }
    } ?: {
        // The choice is made once, when the object is constructed. If the WebView has no view-tree
        // lifecycle owner at that moment, every call goes straight to onChatClicked for the
        // object's lifetime.
        log("SHOW_CHAT_INPUT")
        listener.onChatClicked()
    }

    /**
     * This is built on the first seek from the WebView's context cast to LifecycleOwner, not from
     * the view-tree owner that showChatInput uses. If the context is not a LifecycleOwner, the
     * lazy value is null, and seeks are only logged and never performed.
     */
    private val seekToThrottle: ((sec: Float) -> Unit)? by lazy {
        val lifecycleOwner = webView.context as? LifecycleOwner
        val scope = lifecycleOwner?.let { owner -> owner.lifecycleScope }
        scope?.run {
            val playMillis = 500L
            val muteMillis = 400L
            // The 500 ms value is the throttle interval for seeks; the 400 ms value is how long a
            // paused video plays after a seek.
            throttleFirst(playMillis, this) { sec: Float ->
                debugIxmeRioLog("SEND_COMMENT")
                // Plays muted after seeking; if it was paused, pauses again after a short delay
                launch {
                    // Play and mute state are read before the seek, so the restore steps below
                    // return them to their earlier values rather than the forced ones.
                    val isPlaying = listener.isPlaying
                    val isMuted = listener.isMuted
                    listener.seekTo(sec)
                    listener.play()
                    if(!isMuted) {
                        // Muting only a video that was unmuted means a video that was already
                        // muted stays muted after the restore.
                        listener.setVideoMute(true)
                    }
                    if (!isPlaying) {
                        // This coroutine runs in the lifecycle scope. If that scope is cancelled
                        // during the delay, the pause and unmute steps never run.
                        delay(muteMillis)
                        listener.pause()
                    }
                    // A video that was playing is unmuted right after play, with no wait. Only a
                    // paused video plays muted for about 400 ms and is then paused and unmuted.
                    if(!isMuted) {
                        listener.setVideoMute(false)
                    }
                }
            }
        }
    }

    /**
     * Builds a string such as JavascriptInterface.CLOSE() or JavascriptInterface.WRITTEN(3) and
     * sends the same text to the debug log and to the listener's webLogCallback.
     */
    private fun log(event:String, message: String = "") {
        val log = "JavascriptInterface.${event}($message)"
        debugIxmeRioLog(log)
        listener.webLogCallback.invoke(log)
    }

    @JavascriptInterface
    fun SYSTEM_INIT() {
        // Work is moved off the JavaScript bridge thread onto the WebView's thread; most methods
        // below follow this same pattern.
        webView.post {
            log("SYSTEM_INIT")
            listener.videoInitialized()
        }
    }

    @JavascriptInterface
    fun GET_SDK_VERSION(): String {
        // This is not posted because JavaScript needs the return value at once, so
        // libraryVersionName is read on the bridge thread.
        log("GET_SDK_VERSION")
        return listener.libraryVersionName
    }

    @JavascriptInterface
    fun ERROR(code: String, message: String) {
        webView.post {
            log("ERROR", "$code, $message")
            // A code that is not numeric, such as "E1", is logged and then dropped without
            // reaching the listener.
            val errorCode = code.toIntOrNull() ?: return@post
            listener.error(IxmeRioCommonError(errorCode, message))
        }
    }

    @JavascriptInterface
    fun NAVIGATION(base64: String?) {
        webView.post {
            // A null value is logged bare and any other value in quotes, so an empty string shows
            // up as ''.
            log("NAVIGATION", if(base64 == null) "null" else "'$base64'")
            if(base64 != null) {
                // A non-null payload is trimmed of surrounding whitespace before it is forwarded.
                // A null payload is logged but ignored.
                listener.navigation(base64.trim().toString())
            }
        }
    }

    @JavascriptInterface
    fun CLOSE() {
        webView.post {
            log("CLOSE")
            listener.close()
        }
    }

    @JavascriptInterface
    fun SET_LIVE_STREAM_URL(url: String?) {
        webView.post {
            log("SET_LIVE_STREAM_URL", if(url == null) "null" else "'$url'")
            // Unlike NAVIGATION, a null url is forwarded unchanged to the listener.
            listener.setLiveStreamUrl(url)
        }
    }

    @JavascriptInterface
    fun SET_POSTER_URL(url: String?) {
        webView.post {
            log("SET_POSTER_URL", if(url == null) "null" else "'$url'")
            listener.posterImageDownload(url)
        }
    }

    @JavascriptInterface
    fun DOWNLOAD_COUPON(base64: String?) {
        webView.post {
            log("DOWNLOAD_COUPON", if(base64 == null) "null" else base64)
            if(base64 != null) {
                // A null coupon payload is logged without quotes and never reaches the listener.
                listener.downloadCoupon(base64)
            }
        }
    }

    @JavascriptInterface
    fun WRITTEN(events: Int) {
        webView.post {
            log("WRITTEN", "$events")
            listener.written(events)
        }
    }

    @JavascriptInterface
    fun SHOW_NATIVE_DEBUG() {
        // This only logs; no listener method is called.
        webView.post {  log("SHOW_NATIVE_DEBUG") }
    }

    @JavascriptInterface
    fun SET_CONF(conf: String) {
        webView.post {
            log("SET_CONF", conf)
            listener.setConfiguration(conf)
        }
    }

    @JavascriptInterface
    fun SET_USER_NAME(username: String) {
        webView.post {
            log("SET_USER_NAME", username)
            listener.setUserName(username)
        }
    }

    @JavascriptInterface
    fun DISABLE_SWIPE_DOWN() {
        webView.post {
            log("DISABLE_SWIPE_DOWN")
            listener.setSwipeDown(false) }
    }

    @JavascriptInterface
    fun ENABLE_SWIPE_DOWN() {
        webView.post {
            log("ENABLE_SWIPE_DOWN")
            listener.setSwipeDown(true)
        }
    }

    @JavascriptInterface
    fun CUSTOM_ACTION(base64: String) {
        webView.post {
            log("CUSTOM_ACTION", base64)
            // The string is parsed directly as JSON text. Invalid JSON is logged as an error and
            // the action is dropped.
            val json = try {
                JSONObject(base64)
            } catch (e: JSONException) {
                errorIxmeRioLog(e)
                return@post
            }
            listener.customAction(json)
        }
    }

    @JavascriptInterface
    fun ENTER_PIP() {
        webView.post {
            log("ENTER_PIP")
            listener.onPIPClicked()
        }
    }

    @JavascriptInterface
    fun DEBUG_LOG(logMessage: String) {
        webView.post { log("DEBUG_LOG", logMessage) }
    }

    @JavascriptInterface
    fun ON_CAMPAIGN_STATUS_CHANGED(status: String) {
        webView.post {
            log("ON_CAMPAIGN_STATUS_CHANGED", status)
            listener.onCampaignStatusChanged(status)
        }
    }

    @JavascriptInterface
    fun SET_VIDEO_MUTE(isMuted: Boolean) {
        webView.post {
            log("SET_VIDEO_MUTE", "isMuted=${isMuted}")
            listener.setVideoMute(isMuted)
        }
    }

    @JavascriptInterface
    fun SET_VIDEO_CURRENT_TIME(sec: Float) {
        webView.post {
            log("SET_VIDEO_CURRENT_TIME", "$sec")
            // Seeks go through the throttle built with a 500 ms interval. When seekToThrottle is
            // null, nothing happens beyond the log line.
            seekToThrottle?.invoke(sec)
        }
    }

    @JavascriptInterface
    fun PAUSE_VIDEO() {
        webView.post {
            log("PAUSE_VIDEO")
            listener.pause()
        }
    }

    @JavascriptInterface
    fun PLAY_VIDEO() {
        webView.post {
            log("PLAY_VIDEO")
            listener.playVideoByWeb()
        }
    }

    @JavascriptInterface
    fun SET_IS_PLAYING_VIDEO(isPlaying: Boolean) {
        webView.post {
            log("SET_IS_PLAYING_VIDEO", "$isPlaying")
            listener.setIsPlayingVideo(isPlaying)
        }
    }

    @JavascriptInterface
    fun SHOW_CHAT_INPUT() {
        webView.post {
            // There is no log call here because logging happens inside showChatInput, so calls the
            // throttle drops leave no log line.
            showChatInput(Unit)
        }
    }

    @JavascriptInterface
    fun REPLAY(width: Int, height: Int) {
        webView.post {
            log("REPLAY", "$width, $height")
            listener.setReplayVideoSize(width, height)
        }
    }

    @JavascriptInterface
    fun RELOAD_VIDEO() {
        webView.post {
            log("RELOAD_VIDEO")
            listener.reloadVideo()
        }
    }

    @Keep
    private data class ParsingShareData(
        val campaign: ParsingShareCampaign?,
        val campaignKey: String?,
        val shareUrl: String?,
    )

    @Keep
    private data class ParsingShareCampaign(
        val campaignKey: String?,
        val title: String?,
        val description: String?,
        val posterUrl: String?,
    )

    @Keep
    private data class ParsingChangedActivityType(
        val activityType: String?
    )

    @JavascriptInterface
    fun onReceiveIxmerioEvent(ixmerioEvent: String, base64EventData: String?) {
        webView.post {
            log("onReceiveIxmerioEvent", "ixmerioEvent=${ixmerioEvent}, payload=$base64EventData")
            try {
                val ixmerioEventJson = JSONObject(ixmerioEvent)
                val ixmerioEventName = ixmerioEventJson.getString("name")
                val ixmerioMetaData = ixmerioEventJson.getJSONObject("metadata")
                // get returns an Object, so this is an equals comparison; only the exact string
                // USER_IMPLEMENTS_CALLBACK enters the user-callback branch.
                val ixmerioMetaDataType = ixmerioMetaData.get("type")
                if (ixmerioMetaDataType == USER_IMPLEMENTS_CALLBACK) {
                    when (ixmerioEventName) {
                        "ON_SUCCESS_CAMPAIGN_JOIN" -> {
                            listener.onSuccessCampaignJoin()
                        }
                        "WILL_REDIRECT_CAMPAIGN" -> {
                            // A missing payload here leaves the whole posted block, so
                            // onReceivedCommand is also skipped for this event.
                            base64EventData ?: return@post
                            val eventData = JSONObject(base64EventData)
                            // A payload without ck redirects with an empty campaign key instead of
                            // failing.
                            val campaignKey = if (eventData.has("ck")) eventData.getString("ck") else ""
                            listener.willRedirectCampaign(campaignKey)
                        }
                    }
                    // Every user-callback event, whether named above or not, also reaches
                    // onReceivedCommand, with a null payload replaced by an empty object. The
                    // return keeps it out of the built-in handling below.
                    listener.onReceivedCommand(webView.context, ixmerioEventName, JSONObject(base64EventData ?: "{}"))
                    return@post
                }
                // All built-in events read their payload, so a null payload ends handling here.
                base64EventData ?: return@post
                when (ixmerioEventName) {
                    "SET_SCREEN_ORIENTATION" -> {
                        val eventData = JSONObject(base64EventData)
                        val orientation = eventData.getString("orientation")
                        listener.setScreenOrientation(orientation)
                    }
                    "SHOW_NATIVE_DEBUG" -> {
                    }
                    "SET_SOUNDS" -> {
                        val eventData = JSONObject(base64EventData)
                        val sounds = eventData.getJSONArray("sounds")
                        listener.setSounds(webView.context, sounds)
                    }
                    "PLAY_SOUND" -> {
                        val eventData = JSONObject(base64EventData)
                        val alias = eventData.getString("alias")
                        val url = eventData.getString("url")
                        listener.playSound(alias, url)
                    }
                    "STOP_SOUND" -> {
                        val eventData = JSONObject(base64EventData)
                        val alias = eventData.getString("alias")
                        listener.stopSound(alias)
                    }
                    "SET_VIDEO_POSITION" -> {
                        val eventData = JSONObject(base64EventData)
                        // The JSON keys x and y become left and top. getInt and getBoolean throw
                        // on a missing key, so a partial payload is dropped by the outer catch.
                        val left = eventData.getInt("x")
                        val top = eventData.getInt("y")
                        val width = eventData.getInt("width")
                        val height = eventData.getInt("height")
                        val centerCrop = eventData.getBoolean("centerCrop")
                        listener.setVideoPosition(left, top, width, height, centerCrop)
                    }
                    "OPEN_DEEPLINK" -> {
                        val eventData = JSONObject(base64EventData)
                        val scheme = eventData.getString("scheme")
                        val uri = Uri.parse(scheme)
                        listener.openDeeplink(uri)
                    }
                    "VIBRATE" -> {
                        val eventData = JSONObject(base64EventData)
                        val type = eventData.getString("type")
                        listener.vibrate(type)
                    }
                    "SET_PLAYBACK_SPEED" -> {
                        val eventData = JSONObject(base64EventData)
                        val rate = eventData.getDouble("rate")
                        // The double rate is narrowed to Float; for example, 1.5 becomes 1.5f.
                        listener.setPlaybackSpeed(rate.toFloat())
                    }
                    "ON_CHANGED_ACTIVITY_TYPE" -> {
                        val changedActivityType = try {
                            // A Gson failure becomes null here, so it ends quietly through
                            // return@post instead of reaching the outer error log. A null
                            // activityType is also ignored.
                            GsonBuilder().serializeNulls().create().fromJson<ParsingChangedActivityType>(base64EventData, object: TypeToken<ParsingChangedActivityType>() {}.type)
                        }catch (e:Exception) {
                            null
                        } ?: return@post
                        val activityType = changedActivityType.activityType ?: return@post
                        listener.onChangedActivityType(activityType)
                    }
                    "ON_CHANGED_VIDEO_EXPANDED" -> {
                        val eventData = JSONObject(base64EventData)
                        val videoExpanded = eventData.getBoolean("videoExpanded")
                        listener.onChangedVideoExpanded(videoExpanded)
                    }
                    "ON_CLICK_SHARE_BUTTON" -> {
                        val shareData = try {
                            GsonBuilder().serializeNulls().create().fromJson<ParsingShareData>(base64EventData, object: TypeToken<ParsingShareData>() {}.type)
                        }catch (e:Exception) {
                            null
                        } ?: return@post

                        // campaignKey comes from the top-level field, not from
                        // campaign.campaignKey. Title, description and posterUrl come from the
                        // nested campaign and are null when it is missing; posterUrl is passed on
                        // as thumbnail.
                        val campaign = shareData.run {
                            val campaign = IxmeRioPlayerShareCampaign(
                                campaignKey = this.campaignKey,
                                title = this.campaign?.title,
                                description = this.campaign?.description,
                                thumbnail = this.campaign?.posterUrl,
                            )
                            IxmeRioPlayerShareData(
                                campaign = campaign,
                                url = shareData.shareUrl,
                            )
                        }
                        listener.onClickShareButton(campaign)
                    }
                    "ON_CONFIG_RECEIVED" -> {
                        val eventData = JSONObject(base64EventData)
                        val videoAspectRatio = eventData.getString("videoAspectRatio")
                        listener.onConfigReceived(videoAspectRatio)
                    }
                }
            } catch (e: Exception) {
                // Any failure in any branch, including an exception thrown by a listener method,
                // is logged here, and the rest of that event is dropped.
                errorIxmeRioLog(e)
            }
        }
    }

}

/**
 * Returns a function that runs action at most once per window. A call launches a coroutine that
 * runs action and then waits intervalMillis, and calls that arrive while that job is unfinished
 * are dropped, not queued. With 300 ms, calls at 0, 100 and 350 ms run the first and the third.
 * The Job is held in the closure, so each returned function throttles on its own.
 */
private fun <T> throttleFirst(
    intervalMillis: Long = 300L, // 쓰로틀링 간격 (밀리초)
    scope: CoroutineScope, // Custom CoroutineScope
    action: (T) -> Unit // 실행할 동작
): (T) -> Unit {
    var isThrottling: Job? = null // 현재 쓰로틀링 여부를 저장

    return { param: T ->
        if (isThrottling == null || isThrottling?.isCompleted == true) { // 쓰로틀링 중이 아니면 실행
            // Because action runs inside the job before the delay, the window lasts intervalMillis
            // plus however long action takes.
            isThrottling = scope.launch {
                action(param)
                delay(intervalMillis) // 쓰로틀링 간격
            }
        }
    }

}

/*
 * Hosts an embedded web player in a layout with a poster image above it, and talks to the page
 * through JavaScript in both directions. Commands such as play, pause, seek and mute run as
 * scripts in the page. The page answers through a registered bridge object whose events are moved
 * to the UI thread and observed through LiveData. A coroutine tied to the host lifecycle polls
 * playback time and state, and the replies update the cached time, duration, mute and playing
 * fields. The poster fades out when playback starts and returns near the end, on stop, or on any
 * non-playing state.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardYoutubeData
import com.bumptech.glide.RequestManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The layout swallows all touches, so any interaction has to come from the host through the public
 * methods. Reply handling and polling are wired up only when the context is a LifecycleOwner.
 */
@SuppressLint("ClickableViewAccessibility")
class IxmeRioShortformYoutubeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Wraps the numeric error code from the page, for example "Player error code: 150", and is
     * handed to OnErrorListener.
     */
    @Keep
    class PlayerException(integer: Int?) : Exception("Player error code: $integer")

    /**
     * Player state codes as reported by the page; code 4 has no entry.
     */
    enum class State(val code: Int) {
        NOT_INITIALIZE(-1),
        FINISH(0),
        PLAYING(1),
        PAUSE(2),
        BUFFERING(3),
        SIGNAL(5);

        companion object {
            /**
             * Any code not listed, such as 4 or 7, gives null, and callers then treat it as not
             * playing.
             */
            fun parse(number: Int): State? {
                return when (number) {
                    -1 -> NOT_INITIALIZE
                    0 -> FINISH
                    1 -> PLAYING
                    2 -> PAUSE
                    3 -> BUFFERING
                    5 -> SIGNAL
                    else -> null
                }
            }
        }
    }

    /**
     * Inflating with this view as parent attaches the layout on first access, and the web view and
     * poster lookups below depend on that.
     */
    private val view: View by lazy {
        ViewGroup.inflate(context, R.layout.view_short_form_youtube_player_ixmerio, this)
    }

    private val webView: WebView by lazy {
        view.findViewById(R.id.viewShortsYoutubeWebView)
    }
    private val poster: ImageView by lazy {
        view.findViewById(R.id.viewShortsYoutubePoster)
    }

    /**
     * Created once and registered with the web view; its LiveData is the only path by which page
     * events reach this view.
     */
    private val bridgeInterface: BridgeInterface by lazy { BridgeInterface(webView) }

    private var srn: String? = null

    /**
     * Both values are in milliseconds, converted from the seconds the page reports.
     */
    private var _currentTime: Long = 0
    private var _duration: Long = 0
    private var _youtubeId: String? = null
    private var _videoUrl: String? = null

    private var _isInit: Boolean = false
    private var _isMuted: Boolean = false
    private var _isPlaying: Boolean = false
    /**
     * Set when playback is seen within the first 500 ms and cleared when onEnded fires, so onEnded
     * fires at most once per pass through the video.
     */
    private var canCheckEnded: Boolean = false
    private var currentMillisJob: Job? = null
    private var onDurationListener: OnDurationListener? = null
    private var onEndedListener: OnEndedListener? = null
    private var onErrorListener: OnErrorListener? = null
    private var onInitializeListener: OnInitializeListener? = null
    private var onPlayingListener: OnPlayingListener? = null
    /**
     * True while the fade-out runs, so the polled-state handler does not hide the poster abruptly
     * in the middle of the animation.
     */
    private var _isFadeoutAnimation: Boolean = false
    /**
     * The getter always reads the ImageView, so direct writes to poster.visibility elsewhere in
     * this class are reflected here; the backing field is only written.
     */
    var posterVisibility: Int = View.VISIBLE
        get() = poster.visibility
        set(visibility) {
            poster.visibility = visibility
            field = visibility
        }

    /**
     * setupWebView runs first because it touches the lazy web view, which inflates the layout
     * before the poster is read below.
     */
    init {
        setupWebView()
        (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                // Coming back to the foreground resets the poster to fully visible and restarts
                // polling, even before the page reports that it is playing.
                Lifecycle.Event.ON_START -> {
                    poster.clearAnimation()
                    _isFadeoutAnimation = false
                    poster.visibility = View.VISIBLE
                    setCurrentTimeJob()
                }

                // Polling stops while the host is stopped, so no scripts are sent to a hidden
                // page.
                Lifecycle.Event.ON_STOP -> {
                    cancelCurrentTimeJob()
                    poster.clearAnimation()
                    _isFadeoutAnimation = false
                    poster.visibility = View.VISIBLE
                }

                else -> {}
            }
        })
        posterVisibility = poster.visibility
    }

    private fun cancelCurrentTimeJob() {
        currentMillisJob?.cancel()
        currentMillisJob = null
    }

    private fun requestCurrentTime() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_GET_CURRENT_TIME,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
    }

    private fun requestDuration() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_GET_DURATION,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
    }

    private fun getVideoMute() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_GET_IS_MUTED,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
    }

    private fun getVideoState() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_GET_PLAYER_STATE,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
    }

    /**
     * message names the command in the page and message1 supplies its JSON payload. Optional
     * chaining in the script makes the call a no-op if the page has not defined the manager yet.
     */
    private fun sendMessageForWebYoutube(
        message: IxmeRioShortformYoutubeSendingMessage,
        message1: IxmeRioShortformBaseMessage
    ) {
        val dataText = message1.toJson()
        val script =
            "window.cloud?.ixmerio?.ExternalMessageManager?.send('${message.name}', $dataText)"
        // The script result is ignored; any answer comes back asynchronously through the bridge
        // instead.
        webView.evaluateJavascript(script) {}
    }

    private fun setCurrentTimeJob() {
        // Cancelling first keeps a single poller alive when this is called from both ON_START and
        // the PLAYING event.
        currentMillisJob?.cancel()
        // Polls the current time every 100 ms and the player state every fifth tick
        currentMillisJob = (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // The loop only ends when the job is cancelled or the lifecycle scope is destroyed.
            for (i in 0 until Int.MAX_VALUE) {
                delay(100)
                if (_isPlaying) {
                    requestCurrentTime()
                }
                // True on ticks 4, 9, 14 and so on, so the state is requested every 500 ms whether
                // or not the video is playing.
                if (i % 5 == 5 - 1) {
                    getVideoState()
                }
            }
        }
    }

    private fun setupWebView() {
        // Alerts and confirms from the page are accepted at once without showing any dialog, so
        // confirm() in the page gets true.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                result?.confirm()
                return true
            }

            override fun onJsConfirm(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                result?.confirm()
                return true
            }
        }
        webView.webViewClient = IxmeRioWebViewClient()
        // Removing first avoids a duplicate registration under the same name; the object becomes
        // visible to scripts from the next page load.
        webView.removeJavascriptInterface("IxmeRioBridgeInterface")
        webView.addJavascriptInterface(bridgeInterface, "IxmeRioBridgeInterface")
        (context as? LifecycleOwner)?.let { owner: LifecycleOwner ->
            bridgeInterface.receivedYoutubeShortsData.observe(owner) {
                // Observed on the UI thread; while the owner is inactive, LiveData keeps only the
                // latest event, so bursts of events may collapse into one.
                when (it.name) {
                    IxmeRioShortformYoutubeEvent.SDK_YTP_ON_PLAYER_READY -> {
                        // Duration is requested only after the player reports ready, since it
                        // would not be known earlier.
                        _isInit = true
                        requestDuration()
                        onInitializeListener?.onInitialize()
                    }

                    IxmeRioShortformYoutubeEvent.SDK_YTP_ON_PLAYER_STATE_CHANGE -> {
                        (it.values?.get("data") as? Double)?.toInt()?.let { state ->
                            val newState = State.parse(state)
                            // onPlayed fires only on a change, for example from paused to playing,
                            // and not on repeated PLAYING reports.
                            if (_isPlaying != (newState == State.PLAYING)) {
                                onPlayingListener?.onPlayed(newState == State.PLAYING)
                            }
                            _isPlaying = newState == State.PLAYING
                            when (newState) {
                                State.PLAYING -> {
                                    setCurrentTimeJob()
                                    // return@let leaves the state handler, skipping the fade when
                                    // the poster is already hidden; polling has already been
                                    // restarted.
                                    if (posterVisibility != VISIBLE) {
                                        return@let
                                    }
                                    poster.clearAnimation()
                                    _isFadeoutAnimation = true
                                    val animation = AnimationUtils.loadAnimation(
                                        context, R.anim.ixmerio_fade_out
                                    )
                                    animation.setAnimationListener(object :
                                        Animation.AnimationListener {
                                        override fun onAnimationStart(animation: Animation?) {
                                        }

                                        override fun onAnimationEnd(animation: Animation?) {
                                            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                                                poster.visibility = INVISIBLE
                                                _isFadeoutAnimation = false
                                            }
                                        }

                                        override fun onAnimationRepeat(animation: Animation?) {
                                        }
                                    })
                                    poster.startAnimation(animation)
                                }

                                State.PAUSE, State.BUFFERING -> {
                                    // For example, with a 15000 ms duration and a cached time of
                                    // 14300 ms, 700 is under 1000, and once onEnded has fired the
                                    // poller stops and the poster is shown.
                                    val time = _duration - _currentTime
                                    if (time < 1000 && !canCheckEnded) {
                                        cancelCurrentTimeJob()
                                        poster.clearAnimation()
                                        _isFadeoutAnimation = false
                                        poster.visibility = VISIBLE
                                    }
                                }

                                else -> {
                                    // FINISH, NOT_INITIALIZE, SIGNAL and unknown codes all stop
                                    // polling and restore the poster.
                                    cancelCurrentTimeJob()
                                    poster.clearAnimation()
                                    _isFadeoutAnimation = false
                                    poster.visibility = VISIBLE
                                }
                            }
                        }
                    }

                    // Only a numeric data field produces an error; the Double is truncated to an
                    // Int code.
                    IxmeRioShortformYoutubeEvent.SDK_YTP_ON_ERROR -> {
                        (it.values?.get("data") as? Double)?.toInt()?.let { code ->
                            onErrorListener?.onError(PlayerException(code))
                        }
                    }

                    // The page reports seconds, for example 15.2 becomes 15200 ms.
                    IxmeRioShortformYoutubeEvent.SDK_YTP_GET_DURATION -> {
                        (it.values?.get("duration") as? Double)?.let { duration ->
                            _duration = (duration * 1000).toLong()
                            onDurationListener?.onDuration(_duration)
                        }
                    }

                    // For example, 14.6 s becomes 14600 ms; with a 15000 ms duration the gap is
                    // 400, which shows the poster and, if armed, fires onEnded once.
                    IxmeRioShortformYoutubeEvent.SDK_YTP_GET_CURRENT_TIME -> {
                        (it.values?.get("currentTime") as? Double)?.let { currentTime ->
                            _currentTime = (currentTime * 1000).toLong()
                            // While the duration is still 0 the difference is never positive, so
                            // the poster is kept visible until the duration arrives.
                            if (_duration - _currentTime < 1000) {
                                poster.clearAnimation()
                                poster.visibility = VISIBLE
                            }
                            // Re-arming happens only for a time strictly between 0 and 500 ms, for
                            // example 0.2 s after looping back to the start.
                            if (_duration > 0 && _duration - _currentTime < 1000 && canCheckEnded) {
                                canCheckEnded = false
                                onEndedListener?.onEnded()
                            } else if (_duration > 0 && _currentTime > 0 && _currentTime < 500) {
                                canCheckEnded = true
                            }
                        }
                    }

                    // This reply replaces the value set in advance by setVideoMute or
                    // setVideoUnmute.
                    IxmeRioShortformYoutubeEvent.SDK_YTP_GET_IS_MUTED -> {
                        (it.values?.get("isMuted") as? Boolean)?.let { isMuted ->
                            _isMuted = isMuted
                        }
                    }

                    // Polled every 500 ms. It repeats the playing-change check and hides the
                    // poster without a fade when playback is under way, no fade is running and the
                    // end check is armed.
                    IxmeRioShortformYoutubeEvent.SDK_YTP_GET_PLAYER_STATE -> {
                        (it.values?.get("playerState") as? Double)?.toInt()?.let { state ->
                            val newState = State.parse(state)
                            if (_isPlaying != (newState == State.PLAYING)) {
                                onPlayingListener?.onPlayed(newState == State.PLAYING)
                            }
                            _isPlaying = newState == State.PLAYING
                            if (newState == State.PLAYING && !_isFadeoutAnimation &&
                                poster.visibility == VISIBLE && canCheckEnded
                            ) {
                                poster.visibility = INVISIBLE
                            }
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Blanks the page; the cached time, duration and ids are left as they were.
     */
    fun clearView() {
        webView.loadUrl("about:blank")
    }

    fun getCurrentTime(): Long {
        return _currentTime
    }

    fun getDuration(): Long {
        return _duration
    }

    fun getVideoUrl(): String? {
        return _videoUrl
    }

    fun getYoutubeId(): String? {
        return _youtubeId
    }

    /**
     * Only asks the page for the time; the cached value changes when the reply arrives.
     */
    fun initData() {
        requestCurrentTime()
    }

    fun isInit(): Boolean {
        return _isInit
    }

    fun isMuted(): Boolean {
        return _isMuted
    }

    fun isPlaying(): Boolean {
        return _isPlaying
    }

    /**
     * Loading a new page needs the page's own ready event before commands sent by this view take
     * effect.
     */
    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    // Keeps all touches away from the embedded web view
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    /**
     * Every command carries the current srn and YouTube id, so setData should be called before
     * playback commands.
     */
    fun pauseVideo() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_PAUSE_VIDEO,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
    }

    fun playVideo() {
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_PLAY_VIDEO,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
    }

    /**
     * The poster is shown before the page destroys and reloads its player, covering the gap until
     * playback starts again.
     */
    fun refresh() {
        poster.visibility = VISIBLE
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_DESTROY_AND_RELOAD,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
    }

    /**
     * Pauses and stops polling; the lifecycle observer and bridge registration stay in place.
     */
    fun release() {
        pauseVideo()
        cancelCurrentTimeJob()
    }

    /**
     * The cached time changes at once, before the page confirms, and the target is sent in
     * seconds, for example 2500 ms becomes 2.5.
     */
    fun seekTo(time: Long) {
        _currentTime = time
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_SEEK_TO,
            IxmeRioShortformYoutubeMessageSdkYtpSeekTo(
                srn = srn,
                youtubeId = _youtubeId,
                target = (time.toDouble() / 1000)
            )
        )
    }

    /**
     * Only stores values; nothing is sent to the page until a command or load follows.
     */
    fun setData(srn: String?, data: IxmeRioShortformCardYoutubeData) {
        this.srn = srn
        _videoUrl = data.externalVideoUrl
        _youtubeId = data.externalVideoId
    }

    fun setData(srn: String?, videoUrl: String?, youtubeId: String?) {
        this.srn = srn
        _videoUrl = videoUrl
        _youtubeId = youtubeId
    }

    fun setOnDurationListener(onDurationListener: OnDurationListener) {
        this.onDurationListener = onDurationListener
    }

    fun setOnEndedListener(onEndedListener: OnEndedListener) {
        this.onEndedListener = onEndedListener
    }

    fun setOnErrorListener(onErrorListener: OnErrorListener) {
        this.onErrorListener = onErrorListener
    }

    fun setOnInitializeListener(onInitializeListener: OnInitializeListener) {
        this.onInitializeListener = onInitializeListener
    }

    fun setOnPlayingListener(onPlayingListener: OnPlayingListener) {
        this.onPlayingListener = onPlayingListener
    }

    /**
     * The scale type is set even when url is null; in that case no load starts and the poster
     * keeps its current image.
     */
    fun setPoster(requestManager: RequestManager, url: String?) {
        poster.scaleType = ImageView.ScaleType.CENTER_CROP
        requestManager.let {
            if (url == null) return@let
            it.load(url).dontAnimate().centerCrop().into(poster)
        }
    }

    /**
     * The flag is set in advance so isMuted changes at once, and the follow-up query then checks
     * it against the page.
     */
    fun setVideoMute() {
        _isMuted = true
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_MUTE,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
        getVideoMute()
    }

    fun setVideoUnmute() {
        _isMuted = false
        sendMessageForWebYoutube(
            IxmeRioShortformYoutubeSendingMessage.SDK_YTP_UNMUTE,
            IxmeRioShortformYoutubeBaseMessage(srn = srn, youtubeId = _youtubeId)
        )
        getVideoMute()
    }

    /**
     * Receives calls from page scripts, which run on a thread owned by the web view and not on the
     * UI thread.
     */
    class BridgeInterface(private val webView: WebView) {
        internal val receivedYoutubeShortsData = MutableLiveData<IxmeRioShortformYoutubeEventData>()
        /**
         * Posting to the web view moves the LiveData update to the UI thread, where setting value
         * is allowed.
         */
        private fun <T> MutableLiveData<T>.setSafety(v: T) {
            webView.post {
                this.value = v
            }
        }

        /**
         * ixmerioEvent is a JSON envelope whose name picks the event type; ixmerioShortsData
         * carries the player payload.
         */
        @JavascriptInterface
        fun onReceiveIxmerioShortsEvent(ixmerioEvent: String, ixmerioShortsData: String?) {
            // Malformed JSON gives null, so the event is dropped without an exception reaching the
            // page.
            val _input: IxmeRioShortformEventData? = try {
                GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformEventData>(
                    ixmerioEvent,
                    object : TypeToken<IxmeRioShortformEventData>() {}.type
                )
            } catch (e: Exception) {
                null
            }
            // Only the player support event is forwarded; any other envelope name is ignored.
            _input?.name?.let { name ->
                if (name == IxmeRioShortformEvent.SDK_YOUTUBE_PLAYER_SUPPORT) {
                    val _inputYoutube: IxmeRioShortformYoutubeEventData? =
                        ixmerioShortsData?.let { data ->
                            try {
                                GsonBuilder().serializeNulls().create()
                                    .fromJson<IxmeRioShortformYoutubeEventData>(
                                        data,
                                        object : TypeToken<IxmeRioShortformYoutubeEventData>() {}.type
                                    )
                            } catch (e: Exception) {
                                null
                            }
                        }
                    // A missing or unparsable payload sends nothing to the observers.
                    _inputYoutube?.let {
                        receivedYoutubeShortsData.setSafety(_inputYoutube)
                    }
                }
            }
        }
    }

    /**
     * Each listener is a single-method interface so callers can pass a lambda; only one listener
     * of each kind is kept, and setting another replaces it.
     */
    fun interface OnDurationListener {
        fun onDuration(duration: Long)
    }

    fun interface OnEndedListener {
        fun onEnded()
    }

    fun interface OnErrorListener {
        fun onError(error: PlayerException)
    }

    fun interface OnInitializeListener {
        fun onInitialize()
    }

    fun interface OnPlayingListener {
        fun onPlayed(playing: Boolean)
    }
}

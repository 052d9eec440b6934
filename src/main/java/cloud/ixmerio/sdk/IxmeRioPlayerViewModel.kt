/*
 * Mediates between a web page in the player web view and a native video player that is reached
 * through the listener. The page calls the overridden interface methods for play, pause, seek,
 * configuration and URL changes, and this class turns them into listener calls while pushing
 * player events back to the web view. Until setConfiguration runs, _isReplayMode is null and the
 * buffer settings keep their defaults. setLiveStreamUrl and playVideoByWeb then create the player
 * with those settings and both end in playWithPrepare. Call, headset, audio-focus and activity
 * hooks pause or resume through the same listener, sharing playerState, _isReplayMode,
 * currentPlaySec and isReplaySelfPause, while global SDK state on IxmeRio is updated on create,
 * PiP changes and destroy.
 */
package cloud.ixmerio.sdk

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.State as ExoPlayerState
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioPlayerService
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.utils.IxmeRioSoundManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridges calls from the player web view (IxmeRioAppInterfaceListener) to the native player
 * through listener, and keeps the playback, replay and buffer settings that those calls depend on.
 */
internal class IxmeRioPlayerViewModel(
    private val activity: ComponentActivity,
    private val listener: IxmeRioPlayerViewModelListener,
    private val webView: IxmeRioPlayerWebView,
    private val playerService: IxmeRioPlayerService
) : IxmeRioBaseViewModel(activity.lifecycle), IxmeRioAppInterfaceListener {

    /**
     * Looked up lazily on the first vibration; the safe cast leaves it null if the service is not
     * a Vibrator, and every use goes through ?. so vibration then does nothing.
     */
    private val vibratorService: Vibrator? by lazy {
        (activity.getSystemService(Context.VIBRATOR_SERVICE)) as? Vibrator
    }

    //region properties
    private fun log(message: String = "", detail: String = "") {
        // Builds "Presenter::name >> detail" and drops the arrow part when detail is empty, e.g.
        // log("onCreate()") gives "Presenter::onCreate() ".
        debugIxmeRioLog("Presenter::$message ${if (detail.isNotEmpty()) ">> $detail" else ""}")
    }
    // 비디오 관련 프로퍼티 시작
    private var playerState = ExoPlayerState.STATE_IDLE
    /**
     * Null before any URL arrives and the empty string after setLiveStreamUrl tears a stream down;
     * the isNullOrEmpty checks throughout treat both as no stream.
     */
    private var _liveStreamUrl: String? = null
    val liveStreamUrl: String? get() = _liveStreamUrl
    private var swipeDownEnabled = true
    private var isVideoInitialized = false
    /**
     * Tri-state value: null until setConfiguration parses isReplay or setReplayVideoSize runs.
     * onStart does nothing while it is null, and callStateOffHook and the reloadBtn calls act only
     * on an explicit false.
     */
    private var _isReplayMode: Boolean? = null
    val isReplayMode: Boolean?
        get() = _isReplayMode
    val isReplayModeOn: Boolean
        get() = _isReplayMode == true
    val isSwipeDown get() = swipeDownEnabled
    val isLiveStreamUrlEmpty get() = _liveStreamUrl.isNullOrEmpty()

    /**
     * Parsed from a "W:H" string by setVideoAspectRatio; both stay null until a valid string
     * arrives, which keeps isLandscapeVideo returning false.
     */
    private var videoNumerator: Int? = null
    private var videoDenominator: Int? = null
    /**
     * The PiP ratio starts as 9:16 and is replaced by setRatio or setReplayVideoSize;
     * pipAspectRatio and ratio read it.
     */
    private var pipNumerator = 9
    private var pipDenominator = 16
    private var _isInitConfiguration = false
    val isInitConfiguration: Boolean
        get() = _isInitConfiguration

    /**
     * Last status string the web page reported through onCampaignStatusChanged; it starts empty.
     */
    var campaignStatus: String = ""
        private set
    private val _campaignMetaDataLiveData = MutableLiveData<IxmeRioPlayerLiveResponse?>()
    val campaignMetaDataLiveData: LiveData<IxmeRioPlayerLiveResponse?> get() = _campaignMetaDataLiveData

    // region Campaign Values
    private var _isReplayCached: Boolean = false
    /**
     * When true, a player created while replay mode is on starts with autoplay; parsed from
     * sdkClientSettings.isReplayCached.
     */
    val isReplayCached: Boolean get() = _isReplayCached

    private var _handleAudioFocus: Boolean = false
    val handleAudioFocus: Boolean get() = _handleAudioFocus

    // Streaming Properties
    private var _minDurationForQualityIncreaseMs: Int = 2000
    /**
     * Adaptive-streaming and buffer settings. Each starts at the default shown and is replaced in
     * setConfiguration from sdkClientSettings, falling back to the same default per missing key.
     * initializePlayer receives them only when the player is created, so later changes do not
     * reach a player that already exists.
     */
    val minDurationForQualityIncreaseMs: Int  get() = _minDurationForQualityIncreaseMs
    private var _maxDurationForQualityDecreaseMs: Int = 25000
    val maxDurationForQualityDecreaseMs: Int  get() = _maxDurationForQualityDecreaseMs
    private var _minDurationToRetainAfterDiscardMs: Int = 12000
    val minDurationToRetainAfterDiscardMs: Int  get() = _minDurationToRetainAfterDiscardMs
    private var _bandwidthFraction: Float = 0.55f
    val bandwidthFraction: Float  get() = _bandwidthFraction
    private var _bufferedFractionToLiveEdgeForQualityIncrease = 0.375f
    val bufferedFractionToLiveEdgeForQualityIncrease: Float  get() = _bufferedFractionToLiveEdgeForQualityIncrease
    private var _minBufferMs: Int = 2000
    val minBufferMs: Int  get() = _minBufferMs
    private var _maxBufferMs: Int = 6000
    val maxBufferMs: Int  get() = _maxBufferMs
    private var _bufferForPlaybackMs: Int = 2000
    val bufferForPlaybackMs: Int  get() = _bufferForPlaybackMs
    private var _bufferForPlaybackAfterRebufferMs: Int = 1000
    val bufferForPlaybackAfterRebufferMs: Int  get() = _bufferForPlaybackAfterRebufferMs
    /**
     * Holds campaignId and liveStreamEdgeType from setConfiguration and activityType from
     * onChangedActivityType; sendEventTrace copies all three into each trace request.
     */
    var campaignConfig = IxmeRioPlayerCampaignEvent()

    /**
     * Replay position in seconds. It is set by seekTo and by videoTimeUpdated in replay mode,
     * reset to 0 by setConfiguration or when a replay ends, and restored by playWithPrepare.
     */
    private var currentPlaySec: Float = 0f
    /**
     * Set when a call ends and consumed by the next onStart, which then resumes only if
     * auto-resume after calls is enabled.
     */
    private var callStateIdle: Boolean = false
    /**
     * True after the web page paused or a replay reached its end. onStart pauses a replay again
     * while it is set, and playVideoByWeb clears it.
     */
    private var isReplaySelfPause: Boolean = false
    private var isPipMode = false
    /**
     * Created by setSounds; until then playSound and stopSound do nothing.
     */
    private var ixmeRioSound: IxmeRioSoundManager? = null

    /**
     * Text form of the PiP ratio, e.g. "9:16" with the defaults.
     */
    val pipAspectRatio
        get() = "$pipNumerator:$pipDenominator"

    /**
     * Float form, e.g. 9 / 16f = 0.5625; because this is float division, a zero denominator yields
     * Infinity or NaN rather than an exception.
     */
    val ratio
        get() = pipNumerator / pipDenominator.toFloat()
    // endregion

    private val observer = LifecycleEventObserver { _, event -> webView.sendLifecycleState(event) }
    /**
     * Removing first keeps a single registration per owner. Because a newly added observer is
     * brought up to the owner's current state, the web view also receives the catch-up lifecycle
     * events again on each call.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    // 라이프사이클 프로퍼티 끝
    //endregion

    private fun playWithPrepare() {
        log("playWithPrepare()")
        // The return inside the inline let leaves playWithPrepare itself, so with no URL nothing
        // is prepared, played, seeked or muted.
        _liveStreamUrl.let {
            if (it.isNullOrEmpty()) {
                debugIxmeRioLog("Empty liveStreamUrl. return ~")
                return
            }
            listener.prepareVideo(it)
        }
        // When playback had reached the end, the position is rewound to 0 before playing again.
        if (IxmeRioExoPlayer.State.STATE_ENDED == playerState) {
            listener.seekTo(0L)
        }
        // Live or unset mode hides the reload button and plays. Replay mode plays and then
        // restores the saved position, e.g. currentPlaySec 12.5 becomes a seek to 12500 ms.
        if (_isReplayMode != true) {
            webView.reloadBtn(false)
            listener.playVideo()
        } else {
            listener.playVideo()
            debugIxmeRioLog("replay video current position : ${currentPlaySec}sec")
            listener.seekTo((currentPlaySec * 1000).toLong())
        }

        // Re-applies the player's current mute state; when it is not muted, this also calls
        // gainAudio through setVideoMute.
        setVideoMute(isMuted())

    }

    fun bluetoothHeadsetConnectionStateChanged(intent: Intent) {
        // Any state other than STATE_DISCONNECTED triggers gainAudioFocus, including a connecting
        // state or a missing extra, which is read as -1.
        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
        if (state != BluetoothProfile.STATE_DISCONNECTED) gainAudioFocus()
    }

    fun callStateIdle() {
        // The flag is set whatever happens below, for onStart to consume.
        callStateIdle = true
        try {
            // This acts only when zen_mode reads 0, which is Do Not Disturb off. The else binds to
            // the inner if, so with auto-resume disabled the video loses focus after a 1 s delay,
            // and with auto-resume enabled it regains focus at once.
            if (Settings.Global.getInt(
                    activity.contentResolver,
                    "zen_mode"
                ) == 0
            ) if (!IxmeRio.isAutoResumeVideoOnCallEnded()) viewModelScope.launch {
                delay(
                    1000
                )
                lossAudioFocus()
            } else gainAudioFocus()
        } catch (e: Settings.SettingNotFoundException) {
            // On a device without the zen_mode setting, only the flag above changes.
            errorIxmeRioLog(e)
        }
    }

    fun callStateOffHook() {
        // Only live playback, where _isReplayMode is explicitly false, is paused; replay and
        // unconfigured players keep their state.
        if (_isReplayMode == false) {
            listener.pauseVideo()
        }
    }

    fun callStateRinging() {
        try {
            // Ringing with Do Not Disturb off pauses through lossAudioFocus; with it on, ringing
            // is ignored.
            val zenMode = Settings.Global.getInt(activity.contentResolver, "zen_mode")
            debugIxmeRioLog("zenMode[${zenMode}]")
            if (zenMode == 0) {
                lossAudioFocus()
            }
        } catch (e: Settings.SettingNotFoundException) {
            errorIxmeRioLog(e)
        }
    }

    override fun close() {
        listener.close()
    }

    override fun getWebLogCallback(): (String) -> Unit = WebLogCallback.instance

    @Keep
    private data class CustomActionData(
        val id: String?,
        val type: String?,
        val payload: Map<String, Any>?
    )


    override fun customAction(obj: JSONObject) {
        try {
            // A Gson failure or a null result returns silently, with no reply to the web page.
            val data = try {
                GsonBuilder().serializeNulls().create()
                    .fromJson<CustomActionData>(obj.toString(), object : TypeToken<CustomActionData>() {}.type)
            } catch (e: Exception) {
                null
            } ?: return

            // A null id or type becomes an empty string and a null payload becomes an empty
            // JSONObject. Both callbacks report back to the web view under the same id, so the
            // page can match them.
            IxmeRio.customAction(activity, data.id.orEmpty(), data.type.orEmpty(), JSONObject(data.payload.orEmpty()), object : IxmeRioHandlerCallback {
                override fun complete() {
                    webView.completeCustomAction(data.id.orEmpty())
                }

                override fun customActionResult(
                    success: Boolean,
                    message: String?,
                    couponStatus: IxmeRio.CouponPopupStatus,
                    alertType: IxmeRio.CouponPopupResultAlertType?
                ) {
                    webView.customActionResult(
                        data.id.orEmpty(), success, message,
                        couponStatus,
                        alertType
                    )
                }
            }

            )
        } catch (e: Exception) {
            // An exception from the handler call is logged and is not passed on to the web view.
            Log.e("IxmeRio", e.stackTraceToString())
        }
    }

    fun destroy() {
        // Reports DESTROYED with the current PiP flag to global SDK state, then releases the
        // native player and the sound manager and sets the global status to None.
        log("destroy()", "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.DESTROYED}")
        IxmeRio.apply {
            setAuthToken("")
            setSuccessCampaignJoin(false)
            changedPlayerStatus(this@IxmeRioPlayerViewModel.isPipMode, IxmeRio.PlayerLifecycle.DESTROYED)

        }
        listener.releasePlayer()
        ixmeRioSound?.release()
        IxmeRio.setStatus(IxmeRio.Status.None)
    }


    override fun downloadCoupon(couponKey: String?) {
        // A null key is ignored without any web view reply. Otherwise the completion and the
        // result are both sent back keyed by couponKey.
        if (couponKey == null) {
            return
        }

        IxmeRio.downloadCoupon(activity, couponKey, object : IxmeRioHandlerCallback {

            override fun complete() {
                webView.completeDownloadCoupon(couponKey)
            }

            override fun couponResult(
                success: Boolean,
                message: String?,
                resultCode: IxmeRio.CouponPopupStatus,
                alertType: IxmeRio.CouponPopupResultAlertType?
            ) {
                webView.couponDownloadResult(couponKey, success, message, resultCode, alertType)
            }
        }

        )
    }

    override fun error(error: IxmeRioCommonError) {
        IxmeRio.onError(activity, error)
    }

    fun gainAudioFocus() {
        IxmeRio.log("audio_gain", IxmeRioLog.Feature.ACTION)
        // A registered onAudioFocusListener takes over completely and the player is left alone.
        // Otherwise a playing video is left as it is, and a paused one resumes and, in live mode,
        // hides the reload button.
        if (IxmeRio.onAudioFocusListener != null) IxmeRio.onAudioFocusListener?.onGain() else {
            if (listener.isPlaying()) return
            listener.playVideo()
            if (_isReplayMode == false) webView.reloadBtn(false)
        }
    }


    fun getCampaignMetaData(accessKey: String, campaignKey: String) {
        viewModelScope.launch {
            try {
                // If the service call throws, the LiveData keeps its previous value, so observers
                // see only values the service returned.
                _campaignMetaDataLiveData.value = playerService.live(accessKey, campaignKey)
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }

        }
    }

    override fun getLibraryVersionName(): String {
        return "1.5.9"
    }

    fun headsetOff() {
        // Unplugging pauses through lossAudioFocus unless the app keeps playback on unplug. In
        // that case the video keeps playing and is muted only if mute-on-unplug is enabled.
        if (!IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged()) {
            lossAudioFocus()
        } else if (IxmeRio.isMuteVideoOnHeadphoneUnplugged()) {
            listener.deviceMute()
        }
    }

    fun headsetPlugAction(intent: Intent) {
        // The headset broadcast's "state" extra is 0 when unplugged; any other value regains
        // focus, including -1 when the extra is absent.
        if (intent.getIntExtra(
                "state", -1
            ) != 0
        ) gainAudioFocus()
    }

    fun isLandscapeVideo(): Boolean {
        // Each elvis return gives false while either side is unknown. "16:9" gives 16 > 9, which
        // is true, while "9:16" and a square "1:1" give false.
        return (videoNumerator ?: return false) > (videoDenominator ?: return false)
    }

    override fun isMuted(): Boolean {
        return listener.isMuted()
    }

    override fun isPlaying(): Boolean {
        return listener.isPlaying()
    }

    fun isVideoInitialized(): Boolean {
        return isVideoInitialized
    }

    fun lossAudioFocus() {
        IxmeRio.log("audio_loss", IxmeRioLog.Feature.ACTION)

        // Mirrors gainAudioFocus. With no external listener, a playing video pauses and live mode
        // shows the reload button; a paused video is left alone.
        if (IxmeRio.onAudioFocusListener != null) IxmeRio.onAudioFocusListener?.onLoss() else {
            if (!listener.isPlaying()) return
            listener.pauseVideo()
            if (_isReplayMode == false) webView.reloadBtn(true)
        }
    }

    fun metadataUpdated(json: String) {
        webView.onVideoMetadataUpdated(json)
    }

    override fun navigation(url: String?) {
        if (url == null) return
        // The configured next action sets the order. CLOSE closes the player and PIP calls
        // enterPipOrSkip and moveToFront, each waiting 500 ms before navigating, while KEEP
        // navigates at once over the running player.
        when (IxmeRio.getNextActionOnHandleNavigation()) {
            IxmeRio.ActionType.CLOSE -> {
                IxmeRio.close()
                viewModelScope.launch {
                    delay(500)
                    IxmeRio.navigation(activity, url)
                }
            }

            IxmeRio.ActionType.PIP -> {
                listener.enterPipOrSkip()
                listener.moveToFront()
                viewModelScope.launch {
                    delay(500)
                    IxmeRio.navigation(activity, url)
                }
            }

            IxmeRio.ActionType.KEEP -> {
                IxmeRio.navigation(activity, url)
            }
        }
    }

    fun onActivityBackPressed() {
        // The back press goes to the web page as a command that includes whether back should enter
        // PiP; nothing native happens here.
        sendCommandMessage("ON_CLICK_SYSTEM_BACK_BUTTON", mapOf("isEnterPipModeOnBackPressed" to IxmeRio.isEnterPipModeOnBackPressed()))
    }


    override fun onCampaignStatusChanged(status: String) {
        campaignStatus = status
        IxmeRio.handler?.onChangeCampaignStatus(activity, status)
    }

    override fun onChangedActivityType(activityType: String) {
        campaignConfig.activityType = activityType
    }

    override fun onChangedVideoExpanded(status: Boolean) {
        listener.setVideoExpanded(status)
    }

    override fun onChatClicked() {
        listener.showChatInputView()
    }

    override fun onClickShareButton(data: IxmeRioPlayerShareData) {
        // The globally set share scheme URL, when non-null, replaces the page's URL; copy passes
        // the other share fields through unchanged.
        listener.showShareSheet(data.copy(url = IxmeRio.shareSchemeUrl ?: data.url))
    }

    override fun onConfigReceived(videoAspectRatio: String) {
        // Only videoNumerator and videoDenominator are updated here; unlike setConfiguration,
        // orientation and status bar are not touched.
        setVideoAspectRatio(videoAspectRatio)
    }

    fun onCreate() {
        log("onCreate()", "isPipMode=$isPipMode, playerState=${IxmeRio.PlayerLifecycle.CREATED}")
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CREATED)
    }

    fun onIsPlayingChanged(isPlaying: Boolean) {
        debugIxmeRioLog("onIsPlayingChanged : playerState=${playerState}, isPlaying=${isPlaying}")
        IxmeRio.logInternal(
            "IxmeRioLogType.APP",
            "플레이어 재생 상태 : ${if (isPlaying) "play" else "pause"}"
        )
        // The native view is shown once playback runs outside buffering.
        if (isPlaying && playerState != ExoPlayerState.STATE_BUFFERING) {
            listener.showPlayerView()
        }
        // When a replay stops at STATE_ENDED, the saved position goes back to 0 and the pause is
        // marked as self-made, so a later onStart prepares the replay again but keeps it paused.
        if (_isReplayMode == true) {
            if (!isPlaying && playerState == ExoPlayerState.STATE_ENDED) {
                currentPlaySec = 0f
                listener.pauseVideo()
                isReplaySelfPause = true
            }
        }
        // The web page is told the new playing state in every case.
        webView.setIsPlayingVideo(isPlaying)
    }

    fun onKeyboardHide() {
        webView.hiddenChatInput()
        webView.setChatListMarginBottom(0)
    }

    override fun onPIPClicked() {
        listener.enterPIP(true)
    }

    fun onPIPModeChanged(isPipMode: Boolean) {
        // Global status and the web page follow the new mode, while the lifecycle reported stays
        // CREATED in both modes.
        this.isPipMode = isPipMode
        IxmeRio.setStatus(if (isPipMode) IxmeRio.Status.PIP else IxmeRio.Status.Full)
        webView.onPIPModeChanged(isPipMode)
        IxmeRio.changedPlayerStatus(this.isPipMode, IxmeRio.PlayerLifecycle.CREATED)
        log("onPIPModeChanged($isPipMode)", "isPipMode=${this.isPipMode}, playerState=${IxmeRio.PlayerLifecycle.CREATED}")
    }

    fun onPlayWhenReadyChanged(
        playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
    ) {
        debugIxmeRioLog("onPlayWhenReadyChanged(playWhenReady=${playWhenReady}, reason=${reason})")
        // Only a play-when-ready drop caused by audio focus loss is handled. It goes through
        // lossAudioFocus, so the external listener or the reload button logic applies.
        if (playWhenReady == false && reason == IxmeRioExoPlayer.PlayWhenReadyChangeReason.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            lossAudioFocus()
        }
    }

    fun onPlaybackStateChanged(state: ExoPlayerState) {
        // Stored before the checks because playWithPrepare, playVideoByWeb and setLiveStreamUrl
        // branch on it. On READY, the duration is sent in seconds, e.g. 90500 ms becomes 90.5.
        playerState = state
        debugIxmeRioLog("onPlaybackStateChanged : playerState=${state}")
        if (playerState == ExoPlayerState.STATE_READY) {
            webView.onVideoDurationChanged(listener.duration() / 1000f)
        }
        if (playerState == ExoPlayerState.STATE_BUFFERING) {
            IxmeRio.logInternal("IxmeRioLogType.APP", "플레이어 재생 상태 : loading")
        }
    }

    fun onPlayerError() {
        // Errors trigger a retry only when a stream URL is set.
        if (!_liveStreamUrl.isNullOrEmpty()) {
            retryVideoPlay()
        }
    }

    override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
        // An EVENT_LOG command is also turned into log data when parsing succeeds. Every command,
        // EVENT_LOG included, then goes to the handler.
        if (command == "EVENT_LOG") {
            IxmeRioLog.Data.fromJSONObject(data)?.let {
                IxmeRio.handler?.log(it)
            }
        }
        IxmeRio.handler?.onReceivedCommand(context, command, data)
    }

    fun onStart() {
        // After a call has ended, resuming depends on the auto-resume setting. Live mode always
        // prepares again. Replay prepares only when it is not already playing, and pauses again if
        // the last pause was self-made. While _isReplayMode is null, nothing happens.
        if (callStateIdle) {
            callStateIdle = false
            if (!IxmeRio.isAutoResumeVideoOnCallEnded()) return
        }
        _isReplayMode?.let {
            if (it) {
                if (!listener.isPlaying()) playWithPrepare()
                if (isReplaySelfPause) listener.pauseVideo()
            } else {
                playWithPrepare()
            }
        }
    }


    fun onStop() {
        // onStart undoes this stop by preparing again through playWithPrepare.
        listener.stopVideo()
    }

    override fun onSuccessCampaignJoin() {
        IxmeRio.setSuccessCampaignJoin(true)
    }

    fun onVideoError(payload: Map<String, Any?>) {
        webView.onVideoError(JSONObject(payload))
    }

    override fun openDeeplink(scheme: Uri) {
        Intent(Intent.ACTION_VIEW, scheme).apply {
            activity.startActivity(this)
        }
    }

    override fun pause() {
        // Marking the pause as self-made keeps a replay paused across onStart.
        isReplaySelfPause = true
        listener.pauseVideo()
    }

    override fun play() {
        listener.playVideo()
    }

    override fun playSound(alias: String, url: String) {
        ixmeRioSound?.play(alias, url)
    }

    override fun playVideoByWeb() {
        // A ready player simply plays, and a buffering one is left to continue. A player in any
        // other state, or one created here, goes through playWithPrepare. Autoplay on creation
        // needs isReplayCached and replay mode both true, e.g. cached true with mode null gives
        // false.
        isReplaySelfPause = false
        if (listener.isPlayerInit()) {
            if (ExoPlayerState.STATE_READY == playerState) {
                listener.playVideo()
                return
            } else if (ExoPlayerState.STATE_BUFFERING == playerState) {
                return
            }
        } else {
            listener.initializePlayer(
                initAutoPlay = if (_isReplayCached) _isReplayMode ?: false else false,
                handleAudioFocus = _handleAudioFocus,
                minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
                bandwidthFraction = _bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
                minBufferMs = _minBufferMs,
                maxBufferMs = _maxBufferMs,
                bufferForPlaybackMs = _bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs
            )
        }
        playWithPrepare()
    }

    override fun posterImageDownload(url: String?) {
        // The second argument tells the listener whether a stream URL is missing.
        listener.showPosterImage(url, _liveStreamUrl.isNullOrEmpty())
    }

    override fun reloadVideo() {
        playWithPrepare()
    }

    fun retryVideoPlay() {
        if (!_liveStreamUrl.isNullOrEmpty()) {
            playWithPrepare()
            IxmeRio.logInternal("IxmeRioLogType.APP", "플레이어 재생 상태 : retry")
        }
    }

    override fun seekTo(playSec: Float) {
        // The seconds are stored for a later restore and converted to milliseconds, e.g. 3.25
        // becomes 3250; toLong drops any fraction of a millisecond.
        currentPlaySec = playSec
        listener.seekTo((playSec * 1000).toLong())
    }

    fun sendChatMessage(message: String) {
        // Sends {"message": ...} to the web view as a string; toJson yields an empty string if
        // serialization throws.
        JSONObject().apply {
            put("message", message)
        }.also {
            webView.write(toJson(it))

        }
    }

    fun sendCommandMessage(command: String?, payload: String?) {
        // A null payload drops the command. A payload that is not a JSON object makes JSONObject
        // throw JSONException, which is logged, and nothing is sent.
        if (payload == null) return
        try {
            JSONObject().apply {
                put("command", command)
                put("payload", JSONObject(payload))
            }.also {
                webView.sendCommandMessage(it.toString())
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    fun sendCommandMessage(command: String?, payload: Map<String, Any?>) {
        // Unlike the string overload, this one hands the JSONObject itself to the web view. With
        // org.json, put with a null command removes the key rather than storing null.
        try {
            JSONObject().apply {
                put("command", command)
                put("payload", JSONObject(payload))
            }.also {
                webView.sendCommandMessage(it)
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    fun sendEventTrace(
        type: String?,
        eventCategory: IxmeRioEvent.EventCategory?,
        eventType: IxmeRioEvent.EventType?,
        token: String?,
        variables: List<Any>? = null
    ) {
        // The enum category name becomes type, the type string becomes action and the event type
        // name becomes label. Campaign fields come from campaignConfig, so they are null until
        // setConfiguration has parsed them.
        IxmeRioEvent.sendPlayerEventTrace(
            IxmeRioPlayerEventTraceRequest(
                campaignEvents = listOf(
                    IxmeRioPlayerCampaignEventTraceInfo(
                        type = eventCategory?.name,
                        action = type,
                        label = eventType?.name,
                        variables = variables,
                    )
                ),
                campaignId = campaignConfig.campaignId,
                videoToken = token,
                activityType = campaignConfig.activityType,
                liveStreamEdgeType = campaignConfig.liveStreamEdgeType,
            )
        )
    }

    fun setChatListMarginBottom(marginBottom: Int) {
        webView.setChatListMarginBottom(marginBottom)
    }

    override fun setConfiguration(payload: String) {
        // The flag and the reset position are set before parsing, so both hold even when the
        // payload fails to parse.
        _isInitConfiguration = true
        currentPlaySec = 0f
        try {
            listener.resetInternalProperty()
            val json = JSONObject(payload)
            // A Gson failure yields null. Every ppCI-derived value is then null: replay mode
            // becomes null, the player is fixed to portrait and the chat input receives nulls.
            val ppCI = try {
                GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioPlayerCampaignInternal>(json.toString(), object : TypeToken<IxmeRioPlayerCampaignInternal>() {}.type)
            } catch (e: Exception) {
                null
            }
            val chatInputPlaceholderText = ppCI?.chatInputPlaceholderText as? String?
            val chatInputSendText = ppCI?.chatInputSendText as? String?
            val chatInputMaxLength = ppCI?.chatInputMaxLength
            val campaignInfo = ppCI?.campaignInfo
            val isReplay = ppCI?.isReplay
            // Overwrites any earlier mode, including a true set by setReplayVideoSize.
            _isReplayMode = isReplay
            val videoAspectRatio = ppCI?.videoAspectRatio
            // A parsed ratio picks the orientation: landscape for a wider-than-tall ratio such as
            // "16:9", fixed portrait otherwise. With no ratio, the player falls back to portrait
            // and no aspect ratio is sent.
            if (ppCI != null && videoAspectRatio != null) {
                setVideoAspectRatio(videoAspectRatio)
                if (isLandscapeVideo()) {
                    listener.setLandscapeMode()
                    listener.resetStatusBarOption()
                    listener.setAspectRatio(videoAspectRatio, true)
                } else {
                    listener.setFixedPortrait()
                    listener.setStatusBarOption()
                    listener.setAspectRatio(videoAspectRatio, false)
                }
            } else {
                listener.setFixedPortrait()
                listener.setStatusBarOption()
            }
            val configJson = ppCI?.configJson.orEmpty()
            // The config is a nested JSON string. An empty or invalid string makes JSONObject
            // throw inside the try, which leaves the campaign id and edge type null.
            val ppCC = try {
                GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioPlayerCampaignConfig?>(JSONObject(configJson).toString(), object : TypeToken<IxmeRioPlayerCampaignConfig>() {}.type)
            } catch (e: Exception) {
                null
            }

            campaignConfig.campaignId = ppCC?.campaignId
            campaignConfig.liveStreamEdgeType = ppCC?.liveStreamEdgeType

            // This is a case-insensitive substring test, e.g. "llhls" or "LLHLS_CDN" both select
            // the LLHLS buffer keys; a missing edge type counts as not LLHLS.
            val isLLHLSStreaming = ppCC?.liveStreamEdgeType?.uppercase()?.contains("LLHLS") ?: false

            // sdkClientSettings 파싱
            val sdkClientSettings = runCatching { json.getJSONObject("sdkClientSettings") }.getOrNull()
            // When sdkClientSettings is absent, the fields keep their current values rather than
            // the defaults. When it is present, each missing or non-numeric key falls back to its
            // own default independently.
            sdkClientSettings?.let {
                _isReplayCached = runCatching { it.getBoolean("isReplayCached") }.getOrNull() ?: false
                _minDurationForQualityIncreaseMs = runCatching { it.getInt("minDurationForQualityIncreaseMs") }.getOrNull() ?: 2000
                _maxDurationForQualityDecreaseMs = runCatching { it.getInt("maxDurationForQualityDecreaseMs") }.getOrNull() ?: 25000
                _minDurationToRetainAfterDiscardMs = runCatching { it.getInt("minDurationToRetainAfterDiscardMs") }.getOrNull() ?: 12000
                _bandwidthFraction = runCatching { it.getDouble("bandwidthFraction") }.getOrNull()?.toFloat() ?: 0.55f
                _bufferedFractionToLiveEdgeForQualityIncrease =
                    runCatching { it.getDouble("bufferedFractionToLiveEdgeForQualityIncrease") }.getOrNull()?.toFloat() ?: 0.375f
                // With LLHLS, minBufferMsForLLHLS is read and minBufferMs is ignored, defaulting
                // to 2000 if the LLHLS key is missing; the other three buffer values follow the
                // same pattern.
                _minBufferMs = if (isLLHLSStreaming) runCatching { it.getInt("minBufferMsForLLHLS") }.getOrNull() ?: 2000
                else runCatching { it.getInt("minBufferMs") }.getOrNull() ?: 2000
                _maxBufferMs = if (isLLHLSStreaming) runCatching { it.getInt("maxBufferMsForLLHLS") }.getOrNull() ?: 6000
                else runCatching { it.getInt("maxBufferMs") }.getOrNull() ?: 6000
                _bufferForPlaybackMs = if (isLLHLSStreaming) runCatching { it.getInt("bufferForPlaybackMsForLLHLS") }.getOrNull() ?: 2000
                else runCatching { it.getInt("bufferForPlaybackMs") }.getOrNull() ?: 2000
                _bufferForPlaybackAfterRebufferMs =
                    if (isLLHLSStreaming) runCatching { it.getInt("bufferForPlaybackAfterRebufferMsForLLHLS") }.getOrNull() ?: 1000
                    else runCatching { it.getInt("bufferForPlaybackAfterRebufferMs") }.getOrNull() ?: 1000
            }
            // An exception anywhere above skips these handler callbacks, the chat input setup and
            // initializeWeb; it is only logged.
            IxmeRio.handler?.onCampaignInfo(JSONObject(campaignInfo.orEmpty()))
            IxmeRio.logInternal("IxmeRioLogType.CALLBACK", "onCampaignInfo=$campaignInfo")
            listener.setChatInputViewInfo(
                chatInputPlaceholderText,
                chatInputSendText,
                chatInputMaxLength?.toInt()
            )
            listener.checkAccessibility()
            listener.sendSafeAreaOnRotationChanged()
            listener.initializeWeb()
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    override fun setIsPlayingVideo(isPlaying: Boolean) {
        // The web page's play request goes through the full playVideoByWeb path, and its stop
        // request counts as a self-made pause.
        if (isPlaying) {
            playVideoByWeb()
        } else {
            pause()
        }
    }

    override fun setLiveStreamUrl(liveStreamUrl: String?) {
        // Empty input tears the stream down only if a URL was set, leaving the URL empty and the
        // view hidden.
        if (liveStreamUrl.isNullOrEmpty()) {
            if (!_liveStreamUrl.isNullOrEmpty()) {
                _liveStreamUrl = ""
                listener.releasePlayer()
                listener.hidePlayerView()
            }
        } else {
            // The same URL while READY or BUFFERING is ignored, so repeated pushes do not restart
            // the stream. A new URL, or the same one while idle or ended, creates the player if
            // needed and prepares it.
            if (_liveStreamUrl == liveStreamUrl && (playerState == ExoPlayerState.STATE_READY || playerState == ExoPlayerState.STATE_BUFFERING)) {
                return
            } else {
                _liveStreamUrl = liveStreamUrl
                if (!listener.isPlayerInit()) {
                    listener.initializePlayer(
                        initAutoPlay = if (_isReplayCached) _isReplayMode ?: false else false,
                        handleAudioFocus = _handleAudioFocus,
                        minDurationForQualityIncreaseMs = _minDurationForQualityIncreaseMs,
                        maxDurationForQualityDecreaseMs = _maxDurationForQualityDecreaseMs,
                        minDurationToRetainAfterDiscardMs = _minDurationToRetainAfterDiscardMs,
                        bandwidthFraction = _bandwidthFraction,
                        bufferedFractionToLiveEdgeForQualityIncrease = _bufferedFractionToLiveEdgeForQualityIncrease,
                        minBufferMs = _minBufferMs,
                        maxBufferMs = _maxBufferMs,
                        bufferForPlaybackMs = _bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs = _bufferForPlaybackAfterRebufferMs
                    )
                }
                playWithPrepare()
            }
        }
    }


    override fun setPlaybackSpeed(speed: Float) {
        listener.setPlaybackSpeed(speed)
    }

    fun setRatio(verticalRatio: Int, horizontalRatio: Int, withAnimation: Boolean) {
        // The arguments become the numerator and denominator of the PiP ratio, e.g. (9, 16) gives
        // pipAspectRatio "9:16".
        pipNumerator = verticalRatio; pipDenominator = horizontalRatio;  listener.setAspectRatio(verticalRatio, horizontalRatio, withAnimation)
    }


    override fun setReplayVideoSize(width: Int, height: Int) {
        // This also forces replay mode on, e.g. 1080 x 1920 gives pipAspectRatio "1080:1920" and
        // ratio 0.5625.
        pipNumerator = width
        pipDenominator = height
        _isReplayMode = true
    }

    private fun setVideoAspectRatio(videoAspectRatio: String?) {
        if (videoAspectRatio == null) {
            return
        }
        // Only "int:int" is accepted. "16:9" sets 16 and 9, while "16:9:1" or null returns early
        // with the earlier values left in place.
        videoAspectRatio.split(":").let {
            if (it.size != 2) {
                return
            }
            videoNumerator = it[0].toIntOrNull() ?: return
            videoDenominator = it[1].toIntOrNull() ?: return
            debugIxmeRioLog("videoNumerator=$videoNumerator, videoDenominator=$videoDenominator")
        }
    }

    fun setSafeAreaMargin(left: Int, top: Int, right: Int, bottom: Int, orientation: Int) {
        JSONObject().run {
            put("left", left)
            put("top", top)
            put("right", right)
            put("bottom", bottom)
            put("orientation", orientation)
            // The insets and orientation reach the web page as a SET_SAFE_AREA_MARGIN command
            // through the map overload.
            sendCommandMessage(
                "SET_SAFE_AREA_MARGIN",
                mapOf(
                    "left" to left,
                    "top" to top,
                    "right" to right,
                    "bottom" to bottom,
                    "orientation" to orientation
                )
            )
        }
    }

    override fun setScreenOrientation(orientation: String) {
        listener.setScreenOrientation(orientation)
    }

    @Throws(JSONException::class)
    override fun setSounds(context: Context, sounds: JSONArray) {
        // Any earlier manager is released before it is replaced. A JSONException from the
        // constructor propagates to the caller, as @Throws declares.
        ixmeRioSound?.release()
        ixmeRioSound = IxmeRioSoundManager(context, sounds)
    }

    override fun setSwipeDown(enabled: Boolean) {
        swipeDownEnabled = enabled
    }

    override fun setUserName(payload: String) {
        try {
            IxmeRio.handler?.onSetUserName(JSONObject(payload))
            IxmeRio.logInternal("IxmeRioLogType.CALLBACK", "onSetUserName >> $payload")
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    fun setVideoInitialized(isVideoInitialized: Boolean) {
        this.isVideoInitialized = isVideoInitialized
    }

    override fun setVideoMute(mute: Boolean) {
        // Unmuting also calls gainAudio, while muting only mutes.
        listener.mute(mute)
        if (!mute) {
            listener.gainAudio()
        }
    }

    override fun setVideoPosition(
        nonFullRectWidth: Int,
        nonFullRectHeight: Int,
        screenWidth: Int,
        screenHeight: Int,
        isFullScreen: Boolean
    ) {
        listener.setVideoPosition(
            nonFullRectWidth,
            nonFullRectHeight,
            screenWidth,
            screenHeight,
            isFullScreen
        )
    }

    override fun stopSound(alias: String) {
        ixmeRioSound?.stop(alias)
    }

    private fun toJson(data: JSONObject): String {
        return try {
            data.toString().apply {
                debugIxmeRioLog("toJson >> $this")
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
            ""
        }
    }

    override fun vibrate(type: String) {
        vibrateTask(type)
    }

    private fun vibrateTask(vibrateType: String) {
        val vibrationMillis = 15L
        val pattern = longArrayOf(vibrationMillis)

        // One 15 ms pulse is played. The type selects its amplitude on the 1 to 255 scale: LIGHT
        // 70, MEDIUM 110, HEAVY 250, and any other string 30.
        val strength = when (vibrateType) {
            "LIGHT" -> {
                70
            }

            "MEDIUM" -> {
                110
            }

            "HEAVY" -> {
                250
            }

            else -> {
                30
            }
        }

        // From Android O the waveform carries the amplitude, and repeat index -1 plays it once.
        // Older versions vibrate for 15 ms at the default strength.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibratorService?.vibrate(VibrationEffect.createWaveform(pattern, intArrayOf(strength), -1))
        } else {
            @Suppress("DEPRECATION")
            vibratorService?.vibrate(vibrationMillis)
        }
    }

    override fun videoInitialized() {
        // Resets the campaign join flag, tells the web page the video is ready and passes the
        // current network type when one is known.
        IxmeRio.setSuccessCampaignJoin(false)
        webView.videoInitialized()
        (IxmeRioNetworkChecker.networkTypeLiveData.value)?.let {
            webView.onChangedNetworkCapability(it)
        }
        setVideoInitialized(true)
        // Playback starts muted when the app requests it or the music stream volume is 0. The web
        // view and the player are muted together so that their states agree.
        if (IxmeRio.isMuteWhenPlayStart() || ((activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) {
            webView.setVideoMute(true)
            listener.mute(true)
        }
    }

    fun videoTimeUpdated(playSec: Float) {
        // The position is kept only for replay, where playWithPrepare restores it; the web page
        // gets every update.
        if (_isReplayMode == true) {
            currentPlaySec = playSec
        }
        webView.onVideoTimeUpdated(playSec)
    }

    override fun willRedirectCampaign(ck: String) {
        // An empty campaign key is ignored.
        if (ck.isNotEmpty()) {
            IxmeRio.setCampaignKey(ck)
        }
    }

    override fun written(length: Int) {
        // A written length of 0 clears the native chat input.
        if (length == 0) {
            listener.clearChatInput()
        }
    }
}

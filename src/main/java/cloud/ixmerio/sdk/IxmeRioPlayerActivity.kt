/*
 * Hosts a full-screen player that layers a native video view under a web page. The page is loaded
 * into the player WebView with device query parameters and drives playback through the view model,
 * which calls back into this activity to prepare, play, mute, resize and position the video. The
 * activity switches between full screen and picture-in-picture, hiding the web layer in PiP and
 * restoring the landscape frame on return. It also forwards headset, Bluetooth, phone-state,
 * volume-key and network changes to the view model. onCreate registers receivers, forever
 * observers and static listeners after setting the layout, and onDestroy removes the same set.
 */
package cloud.ixmerio.sdk

import sk.com.talsavia.R

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.getRotation
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled
import cloud.ixmerio.sdk.common.extension.showSystemUI
import cloud.ixmerio.sdk.common.extension.hideSystemUI
import cloud.ixmerio.sdk.common.extension.showStatusBar
import cloud.ixmerio.sdk.common.extension.hideStatusBar
import cloud.ixmerio.sdk.common.extension.makeStatusBarTransparent
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.mccMnc
import cloud.ixmerio.sdk.extension.showAlertDialog
import cloud.ixmerio.sdk.extension.showConfirmDialog
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.ui.IxmeRioPosterImageView
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView

import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Implements IxmeRioPlayerViewModelListener so the view model built below can drive the player,
 * the WebView and the window; most overrides are thin forwards to playerView.
 */
class IxmeRioPlayerActivity : IxmeRioBaseActivity(), IxmeRioPlayerViewModelListener {
    companion object {
        private const val EXTRA_WEB_URL = "extra_web_url"
        private const val EXTRA_IXMERIO_SESSION_ID = "extra_ixmerio_session_id"
        private const val EXTRA_IS_PIP_MODE = "extra_is_pip_mode"
        private const val ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE"

        /**
         * Builds the launch intent whose extras initializeViews and ixmerioSessionId read.
         * CLEAR_TOP with SINGLE_TOP lets an instance already on top receive the URL through
         * onNewIntent. From Lollipop, NEW_DOCUMENT gives the player its own task entry, which
         * close() removes with finishAndRemoveTask.
         */
        @JvmStatic
        fun intent(context: Context, webViewUrl: String, ixmerioSessionId: String): Intent {
            val intent = Intent(context, IxmeRioPlayerActivity::class.java).apply {
                flags = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    else -> Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // Without transition options set in IxmeRio, the activity opens with no animation.
                if (IxmeRio.activityOptionsCompatForPreviewTransitionAnimation == null) {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
            }

            intent.putExtra(EXTRA_WEB_URL, webViewUrl)
            intent.putExtra(EXTRA_IXMERIO_SESSION_ID, ixmerioSessionId)

            return intent
        }
    }

    /**
     * System services are fetched lazily on first use; telephonyManager serves both the call-state
     * listener and the mccmnc query value.
     */
    private val telephonyManager: TelephonyManager by lazy { getSystemService(TELEPHONY_SERVICE) as TelephonyManager }
    private val appOpsManager: AppOpsManager by lazy { getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager }
    private val activityManager: ActivityManager by lazy { getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager }
    /**
     * View lookups are lazy, so none of these may be read before setContentView in onCreate.
     */
    internal val webView: IxmeRioPlayerWebView by lazy { findViewById(R.id.playerWebView) }
    internal val backgroundWebView: IxmeRioWebViewPosterImageView by lazy { findViewById(R.id.backgroundWebView) }
    internal val transitionImageView: IxmeRioPosterImageView by lazy { findViewById(R.id.transitionImage) }
    internal val playerView: IxmeRioExoPlayer by lazy { findViewById(R.id.playerView) }
    private val progressBar: ProgressBar by lazy { findViewById(R.id.progressBar) }
    private val imageProgress: ImageView by lazy { findViewById(R.id.ivProgress) }
    internal val errorImageView: IxmeRioPosterImageView by lazy { findViewById(R.id.errorImage) }
    /**
     * Built on first access with this activity, the web view and a new service. Because it reads
     * webView, first access must also come after setContentView.
     */
    internal val viewModel: IxmeRioPlayerViewModel by lazy { IxmeRioPlayerViewModel(this, this, webView, IxmeRioPlayerServiceImpl()) }
    /**
     * Falls back to a freshly made id when the extra is absent. Being lazy, the value is fixed for
     * the activity's lifetime, even if a later intent carries a different id.
     */
    private val ixmerioSessionId: String by lazy { intent.getStringExtra(EXTRA_IXMERIO_SESSION_ID) ?: IxmeRioCommon.makeIxmerioSeesionId() }

    /**
     * orientationListener is created by setLandscapeMode, enabled in onResume and disabled in
     * onPause. isResumeProgressJob is set by onStop when a position job was running, so that
     * onStart restarts it.
     */
    private var orientationListener: OrientationEventListener? = null
    private var isResumeProgressJob = false
    private var progressJob: Job? = null

    /**
     * Registered with observeForever in onCreate and removed in onDestroy. LiveData hands its
     * latest value to each new observer, so clearing it to null keeps a later player instance from
     * closing itself on a stale request.
     */
    private val closeObserver = Observer<Boolean?> { close ->
        close ?: return@Observer // 초기 null 상태에서 호출 방지
        IxmeRio.closeLiveData.value = null // 옵저버 해제 대신 null로 설정

        this@IxmeRioPlayerActivity.close()
    }

    /**
     * Swaps the page for a new user's URL. Turning off webViewProgress keeps onProgressChanged
     * from showing the loading indicator during the reload. The URL is written into the activity's
     * intent so that initializeViews and later configuration changes read the new value.
     */
    private val changeUserObserver = Observer<IxmeRioPlayerChangeUser?> { data ->
        data ?: return@Observer // 초기 null 상태에서 호출 방지
        IxmeRio.changeUserLiveData.value = null // 옵저버 해제 대신 null로 설정

        intent.putExtra("webViewProgress", false)
        intent.putExtra(EXTRA_WEB_URL, data.url)
        setIntent(intent)

        initializeViews(intent)
    }

    /**
     * Written by the orientation listener in setLandscapeMode with a Surface rotation constant;
     * SetRequestedOrientationCoroutine reads currentRotation to pick the orientation lock after
     * PiP.
     */
    internal var currentRotation = 0
    internal var preRotation = 0
    /**
     * The last frame the page asked for in setVideoPosition, kept so the player can be put back
     * there when leaving PiP; resetInternalProperty clears the params.
     */
    private var landscapeLayoutParams: ViewGroup.LayoutParams? = null
    private var landscapeVideoX = 0
    private var landscapeVideoY = 0
    /**
     * The last value passed to mute(); initializePlayer applies it again so that a rebuilt player
     * keeps the mute state.
     */
    private var isMuted = false
    /**
     * Set at the end of onCreate and compared in canShowProgressBar. While it is still 0 that
     * check passes, since the current time is far above 1000 ms.
     */
    private var onCreateTimeMillis : Long = 0

    /**
     * Wrapped by the debounce helper with 500 ms in lifecycleScope. Each run launches
     * SetRequestedOrientationCoroutine, which reads currentRotation at the moment it runs.
     */
    internal val requestedOrientationTask = debounce<Unit>(500L, lifecycleScope) {
        lifecycleScope.launch {
            SetRequestedOrientationCoroutine()
        }
    }

    /**
     * Each lock is taken with getAndSet(true), so a second request is dropped while the first is
     * held, and ShareSheetCoroutine releases it in its finally block. shareLock guards the host
     * share callback and also makes onUserLeaveHint skip minimizing while it is set;
     * shareCustomLock guards the chooser sheets.
     */
    private val shareLock = AtomicBoolean(false)
    private val shareCustomLock = AtomicBoolean(false)

    /**
     * Built on first use with the default hint and button text, which setChatInputViewInfo may
     * later replace.
     */
    private val chatInputDialog by lazy {
        IxmeRioChatInputDialog(
            this,
            ChatInputDialogListener(this)
        ).apply {
            setHint(getString(R.string.ixmerio_hint_chat_input))
            setSendBtnText(getString(R.string.ixmerio_bt_send))
        }
    }

    /**
     * Kept in the saved instance state so a recreated activity knows whether it was in PiP;
     * onPictureInPictureModeChanged updates it only while the lifecycle is at least STARTED.
     */
    internal var isPipMode: Boolean = false

    /**
     * Lets prepareVideo fade the player in only on its first call for this activity.
     */
    private val isStartedAnimation = AtomicBoolean(false)

    private val bluetoothManager by lazy { getSystemService(BLUETOOTH_SERVICE) as BluetoothManager }

    /**
     * Registered with the TelephonyManager on each phone-state broadcast and unregistered with
     * LISTEN_NONE in onDestroy.
     */
    private val callStateListener = PhoneCallStateListener(this)

    /**
     * Receives the four broadcasts set up in registerReceiver and turns each into a view model
     * call or a call-state registration; a null intent is ignored after logging.
     */
    private val systemReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent?) {
            debugIxmeRioLog("onReceive() : action = ${intent?.action}")
            if(intent == null) return
            when (intent.action) {
                // Audio becoming noisy, such as wired headphones being pulled, turns the headset
                // off in the view model; a plug event is forwarded only after the video has been
                // initialized.
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> viewModel.headsetOff()
                Intent.ACTION_HEADSET_PLUG -> if(viewModel.isVideoInitialized()) viewModel.headsetPlugAction(intent)
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    val bluetoothAdapter = bluetoothManager.adapter
                    // The broadcast is forwarded when either the headset or the A2DP profile is
                    // fully connected or fully disconnected; it is dropped only when both profiles
                    // are between those states.
                    if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothAdapter.STATE_CONNECTED ||
                        bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothAdapter.STATE_DISCONNECTED ||
                        bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothAdapter.STATE_CONNECTED ||
                        bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothAdapter.STATE_DISCONNECTED
                    ) {
                        viewModel.bluetoothHeadsetConnectionStateChanged(intent)
                    }
                }
                ACTION_PHONE_STATE -> {
                    // Call state is followed through one TelephonyManager listener, listened again
                    // (not added twice) from each broadcast and removed at destroy.
                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                }
            }
        }
    }

    /**
     * The three volume-key callbacks do nothing until a live stream URL is set. Volume up gains
     * audio focus and unmutes both the page and the player.
     */
    private val audioGainCallback : (Unit) -> Unit = {
        if(!viewModel.isLiveStreamUrlEmpty) {
            viewModel.gainAudioFocus()
            gainAudio()
        }
    }
    private val videoUnmutedCallback : (Unit) -> Unit = {
        if(!viewModel.isLiveStreamUrlEmpty) {
            webView.setVideoMute(false)
            mute(false)
        }
    }
    /**
     * Volume down mutes only once the music stream volume reads 0, so lowering the volume part way
     * keeps sound on; a null AudioManager leaves the mute state unchanged.
     */
    private val videoMutedCallback : (Unit) -> Unit = {
        if(!viewModel.isLiveStreamUrlEmpty) {
            if ((getSystemService(AUDIO_SERVICE) as? AudioManager)?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                webView.setVideoMute(true)
                mute(true)
            }
        }
    }

    /**
     * Reports CLOSING to IxmeRio before the window goes away. From Lollipop the whole task is
     * removed. Older versions call super.finish() because this class's finish() redirects to
     * close() and would loop. overridePendingTransition(0, 0) suppresses the exit animation.
     */
    override fun close() {
        IxmeRio.changedPlayerStatus(isPipMode, IxmeRio.PlayerLifecycle.CLOSING)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
        } else {
            super.finish()
        }

        overridePendingTransition(0, 0)
    }

    /**
     * Crops the given rect in place, centred, to the ratioWidth:ratioHeight shape and returns that
     * same instance. Example: bounds 0,0–1080,1920 at 16:9 give resizeY = (1080 / 16) * 9 = 67 * 9
     * = 603 in integer math. Since 1920 > 603, the height is trimmed around centre 960 to top 659
     * and bottom 1261.
     */
    private fun getSourceRectHint(ratioWidth: Int, ratioHeight: Int, rect: Rect): Rect {
        val curX = rect.right - rect.left
        val curY = rect.bottom - rect.top
        val resizeY = (curX / ratioWidth) * ratioHeight
        val resizeX = ratioWidth * curY / ratioHeight
        if (curY > resizeY) {
            rect.set(
                rect.left,
                rect.exactCenterY().toInt() - resizeY / 2,
                rect.right,
                rect.exactCenterY().toInt() + resizeY / 2
            )
        } else {
            // When the rect is no taller than the target, the width is trimmed instead to
            // ratioWidth * height / ratioHeight around the horizontal centre.
            rect.set(
                rect.exactCenterX().toInt() - resizeX / 2,
                rect.top,
                rect.exactCenterX().toInt() + resizeX / 2,
                rect.bottom
            )
        }

        return rect
    }

    /**
     * Appends ">> extra" only when extraMessage is non-empty.
     */
    private fun log(message: String, extraMessage: String = "") {
        debugIxmeRioLog("IxmeRioPlayerActivity::$message ${if(extraMessage.isEmpty()) "" else ">> $extraMessage"}")
    }

    override fun duration(): Long {
        return playerView.duration
    }

    /**
     * Volume keys are observed, never consumed: every event still reaches super, so the system
     * volume changes as usual. Up acts on ACTION_DOWN and down on ACTION_UP, and each callback is
     * wrapped by throttleFirst with a 300 ms window. A null event goes straight to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        val keyCode = event?.keyCode
            ?: return super.dispatchKeyEvent(event)

        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if(event.action == KeyEvent.ACTION_DOWN){
                throttleFirst(300, lifecycleScope, audioGainCallback)(Unit)
                throttleFirst(300, lifecycleScope, videoUnmutedCallback)(Unit)
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if(event.action == KeyEvent.ACTION_UP) {
                throttleFirst(300, lifecycleScope, videoMutedCallback )(Unit)
            }
        }

        return super.dispatchKeyEvent(event)
    }

    @Suppress("DEPRECATION")
    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_PHONE_STATE)
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        }

        registerReceiver(systemReceiver, filter)
    }

    /**
     * Both values convert the extension results with toPx on every read. notchHeight falls back to
     * the status bar height when the device reports no notch, so the landscape side inset still
     * uses a bar height on devices without a cutout.
     */
    private val statusBarHeight: Int get() = getStatusBarHeight().toPx(this).toInt()
    private val notchHeight: Int get() {

        val notchHeight = getNotchHeight().toPx(this).toInt()

        return if (notchHeight == 0) statusBarHeight
        else notchHeight
    }

    /**
     * Appends OS type, OS release, model and the telephony mccMnc value to the builder it is
     * given, and returns that same builder; initializeViews relies on the mutation rather than on
     * the return value.
     */
    private fun addDeviceInfo(uri: Uri.Builder): Uri.Builder {
        val osVersion = Build.VERSION.RELEASE
        val device = URLEncoder.encode(Build.MODEL, "UTF-8")
        val mccMnc = telephonyManager.mccMnc()

        log("deviceInfo", "osVersion=$osVersion, model=$device, mcc_mnc=$mccMnc")

        return uri
            .appendQueryParameter("osType", "a")
            .appendQueryParameter("osVersion", osVersion)
            .appendQueryParameter("device", device)
            .appendQueryParameter("mccmnc", mccMnc)
    }

    /**
     * Only tablets get keepAspectOnTabletPortrait. One build flavor always sends false and the
     * others send IxmeRio's setting. initializeViews ignores this parameter when deciding whether
     * the page changed.
     */
    private fun addKeepAspectOnTabletPortrait(uri: Uri.Builder): Uri.Builder {
        return if(this@IxmeRioPlayerActivity.isTablet()){
            uri.appendQueryParameter("keepAspectOnTabletPortrait", if (BuildConfig.FLAVOR == "ebay") "false" else IxmeRio.isKeepAspectOnTabletPortrait().toString())
        } else uri
    }

    /**
     * True once more than 1000 ms have passed since onCreate finished, so loads in that first
     * second show no indicator. Example: onCreate done at 10 000 ms and progress at 10 600 ms
     * gives 600, which is not above 1000, so nothing is shown.
     */
    private val canShowProgressBar : Boolean get() {
        return System.currentTimeMillis() - onCreateTimeMillis > 1000
    }
    private fun showProgressBar() {
        intent.putExtra("webViewProgress", true)
        setIntent(intent)
        if(!canShowProgressBar) return
        if(IxmeRio.animationImageDrawable != 0) {
            imageProgress.visibility = View.VISIBLE
            animationDrawable?.start()
        }
        else progressBar.visibility = View.VISIBLE
    }

    /**
     * Clears webViewProgress in the activity's intent, which onProgressChanged reads, so later
     * progress under 100 does not bring the indicator back; hides both the ProgressBar and the
     * frame-animation image.
     */
    private fun hideProgressBar() {
        intent.putExtra("webViewProgress", false)
        setIntent(intent)
        progressBar.visibility = View.GONE
        imageProgress.visibility = View.GONE
        if(IxmeRio.animationImageDrawable != 0) {
            animationDrawable?.stop()
        }
    }

    /**
     * Attaches gestures, chrome and page clients and the JavaScript bridge to the given view; the
     * trailing run { Unit } makes the function return Unit instead of the view. It runs before
     * initializeViews loads a page, so the bridge is bound by the first load.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility")
    private fun initWebView(webView: WebView) = webView.apply {

        (webView as? IxmeRioPlayerWebView)?.apply {
            // A swipe down does nothing when PiP is disabled in IxmeRio or the view model has
            // swiping off. For a landscape video shown in landscape, it first returns to portrait.
            // In any other state the swipe minimizes to PiP.
            onSwipeDown = swipe@{
                if(!IxmeRio.isEnabledPictureInPictureMode()) return@swipe
                if (viewModel.isSwipeDown) {
                    if (viewModel.isLandscapeVideo() && this@IxmeRioPlayerActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        toPortrait()
                    } else {
                        IxmeRio.log("swipe_pip_mode", IxmeRioLog.Feature.ACTION)
                        minimize()
                    }
                }
            }
            evaluateLogListener = { debugIxmeRioLog(it) }
        }

        (webView as? IxmeRioPlayerWebView)?.setOnPinchInOutListener(
            object : IxmeRioPlayerWebView.OnPinchInOutListener {
                // In portrait, pinching is switched off on the web view and the gesture is
                // ignored. In landscape, pinch in fits the whole video and pinch out zooms to
                // fill.
                override fun onPinch(pinch: IxmeRioPlayerWebView.Pinch) {
                    if (this@IxmeRioPlayerActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        (webView as IxmeRioPlayerWebView).canPinchInOut = false
                        return
                    }
                    when (pinch) {
                        IxmeRioPlayerWebView.Pinch.IN -> {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                        }
                        IxmeRioPlayerWebView.Pinch.OUT -> {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                        }
                    }
                }
            }
        )

        // JavaScript alert and confirm calls are answered as confirmed without showing any UI, so
        // a confirm in the page always returns true.
        webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                result?.confirm()
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                result?.confirm()
                return true
            }

            // Under 100, the indicator is shown only while webViewProgress is true (the default
            // when the extra is missing) and the one-second guard has passed. At 100 it is hidden
            // regardless of the flag. A frame animation replaces the ProgressBar whenever
            // IxmeRio.animationImageDrawable is non-zero.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if(intent.getBooleanExtra("webViewProgress", true) && newProgress < 100) {
                    if(!canShowProgressBar) return
                    if(IxmeRio.animationImageDrawable != 0) {
                        imageProgress.visibility = View.VISIBLE
                        animationDrawable?.start()
                    }
                    else progressBar.visibility = View.VISIBLE
                }

                if(newProgress == 100) {
                    if(IxmeRio.animationImageDrawable != 0) {
                        imageProgress.visibility = View.GONE
                        animationDrawable?.stop()
                    }
                    else progressBar.visibility = View.GONE
                }
            }
        }

        webViewClient = object : IxmeRioWebViewClient() {

            // Hides the indicator at page finish even when progress never reported 100, and leaves
            // webViewProgress false for later progress events.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideProgressBar()
            }
        }

        // The bridge is removed before it is added, so calling initWebView again leaves a single
        // IxmeRioAppInterface bound to the view model.
        val slai = IxmeRioAppInterface(this, viewModel)
        removeJavascriptInterface("IxmeRioAppInterface")
        addJavascriptInterface(slai, "IxmeRioAppInterface")
    }.run { Unit }

    /**
     * Asks AppOpsManager whether the user lets this app use picture-in-picture, and is always
     * false below Android O. Q and later use unsafeCheckOpNoThrow, which replaces the
     * checkOpNoThrow used on O to P.
     */
    private val isAllowedPip: Boolean get() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return appOpsManager.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(),
                packageName
            ) == AppOpsManager.MODE_ALLOWED
        }
        return appOpsManager.checkOpNoThrow(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            android.os.Process.myUid(),
            packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    private fun toPortrait() {
        setScreenOrientation(ScreenOrientation.PORTRAIT)
        showSystemUI()
    }

    private fun hidWebViewAnimation() {
        webView.clearAnimation()
        val anim: Animation = AnimationUtils.loadAnimation(webView.context, R.anim.ixmerio_fade_out)
        anim.startOffset = 100
        anim.setAnimationListener(
            object : Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    lifecycleScope.launch {
                        HideWebViewCoroutine()
                    }
                }
                override fun onAnimationRepeat(animation: Animation) {}
            }
        )
        webView.startAnimation(anim)
    }

    /**
     * clearAnimation comes first so that an unfinished fade does not keep running over the new
     * visibility.
     */
    internal fun showWebView(){
        webView.clearAnimation()
        webView.visibility = View.VISIBLE
    }

    /**
     * Fades the web layer in after a 300 ms offset over 150 ms. The start callback launches
     * WebViewVisibleCoroutine, which sets VISIBLE another 300 ms later.
     */
    private fun showWebViewAnimation() {
        webView.clearAnimation()
        val anim: Animation = AnimationUtils.loadAnimation(webView.context, R.anim.ixmerio_fade_in)
        anim.startOffset = 300
        anim.duration = 150
        anim.setAnimationListener(
            object : Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation) {
                    lifecycleScope.launch {
                        WebViewVisibleCoroutine()
                    }
                }
                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            }
        )
        webView.startAnimation(anim)
    }

    /**
     * INVISIBLE rather than GONE keeps the web view's layout size while it is hidden.
     */
    private fun hideWebView() {
        webView.clearAnimation()
        webView.visibility = View.INVISIBLE
    }

    /**
     * Replaces any running position job with one that reports the position in seconds every 500 ms
     * while the player is playing; for example, 12 345 ms becomes 12.345. It ends only when
     * releasePlayer, onStop or the next call cancels it, or when lifecycleScope ends.
     */
    private fun startDurationCheck()  {
        progressJob?.cancel()
        progressJob =  lifecycleScope.launch {
            repeat(Int.MAX_VALUE) {
                if(playerView.isPlaying()) viewModel.videoTimeUpdated(playerView.currentPosition.toFloat()/1000)
                delay(500)
            }
        }
    }

    /**
     * Order matters here. The receiver is registered and the layout set before any lazy view or
     * the view model is touched, and onCreateTimeMillis is recorded only at the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")
        registerReceiver()
        setContentView(R.layout.activity_live_player_ixmerio)
        window.setBackgroundDrawableResource(R.drawable.bg_player_transparent_ixmerio)



        IxmeRio.apply {

            playerFragmentManager = supportFragmentManager
            //Accessibility 처리
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !webView.isAccessibilityFocused) {
                webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }
            // Without a host handler or query parameters the player cannot run. It brings the host
            // app forward and finishes, which goes through close(), and returns before any
            // observer or listener is registered.
            if (handler == null || this.queryParameters.isEmpty()) {
                Log.e("IxmeRio", "IxmeRio handler not set.")
                pullUpClientApp()
                finish()
                return
            }
            // A preview bitmap from IxmeRio is shown once as the shared-element transition image
            // and then cleared, so a later player does not reuse it; onRenderedFirstFrame fades it
            // out.
            transitionBitmap?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
                }
                transitionImageView.visibility = View.VISIBLE
                transitionImageView.show(this@IxmeRioPlayerActivity.isTablet() && isKeepAspectOnTabletPortrait())
                transitionImageView.setImage(it, false)
                playerView.setBackgroundColor(Color.TRANSPARENT)
                transitionBitmap = null
            }
            hidePreviewPopup()
            registerActivityListener()
            // A progressColor of 0 keeps the default tint. Q and later use BlendModeColorFilter,
            // and older versions use the PorterDuff filter with the same SRC_IN mode.
            if (progressColor != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    progressBar.indeterminateDrawable.colorFilter = BlendModeColorFilter(progressColor, BlendMode.SRC_IN)
                } else {
                    progressBar.indeterminateDrawable.colorFilter =
                        PorterDuffColorFilter(progressColor, PorterDuff.Mode.SRC_IN)
                }
            }
            // A value of -1 in systemBarColorData leaves that bar's color unchanged.
            if (systemBarColorData.statusBarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = systemBarColorData.statusBarColor
            }
            if (systemBarColorData.navigationBarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.navigationBarColor= systemBarColorData.navigationBarColor
            }
            // A non-zero drawable resource is expected to be an AnimationDrawable, because the
            // cast throws for any other type. It then stands in for the ProgressBar in every show
            // and hide path.
            if (animationImageDrawable != 0) {
                imageProgress.background = ContextCompat.getDrawable(this@IxmeRioPlayerActivity, animationImageDrawable)
                animationDrawable = imageProgress.background as AnimationDrawable
            }


            // Audio focus changes and host mute requests are ignored when IxmeRio mixes with other
            // audio. Otherwise focus changes go to the view model, and mute requests update both
            // the page and the player volume.
            playerView.setOnAudioFocusChangeListener(object : IxmeRioExoPlayer.OnAudioFocusChangeListener {
                override fun onGain() {
                    if(IxmeRio.isMixWithOthers()) return
                    viewModel.gainAudioFocus()
                }

                override fun onLoss() {
                    if(IxmeRio.isMixWithOthers()) return
                    viewModel.lossAudioFocus()
                }
            })

            setOnAudioMuteListener(object : OnAudioMuteListener {
                override fun onMute() {
                    if(IxmeRio.isMixWithOthers()) return
                    webView.setVideoMute(true)
                    mute(true)
                }

                override fun onUnmute() {
                    if(IxmeRio.isMixWithOthers()) return
                    webView.setVideoMute(false)
                    mute(false)
                }
            })

            // Host share requests open a chooser through showShareCustomDialog, guarded by
            // shareCustomLock.
            setOnShareListener(object : OnShareListener {
                override fun onShare(intent: Intent) {
                    super.onShare(intent)
                    showShareCustomDialog(intent)
                }

                override fun onShare(url: String) {
                    super.onShare(url)
                    showShareCustomDialog(url)
                }
            })
            // When a custom dialog closes over a landscape video, the system bars come back in
            // portrait and are hidden again in landscape.
            setOnCustomDialogDismissListener(DialogInterface.OnDismissListener {
                if (viewModel.isLandscapeVideo()) {
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        showSystemUI()
                    } else {
                        hideSystemUI()
                    }
                }
            })
            // initWebView runs before initializeViews so the first page loads with the clients and
            // the JavaScript bridge in place.
            initWebView(webView)
            setStatus(IxmeRio.Status.Full)
            initializeViews(intent)

            viewModel.onCreate()

            // Unless player screen capture is enabled, FLAG_SECURE keeps the window out of
            // screenshots and screen recording.
            if (!isPlayerScreenCaptureEnabled()) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }
            log("player_start", IxmeRioLog.Feature.ACTION, mapOf(Pair("type",if(isPipMode) "pip" else "normal")))
            (intent?.getStringExtra(EXTRA_WEB_URL) ?: webView.url ?: "").let { webUrl ->
                if(webUrl.isEmpty()) return@let
                // Campaign metadata is requested only when the start URL carries both ak and ck;
                // the result arrives through campaignMetaDataLiveData below.
                val url = Uri.parse(webUrl)
                url.getQueryParameter("ak")?.let { ak ->
                    url.getQueryParameter("ck")?.let { ck ->
                        viewModel.getCampaignMetaData(ak, ck)
                    }
                }
            }
            // The two forever observers outlive the lifecycle, so onDestroy removes them
            // explicitly.
            closeLiveData.observeForever(closeObserver)
            changeUserLiveData.observeForever(changeUserObserver)
            sendCommandMessageLiveData.observeForStatic(this@IxmeRioPlayerActivity){
                viewModel.sendCommandMessage(it.command, it.payload)
            }

            // A PiP request acts only when the status is not already PIP, so repeated requests
            // minimize once.
            setPIPModeLiveData.observeForStatic(this@IxmeRioPlayerActivity){
                if (getStatus() != IxmeRio.Status.PIP) {
                    setStatus(IxmeRio.Status.PIP)
                    minimize()
                }
            }

            // Full mode starts this activity again with the enterFull extra, which initializeViews
            // treats as a signal not to reload the page.
            setFullModeLiveData.observeForStatic(this@IxmeRioPlayerActivity){
                if (getStatus() != IxmeRio.Status.Full) {
                    setStatus(IxmeRio.Status.Full)
                    startActivity(Intent(this@IxmeRioPlayerActivity, IxmeRioPlayerActivity::class.java).apply {
                        flags += Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("enterFull", true)
                    })
                }
            }
            IxmeRioNetworkChecker.networkTypeLiveData.observeForStatic(this@IxmeRioPlayerActivity) {
                webView.onChangedNetworkCapability(it)
            }
            // Fills the campaign config and sends the show trace before any stream check. The
            // dismiss trace in onDestroy goes out only when campaignId was set here. Missing URLs
            // and landscape campaigns stop after the trace.
            viewModel.campaignMetaDataLiveData.observe(this@IxmeRioPlayerActivity){ data ->
                data ?: return@observe
                viewModel.campaignConfig.let {campaignConfig ->
                    campaignConfig.campaignId = data.campaignId
                    campaignConfig.activityType = data.activityType
                }
                viewModel.sendEventTrace(type = "DETAIL_ON_SDK_PLAYER_SHOW", eventCategory = IxmeRioEvent.EventCategory.DETAIL_PLAYER, eventType = IxmeRioEvent.EventType.SYSTEM, token = ixmerioSessionId)
                val newVideoUrl = data.liveUrl ?: return@observe
                if(data.orientation == IxmeRioPlayerLiveOrientation.LANDSCAPE) return@observe
                // Stream setup runs only for a URL different from the current one, so metadata
                // delivered again does not restart playback. A portrait stream zooms to fill on
                // phones and on tablets without keep-aspect; anything else fits.
                if(newVideoUrl != viewModel.liveStreamUrl){
                    setFixedPortrait()
                    setStatusBarOption()
                    data.videoAspectRatio?.let {
                        setAspectRatio(it, false)
                    }

                    if (data.orientation == IxmeRioPlayerLiveOrientation.PORTRAIT && (!isTablet() || !isKeepAspectOnTabletPortrait())) {
                        playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                    } else {
                        playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                    }
                    viewModel.setLiveStreamUrl(newVideoUrl)

                    //음소거를 시작 상태로 전달한 경우 mute 호출
                    if (!isMuteWhenPlayStart()) {
                        (getSystemService(AUDIO_SERVICE) as? AudioManager)?.let {
                            // Without mute-at-start, the player still starts muted when the music
                            // stream volume is 0, the same rule the volume-down key follows.
                            if(it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                                webView.setVideoMute(true)
                                mute(true)
                            }
                        }
                    } else {
                        webView.setVideoMute(true)
                        mute(true)
                    }
                    hideProgressBar()
                }
            }


            // Network type changes then reach the web view through networkTypeLiveData; onDestroy
            // unregisters the callback.
            IxmeRioNetworkChecker.registerDefaultNetworkCallback(this@IxmeRioPlayerActivity)
        }
        viewModel.setLifecycleObserver(this@IxmeRioPlayerActivity)
        onCreateTimeMillis = System.currentTimeMillis()


        // The saved state restores PiP mode; the web layer starts hidden in PiP and visible
        // otherwise.
        isPipMode = savedInstanceState?.getBoolean(EXTRA_IS_PIP_MODE, false) ?: false
        if(isPipMode) {
            hideWebView()
        } else {
            showWebView()
        }

        IxmeRio.logInternal("APP Version", "${IxmeRio.getAppVersion()}")
        IxmeRio.logInternal("SDK Version", "${IxmeRio.getSDKVersion()}")
    }

    /**
     * Set in onCreate only when IxmeRio.animationImageDrawable is non-zero, and null otherwise, so
     * the start and stop calls are skipped.
     */
    private var animationDrawable : AnimationDrawable? = null

    /**
     * Every PiP entry, including those made from setAspectRatio, returns false without entering
     * when PiP is disabled in IxmeRio.
     */
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        return if (IxmeRio.isEnabledPictureInPictureMode()) super.enterPictureInPictureMode(params) else false
    }

    /**
     * Minimizes only when PiP is allowed, so unlike enterPIP it never shows the settings prompt.
     */
    override fun enterPipOrSkip() {
        if (isAllowedPip) {
            minimize()
        }
    }

    private fun setScreenOrientation(a: ScreenOrientation) = setScreenOrientation(a.label)

    /**
     * Only the exact string "LANDSCAPE" selects landscape: the window extends into short-edge
     * cutouts from P, goes fullscreen, hides system UI and locks to sensor landscape. Any other
     * value, null included, restores default cutout handling and the system UI. It then locks to
     * sensor portrait when rotation is enabled and leaves the orientation unspecified otherwise.
     */
    override fun setScreenOrientation(orientation: String?) {
        debugIxmeRioLog("setScreenOrientation - $orientation")
        if (orientation == "LANDSCAPE") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            hideSystemUI()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            showSystemUI()
            requestedOrientation = if (isRotationScreenEnabled()) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Every finish() goes through close(), so the task is removed and CLOSING is reported; close()
     * calls super.finish() directly so that it does not loop back here.
     */
    override fun finish() {
        log("finish")
        close()
    }

    /**
     * Sizes the poster view from a ratio string and shows it with the same tablet keep-aspect rule
     * used elsewhere.
     */
    override fun setAspectRatio(ratio: String, forceKeepRatio : Boolean) {
        backgroundWebView.setAspectRatio(ratio, forceKeepRatio)
        backgroundWebView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
    }

    /**
     * Builds PiP params with the requested ratio, using as source rect hint the visible player
     * bounds, or the poster's bounds when the player is hidden, cropped by getSourceRectHint.
     * Seamless resize is turned off from S. Any failure, such as a ratio the system rejects, is
     * logged and ignored.
     */
    override fun setAspectRatio(width: Int, height: Int, shouldUpdate : Boolean) {
        try {
            val bounds: Rect = if (playerView.isShown) playerView.getGlobalVisibleRect()
            else Rect().also { backgroundWebView.getGlobalVisibleRect(it) }

            val sourceRectHintRect: Rect = getSourceRectHint(width, height, bounds)
            val builder = PictureInPictureParams.Builder()
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setSeamlessResizeEnabled(false)
            }
            builder.setAspectRatio(Rational(width, height))
            builder.setSourceRectHint(sourceRectHintRect)
            val params: PictureInPictureParams = builder.build()
            // Below API 33 the params are also applied after entering PiP
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (shouldUpdate) enterPictureInPictureMode(params)
            } else if (shouldUpdate) {
                enterPictureInPictureMode(params)
                return
            }
            setPictureInPictureParams(params)
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    /**
     * Starts from 16:9 or 9:16 by video orientation, then takes IxmeRio's ratio turned to match:
     * RATIO_2X3 gives 3:2 for a landscape video and 2:3 for a portrait one, and 1:1 stays square.
     * Has no effect when PiP is not allowed. The last argument is true only while not yet in PiP.
     */
    private fun setPipRatio() {
        if(!isAllowedPip) return
        val isLandscapeVideo = viewModel.isLandscapeVideo()
        var ratioWidth = if(isLandscapeVideo) 16 else 9
        var ratioHeight = if (isLandscapeVideo) 9 else 16

        when (IxmeRio.getPIPRatio()) {
            IxmeRioPIPRatio.RATIO_1X1 -> {
                ratioWidth = 1
                ratioHeight = 1
            }
            IxmeRioPIPRatio.RATIO_1X2 -> {
                if (isLandscapeVideo) {
                    ratioWidth = 2
                    ratioHeight = 1
                } else {
                    ratioWidth = 1
                    ratioHeight = 2
                }
            }
            IxmeRioPIPRatio.RATIO_2X3 -> {
                if (isLandscapeVideo) {
                    ratioWidth = 3
                    ratioHeight = 2
                } else {
                    ratioWidth = 2
                    ratioHeight = 3
                }
            }
            IxmeRioPIPRatio.RATIO_3X4 -> {
                if (isLandscapeVideo) {
                    ratioWidth = 4
                    ratioHeight = 3
                } else {
                    ratioWidth = 3
                    ratioHeight = 4
                }
            }
            else -> {
                if (isLandscapeVideo) {
                    ratioWidth = 16
                    ratioHeight = 9
                } else {
                    ratioWidth = 9
                    ratioHeight = 16
                }
            }
        }

        viewModel.setRatio(ratioWidth, ratioHeight, !isPipMode)
    }

    /**
     * Below O, the user sees IxmeRio's not-supported message when one is set, or the host gets an
     * UNSUPPORTED_OS_PIP_MODE error. From O, when PiP is switched off, a confirm dialog opens this
     * app's PiP settings and a toast with the app label explains the step. When PiP is allowed,
     * the web layer is hidden, the ratio set and, by default, the host app's task moved forward.
     */
    private fun minimize(shouldPullUpClientApp : Boolean = true) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAllowedPip) {
                hideWebView()
                setPipRatio()
                if(shouldPullUpClientApp) pullUpClientApp()
            } else {
                debugIxmeRioLog("Picture-in-Picture not allowed.")

                showConfirmDialog(getString(R.string.ixmerio_alert_move_to_pip_settings), {
                    Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS").apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        data = Uri.fromParts("package", packageName, null)
                        startActivity(this)
                    }
                    try {
                        Toast.makeText(this@IxmeRioPlayerActivity,
                            this@IxmeRioPlayerActivity.getString(
                                R.string.ixmerio_alert_move_to_pip_settings_text,
                                applicationInfo.loadLabel(packageManager).toString()
                            ), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        errorIxmeRioLog(e)
                    }
                })
            }
        } else {
            IxmeRio.getUiMessage(IxmeRio.UiMessageType.NOT_SUPPORT_PIP)?.let { showAlertDialog(it) } ?: IxmeRio.onError(this@IxmeRioPlayerActivity, IxmeRioCommonError(IxmeRioCommonErrorData.UNSUPPORTED_OS_PIP_MODE))
        }
    }

    override fun moveToFront() {
        pullUpClientApp()
    }

    /**
     * Takes the same path as a swipe-down minimize, including bringing the host app forward.
     */
    override fun enterPIP(shouldShow : Boolean) {
        minimize()
    }

    /**
     * From M, prefers the app task that was started from a launcher intent. If there is none, it
     * moves every task rooted in an activity other than this player to the front, so the last one
     * iterated ends on top. Below M nothing moves, and exceptions are logged.
     */
    private fun pullUpClientApp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val appTasks = activityManager.appTasks

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val correctAppTaskInfo =
                        appTasks.find { it.taskInfo.baseIntent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true }
                    if(correctAppTaskInfo == null){
                        for(task in appTasks){
                            if(task.taskInfo.baseActivity?.className != IxmeRioPlayerActivity::class.java.name && task.taskInfo.baseActivity != null){
                                task.moveToFront()
                            }
                        }
                    } else {
                        correctAppTaskInfo.moveToFront()
                    }
                }
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")
        // Releases everything registered in onCreate: the forever observers, the receiver and its
        // call-state listener, the static listeners and the network callback.
        IxmeRio.run {
            closeLiveData.removeObserver(closeObserver)
            changeUserLiveData.removeObserver(changeUserObserver)
            unregisterReceiver(systemReceiver)
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE)
            setOnAudioMuteListener(null)
            setOnShareListener(null)
            setOnCustomDialogDismissListener(null)
            IxmeRioNetworkChecker.unregisterNetworkCallback(this@IxmeRioPlayerActivity)
            viewModel.destroy()
        }

        // Listener removal and IxmeRio.release() follow the view model's destroy. The dismiss
        // trace goes out only when metadata set a campaignId, which pairs it with the show trace.
        IxmeRio.unregisterActivityListener()

        IxmeRio.release()

        IxmeRio.log("player_close", IxmeRioLog.Feature.ACTION , mapOf(Pair("type",if(isPipMode) "pip" else "normal")))
        if(viewModel.campaignConfig.campaignId != null){
            viewModel.sendEventTrace(type = "DETAIL_ON_SDK_PLAYER_DISMISS", eventCategory = IxmeRioEvent.EventCategory.DETAIL_PLAYER, eventType = IxmeRioEvent.EventType.SYSTEM, token = ixmerioSessionId)
        }
    }

    /**
     * setIntent comes first because the progress flag and later configuration changes read the
     * activity's intent. resetInternalProperty then restores the full-size layout and the default
     * resize mode for the new content.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        log("onNewIntent")

        setIntent(intent)

        initializeViews(intent)

        resetInternalProperty()
    }

    /**
     * isPipMode goes through the saved state under EXTRA_IS_PIP_MODE, the same key onCreate reads.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isPipMode = savedInstanceState.getBoolean(EXTRA_IS_PIP_MODE, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_IS_PIP_MODE, isPipMode)
    }

    /**
     * The orientation listener runs only between onResume and onPause.
     */
    override fun onPause() {
        super.onPause()
        log("onPause")
        orientationListener?.disable()
    }

    /**
     * The flag, the view model notice and the PiP event traces apply only while the lifecycle is
     * at least STARTED; the layout changes below run in every case. Leaving PiP while below
     * STARTED closes the player.
     */
    override fun onPictureInPictureModeChanged(isInPipMode: Boolean, newConfig: Configuration?) {
        log("onPictureInPictureModeChanged", "onPictureInPictureModeChanged : $isInPipMode")
        IxmeRio.logInternal("IxmeRioLogType.APP", "플레이어 윈도우 상태 : ${if(isInPipMode) "pip" else "fullscreen"}")

        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {

            isPipMode = isInPipMode

            viewModel.onPIPModeChanged(isPipMode)

            // Leaving PiP with a landscape video while rotation is enabled schedules the debounced
            // orientation request.
            if(!isInPipMode && isRotationScreenEnabled() && viewModel.isLandscapeVideo()) {
                requestedOrientationTask(Unit)
            }
            if(isInPipMode) {
                IxmeRio.log("player_to_pip_mode", IxmeRioLog.Feature.ACTION)
                viewModel.sendEventTrace(type = "PLAYER_TO_PIP_MODE", eventCategory = IxmeRioEvent.EventCategory.PIP, eventType = IxmeRioEvent.EventType.USER, token = ixmerioSessionId)
            }else{
                IxmeRio.log("pip_to_player_mode", IxmeRioLog.Feature.ACTION)
                viewModel.sendEventTrace(type = "PIP_TO_PLAYER_MODE", eventCategory = IxmeRioEvent.EventCategory.PIP, eventType = IxmeRioEvent.EventType.USER, token = ixmerioSessionId)
            }
        }

        val isLandscape = viewModel.isLandscapeVideo()

        // On entering PiP, a landscape video is stretched to the full window at the origin and the
        // activity is set back to portrait. Open dialogs close, the web layer hides and the video
        // zooms to fill the small window; the background turns transparent only while playing.
        if(isInPipMode) {
            if(isLandscape) {
                setPlayerViewLayoutParamsForLandscape(ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
                setPlayerViewPositionForLandscape(0F, 0F)
                setScreenOrientation(ScreenOrientation.PORTRAIT)
            }
            IxmeRio.closeDialogFragment()
            hideWebView()
            if (playerView.isPlaying()) playerView.setBackgroundColor(Color.TRANSPARENT)
            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
            backgroundWebView.showPipMode()
            errorImageView.showPipMode()

        } else {
            // On leaving PiP, the page-chosen landscape frame saved by setVideoPosition is
            // restored. After 200 ms, a coroutine shows the poster views again and sets the sensor
            // lock.
            if(isLandscape) {
                landscapeLayoutParams?.let {
                    setPlayerViewLayoutParamsForLandscape(it)
                    setPlayerViewPositionForLandscape(landscapeVideoX.toDp(this), landscapeVideoY.toDp(this))
                }
            }

            lifecycleScope.launch {
                delay(200)
                backgroundWebView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                errorImageView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
                if(isLandscape && isRotationScreenEnabled()) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }
            showWebViewAnimation()
            if (playerView.isPlaying()) playerView.setBackgroundColor(Color.BLACK)
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) close()
        }
    }

    /**
     * Outside PiP, a hidden web layer fades back in, and a landscape configuration keeps the
     * system bars hidden.
     */
    override fun onResume() {
        super.onResume()
        log("onResume")
        if (!isPipMode)  {
            if(webView.visibility != View.VISIBLE) {
                showWebViewAnimation()
            }
        }

        orientationListener?.let {
            if(it.canDetectOrientation()) it.enable()
        }

        if(Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation){
            hideSystemUI()
        }
    }

    /**
     * A running position job is cancelled and remembered so that onStart can restart it; no
     * position updates are sent while the activity is stopped.
     */
    override fun onStop() {
        super.onStop()
        log("onStop")
        progressJob?.let {
            if(it.isActive){
                progressJob?.cancel()
                isResumeProgressJob = true
            }
        }
        viewModel.onStop()
    }

    override fun onStart() {
        super.onStart()
        log("onStart")
        if(isResumeProgressJob) {
            startDurationCheck()
            isResumeProgressJob = false
        }
        viewModel.onStart()
        checkAccessibility()
    }

    /**
     * Leaving the app minimizes without pulling the host forward. It is skipped while the host
     * share callback holds shareLock.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        log("onUserLeaveHint")
        if(shareLock.get()) return
        if (isAllowedPip) {
            minimize(false)
        }
    }

    /**
     * Before the video is initialized, Back behaves normally; after that, the view model handles
     * it.
     */
    override fun onBackPressed() {
        if(!viewModel.isVideoInitialized()){
            super.onBackPressed()
            return
        }
        viewModel.onActivityBackPressed()
    }

    /**
     * For a landscape video, the lock follows the new orientation outside PiP, the chat dialog is
     * dismissed and the safe area is sent again for the current rotation. For other videos outside
     * PiP, initializeViews runs again and reloads only if the rebuilt URL differs.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if(viewModel.isLandscapeVideo()){
            when(newConfig.orientation){
                Configuration.ORIENTATION_LANDSCAPE -> {
                    hideSystemUI()
                    if (!isPipMode) {
                        setScreenOrientation(ScreenOrientation.LANDSCAPE)
                    }
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (!isPipMode) {
                        setScreenOrientation(ScreenOrientation.PORTRAIT)
                    }
                    showSystemUI()
                }
            }
            chatInputDialog.dismiss()
            sendSafeAreaOnRotationChanged(getRotation())
        }
        if (!isPipMode && !viewModel.isLandscapeVideo()) {
            initializeViews(intent)
        }
    }
    /**
     * WebView 초기화.
     */
    private fun initializeViews(intent: Intent?) {
        log("initializeViews")
        // An enterFull intent only brings the player back and does not reload the page.
        if(intent?.getBooleanExtra("enterFull", false) == true){
            return
        }

        // Falls back to the currently loaded URL, and with neither it does nothing. The two
        // helpers below mutate uriBuilder in place, so their return values are not needed.
        val webUrl = intent?.getStringExtra(EXTRA_WEB_URL) ?: webView.url ?: return

        val uri = Uri.parse(webUrl)

        val uriBuilder = uri.buildUpon()
        addKeepAspectOnTabletPortrait(uriBuilder)
        addDeviceInfo(uriBuilder)
        setResizeMode()

        // Old and new URLs are compared without the keepAspectOnTabletPortrait parameter
        val oldUrl = when {
            // Example: a page loaded with keepAspectOnTabletPortrait=true, compared with the same
            // URL carrying false, gives equal URIs, so changing that setting alone does not
            // reload.
            webView.url != null -> {
                val oldUri = Uri.parse(webView.url)
                oldUri.run {
                    Uri.Builder().scheme(scheme).authority(authority).fragment(fragment).path(path).apply{
                        for(name in queryParameterNames){
                            if(name != "keepAspectOnTabletPortrait"){
                                appendQueryParameter(name, getQueryParameter(name))
                            }
                        }
                    }.build()
                }
            }
            else -> null
        }
        val parsedUrl = uriBuilder.build()
        val newUri = parsedUrl.let {
            Uri.Builder().scheme(it.scheme).authority(it.authority).fragment(it.fragment).path(it.path).apply{
                for(name in it.queryParameterNames){
                    if(name != "keepAspectOnTabletPortrait"){
                        appendQueryParameter(name, it.getQueryParameter(name))
                    }
                }
            }.build()
        }
        val newUrl = parsedUrl.toString()
        // A reload happens only for a non-empty URL that differs apart from that parameter. The
        // player is reset when ak or ck change, when no page was loaded yet, or when parsing
        // throws; other parameter changes reload the page but keep the player. The page receives
        // ON_DESTROY before the new URL, which still carries keepAspectOnTabletPortrait, is
        // loaded.
        if (newUrl.isNotEmpty() && oldUrl != newUri) {

            log("initializeViews", "player url = $uriBuilder")

            try {
                webView.url?.let {
                    val oldWebUri = Uri.parse(it)
                    val newWebUri = Uri.parse(newUrl)

                    if (oldWebUri.getQueryParameter("ak") != newWebUri.getQueryParameter("ak") ||
                        oldWebUri.getQueryParameter("ck") != newWebUri.getQueryParameter("ck")
                    ) {
                        resetPlayer()
                    }

                } ?: resetPlayer()
            } catch (e: Exception) {
                resetPlayer()
                log("initializeViews", "Exception = $e")
            }
            webView.sendLifecycleState(Lifecycle.Event.ON_DESTROY)
            webView.loadUrl(newUrl)
        }
    }

    /**
     * Locks portrait regardless of the sensor and sends the ROTATION_0 safe area, which has a top
     * inset only when the status bar is hidden or transparent and the video is not landscape.
     */
    override fun setFixedPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        sendSafeAreaOnRotationChanged(Surface.ROTATION_0)
        showSystemUI()
    }


    override fun isPlaying(): Boolean {
        return playerView.isPlaying()
    }

    override fun isPlayerInit(): Boolean {
        return playerView.isInitPlayer()
    }

    override fun isMuted() : Boolean {
        return playerView.isMuted()
    }

    /**
     * Does nothing until the view model has its configuration. Otherwise it releases any existing
     * player and builds a new one with the view model's buffer and quality settings. Replay mode
     * needs both isReplayCached and isReplayMode to be true, with null counting as false.
     */
    override fun resetPlayer() {
        if(!viewModel.isInitConfiguration) return
        if (isPlayerInit()) releasePlayer()
        initializePlayer(viewModel.isReplayCached == true && viewModel.isReplayMode == true,
            viewModel.handleAudioFocus,
            viewModel.minDurationForQualityIncreaseMs,
            viewModel.maxDurationForQualityDecreaseMs,
            viewModel.minDurationToRetainAfterDiscardMs,
            viewModel.bandwidthFraction,
            viewModel.bufferedFractionToLiveEdgeForQualityIncrease,
            viewModel.minBufferMs,
            viewModel.maxBufferMs,
            viewModel.bufferForPlaybackMs,
            viewModel.bufferForPlaybackAfterRebufferMs)
    }

    override fun hidePlayerView() {
        errorImageView.visibility = View.INVISIBLE
        playerView.visibility = View.INVISIBLE
        backgroundWebView.visibility = View.VISIBLE
    }

    override fun showPlayerView() {
        playerView.visibility = View.VISIBLE
        backgroundWebView.visibility = View.INVISIBLE
    }

    /**
     * Cancels the position job first so that it stops polling the player being released.
     */
    override fun releasePlayer() {
        log("releasePlayer", "")

        progressJob?.cancel()
        playerView.releasePlayer()
    }

    /**
     * Each call registers a new listener and error-code handler on the player, starts position
     * polling and applies the stored mute state again.
     */
    override fun initializePlayer(replayMode: Boolean, handleAudioFocus : Boolean,minDurationForQualityIncreaseMs:Int, maxDurationForQualityDecreaseMs:Int, minDurationToRetainAfterDiscardMs:Int, bandwidthFraction:Float, bufferedFractionToLiveEdgeForQualityIncrease:Float, minBufferMs:Int, maxBufferMs:Int, bufferForPlaybackMs:Int, bufferForPlaybackAfterRebufferMs:Int) {
        log("initializePlayer", "")

        playerView.initializePlayer(replayMode, handleAudioFocus, minDurationForQualityIncreaseMs, maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs, bandwidthFraction, bufferedFractionToLiveEdgeForQualityIncrease, minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
        playerView.addListener(object : IxmeRioExoPlayer.Listener {
            private var errorBitmapJob : Job? = null
            // The view model always sees state changes. Unless IxmeRio mixes with other audio,
            // audio focus is gained on READY and released on ENDED or IDLE.
            override fun onPlaybackStateChanged(playbackState: IxmeRioExoPlayer.State) {
                debugIxmeRioLog("onPlaybackStateChanged : ${playbackStateToString(playbackState)}")
                viewModel.onPlaybackStateChanged(playbackState)
                if(IxmeRio.isMixWithOthers()) return
                when (playbackState) {
                    IxmeRioExoPlayer.State.STATE_READY -> {
                        playerView.gainAudio()
                    }
                    IxmeRioExoPlayer.State.STATE_ENDED, IxmeRioExoPlayer.State.STATE_IDLE -> {
                        playerView.releaseAudio()
                    }
                    else -> Unit
                }
            }

            // Playing hides the error image at once. Stopping while a stream URL is set shows it
            // through a coroutine, and each change cancels the previous job so that only the
            // latest state applies.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                viewModel.onIsPlayingChanged(isPlaying)
                
                if (isPlaying) {
                    errorBitmapJob?.cancel()
                    errorImageView.visibility = View.INVISIBLE
                }
                else if(!viewModel.isLiveStreamUrlEmpty) {
                    errorBitmapJob?.cancel()
                    errorBitmapJob = lifecycleScope.launch{
                       ErrorImageCoroutine()
                    }
                }

            }

            override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
                viewModel.onPlayerError()
            }

            override fun onMetadata(jsonObject: JSONObject?) {
                jsonObject?.toString()?.let {
                    viewModel.metadataUpdated(it)
                }
            }

            // The first frame fades out the transition preview after a 300 ms offset and gives the
            // player a black background, replacing the transparent one set while the preview or
            // poster showed.
            override fun onRenderedFirstFrame() {
                debugIxmeRioLog("onRenderedFirstFrame")

                if (transitionImageView.visibility == View.VISIBLE) {
                    val anim: Animation =
                        AnimationUtils.loadAnimation(this@IxmeRioPlayerActivity, R.anim.ixmerio_fade_out)
                    anim.startOffset = 300
                    anim.setAnimationListener(
                        object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {}
                            override fun onAnimationEnd(animation: Animation) {
                                transitionImageView.visibility = View.GONE
                            }
                            override fun onAnimationRepeat(animation: Animation) {}
                        }
                    )
                    transitionImageView.startAnimation(anim)
                }
                playerView.setBackgroundColor(Color.BLACK)
            }

            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean,
                reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
            ) {
                viewModel.onPlayWhenReadyChanged(playWhenReady, reason)
            }
        })

        // A 404 hides the player in favour of the poster only when duration is negative. Any code
        // outside 200–299, for example 503, is reported as a video error with the live URL and
        // reason "503".
        playerView.setIxmeRioExoEventListener{
            responseCode : Int ->
            if(responseCode == 404) {
                if(playerView.duration < 0) hidePlayerView()
            }
            if((200 <= responseCode && responseCode < 300) == false){
                viewModel.onVideoError(mapOf(Pair("liveUrl", viewModel.liveStreamUrl), Pair("reason", "$responseCode")))
            }
        }
        startDurationCheck()

        mute(isMuted)
    }

    /**
     * Tries to put accessibility focus on the web view and reports whether it holds that focus as
     * useScreenReader; below Lollipop it always reports false. Called from onStart, so the page is
     * told again after every return.
     */
    override fun checkAccessibility() {

        var hasAccessibility = false
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(!webView.isAccessibilityFocused){
                webView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
                webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }
            hasAccessibility = webView.isAccessibilityFocused
        }
        viewModel.sendCommandMessage("SET_USE_SCREEN_READER", mapOf(Pair("useScreenReader", hasAccessibility)))
    }

    override fun pauseVideo() {
        playerView.pauseVideo()
    }

    override fun playVideo() {
        playerView.playVideo()

        log("playVideo", "하드웨어 가속 : ${playerView.isHardwareAccelerated()}")
    }

    /**
     * The fade-in runs only on the first prepare. The shared network header is appended to the URL
     * as query parameters, and a null result returns after the animation has already started.
     */
    override fun prepareVideo(url: String?) {
        log("prepareVideo", url ?: "")
        if (!isStartedAnimation.getAndSet(true)) {
            val anim: Animation = AnimationUtils.loadAnimation(this, R.anim.ixmerio_fade_in)
            anim.duration = 300
            anim.startOffset = 300
            playerView.startAnimation(anim)
        }
        playerView.prepareVideo(url.appendQueryParameters(IxmeRioCommonNetwork.header) ?: return)
    }

    override fun stopVideo() {
       playerView.stopVideo()
    }

    override fun initializeWeb() {

    }

    /**
     * Puts the inset on the side where the status bar or cutout sits: top at 0, bottom at 180,
     * left at 90 and right at 270. Example: ROTATION_90 on a device with no notch sends the status
     * bar height as left, with angle 90 * 1 = 90. Any other rotation value sends nothing.
     */
    override fun sendSafeAreaOnRotationChanged(rotation: Int) {
        val left: Int
        val top: Int
        val right: Int
        val bottom: Int
        when (rotation) {
            Surface.ROTATION_0 -> {
                left = 0
                top = if ((!IxmeRio.isVisibleStatusBar() || IxmeRio.isTransparentStatusBar()) && !viewModel.isLandscapeVideo()) statusBarHeight else 0
                right = 0
                bottom = 0
            }
            Surface.ROTATION_180 -> {
                left = 0
                top = 0
                right = 0
                bottom = if ((!IxmeRio.isVisibleStatusBar() || IxmeRio.isTransparentStatusBar()) && !viewModel.isLandscapeVideo()) statusBarHeight else 0
            }
            Surface.ROTATION_90 -> {
                left = notchHeight
                top = 0
                right = 0
                bottom = 0
            }
            Surface.ROTATION_270 -> {
                left = 0
                top = 0
                right = notchHeight
                bottom = 0
            }
            else -> {
                return
            }
        }
        viewModel.setSafeAreaMargin(left, top, right, bottom,  90 * rotation)
    }

    override fun gainAudio() {
        playerView.gainAudio()
    }

    override fun deviceMute() {
        playerView.setDeviceMuted(true)
    }

    /**
     * Stores the state for later player rebuilds and sets the volume to 0 or 1. It does not touch
     * the page, so callers that keep the page in step also call webView.setVideoMute.
     */
    override fun mute(isMuted: Boolean) {
        this@IxmeRioPlayerActivity.isMuted = isMuted
        playerView.setVolume(if (this@IxmeRioPlayerActivity.isMuted) 0f else 1f)

        IxmeRio.log(if (isMuted) "video_muted" else "video_unmuted", IxmeRioLog.Feature.ACTION)
    }

    /**
     * Default framing: fit on tablets that keep aspect in portrait, zoom to fill everywhere else.
     */
    private fun setResizeMode() {
        if(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait()) playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        else playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
    }

    /**
     * A null URL leaves everything as it is. Otherwise the poster is shown and the player
     * background made transparent until onRenderedFirstFrame sets it black.
     */
    override fun showPosterImage(imageUrl: String?, hideErrorImage: Boolean) {
        imageUrl?: return
        backgroundWebView.setImage(imageUrl, viewModel.isLandscapeVideo())
        backgroundWebView.show(isTablet() && IxmeRio.isKeepAspectOnTabletPortrait())
        if (hideErrorImage) errorImageView.visibility = View.INVISIBLE
        playerView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun seekTo(position: Long) {
        playerView.seekTo(position)
    }

    /**
     * Only non-null arguments change the dialog; the others keep their current values.
     */
    override fun setChatInputViewInfo(hint : String?, sendButtonText: String?, maxLength: Int?) {
        hint?.run { chatInputDialog.setHint(hint) }
        sendButtonText?.run { chatInputDialog.setSendBtnText(sendButtonText) }
        maxLength?.run { chatInputDialog.setMaxLength(maxLength) }
    }

    /**
     * The dismiss listener is set on every show. It tells the view model the keyboard is gone and,
     * for landscape videos, restores the system bars according to the current orientation.
     */
    override fun showChatInputView() {
        chatInputDialog.apply {
            setLandscapeVideo(viewModel.isLandscapeVideo())
            show()
            setOnDismissListener {
                viewModel.onKeyboardHide()

                if(viewModel.isLandscapeVideo()){
                    val orientation = resources.configuration.orientation
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        showSystemUI()
                    } else {
                        hideSystemUI()
                    }
                }
            }
        }
    }

    override fun clearChatInput() {
        chatInputDialog.clear()
    }

    override fun isChatInputViewShown(): Boolean {
        return chatInputDialog.isShowing
    }

    /**
     * Locks landscape at once if the device is already landscape. It then creates and enables a
     * new orientation listener that follows rotations while the video is landscape.
     */
    override fun setLandscapeMode() {
        if(Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation){
            hideSystemUI()
            setScreenOrientation(ScreenOrientation.LANDSCAPE)
        }
        orientationListener = object : OrientationEventListener(this@IxmeRioPlayerActivity) {
            override fun onOrientationChanged(orientation:Int) {
                if(!viewModel.isLandscapeVideo()) return
                // Sensor angle to display rotation
                val newRotation = if (315 > orientation && orientation >= 45) {
                    if (45 <= orientation && orientation < 135) Surface.ROTATION_270
                    else if (135 <= orientation && orientation < 225) Surface.ROTATION_180
                    else if (225 <= orientation && orientation < 315) Surface.ROTATION_90
                    else -1
                } else Surface.ROTATION_0
                val task = {
                    preRotation = currentRotation
                    currentRotation = newRotation
                    sendSafeAreaOnRotationChanged(newRotation)
                }
                // Rotations are recorded only when they agree with the current configuration,
                // meaning 90 or 270 in landscape and 0 or 180 in portrait, so a tilt the screen
                // has not followed sends no safe area.
                val canSetRotation =
                    if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) (newRotation == Surface.ROTATION_90 || newRotation == Surface.ROTATION_270)
                    else (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && ((newRotation == Surface.ROTATION_180 || newRotation == Surface.ROTATION_0)))

                if (canSetRotation) {
                    task.invoke()
                }
            }
        }.also {
            if(it.canDetectOrientation()){
                it.enable()
            }
        }
    }

    /**
     * Returns the player, poster and error views to full size at the origin and forgets the
     * landscape frame, so leaving PiP later does not restore an old position.
     */
    override fun resetInternalProperty() {
        setPlayerViewLayoutParamsForLandscape(ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        setPlayerViewPositionForLandscape(0F, 0F)
        landscapeLayoutParams = null
        setResizeMode()
    }

    /**
     * Ignored in PiP and in portrait. Turning zoom on allows pinching, and the video zooms only
     * when zoom is on and the web view is not in fit mode.
     */
    override fun setVideoExpanded(shouldZoom : Boolean){
        if(isPipMode) return
        if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) return
        webView.canPinchInOut = shouldZoom
        if (!shouldZoom || webView.isResizeModeFit()) playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        else playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
        sendSafeAreaOnRotationChanged(getRotation())
    }

    /**
     * Applies a page-chosen frame, converting the values with toDp; fill zooms and otherwise the
     * video fits. The raw x and y and the built params are kept so that
     * onPictureInPictureModeChanged can restore this frame after PiP.
     */
    override fun setVideoPosition(x: Int, y: Int, width : Int, height : Int, fill : Boolean) {
        if(isPipMode) return
        debugIxmeRioLog("setVideoPosition = ($x, $y, $width, $height, $fill)")
        if(fill) playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
        else playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
        landscapeVideoX = x
        landscapeVideoY = y
        ConstraintLayout.LayoutParams(width.toDp(this).toInt(), height.toDp(this).toInt()).also {
            setPlayerViewLayoutParamsForLandscape(it)
            setPlayerViewPositionForLandscape(x.toDp(this), y.toDp(this))
            landscapeLayoutParams = it
        }
    }

    /**
     * Each of the three views gets its own LayoutParams copy, so later changes to one view's
     * params leave the others as they are.
     */
    private fun setPlayerViewLayoutParamsForLandscape(params: ViewGroup.LayoutParams) {
        playerView.layoutParams = ConstraintLayout.LayoutParams(params)
        backgroundWebView.layoutParams = ConstraintLayout.LayoutParams(params)
        errorImageView.layoutParams = ConstraintLayout.LayoutParams(params)
    }

    /**
     * Moves the poster and error image with the player so that all three cover the same frame.
     */
    private fun setPlayerViewPositionForLandscape(x: Float, y: Float) {
        playerView.x = x
        playerView.y = y

        backgroundWebView.x = x
        backgroundWebView.y = y
        errorImageView.x = x
        errorImageView.y = y
    }

    /**
     * A hidden status bar takes precedence over a transparent one; a visible, non-transparent bar
     * is left unchanged.
     */
    override fun setStatusBarOption() {
        if(!IxmeRio.isVisibleStatusBar()) {
            hideStatusBar()
        } else if (IxmeRio.isTransparentStatusBar()) {
            makeStatusBarTransparent()
        }
    }

    override fun resetStatusBarOption() {
        showStatusBar()
    }

    override fun setPlaybackSpeed(speed: Float) {
        playerView.setPlaybackSpeed(speed)
    }

    /**
     * A request made while another host share is running is dropped; the lock is released when the
     * callback returns or throws.
     */
    override fun showShareSheet(data: IxmeRioPlayerShareData) {
        if(shareLock.getAndSet(true)) return
        lifecycleScope.launch {
            ShareDataSheetCoroutine(data)
        }
    }

    /**
     * UNKNOWN has a null label, which setScreenOrientation treats like PORTRAIT, since only
     * "LANDSCAPE" selects the landscape branch.
     */
    private enum class ScreenOrientation(val label: String?) {
        LANDSCAPE("LANDSCAPE"), PORTRAIT("PORTRAIT"), UNKNOWN(null)
    }

    /**
     * Both overloads share shareCustomLock, so an intent share and a URL share cannot overlap.
     */
    private fun showShareCustomDialog(intent: Intent) {
        if(shareCustomLock.getAndSet(true)) return
        lifecycleScope.launch {
            ShareCustomIntentSheet(intent)
        }
    }

    private fun showShareCustomDialog(url: String) {
        if(shareCustomLock.getAndSet(true)) return
        lifecycleScope.launch {
            ShareCustomUrlSheet(url)
        }
    }

    private fun showShareSheet(action: () -> Unit, lock: AtomicBoolean) {
        if(lock.getAndSet(true)) return
        lifecycleScope.launch {
            ShareSheetCoroutine(action, lock)
        }
    }

    private fun playbackStateToString(playbackState: IxmeRioExoPlayer.State): String = when (playbackState) {
        IxmeRioExoPlayer.State.STATE_IDLE -> "STATE_IDLE"
        IxmeRioExoPlayer.State.STATE_BUFFERING -> "STATE_BUFFERING"
        IxmeRioExoPlayer.State.STATE_READY -> "STATE_READY"
        IxmeRioExoPlayer.State.STATE_ENDED -> "STATE_ENDED"
        else -> "STATE_UNKNOWN"
    }

    private suspend fun HideWebViewCoroutine(){
        webView.visibility = View.INVISIBLE
        delay(100)
        webView.clearAnimation()
    }

    private suspend fun WebViewVisibleCoroutine(){
        delay(300)
        webView.visibility = View.VISIBLE
    }

    /**
     * Launched from onIsPlayingChanged and cancellable through that listener's errorBitmapJob.
     */
    private suspend fun ErrorImageCoroutine(){
            errorImageView.visibility = View.VISIBLE
    }

    /**
     * After leaving PiP, a landscape rotation locks to user landscape; any other value, including
     * 0 and 180, allows all four orientations.
     */
    private suspend fun SetRequestedOrientationCoroutine(){
        requestedOrientation = when (currentRotation) {
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            }
            else -> {
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            }
        }
    }

    private suspend fun ShareDataSheetCoroutine(data: IxmeRioPlayerShareData){
        ShareSheetCoroutine({ IxmeRio.callOnShare(this@IxmeRioPlayerActivity, data) }, shareLock)
    }

    private suspend fun ShareCustomIntentSheet(intent: Intent){
        ShareSheetCoroutine({ startActivity(Intent.createChooser(intent, null)) }, shareCustomLock)
    }

    private suspend fun ShareCustomUrlSheet(url: String){
        ShareSheetCoroutine({
            // URL shares go out as a plain-text ACTION_SEND with the URL in EXTRA_TEXT, wrapped in
            // a chooser with no title.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }, null))
        }, shareCustomLock)
    }

    /**
     * Runs the action on the main thread and logs any exception. The lock is cleared in finally,
     * so one failed share does not block later ones.
     */
    private suspend fun ShareSheetCoroutine(action: () -> Unit, lock: AtomicBoolean){
        withContext(Dispatchers.Main) {
            try {
                action()
            }
            catch (ex: Exception) {
                errorIxmeRioLog(ex)
            } finally {
                lock.set(false)
            }
        }
    }


}

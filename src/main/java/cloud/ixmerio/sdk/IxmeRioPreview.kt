/*
 * Shows a campaign's live preview: a hidden landing web view and an IO-thread service call both
 * feed stream URL, aspect ratio and campaign metadata into an embedded video player and a poster
 * image. The player listener loops ended playback and allows one re-prepare per error until a
 * frame renders again. A hosting LifecycleOwner drives play, pause and release through one
 * observer, and release ends with a close task that notifies the close listener and traces a
 * dismiss event. The companion object places the same view in a floating popup and resizes and
 * moves that window whenever an aspect ratio arrives. Event traces read the shared campaignConfig
 * and the per-instance session id, so their campaign fields are only as complete as the web view
 * and service callbacks that ran before them.
 */
package cloud.ixmerio.sdk

import sk.com.talsavia.R

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioPlayerServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.ui.IxmeRioWebViewPosterImageView
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kept through code shrinking so host apps and layout XML can refer to the class and its nested
 * interfaces by name.
 */
@Keep
class IxmeRioPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Fires from the first global layout pass in which the view is at least 10 px tall; that
     * listener is then removed.
     */
    @Keep
    fun interface OnInitializeListener {
        fun onInit(player: IxmeRioPreview)
    }
    /**
     * Fires after the player reports its first rendered frame, which also clears the retry flag.
     */
    @Keep
    fun interface OnRenderedFirstFrameListener {
        fun onRendered()
    }
    /**
     * Receives campaign payloads relayed by the landing web view; null payloads are dropped before
     * reaching it.
     */
    @Keep
    fun interface OnCampaignListener {
        fun invoke(payload: IxmeRioPlayerCampaign)
    }
    /**
     * Receives brand payloads relayed by the landing web view; null payloads are dropped before
     * reaching it.
     */
    @Keep
    fun interface OnBrandListener {
        fun invoke(payload: IxmeRioPlayerBrand)
    }

    /**
     * Runs from the close task, which starts only in the callback passed to the player's
     * releasePlayer.
     */
    @Keep
    fun interface OnCloseListener {
        fun onClosed(preview: IxmeRioPreview)
    }
    /**
     * The ratio is a "width:height" string such as "16:9", delivered both from the web view's
     * onAspectRatio and from the live response in start.
     */
    @Keep
    fun interface OnDimensionRatioListener {
        fun onRatio(ratio: String)
    }

    /**
     * Listener fields are JVM fields so Java callers can assign them directly; the setter methods
     * below assign the same fields.
     */
    @JvmField
    var onInitializeListener : OnInitializeListener? = null
    @JvmField
    var onRenderedFirstFrameListener : OnRenderedFirstFrameListener? = null
    @JvmField
    var onCampaignListener : OnCampaignListener? = null
    @JvmField
    var onBrandListener : OnBrandListener? = null
    @JvmField
    var onCloseListener : OnCloseListener? = null
    @JvmField
    var onDimensionRatioListener : OnDimensionRatioListener? = null

    companion object {
        /**
         * Hide the popup preview view.
         */
        @JvmStatic
        fun hidePopup() {
            // Delegates to the shared popup host, which owns the popup window state.
            IxmeRioBasePreview.innerHidePopup()
        }

        /**
         * Show the popup preview view on the screen, given the provided activity and IxmeRioPreviewData.
         *
         * @param activity The activity from which the popup preview is being shown.
         * @param data The IxmeRioPreviewData containing information needed to show the preview.
         */
        @JvmStatic
        fun showPopup(activity: Activity, data: IxmeRioPreviewData) {
            // Inflated without a parent because the shared popup host attaches this wrapper to its
            // own window.
            val view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.view_preview_wrapper_ixmerio, null
            )
            // May be null if the wrapper layout lacks this id, which is why every later use goes
            // through a safe call.
            val preview = view.findViewById<IxmeRioPreview>(R.id.preview)

            // If IxmeRioCommon.accessKey is null, the elvis return inside listOf leaves showPopup
            // before any popup is shown.
            IxmeRioBasePreview.innerShowPopup(
                activity,
                data.height,
                data.width,
                listOf(IxmeRioCommon.accessKey ?: return, data.campaignKey),
                data.marginTop,
                data.marginBottom,
                data.marginLeft,
                data.marginRight,
                false,
                data.canVibrated,
                data.enabledSwipeOut,
                data.position,
                data.onClickListener,
                view,
                { window ->
                    preview?.apply {
                        // Close button, radius and mute state are applied before start, so
                        // initializePlayer in start picks up the requested volume.
                        useCloseButton(data.useCloseButton)
                        setRadius(data.radius)
                        setMuted(data.isMuted)
                        IxmeRioCommon.accessKey?.let {
                            // The access key is read again here; a null key leaves the preview
                            // configured but never started.
                            start(it, data.campaignKey, data.referrer)
                            (preview.context as? LifecycleOwner)?.let {
                                // Only activities that are LifecycleOwners get automatic play,
                                // pause and release on ON_START, ON_STOP and ON_DESTROY.
                                setLifecycleObserver(it)
                            }
                            setOnCampaignListener {
                                data.onCampaignListener?.invoke(it)
                            }
                            setOnBrandListener {
                                data.onBrandListener?.invoke(it)
                            }
                            setOnInitializeListener {
                                data.onInitializeListener?.onInit(it)
                            }
                            setOnRenderedFirstFrameListener {
                                data.onRenderedFirstFrameListener?.onRendered()
                            }
                            setOnCloseListener {
                                data.onCloseListener?.onClosed(it)
                                // After the caller's close listener runs, the popup itself is
                                // hidden.
                                hidePopup()
                            }
                            setOnDimensionRatioListener(object : OnDimensionRatioListener {
                                override fun onRatio(ratio: String) {
                                    activity.apply {
                                        // A finishing activity skips the resize, so no window
                                        // update runs against it.
                                        if (this.isFinishing) return
                                        (this as? LifecycleOwner)?.lifecycleScope?.launch {
                                            runCatching {
                                                // "16:9" becomes [16, 9]; a part that is not an
                                                // integer is dropped, so "16:x" gives [16] and the
                                                // size check ends the update.
                                                val ratioArray = ratio.split(":").mapNotNull {
                                                    it.toIntOrNull()
                                                }
                                                if (ratioArray.size != 2) return@launch
                                                // Only one side is recomputed per ratio. The other
                                                // keeps whatever IxmeRioBasePreview last held, and
                                                // the position branches below use both.
                                                if (ratioArray[0] > ratioArray[1]) {
                                                    // Wider than tall: with a 320 px wide preview and
                                                    // "16:9", fixedHeight = 320 * 9 / 16 = 180, using
                                                    // integer division; "0:0" reaches the else branch
                                                    // and divides by zero, which runCatching absorbs.
                                                    IxmeRioBasePreview.fixedHeight =
                                                        preview.width * ratioArray[1] / ratioArray[0]
                                                } else {
                                                    // Taller than or as tall as wide: a 400 px tall
                                                    // preview and "9:16" give fixedWidth = 400 * 9 / 16
                                                    // = 225.
                                                    IxmeRioBasePreview.fixedWidth =
                                                        preview.height * ratioArray[0] / ratioArray[1]
                                                }
                                                // Any other position leaves positionX and positionY
                                                // as IxmeRioBasePreview last held them.
                                                when (data.position) {
                                                    IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                                                        IxmeRioBasePreview.positionX = data.marginLeft
                                                        // Top anchoring starts below the status bar, e.g. a
                                                        // 63 px status bar and 20 px top margin give y = 83.
                                                        IxmeRioBasePreview.positionY =
                                                            (activity.getStatusBarHeight() + data.marginTop)
                                                    }

                                                    IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                                                        // Right anchoring: a 1080 px wide screen, 320 px
                                                        // popup and 16 px right margin give x = 1080 - 320 -
                                                        // 16 = 744.
                                                        IxmeRioBasePreview.positionX =
                                                            (view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - data.marginRight)
                                                        IxmeRioBasePreview.positionY =
                                                            (activity.getStatusBarHeight() + data.marginTop)
                                                    }

                                                    IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                                                        IxmeRioBasePreview.positionX = data.marginLeft
                                                        // Bottom anchoring: screen height 2000, popup 180,
                                                        // notch 0 and bottom margin 40 give y = 2000 - 180 +
                                                        // 0 - 40 = 1780.
                                                        IxmeRioBasePreview.positionY =
                                                            (view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - data.marginBottom)
                                                    }

                                                    IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                                                        IxmeRioBasePreview.positionX =
                                                            (view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - data.marginRight)
                                                        IxmeRioBasePreview.positionY =
                                                            (view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight + activity.getNotchHeight() - data.marginBottom)
                                                    }

                                                    else -> {
                                                    }
                                                }
                                                // The popup window is nullable; when present it is
                                                // moved and resized in one call using the shared
                                                // base-preview values.
                                                window?.update(
                                                    IxmeRioBasePreview.positionX,
                                                    IxmeRioBasePreview.positionY,
                                                    IxmeRioBasePreview.fixedWidth,
                                                    IxmeRioBasePreview.fixedHeight
                                                )
                                            }
                                        }
                                    }

                                }
                            })
                        }
                    }

                },
                {
                    // Play and pause callbacks from the popup host go straight to the player.
                    preview?.play()
                }, {
                    preview?.pause()
                }, {
                    preview?.apply {
                        // With useCustomAction set, the click does nothing here and the caller's
                        // onClickListener handles it.
                        if (data.useCustomAction.not()) {
                            // The shared-element transition is skipped only on tablets where
                            // IxmeRio.isKeepAspectOnTabletPortrait() is true, or when
                            // canTransition is off.
                            if (data.canTransition && (activity.isTablet().not() || IxmeRio.isKeepAspectOnTabletPortrait().not())) {
                                IxmeRio.setPreviewTransitionAnimation(activity, this)
                            }
                            // The detail click is traced before the player opens, under the same
                            // session id passed to IxmeRio.play.
                            sendEventTrace(
                                "PREVIEW_CLICK_DETAIL",
                                IxmeRioEvent.EventCategory.DETAIL_PLAYER,
                                IxmeRioEvent.EventType.USER,
                                ixmerioSessionId
                            )
                            // The full player is opened for the popup's campaignKey, carrying over
                            // the referrer.
                            IxmeRio.play(activity, IxmeRioPlayerData(data.campaignKey).apply {
                                referrer = data.referrer
                            }, ixmerioSessionId)
                        }
                    }

                },
                {
                    // Release unregisters the lifecycle observer and, after the player is
                    // released, runs the throttled close task.
                    preview?.release()
                }
            )
        }
    }




    /**
     * Inflated into this layout on first access; every child lookup below goes through it, so the
     * first lazy access triggers inflation.
     */
    private val view by lazy {
        inflate(context, R.layout.view_preview_ixmerio, this)
    }

    /**
     * Its dimensionRatio is rewritten whenever the web view reports an aspect ratio.
     */
    private val previewParent by lazy {
        view.findViewById<ConstraintLayout>(R.id.viewPreviewIxmerioPreviewParent)
    }
    private val backgroundWebView by lazy {
        view.findViewById<IxmeRioWebViewPosterImageView>(R.id.viewPreviewIxmerioBackgroundWebView)
    }

    internal val playerView by lazy {
        view.findViewById<IxmeRioExoPlayer>(R.id.viewPreviewIxmerioPlayerView)
    }

    private val webView by lazy {
        view.findViewById<IxmeRioPlayerPreviewWebView>(R.id.viewPreviewIxmerioPlayerWebView)
    }

    private val transitionImageView by lazy {
        view.findViewById<ImageView>(R.id.viewPreviewIxmerioTransitionImageView)
    }

    /**
     * Shown only while canUseCloseButton is set, checked on first frame, on poster load and after
     * layout.
     */
    internal val backgroundTopDim by lazy {
        view.findViewById<View>(R.id.viewPreviewIxmerioBackgroundTopDim)
    }
    internal val closeButton by lazy {
        view.findViewById<ImageView>(R.id.viewPreviewIxmerioCloseButton)
    }

    /**
     * Created once per view instance, so every trace from this preview and the full player opened
     * from it share one session id.
     */
    internal val ixmerioSessionId by lazy {
        IxmeRioCommon.makeIxmerioSeesionId()
    }


    //프리뷰일때 메타정보 (campaignId와 activityType이 필요하다)
    private val campaignConfig = IxmeRioPlayerCampaignEvent()
    /**
     * Decided by useCloseButton; on API 24+ a multi-window activity forces it on.
     */
    private var canUseCloseButton = false
    /**
     * Requested mute state used when the player is (re)initialized; as a JVM field it generates no
     * getter to clash with the isMuted() function below.
     */
    @JvmField
    var isMuted = true

    /**
     * Raw stream URL last handed to the player, before query parameters are appended; used to skip
     * re-preparing the same URL and as the retry target.
     */
    private var previewStreamUrl: String? = null
    /**
     * Set by the first player error and cleared by a rendered frame or by start, so at most one
     * retry runs between them.
     */
    private var hasRetried: Boolean = false

    private val playerListener = object : IxmeRioExoPlayer.Listener {
        override fun onPlaybackStateChanged(playbackState: IxmeRioExoPlayer.State) {
            // Playback loops: 300 ms after the end, the player seeks to 0 and plays again, but
            // only when the context is a LifecycleOwner.
            if (playbackState == IxmeRioExoPlayer.State.STATE_ENDED) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch {
                    delay(300)
                    playerView.seekTo(0)
                    playerView.playVideo()
                }
            }
        }

        override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
            // Errors re-prepare the last recorded stream URL. Nothing happens when none is
            // recorded. Only one retry runs until a frame renders or start runs again.
            if (hasRetried) return
            hasRetried = true
            retry()
        }

        override fun onRenderedFirstFrame() {
            hasRetried = false
            // The dim is re-evaluated here because a close button set before the first frame
            // should appear once video is visible.
            backgroundTopDim.visibility = if (canUseCloseButton) View.VISIBLE else View.GONE
            onRenderedFirstFrameListener?.onRendered()
        }

    }

    /**
     * Registered by setLifecycleObserver and removed by release; other lifecycle events are
     * ignored.
     */
    private val observer  = LifecycleEventObserver { _, event ->
        @Suppress("REDUNDANT_ELSE_IN_WHEN")
        when (event) {
            Lifecycle.Event.ON_START -> {
                addPlayerListener()
                play()
            }

            Lifecycle.Event.ON_STOP -> {
                // Clearing the listener while stopped means end, error and first-frame callbacks
                // are not handled until ON_START adds it back.
                clearPlayerListener()
                pause()
            }

            Lifecycle.Event.ON_DESTROY -> {
                release()
            }

            else -> {
            }
        }
    }
    /**
     * Clearing first keeps playerListener from being registered twice across repeated starts.
     */
    private fun addPlayerListener() {
        playerView.clearListener()
        playerView.addListener(playerListener)
    }

    private fun clearPlayerListener() {
        playerView.clearListener()
    }

    /**
     * campaignKey can be replaced by the web view's willRedirectCampaign, so the close log reports
     * the latest key.
     */
    internal var accessKey :String = ""
    internal var campaignKey:String = ""
    /**
     * Assigned once in init, either as the throttled wrapper or as the plain close task.
     */
    private val releaseTask : (Unit) ->Unit


    init {
        // Runs before closeTask is built, so the layout is inflated and the web view listener is
        // in place first.
        init()
        // Logs the close, notifies the close listener, hides the player and sends PREVIEW_DISMISS
        // only once a campaign id is known.
        val closeTask : (Unit) ->Unit = {
            IxmeRio.log("player_close", IxmeRioLog.Feature.ACTION, campaignKey, mapOf("type" to "preview"))
            onCloseListener?.onClosed(this)
            playerView.visibility = View.GONE
            if (campaignConfig.campaignId != null) {
                sendEventTrace(
                    "PREVIEW_DISMISS",
                    IxmeRioEvent.EventCategory.PREVIEW,
                    IxmeRioEvent.EventType.SYSTEM,
                    ixmerioSessionId
                )
            }
        }

        // With a LifecycleOwner context the close task is wrapped by throttleFirst on its
        // lifecycleScope; otherwise closeTask is used as is.
        releaseTask = (context as? LifecycleOwner)?.let {
            throttleFirst(coroutineScope = it.lifecycleScope, destinationFunction = closeTask)
        } ?: closeTask

    }

    private fun init() {
        // The landing page reports playback requests, metadata, stream URL, poster and aspect
        // ratio through this listener; most other callbacks only log.
        webView.setListener(object : IxmeRioPlayerPreviewWebView.Listener() {
            override fun onWebViewLoadingProgressChanged(progress: Int) {
                debugIxmeRioLog("loading=$progress%")
            }

            override fun onWebViewPageFinished() {
                debugIxmeRioLog("Preview landing finished")
            }

            override fun play() {
                this@IxmeRioPreview.play()
            }

            override fun pause() {
                this@IxmeRioPreview.pause()
            }

            override fun onCampaign(payload: IxmeRioPlayerCampaign?) {
                onCampaignListener?.invoke(payload ?: return)
            }

            override fun onBrand(payload: IxmeRioPlayerBrand?) {
                onBrandListener?.invoke(payload ?: return)
            }

            override fun onAspectRatio(ratio: String) {
                (previewParent.layoutParams as? LayoutParams)?.let {
                    it.dimensionRatio = ratio
                    previewParent.layoutParams = it
                    onDimensionRatioListener?.onRatio(ratio)
                }

            }

            override fun onChangedActivityType(activityType: String) {
                // Later traces carry this activity type.
                campaignConfig.activityType = activityType
            }

            override fun onCampaignMetaData(data: IxmeRioPlayerCampaignConfig) {
                // Campaign id and edge type set here are read by every later sendEventTrace call,
                // including the dismiss trace guard.
                campaignConfig.campaignId = data.campaignId
                campaignConfig.liveStreamEdgeType = data.liveStreamEdgeType
            }

            override fun willRedirectCampaign(campaignKey: String) {
                this@IxmeRioPreview.campaignKey = campaignKey
            }

            override fun isMuted(): Boolean {
                // Answers the page from the player's actual volume state, not from the isMuted
                // field.
                return this@IxmeRioPreview.isMuted()
            }

            override fun completeConfiguration(isOverItem: Boolean) {
                debugIxmeRioLog("completeConfiguration=$isOverItem")
            }

            override fun isPlaying(): Boolean {
                return this@IxmeRioPreview.isPlaying()
            }

            override fun playVideoByWeb() {
                this@IxmeRioPreview.play()
            }

            override fun setLiveStreamUrl(liveStreamUrl: String?) {
                debugIxmeRioLog("liveStreamUrl = $liveStreamUrl")
                // A null URL stops and hides the player and forgets the recorded URL, so a later
                // non-null URL is prepared again.
                if (liveStreamUrl == null) {
                    previewStreamUrl = null
                    playerView.stopVideo()
                    playerView.visibility = View.GONE
                } else if (previewStreamUrl != liveStreamUrl) {
                    // If appendQueryParameters yields null, the method returns before recording
                    // the URL, so the same URL is tried again on its next delivery.
                    playerView.prepareVideo(liveStreamUrl.appendQueryParameters(IxmeRioCommonNetwork.header) ?: return)
                    previewStreamUrl = liveStreamUrl
                    playerView.playVideo()
                    playerView.visibility = View.VISIBLE
                }

            }

            override fun onPosterImage(url: String?) {
                debugIxmeRioLog("posterImage url = $url")
                // Null or empty poster URLs leave the current background untouched.
                if (url.isNullOrEmpty()) return
                backgroundWebView.setImage(url)
                backgroundTopDim.visibility = if (canUseCloseButton) View.VISIBLE else View.GONE
            }

            override fun error(error: IxmeRioCommonError) {
                debugIxmeRioLog("onError error=$error")
            }

            override fun videoInitialized() {
                debugIxmeRioLog("Preview VideoInitialized")
            }

            override fun close() {
                // The page's close request goes through the same release path as the close button.
                this@IxmeRioPreview.release()
            }

        })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // transitionName exists only from API 21, hence the version check.
            transitionImageView.transitionName = context.getString(R.string.ixmerio_transition_preview)
        }

        initializePlayer()
        // The landing page stays hidden; it is loaded only for its callbacks.
        webView.visibility = View.GONE
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                IxmeRio.log("preview_to_player_mode", IxmeRioLog.Feature.ACTION)
            }
            // Returning false lets click handling continue after the touch is logged.
            false
        }

        closeButton.setOnClickListener {
            release()
        }

        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // Registered only when the context is a LifecycleOwner; otherwise onInitializeListener
            // never fires and the close button keeps its layout margins.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Layout passes under 10 px are skipped and the listener stays registered for
                    // the next pass.
                    if (height < 10) return
                    onInitializeListener?.onInit(this@IxmeRioPreview)
                    // A view shorter than 200.toDp(context) gets 6.toDp(context) margins on all
                    // four sides; taller ones get 8.toDp(context).
                    val margin = if (height.toFloat() < 200.toDp(context)) 6 else 8
                    // Without margin params the listener is removed and no margin is set; onInit
                    // has already fired by then.
                    val layoutParams = closeButton.layoutParams as? MarginLayoutParams ?: return run {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                    layoutParams.setMargins(margin.toDp(context).toInt(),margin.toDp(context).toInt(),margin.toDp(context).toInt(),margin.toDp(context).toInt())
                    closeButton.layoutParams = layoutParams
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    private fun prepareVideo(url: String) {
        // The raw URL is recorded before preparing, so retry targets it even if query parameters
        // could not be appended.
        previewStreamUrl = url
        playerView.prepareVideo(url.appendQueryParameters(IxmeRioCommonNetwork.header) ?: return)
    }

    private fun playVideo() {
        playerView.playVideo()
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // A wrapper is always installed, so a null listener still leaves the view clickable; a
        // real listener gets the analytics source set before it runs.
        super.setOnClickListener { view ->
            l?.let {
                IxmeRio.setFromForAnalytics(IxmeRioAnalytics.From.SDK_PREVIEW)
                it.onClick(view)
            }
        }
    }

    fun destroy() {
        // Only the two web views are destroyed here; the player is released separately through
        // release.
        webView.destroy()
        backgroundWebView.destroy()
    }

    @JvmOverloads
    fun start(accessKey: String, campaignKey: String, referrer: String? = null) {
        this.accessKey = accessKey
        this.campaignKey = campaignKey
        // The landing URL gets the preview flag appended as an extra query parameter before
        // loading.
        start(IxmeRio.makeLandingUrl(accessKey, campaignKey, referrer) + "&preview=1")
    }

    fun useCloseButton(canUse:Boolean) {
        // On API 24+ a multi-window activity turns the close button on even when canUse is false.
        canUseCloseButton = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) (canUse || (context as? Activity)?.isInMultiWindowMode ==true) else canUse
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Heights under 10 px wait for a later layout pass, as in init.
                    if (height < 10) return
                    // Too short views keep the dim as it is
                    if (!(height.toFloat() < 60.toDp(context))) {
                        // The dim is shown only while the player is already playing and the close
                        // button is enabled.
                        backgroundTopDim.visibility = if (canUseCloseButton && playerView.isPlaying()) View.VISIBLE else View.GONE
                    }
                    viewTreeObserver.removeOnGlobalLayoutListener(this)

                }
            })
        } ?: run {
            // Without a lifecycle scope the dim follows canUse directly, without the multi-window
            // override.
            backgroundTopDim.visibility = if (canUse) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sends a one-entry trace whose campaign id, activity type and edge type come from
     * campaignConfig at the moment of the call.
     */
    internal fun sendEventTrace(
        eventName: String?,
        category: IxmeRioEvent.EventCategory? ,
        type: IxmeRioEvent.EventType?,
        ixmerioSessionId: String?,
        eventInfo: List<Any?>? = null
    ) {
        IxmeRioEvent.sendPlayerEventTrace(
            IxmeRioPlayerEventTraceRequest(
                listOf(
                    IxmeRioPlayerCampaignEventTraceInfo(
                        category?.name,
                        eventName,
                        type?.name,
                        variables = eventInfo
                    )
                ),
                campaignConfig.campaignId,
                ixmerioSessionId,
                campaignConfig.activityType,
                campaignConfig.liveStreamEdgeType
            )
        )
    }

    /**
     * Resets the recorded URL and retry flag, fetches the preview stream on the IO dispatcher, and
     * loads the landing page in parallel.
     */
    internal fun start(eventInfoString:String) {
        initializePlayer()
        addPlayerListener()
        previewStreamUrl = null
        hasRetried = false
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            (withContext(Dispatchers.IO) {
                kotlin.runCatching {
                    // Any failure in the live call becomes null, which ends the coroutine before
                    // PREVIEW_SHOW is traced.
                    IxmeRioPlayerServiceImpl().live(accessKey, campaignKey)
                }.getOrElse {
                    return@withContext null
                }
            } ?: return@launch).let { res ->
                campaignConfig.campaignId = res.campaignId
                campaignConfig.activityType = res.activityType
                // PREVIEW_SHOW goes out once the response fills campaign id and activity type,
                // even if no stream URL follows.
                sendEventTrace("PREVIEW_SHOW", IxmeRioEvent.EventCategory.PREVIEW, IxmeRioEvent.EventType.SYSTEM, ixmerioSessionId)
                val url = res.previewLiveUrl ?: return@launch
                // A missing aspect ratio ends the coroutine before the video is prepared, even
                // when a preview URL was returned.
                val ratio = res.videoAspectRatio ?: return@launch
                onDimensionRatioListener?.onRatio(ratio)
                // If the web view already delivered this same URL, it is not prepared a second
                // time.
                if (previewStreamUrl != url) {
                    prepareVideo(url)
                    playVideo()
                }
            }
        }

        debugIxmeRioLog("preview landing url = $eventInfoString")
        IxmeRio.log("player_start", IxmeRioLog.Feature.ACTION, mapOf("type" to "preview"))
        // The landing page loads whatever the network call later returns.
        webView.setLandingUrl(eventInfoString)
    }

    fun setOnRenderedFirstFrameListener(onRenderedFirstFrameListener:OnRenderedFirstFrameListener) {
        this.onRenderedFirstFrameListener = onRenderedFirstFrameListener
    }


    fun setOnBrandListener(onBrandListener: OnBrandListener) {
        this.onBrandListener = onBrandListener
    }

    fun setOnCampaignListener(onCampaignListener: OnCampaignListener) {
        this.onCampaignListener = onCampaignListener
    }

    fun setOnCloseListener(onCloseListener:OnCloseListener) {
        this.onCloseListener = onCloseListener
    }

    fun setOnInitializeListener (onInitializeListener: OnInitializeListener){
        this.onInitializeListener = onInitializeListener
    }

    fun setOnDimensionRatioListener(onDimensionRatioListener: OnDimensionRatioListener) {
        this.onDimensionRatioListener = onDimensionRatioListener
    }

    private var lifecycleOwner: LifecycleOwner? = null

    fun setLifecycleObserver(owner :LifecycleOwner) {
        // Removing first keeps the observer registered once even when called repeatedly with the
        // same owner.
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
        // Kept so release can unregister the observer from this owner.
        lifecycleOwner = owner
    }


    fun setRadius(radius: Float) {
        // The same corner radius is applied to the player, poster, transition image and dim so
        // their edges line up.
        playerView.setCornerRounded(radius)
        backgroundWebView.setCornerRounded(radius)
        transitionImageView.setCornerRounded(radius)
        backgroundTopDim.setCornerRounded(radius)
    }

    fun setMuted(isMuted: Boolean) {
        // Volume 0 mutes and 1 restores full volume; the field records the request for later
        // initializePlayer calls.
        playerView.setVolume(if (isMuted) 0.0f else 1.0f)
        this.isMuted = isMuted
    }

    fun stop() {
        playerView.stopVideo()
    }

    fun pause() {
        playerView.pauseVideo()
    }

    fun play() {
        playerView.playVideo()
    }

    fun initializePlayer() {
        playerView.visibility = View.VISIBLE
        // The player is initialized only once; later calls just make it visible and reapply the
        // volume.
        if (!playerView.isInitPlayer()) {
            playerView.initializePlayer()
        }
        playerView.setVolume(if (isMuted) 0.0f else 1.0f)
    }

    fun release() {
        // The observer is detached first so later lifecycle events cannot restart playback on a
        // released player.
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        lifecycleOwner = null
        // The close task runs inside the player's release callback, so close notification follows
        // player teardown.
        playerView.releasePlayer {
            releaseTask(Unit)
        }
    }

    fun isMuted(): Boolean {
        // Reads the player's current state, which can differ from the isMuted field.
        return playerView.isMuted()
    }

    fun isPlaying(): Boolean {
        return playerView.isPlaying()
    }

    fun retry() {
        debugIxmeRioLog("retry : previewStreamUrl=$previewStreamUrl")
        // With no recorded URL, or when query parameters cannot be appended, retry does nothing.
        previewStreamUrl?.appendQueryParameters(IxmeRioCommonNetwork.header)?.let {
            playerView.prepareVideo(it)
            playVideo()
        }

    }

    fun getCurrentBitmap() : Bitmap? {
        return try{
            // The frame is captured on a pooled thread and get() blocks the caller until it
            // finishes.
            Executors.newCachedThreadPool().submit(Callable {
                val view = playerView.videoSurfaceView
                // Only a TextureView surface yields a bitmap; any other surface type gives null.
                when(view) {
                    is TextureView -> view.bitmap
                    else -> null
                }
            }).get().apply {
                // The captured frame, or null, becomes the transition image; any exception returns
                // null without touching it.
                transitionImageView.setImageBitmap(this)
            }
        }catch (e:Exception) {
            null
        }
    }

    /**
     * Exposes the image view that carries the preview transition name for shared-element
     * transitions.
     */
    val transitionView : View
        get() = transitionImageView
}

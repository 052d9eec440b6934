/*
 * Builds a floating short-video preview that plays a list of short-form clips, either in the
 * ExoPlayer-based view or in a YouTube web view, depending on a card type. The companion's public
 * showPopup fetches related shorts and merges the caller's values with the SDK config. It then
 * inflates the wrapper layout and hands the preview to IxmeRioBasePreview.innerShowPopup, together
 * with play, pause, click and hidden callbacks. Every playback method switches on the stored type,
 * so setType must run before start, play or pause have any effect. Clicks, closes and item changes
 * go either to the native handler plus trace requests or to the bridge, chosen by
 * isNativeEventTrace.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.drawToBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.emptyIxmeRioLog
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioEvent
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.bumptech.glide.Glide
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Preview view whose playback path is chosen at runtime by setType; with a null type every play,
 * pause, seek, mute and release call does nothing.
 */
@Keep
@SuppressLint("ClickableViewAccessibility")
class IxmeRioShortformPreview @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    companion object {
        /**
         * Returns without effect when no access key is set or the activity is not a
         * LifecycleOwner. Otherwise the related fetch and the config read run in the activity's
         * lifecycleScope, and a null result from toInternalData ends the coroutine with no popup.
         * The three true arguments are the auto-close, transition and vibration defaults, which
         * the preview data may override.
         */
        @JvmStatic
        @JvmOverloads
        fun showPopup(activity: Activity, data: IxmeRioShortformPreviewData?, listener: View.OnClickListener? = null) {
            val accessKey = IxmeRioCommon.accessKey ?: return
            if (activity is LifecycleOwner) {
                activity.lifecycleScope.launch {
                    val internalData = data?.toInternalData(
                        activity,
                        accessKey,
                        true,
                        true,
                        true,
                        listener
                    ) ?: return@launch
                    showPopup(internalData)
                }
            }
        }

        /**
         * Fetches the related shorts for this preview data and fills the popup settings: values
         * given in the preview data win over the SDK config defaults.
         */
        private suspend fun IxmeRioShortformPreviewData.toInternalData(
            activity: Activity,
            accessKey: String,
            isAutoClosed: Boolean,
            canTransition: Boolean,
            canVibrated: Boolean,
            listener: View.OnClickListener? = null
        ): IxmeRioShortformPreviewInternalData? {
            // A failed related request still shows the popup, just without shorts
            val collection = runCatching {
                // The request body comes from this preview data's toRequest.
                IxmeRioShortformServiceImpl().related(accessKey, toRequest())
            }.getOrNull()

            // Unlike the related call, a missing config stops the popup: a null sdk or any
            // exception returns null, and only an IxmeRioCommonError is passed to the handler.
            val sdk = try {
                IxmeRioNetwork.getSafeShortsConfig().sdk ?: return null
            } catch (e: Exception) {
                if (e is IxmeRioCommonError) {
                    IxmeRioShortform.handler.onError(activity, e)
                }
                return null
            }

            // maxCount caps the list from the front; for example, 10 related shorts with maxCount
            // 3 keep the first 3, and a null maxCount keeps all 10.
            val shortsList = collection?.shortsList?.let { list ->
                maxCount?.let { list.take(it) } ?: list
            }

            // Values given in the preview data win over the SDK config defaults
            val internalData = IxmeRioShortformPreviewInternalData(activity, accessKey, shortsList)
            // Width and height share one default, previewMaxSize; it passes through toDp and is
            // then truncated by toInt, while radius below keeps its Float value.
            internalData.width = this.width ?: sdk.previewMaxSize.toDp(activity).toInt()
            internalData.height = this.height ?: sdk.previewMaxSize.toDp(activity).toInt()
            internalData.marginTop = this.marginTop ?: sdk.previewMarginTop.toDp(activity).toInt()
            internalData.marginBottom = this.marginBottom ?: sdk.previewMarginBottom.toDp(activity).toInt()
            internalData.marginLeft = this.marginLeft ?: sdk.previewMarginLeft.toDp(activity).toInt()
            internalData.marginRight = this.marginRight ?: sdk.previewMarginRight.toDp(activity).toInt()
            internalData.radius = this.radius ?: sdk.previewRadius.toDp(activity)
            // These three fall back to the arguments of this call, which the public showPopup
            // passes as true.
            internalData.isAutoClosed = this.isAutoClosed ?: isAutoClosed
            internalData.canTransition = this.canTransition ?: canTransition
            internalData.canVibrated = this.canVibrated ?: canVibrated
            internalData.useCloseButton = this.useCloseButton ?: sdk.previewUseCloseButton
            internalData.enabledSwipeOut = this.enabledSwipeOut ?: sdk.enabledSwipeOut
            internalData.position = this.position ?: sdk.previewPosition.config
            internalData.isMuted = this.isMuted ?: sdk.previewIsMuted
            // With no value given, the click opens the shorts player rather than leaving the
            // action to the host.
            internalData.useCustomAction = this.useCustomAction ?: false
            internalData.relatedData = this
            // This path always uses the native handler and trace requests instead of bridge
            // messages.
            internalData.isNativeEventTrace = true
            // Null when the related request failed, in which case event traces fall back to the
            // srn of each short.
            internalData.parentSrn = collection?.srn
            internalData.referrer = this.referrer
            internalData.onClickListener = listener
            return internalData

        }

        /**
         * Closes whatever popup IxmeRioBasePreview is showing.
         */
        @JvmStatic
        fun hidePopup() {
            IxmeRioBasePreview.innerHidePopup()
        }

        /**
         * Unpacks the internal data positionally; height comes before width here to match the
         * private overload's parameter order.
         */
        internal fun showPopup(data: IxmeRioShortformPreviewInternalData) {
            showPopup(
                data.getActivity(),
                data.getData(),
                data.height,
                data.width,
                data.marginTop,
                data.marginBottom,
                data.marginLeft,
                data.marginRight,
                data.radius,
                data.isAutoClosed,
                data.canTransition,
                data.canVibrated,
                data.useCloseButton,
                data.enabledSwipeOut,
                data.isMuted,
                data.useCustomAction,
                data.relatedData,
                data.isNativeEventTrace,
                data.position,
                data.parentSrn,
                data.referrer,
                data.onClickListener
            )
        }

        /**
         * Shows nothing when the preview view is missing from the layout, when the list is null,
         * or when the first short has no player type. The first short's type decides the player
         * for the whole list.
         */
        private fun showPopup(
            activity: Activity,
            list: List<IxmeRioShortformData>?,
            height: Int,
            width: Int,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            radius: Float,
            isAutoClosed: Boolean = true,
            canTransition: Boolean = true,
            canVibrated: Boolean = true,
            useCloseButton: Boolean = true,
            enabledSwipeOut: Boolean = true,
            isMuted: Boolean = true,
            useCustomAction: Boolean = false,
            relatedData: IxmeRioShortformRelatedData?,
            isNativeEventTrace: Boolean = false,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            parentSrn: String? = null,
            referrer: String? = null,
            onClickListener: View.OnClickListener? = null
        ) {
            // Inflated without a parent; innerShowPopup receives this root view, and the preview
            // inside it is what gets configured.
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.view_short_form_preview_wrapper_ixmerio, null)
            val preview = view.findViewById<IxmeRioShortformPreview>(R.id.viewShortsPreview) ?: return
            if (list == null) return
            val playerType = list.firstOrNull()?.playerType ?: return

            // (srn, video url) of every playable card of the given type
            val previewStreamUrls = when (playerType) {
                // Example: short A with cards v1 and v2 and short B with card v3 give
                // [(A,v1),(A,v2),(B,v3)]. Shorts with null cards, and cards that do not convert to
                // the chosen type, are dropped.
                IxmeRioShortformCardType.NORMAL -> list.mapNotNull { shortsData ->
                    shortsData.cards?.mapNotNull { it.toNormal()?.videoUrl }?.map { shortsData.srn to it }
                }.flatten()
                IxmeRioShortformCardType.YOUTUBE -> list.mapNotNull { shortsData ->
                    shortsData.cards?.mapNotNull { it.toYoutube()?.externalVideoUrl }?.map { shortsData.srn to it }
                }.flatten()
                else -> emptyList()
            }
            // The poster comes only from the first card of the first short.
            val posterUrl = when (playerType) {
                IxmeRioShortformCardType.NORMAL -> list.firstOrNull()?.cards?.firstOrNull()?.toNormal()?.poster
                IxmeRioShortformCardType.YOUTUBE -> list.firstOrNull()?.cards?.firstOrNull()?.toYoutube()?.externalVideoThumbnail
                else -> null
            }
            // Only YouTube cards carry an external id; for normal video it stays null.
            val externalVideoId = when (playerType) {
                IxmeRioShortformCardType.YOUTUBE -> list.firstOrNull()?.cards?.firstOrNull()?.toYoutube()?.externalVideoId
                else -> null
            }

            // This state is set on the preview before innerShowPopup receives it.
            preview.setParentSrn(parentSrn)
            // Replacing the list keeps the preview's item indices aligned with the list the click
            // and hidden actions receive.
            preview.shortsList.clear()
            preview.shortsList.addAll(list)
            preview.isNativeEventTrace = isNativeEventTrace
            preview.setMuted(isMuted)
            preview.setReferrer(referrer)
            IxmeRioBasePreview.innerShowPopup(
                activity,
                height,
                width,
                previewStreamUrls.map { it.second },
                marginTop,
                marginBottom,
                marginLeft,
                marginRight,
                isAutoClosed,
                canVibrated,
                enabledSwipeOut,
                position,
                onClickListener,
                view,
                // Sets type, close button and radius before start (start and every play or pause
                // call branch on type, the first-frame and YouTube-initialize callbacks read
                // canUseCloseButton), ties the preview to the activity's lifecycle, closes the
                // popup when the preview is released, and sizes the window from the ratio.
                PopupPositionUpdater(
                    preview,
                    playerType,
                    useCloseButton,
                    radius,
                    previewStreamUrls,
                    posterUrl,
                    externalVideoId,
                    height,
                    width,
                    position,
                    marginLeft,
                    activity,
                    marginTop,
                    view,
                    marginRight,
                    marginBottom
                ),
                PlayVideoAction(preview),
                PauseVideoAction(preview),
                PreviewClickAction(
                    shortsList = list,
                    preview = preview,
                    useTransitionAnimation = canTransition,
                    activity = activity,
                    skipRelatedPlay = useCustomAction,
                    sendTraceEvent = isNativeEventTrace,
                    referrer = referrer,
                    relatedData = relatedData,
                    srn = parentSrn
                ),
                PreviewHiddenAction(list, preview, isNativeEventTrace, activity, parentSrn, referrer)
            )
        }
    }

    /**
     * Runs when the popup is clicked and reads the current item at click time, so the short that
     * opens is the one on screen.
     */
    private class PreviewClickAction(
        private val shortsList: List<IxmeRioShortformData>,
        private val preview: IxmeRioShortformPreview,
        private val useTransitionAnimation: Boolean,
        private val activity: Activity,
        private val skipRelatedPlay: Boolean,
        private val sendTraceEvent: Boolean,
        private val referrer: String?,
        private val relatedData: IxmeRioShortformRelatedData?,
        private val srn: String?
    ) : () -> Unit {
        override fun invoke() {
            // One session id is shared by the play call and the trace request, so both carry the
            // same value.
            val ixmerioSeesionId = IxmeRioCommon.makeIxmerioSeesionId()
            // For YouTube the index is always 0; an out-of-range index gives null data, and the
            // play call then runs with a null shortsId.
            val data = shortsList.getOrNull(preview.getCurrentMediaItemIndex())

            // The transition is set up before the player is launched in the coroutine below.
            if (useTransitionAnimation) {
                IxmeRioShortform.setPreviewTransitionAnimation(activity, preview)
            }

            // When skipped, no player opens, but the click is still reported below.
            if (!skipRelatedPlay) {
                if (activity is LifecycleOwner) {
                    activity.lifecycleScope.launch {
                        val sdk = try {
                            IxmeRioNetwork.getSafeShortsConfig().sdk ?: return@launch
                        } catch (e: Exception) {
                            // Only IxmeRioCommonError reaches the handler; any other exception is
                            // dropped silently.
                            if (e is IxmeRioCommonError) {
                                IxmeRioShortform.handler.onError(preview.context ?: return@launch, e)
                            }
                            return@launch
                        }

                        // History entry for the clicked short; both branches below start it at the
                        // preview's current playback position.
                        val currentHistoryData = IxmeRioShortformCollectionData(
                            shortsId = data?.shortsId,
                            referrer = referrer
                        )

                        // When the config asks for the full collection, the related data is
                        // replaced by null; otherwise the related data given to showPopup is
                        // passed on.
                        if (sdk.previewDetailCollectionListAll) {
                            IxmeRioShortform.play(
                                activity,
                                currentHistoryData,
                                null,
                                true,
                                preview.getCurrentPosition(),
                                ixmerioSeesionId
                            )
                        } else {
                            IxmeRioShortform.play(
                                activity,
                                currentHistoryData,
                                relatedData,
                                true,
                                preview.getCurrentPosition(),
                                ixmerioSeesionId
                            )
                        }
                    }
                }
            }

            // Native tracing needs a LifecycleOwner activity; without one, nothing is reported.
            // The bridge branch sends its message at once, outside any coroutine.
            if (sendTraceEvent) {
                (activity as? LifecycleOwner)?.let {
                    it.lifecycleScope.launch {
                        IxmeRioShortform.handler.onEvent(
                            activity,
                            "PREVIEW_CLICK_SHOW",
                            IxmeRioShortformMessageShortsInNative(data).toJson()
                        )
                        // The parent collection's srn takes precedence over the clicked short's
                        // own srn.
                        IxmeRioEvent.sendShortformEventTrace(
                            IxmeRioShortformEventTraceRequest(
                                srn = srn ?: data?.srn,
                                eventName = "PREVIEW_CLICK_SHOW",
                                eventType = "UI",
                                eventCategory = "PREVIEW",
                                ixmerioSessionId = ixmerioSeesionId,
                                referrer = referrer
                            )
                        )
                    }
                }
            } else {
                IxmeRioShortformBridgeInterface.sendMessage(
                    IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW,
                    IxmeRioShortformMessageOnClickShortformPreview(data)
                )
            }
        }
    }

    /**
     * Adapts playVideo to the () -> Unit callback that innerShowPopup expects.
     */
    private class PlayVideoAction(
        private val preview: IxmeRioShortformPreview
    ) : ()->Unit {
        override fun invoke() {
            preview.playVideo()
        }
    }

    /**
     * Adapts pauseVideo to the () -> Unit callback that innerShowPopup expects.
     */
    private class PauseVideoAction(private val preview: IxmeRioShortformPreview) : ()->Unit {
        override fun invoke() {
            preview.pauseVideo()
        }
    }

    /**
     * Functional interface, so a lambda can be passed; releaseVideo calls it once the player is
     * released.
     */
    @Keep
    fun interface OnCloseListener {
        fun onClosed(view: IxmeRioShortformPreview)
    }

    /**
     * Inflated lazily and attached to this view; init touches closeButton, so inflation happens
     * during construction at the latest, and each lazy lookup below reads this tree.
     */
    private val view: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.view_short_form_preview_ixmerio, this, true)
    }

    private val previewParent: ConstraintLayout by lazy {
        view.findViewById(R.id.viewShortsPreviewParent)
    }
    internal val playerView: IxmeRioExoPlayer by lazy {
        view.findViewById(R.id.viewShortsPreviewVideo)
    }
    private val youtubeView: IxmeRioShortformYoutubeView by lazy {
        view.findViewById(R.id.viewShortsPreviewYoutube)
    }
    private val posterImageView: ImageView by lazy {
        view.findViewById(R.id.viewShortsPreviewPoster)
    }
    private val transitionImageView: ImageView by lazy {
        view.findViewById(R.id.viewShortsPreviewTransitionImageView)
    }
    internal val backgroundTopDim: View by lazy {
        view.findViewById(R.id.viewShortsBackgroundTopDim)
    }
    internal val closeButton: ImageView by lazy {
        view.findViewById(R.id.viewShortsCloseButton)
    }

    /**
     * Stored so that initVideoPlayer can reapply it after its forced volume of 0.
     */
    private var isMuted: Boolean = true
    /**
     * Selects between native handler events with trace requests and bridge messages for item-shown
     * and close events.
     */
    var isNativeEventTrace: Boolean = false
    private var onCloseListener: OnCloseListener? = null
    /**
     * For normal video, entries line up with the player's media item indices.
     */
    private val shortsList = mutableListOf<IxmeRioShortformData>()
    /**
     * Pairs of (srn, url), kept so onPlayerError can prepare the same playlist again.
     */
    private var previewStreamUrls: MutableList<Pair<String?, String>> = mutableListOf()
    /**
     * Read at first frame and at YouTube initialize to decide whether the top dim is shown.
     */
    private var canUseCloseButton: Boolean = false
    private var hasRetried: Boolean = false
    /**
     * Registered in start and on ON_START, and cleared on ON_STOP, so a stopped activity reports
     * no transitions.
     */
    private val playerListener = object : IxmeRioExoPlayer.Listener {
        // Reports the short now at the player's index; with a null entry the event still goes out,
        // carrying no data.
        override fun onMediaItemTransition(mediaItem: Uri?) {
            val currentIndex = playerView.currentMediaItemIndex
            val currentData = shortsList.getOrNull(currentIndex)
            if(isNativeEventTrace) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch {
                    notifyPreviewShown(context, currentData, this@IxmeRioShortformPreview)
                }
            } else {
                IxmeRioShortformBridgeInterface.sendMessage(
                    IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_SHOWN,
                    IxmeRioShortformMessageOnShortformPreviewShown(
                        currentData
                    )
                )
            }
        }

        override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
            // On end, pauses through the lifecycleScope; if the context is not a LifecycleOwner,
            // nothing happens.
            if(state == IxmeRioExoPlayer.State.STATE_ENDED) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch {
                    pauseVideo()
                }
            }
        }

        // An error prepares all stored URLs again and plays, once. Another retry is allowed only
        // after a frame renders or start is called again.
        override fun onPlayerError(exception: IxmeRioExoPlayer.PlayerException) {
            if (hasRetried) return
            hasRetried = true
            debugIxmeRioLog("retry : previewStreamUrl=${previewStreamUrls}")
            playerView.prepareVideos(previewStreamUrls.map { it.second })
            playerView.playVideo()
        }

        // Resetting the flag lets a later error retry once more; the top dim follows the
        // close-button setting.
        override fun onRenderedFirstFrame() {
            hasRetried = false
            if (canUseCloseButton) backgroundTopDim.visibility = VISIBLE else backgroundTopDim.visibility = GONE
        }
    }
    /**
     * ON_STOP detaches the listener before pausing, and ON_START reattaches it before resuming.
     * ON_DESTROY releases the player, which also fires the close listener.
     */
    private val observer = LifecycleEventObserver { source: LifecycleOwner, event: Lifecycle.Event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                addPlayerListener()
                playVideo()
            }
            Lifecycle.Event.ON_STOP -> {
                clearPlayerListener()
                pauseVideo()
            }
            Lifecycle.Event.ON_DESTROY -> {
                releaseVideo()
            }
            else -> { }
        }

    }
    /**
     * Null until setType is called; start, play, pause and release all branch on it.
     */
    private var type: IxmeRioShortformCardType? = null
    private var parentSrn: String? = null
    private var referrer: String? = null

    /**
     * At this point type is still null, so initVideoPlayer only reapplies the mute flag as a
     * no-op; players are set up later in start.
     */
    init {
        init()
    }

    private fun addPlayerListener() {
        playerView.addListener(playerListener)
    }

    /**
     * Collects identity and campaign values from IxmeRioCommon, the app version and the SDK
     * version into one JSON object. payloadParams are put last, so a key they share replaces the
     * earlier value. org.json's put removes a key whose value is null, so unset values are left
     * out. The ad identifier is stored under two keys.
     */
    private fun appendShortformQueryParameter(uriBuilder: Uri.Builder, context: Context, payloadParams: Map<String, Any?>): Uri.Builder {
        val value = JSONObject().apply {
            put("ak", IxmeRioCommon.accessKey)
            put("userJWT", IxmeRioCommon.authToken)
            put("guestUid", IxmeRioCommon.guestUid)
            put("adIdentifier", IxmeRioCommon.adIdentifier)
            put("gaId", IxmeRioCommon.adIdentifier)
            put("anonId", IxmeRioCommon.anonId)
            put("ceId", IxmeRioCommon.ceId)
            put("eSlSid", IxmeRioCommon.makeIxmerioSeesionId())
            put("utm_source", IxmeRioCommon.utmSource)
            put("utm_medium", IxmeRioCommon.utmMedium)
            put("utm_campaign", IxmeRioCommon.utmCampaign)
            put("utm_content", IxmeRioCommon.utmContent)
            put("appVersion", context.getPackageInfo().versionName)
            put("sdkVersion", "1.5.9")
        }.apply {
            payloadParams.forEach { (key, value) ->
                put(key, value)
            }
        }.toString()

        // The whole JSON string becomes a single payload parameter, which Uri.Builder encodes.
        uriBuilder.appendQueryParameter("payload", value)
        // The referrer is cut to at most 1024 characters and left out when it is null.
        referrer?.let { uriBuilder.appendQueryParameter("referrer", it.take(1024)) }
        return uriBuilder
    }

    private fun clearPlayerListener() {
        playerView.clearListener()
    }

    /**
     * Used by the click action to pick the short; YouTube previews always report the first item.
     */
    internal fun getCurrentMediaItemIndex(): Int {
        return when (type) {
            IxmeRioShortformCardType.NORMAL -> playerView.currentMediaItemIndex
            IxmeRioShortformCardType.YOUTUBE -> 0
            else -> 0
        }
    }

    /**
     * Normal video reads the player position, and YouTube reads the web view's current time; a
     * null type gives 0.
     */
    internal fun getCurrentPosition(): Long {
        return when (type) {
            IxmeRioShortformCardType.NORMAL -> playerView.currentPosition
            IxmeRioShortformCardType.YOUTUBE -> youtubeView.getCurrentTime()
            else -> 0L
        }
    }

    /**
     * Same dispatch as getCurrentPosition, returning 0 when no type is set.
     */
    private fun getDuration(): Long {
        return when (type) {
            IxmeRioShortformCardType.NORMAL -> playerView.duration
            IxmeRioShortformCardType.YOUTUBE -> youtubeView.getDuration()
            else -> 0L
        }
    }

    /**
     * The transition name lets the shared-element transition match this image; it is set only on
     * Lollipop and later.
     */
    private fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transitionImageView.transitionName = context.getString(R.string.ixmerio_transition_preview)
        }
        initVideoPlayer()
        // The click reads the ExoPlayer's current index for either type, reports the close, then
        // releases.
        closeButton.setOnClickListener {
            val currentIndex = playerView.currentMediaItemIndex
            val currentData = shortsList.getOrNull(currentIndex)
            if(isNativeEventTrace) {
                (context as? LifecycleOwner)?.lifecycleScope?.launch {
                    IxmeRioShortform.handler.onEvent(context, "PREVIEW_CLICK_CLOSE", IxmeRioShortformMessageShortsInNative(currentData).toJson())
                    IxmeRioEvent.sendShortformEventTrace(
                        IxmeRioShortformEventTraceRequest(
                            srn = parentSrn ?: currentData?.srn,
                            eventName = "PREVIEW_CLICK_CLOSE",
                            eventType = "UI",
                            eventCategory = "PREVIEW",
                            referrer = referrer,
                        )
                    )
                }
            } else {
                IxmeRioShortformBridgeInterface.sendMessage(
                    IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW_CLOSE,
                    IxmeRioShortformMessageOnClickShortformPreviewClose(
                        currentData
                    )
                )
            }
            // Release fires onClosed, which closes the popup.
            releaseVideo()
        }

        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            this@IxmeRioShortformPreview.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    this@IxmeRioShortformPreview.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    closeButton.visibility = if (canUseCloseButton) VISIBLE else GONE
                }
            })
        }
    }

    /**
     * Normal video is initialized looping at volume 0, and YouTube is muted. The stored flag is
     * then reapplied, so an unmuted preview ends up at volume 1.
     */
    private fun initVideoPlayer() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.initializePlayer(isAutoLoop = true)
                playerView.setVolume(0f)
            }
            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.initData()
                youtubeView.setVideoMute()
            }
            else -> { }
        }
        if (isMuted) setVideoMute() else setVideoUnmute()
    }

    fun isMuted(): Boolean {
        return isMuted
    }

    private fun isPlaying(): Boolean {
        return when (type) {
            IxmeRioShortformCardType.NORMAL -> playerView.isPlaying()
            IxmeRioShortformCardType.YOUTUBE -> youtubeView.isPlaying()
            else -> false
        }
    }

    /**
     * Does nothing while type is null.
     */
    internal fun pauseVideo() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> playerView.pauseVideo()
            IxmeRioShortformCardType.YOUTUBE -> youtubeView.pauseVideo()
            else -> { }
        }
    }

    /**
     * Does nothing while type is null.
     */
    internal fun playVideo() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> playerView.playVideo()
            IxmeRioShortformCardType.YOUTUBE -> youtubeView.playVideo()
            else -> { }
        }
    }

    /**
     * For normal video, onClosed and hiding run in releasePlayer's callback. YouTube seeks to 0
     * and releases, then closes at once. With a null type, onClosed never fires.
     */
    internal fun releaseVideo() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.releasePlayer {
                    onCloseListener?.onClosed(this)
                    playerView.visibility = GONE
                }
            }
            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.seekTo(0)
                youtubeView.release()
                onCloseListener?.onClosed(this)
                youtubeView.visibility = GONE
            }
            else -> { }
        }
    }

    /**
     * For normal video, seeks within the current media item and keeps the playlist position.
     */
    private fun seekTo(milliSeconds: Long) {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                playerView.seekTo(playerView.currentMediaItemIndex, milliSeconds)
            }
            IxmeRioShortformCardType.YOUTUBE -> youtubeView.seekTo(milliSeconds)
            else -> { }
        }
    }

    private fun setVideoMute() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> playerView.setVolume(0f)
            IxmeRioShortformCardType.YOUTUBE -> youtubeView.setVideoMute()
            else -> { }
        }
    }

    private fun setVideoUnmute() {
        when (type) {
            IxmeRioShortformCardType.NORMAL -> playerView.setVolume(1f)
            IxmeRioShortformCardType.YOUTUBE -> youtubeView.setVideoUnmute()
            else -> { }
        }
    }

    /**
     * Loads the page at the config's youtubeUrl with a payload carrying the YouTube id. A missing
     * URL, a null config or any exception while building or loading clears the view instead.
     */
    private fun showYoutubeComponent(view: IxmeRioShortformYoutubeView?) {
        if(view == null) return
        kotlin.runCatching {
            val url = IxmeRioNetwork.shortsConfig?.sdk?.youtubeUrl ?: return view.clearView()
            Uri.parse(url).buildUpon().let { uriBuilder ->
                appendShortformQueryParameter(
                    uriBuilder = uriBuilder,
                    context = view.context,
                    payloadParams = mapOf("youtubeId" to youtubeView.getYoutubeId())
                ).toString()
            }.let {
                view.loadUrl(it)
            }
        }.onFailure {
            view.clearView()
        }
    }

    /**
     * For normal video, the TextureView bitmap is read on a pooled thread and this call blocks
     * until it returns. The bitmap is also set as the poster. A surface that is not a TextureView
     * gives null.
     */
    fun getCurrentBitmap(): Bitmap? {
        return when (type) {
            IxmeRioShortformCardType.NORMAL -> {
                try {
                    Executors.newCachedThreadPool().submit(Callable {
                        ((playerView.videoSurfaceView) as? TextureView)?.bitmap
                    }).get().also {
                        posterImageView.setImageBitmap(it)
                    }
                } catch (e: Exception) {
                    null
                }
            }
            // drawToBitmap throws when the poster view has not been laid out, which yields null
            // here.
            IxmeRioShortformCardType.YOUTUBE -> {
                try {
                    posterImageView.drawToBitmap()
                } catch (e: Exception) {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Null when the parent's params are not ConstraintLayout params or no ratio is set.
     */
    fun getDimensionRatio(): String? {
        return (previewParent.layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio
    }

    fun getOnCloseListener(): OnCloseListener? {
        return onCloseListener
    }

    fun getParentSrn(): String? {
        return parentSrn
    }

    fun getReferrer(): String? {
        return referrer
    }

    fun getTransitionView(): View {
        return transitionImageView
    }

    fun getType(): IxmeRioShortformCardType? {
        return type
    }

    /**
     * Removing first means repeated calls with the same owner register the observer only once.
     */
    fun setLifecycleObserver(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    /**
     * Applied to the active player at once; stored so later initVideoPlayer calls keep the choice.
     */
    fun setMuted(isMuted: Boolean) {
        if (isMuted) setVideoMute() else setVideoUnmute()
        this.isMuted = isMuted
    }

    /**
     * The wrapper passed to super is never null, so the view stays clickable even when the
     * listener is null.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener { v -> listener?.onClick(v) }
    }

    fun setOnCloseListener(onCloseListener: OnCloseListener) {
        this.onCloseListener = onCloseListener
    }

    fun setParentSrn(parentSrn: String?) {
        this.parentSrn = parentSrn
    }

    /**
     * Rounds every layer that can be visible, so video, poster, transition image and dim share one
     * corner radius.
     */
    fun setRadius(radius: Float) {
        playerView.setCornerRounded(radius)
        youtubeView.setCornerRounded(radius)
        posterImageView.setCornerRounded(radius)
        transitionImageView.setCornerRounded(radius)
        backgroundTopDim.setCornerRounded(radius)
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }

    /**
     * Must run before start, since start and every playback call branch on it.
     */
    fun setType(type: IxmeRioShortformCardType?) {
        this.type = type
    }

    /**
     * An empty list only logs and keeps the previous URLs and player state. Otherwise the URLs are
     * stored for retry and the retry flag is reset. The poster, when given, is loaded into both
     * the poster and the transition images.
     */
    fun start(videoUrls: List<Pair<String?, String>>, posterUrl: String?, externalVideoId: String?) {
        if (videoUrls.isEmpty()){
            emptyIxmeRioLog(context, "videoUrl")
            return
        }

        previewStreamUrls.clear()
        previewStreamUrls.addAll(videoUrls)
        hasRetried = false

        if (posterUrl != null) {
            Glide.with(this).load(posterUrl).centerCrop().into(posterImageView)
            Glide.with(this).load(posterUrl).centerCrop().into(transitionImageView)
        }
        when (type) {
            // The listener is added before prepare so the first transition and any error reach
            // playerListener; all URLs are prepared as one playlist.
            IxmeRioShortformCardType.NORMAL -> {
                initVideoPlayer()
                addPlayerListener()
                playerView.prepareVideos(videoUrls.map { it.second })
                playerView.playVideo()
            }
            // Only the first pair is used, passing its srn and URL along with the external id.
            IxmeRioShortformCardType.YOUTUBE -> {
                youtubeView.setData(videoUrls.firstOrNull()?.first, videoUrls.firstOrNull()?.second, externalVideoId)
                showYoutubeComponent(youtubeView)
                youtubeView.apply {
                    setPoster(Glide.with(this@IxmeRioShortformPreview), posterUrl)
                    // Once the web player initializes, the mute flag is reapplied, playback starts
                    // and the top dim follows the close-button setting.
                    setOnInitializeListener {
                        this@IxmeRioShortformPreview.initVideoPlayer()
                        playVideo()
                        backgroundTopDim.visibility = if(canUseCloseButton) VISIBLE else GONE
                    }
                    // An error releases the YouTube view, which fires onClosed.
                    setOnErrorListener {
                        this@IxmeRioShortformPreview.releaseVideo()
                    }
                }
            }
            else -> { }
        }
    }

    /**
     * Stores the flag for the first-frame and initialize callbacks, and shows or hides the button
     * on the next global layout when the context is a LifecycleOwner.
     */
    fun useCloseButton(use: Boolean) {
        this.canUseCloseButton = use
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            this@IxmeRioShortformPreview.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    this@IxmeRioShortformPreview.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    closeButton.visibility = if (use) VISIBLE else GONE
                }
            })
        }
    }


}

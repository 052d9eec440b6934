/*
 * Turns a list of IxmeRioShortformData into RecyclerView pages whose holders play a normal video
 * or a YouTube card and report playback state to an optional web view. The layout comes from
 * customViewType or listener.type, and empty items get EmptyViewHolder. Each holder registers its
 * observers when attached and removes them when detached, and reacts to the listener's playable
 * and visible position lists by creating, playing, pausing or releasing its player. All holders
 * share the adapter's previousSrn and currentSrn to tell the page which item was active before,
 * and isBackgroundLiveData follows the owner's start and stop.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.wordBreak
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformActivity
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.sdk.shorts.extension.currency
import cloud.ixmerio.sdk.shorts.extension.dot
import cloud.ixmerio.sdk.shorts.extension.percent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.max

/**
 * The suppression covers deprecated RecyclerView members used throughout the holders, such as
 * adapterPosition. Every observer reads adapterPosition when it runs to find the item the holder
 * currently shows.
 */
@Suppress("DEPRECATION")
class IxmeRioShortformAdapter internal constructor(
    internal val listener: IxmeRioShortformAdapterListener
) :
    ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(IxmeRioShortformAdapterDiffUtil) {
    /**
     * Items match by srn when both sides have one, and otherwise by full equality, so an item
     * without srn is treated as a different item whenever any field changes. Contents compare by
     * ==, so any difference rebinds the page.
     */
    object IxmeRioShortformAdapterDiffUtil : DiffUtil.ItemCallback<IxmeRioShortformData>() {
        override fun areItemsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            return if (oldItem.srn != null && newItem.srn != null) {
                oldItem.srn == newItem.srn
            } else {
                oldItem == newItem
            }
        }

        /**
         * The lint check is silenced so the plain == comparison is kept. Whether a change is
         * detected therefore depends on how IxmeRioShortformData defines equals.
         */
        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * The srn that was current before currentSrn. Both fields live on the adapter, so player
     * holders and empty holders share one history, and savePreviousSrn rotates them. The page
     * receives previousSrn when another item becomes active.
     */
    private var previousSrn: String? = null
    /**
     * The srn of the item that was last the only visible one. It is null until the first time a
     * single position is visible.
     */
    private var currentSrn: String? = null
    /**
     * False while the owner is started and true after ON_STOP. Holders observe it and cancel their
     * pending playback and time-update jobs on every change.
     */
    private val isBackgroundLiveData = MutableLiveData(false)
    /**
     * These query settings for loading shorts are stored through the internal setters below.
     * getSettingData reads them back together when a card is clicked.
     */
    private var hashTags: List<String>? = null
    private var skus: List<String>? = null
    private var brands: List<String>? = null
    private var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
    private var shortsCollectionId: String? = null
    /**
     * The session id is sent in each page payload as eSlSid. It is also passed to
     * onChangedSessionInfo before a page is activated or re-announced.
     */
    var ixmerioSessionId: String? = null
    /**
     * A start offset in milliseconds, used once. In onVideoPaused, the first youtubeView that
     * reports playing seeks to it, and the value is reset to 0. Normal players never read it.
     */
    var startPositionMs = 0L
    /**
     * When this is set, every non-empty item is created with this layout instead of listener.type.
     */
    var customViewType: IxmeRioShortform.ViewType? = null
    init {
        // ON_START sets the flag to false and ON_STOP sets it to true; every other lifecycle event
        // is ignored.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    isBackgroundLiveData.value = false
                }
                Lifecycle.Event.ON_STOP -> {
                    isBackgroundLiveData.value = true
                }

                else -> Unit
            }
        }

        // The observer is added while the adapter is constructed. addObserver replays the events
        // up to the owner's current state, so an owner that has already started sets the flag to
        // false at once.
        listener.owner.lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * The payload query parameter holds the JSON text from shortformJSONObject. The page therefore
     * gets every identity, UI and item value in one parameter instead of one parameter per value.
     */
    private fun Context.appendShortformQueryParameter(
        uriBuilder: Uri.Builder,
        shortformData: IxmeRioShortformData,
        position: Int,
        additionalQuery: Map<String, Any?>,
    ): Uri.Builder = uriBuilder
        .appendQueryParameter("payload", shortformJSONObject(
            shortformData,
            position,
            additionalQuery
        ).toString())
        .apply {
            // A referrer is only added when the listener has one, and it is cut to 1024
            // characters. For example, a 1500-character referrer is sent as its first 1024
            // characters, which limits how long the URL can get.
            listener.referrerLiveData.value?.let {
                appendQueryParameter("referrer", it.take(1024))
            }
        }

    /**
     * Builds the object that the page reads. It holds identity and UTM values from IxmeRioCommon,
     * this adapter's session id, the button visibility flags, the item index, the listener's start
     * id, and the app and SDK versions. The additionalQuery entries are put last, so a key that
     * repeats a fixed key replaces it.
     */
    private fun Context.shortformJSONObject(
        shortformData: IxmeRioShortformData,
        position: Int,
        additionalQuery: Map<String, Any?>,
    ): JSONObject =
        JSONObject().apply {
            // With org.json, put with a null value removes the key instead of storing null. Any
            // identity value that is still null, such as a missing authToken, is left out of the
            // payload.
            put("ak", IxmeRioCommon.accessKey)
            put("userJWT", IxmeRioCommon.authToken)
            put("guestUid", IxmeRioCommon.guestUid)
            put("adIdentifier", IxmeRioCommon.adIdentifier)
            // gaId carries the same adIdentifier value under a second key.
            put("gaId", IxmeRioCommon.adIdentifier)
            put("anonId", IxmeRioCommon.anonId)
            put("ceId", IxmeRioCommon.ceId)
            put("eSlSid", ixmerioSessionId)
            put("utm_source", IxmeRioCommon.utmSource)
            put("utm_medium", IxmeRioCommon.utmMedium)
            put("utm_campaign", IxmeRioCommon.utmCampaign)
            put("utm_content", IxmeRioCommon.utmContent)
            // These flags control which buttons the page shows. Bookmark, share, comment and like
            // come from IxmeRioShortform.visibleDetailTypeData. backButton follows the listener
            // and is false when the listener has no value yet.
            put(
                "ui",
                JSONObject().put("bookmark", IxmeRioShortform.visibleDetailTypeData.isBookmarkVisible)
                    .put("shareButton", IxmeRioShortform.visibleDetailTypeData.isShareButtonVisible)
                    .put("commentButton", IxmeRioShortform.visibleDetailTypeData.isCommentButtonVisible)
                    .put("likeButton", IxmeRioShortform.visibleDetailTypeData.isLikeButtonVisible)
                    .put("backButton", listener.visibleBackButtonLiveData.value ?: false)
            )
            // A negative position becomes index 0. For example, RecyclerView.NO_POSITION (-1) from
            // a holder that is not laid out yet is sent as 0.
            put("index", max(position, 0))
            put("startId", listener.shortsCurrentIdLiveData.value)
            put("appVersion", getPackageInfo().versionName)
            put("sdkVersion", "1.5.9")
            // Extra entries such as shorts, ids or youtubeId are added here. A null value, such as
            // a missing youtubeId, removes the key instead of sending null.
            additionalQuery.forEach {
                put(it.key, it.value)
            }
        }


    /**
     * Loads the detail page into the given web view from shortsConfig.sdk.detailUrl, with this
     * item's payload appended. With no web view it does nothing. With no configured URL, or when
     * parsing, building or loading throws, the view is cleared instead, so it does not keep
     * showing an earlier page.
     */
    private fun showWebViewComponent(
        shortformWebView: IxmeRioShortformWebView?,
        shortformData: IxmeRioShortformData,
        position: Int
    ) {
        // runCatching turns any exception from building the URI or the payload into the clearView
        // fallback in onFailure.
        kotlin.runCatching {
            shortformWebView ?: return
            val config = IxmeRioNetwork.shortsConfig

            // kotlin.run is inline, so this return leaves showWebViewComponent itself after
            // clearing the view, and onFailure is not reached.
            val detailTypeUrl = config?.sdk?.detailUrl ?: kotlin.run {
                shortformWebView.clearView()
                return
            }
            shortformWebView.loadUrl(
                Uri.parse(detailTypeUrl).buildUpon()
                    .run {
                        shortformWebView.context.appendShortformQueryParameter(
                            this,
                            shortformData,
                            position,
                            mapOf()
                        )
                    }
                    .toString()
            )
        }.onFailure {
            shortformWebView?.clearView()
        }
    }

    /**
     * Works the same way as showWebViewComponent but for the YouTube view. It uses
     * shortsConfig.sdk.youtubeUrl and also sends youtubeId, the externalVideoId of the first card
     * that converts to YouTube data.
     */
    private fun showYoutubeComponent(
        youtubeWebview: IxmeRioShortformYoutubeView?,
        shortformData: IxmeRioShortformData,
        position: Int
    ) {
        youtubeWebview ?: return

        // mapNotNull keeps only the cards whose toYoutube result is non-null. With no such card,
        // youtubeId is null and drops out of the payload.
        val youtubeData = shortformData.cards?.mapNotNull { it.toYoutube() }

        kotlin.runCatching {

            val config = IxmeRioNetwork.shortsConfig

            // With no YouTube URL configured, the view is cleared and the function returns through
            // the inline run without loading anything.
            val youtubeUrl = config?.sdk?.youtubeUrl ?: kotlin.run {
                youtubeWebview.clearView()
                return
            }

            youtubeWebview.loadUrl(
                Uri.parse(youtubeUrl).buildUpon()
                    .run {
                        youtubeWebview.context.appendShortformQueryParameter(
                            this@run,
                            shortformData,
                            position,
                            mapOf("youtubeId" to (youtubeData?.firstOrNull()?.externalVideoId)),
                        )
                    }
                    .toString()
            )
        }.onFailure {
            youtubeWebview.clearView()
        }
    }

    /**
     * Inflates the layout for the given ViewType without attaching it to parent, because
     * RecyclerView attaches item views itself, and wraps it in the matching holder. The when has
     * no else, so it must cover every ViewType, and a new ViewType needs a branch here.
     */
    private fun viewHolder(
        viewType: IxmeRioShortform.ViewType,
        parent: ViewGroup
    ): RecyclerView.ViewHolder = when (viewType) {
        IxmeRioShortform.ViewType.CARD_TYPE0 -> CardType0HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_card_type0_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.CARD_TYPE1 -> CardType1HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_card_type1_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.CARD_TYPE2 -> CardType2HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_card_type2_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.VERTICAL_TYPE0 -> VerticalType0HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_vertical_type0_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.VERTICAL_TYPE1 -> VerticalType1HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_vertical_type1_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.VERTICAL_TYPE2 -> VerticalType2HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_vertical_type2_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.HORIZONTAL_TYPE0 -> HorizontalType0HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_horizontal_type0_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.HORIZONTAL_TYPE1 -> HorizontalType1HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_horizontal_type1_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.HORIZONTAL_TYPE2 -> HorizontalType2HolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_horizontal_type2_video_ixmerio,
                parent,
                false
            )
        )

        IxmeRioShortform.ViewType.DETAIL_TYPE -> DetailTypeHolderPlayer(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_detail_video_ixmerio,
                parent,
                false
            )
        )

        // This is the only branch whose holder is not a BaseViewHolder. Empty items therefore get
        // no player, product row or playback observers, only a page.
        IxmeRioShortform.ViewType.EMPTY -> EmptyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_empty_video_ixmerio,
                parent,
                false
            )
        )
    }

    /**
     * Empty items report EMPTY's ordinal, and all other items get ListAdapter's default type, 0,
     * which onCreateViewHolder treats as the normal layout. The two cases stay apart only while
     * EMPTY's ordinal is not 0.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).run {
        when {
            isEmpty() -> IxmeRioShortform.ViewType.EMPTY.ordinal
            else -> super.getItemViewType(position)
        }
    }

    /**
     * Bundles the stored query settings. The click handlers turn the result into landing data with
     * toLadingData, so the detail screen opens on the clicked shortsId with the same filters.
     */
    internal fun getSettingData() = IxmeRioShortformRequiredSettingData(
        shortsCollectionId,
        hashTags,
        tagSearchOperator,
        brands,
        skus
    )

    /**
     * The setters only store values and nothing reloads. A new value takes effect at the next
     * getSettingData call, such as the next card click.
     */
    internal fun setBrand(brands: List<String>?) {
        this.brands = brands
    }

    internal fun setHashTags(hashTags: List<String>?) {
        this.hashTags = hashTags
    }

    internal fun setShortsCollectionId(shortsCollectionId: String?) {
        this.shortsCollectionId = shortsCollectionId
    }

    internal fun setSkus(skus: List<String>?) {
        this.skus = skus
    }

    internal fun setTagSearchOperator(tagSearchOperator: IxmeRioShortformTagSearchOperator?) {
        this.tagSearchOperator = tagSearchOperator
    }

    /**
     * This override is required because the method is abstract in RecyclerView.Adapter. Binding
     * happens in the payload overload below, which RecyclerView calls instead.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        // super forwards to the empty two-argument overload above, so it adds no work.
        super.onBindViewHolder(holder, position, payloads)
        // A non-empty payload list leaves the holder as it is, so Binder.onBind only runs on full
        // binds. The default DiffUtil callback produces no payloads, so every content change is a
        // full bind.
        if (payloads.isEmpty() && holder is Binder) {
            val item = getItem(position)
            holder.onBind(item)
        }
    }

    /**
     * The EMPTY ordinal gets the empty holder. Any other type uses customViewType when it is set
     * and listener.type otherwise, so all non-empty items in one adapter share one layout.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder = when (viewType) {
        IxmeRioShortform.ViewType.EMPTY.ordinal -> {
            viewHolder(IxmeRioShortform.ViewType.EMPTY, parent)
        }

        else -> {
            customViewType?.let {
                viewHolder(it, parent)
            } ?: viewHolder(listener.type, parent)
        }
    }

    /**
     * Attach and detach are where holders add and remove all their LiveData observers. A holder
     * therefore only reacts to listener and page events while its view is attached.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is ViewDetector) {
            holder.onViewAttachedToWindow()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is ViewDetector) {
            holder.onViewDetachedFromWindow()
        }
    }

    /**
     * Only BaseViewHolder implements Recycler. EmptyViewHolder has no player, so it has nothing to
     * release when it is recycled.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is Recycler) {
            holder.onRecycled()
        }
    }

    /**
     * The base class for holders with a player. Subclasses supply playback through the abstract
     * members, and this class connects page bridge events and listener LiveData to them. Every
     * observer is a stored field, added with observeForever on attach and removed on detach. Each
     * observer looks up its item from adapterPosition when it runs, so it follows the holder as it
     * is reused for other items.
     */
    internal abstract inner class BaseViewHolder(
        itemView: View,
        internal val cardParent: View,
        internal val poster: ImageView,
        internal val webView: IxmeRioShortformWebView? = null,
    ) : RecyclerView.ViewHolder(itemView), ViewDetector, Binder, Recycler {

        /**
         * Durations and positions are in milliseconds and are divided by 1000 before they are sent
         * to the page.
         */
        abstract val duration: Double
        abstract val currentPosition: Double
        abstract val videoUrl: String?
        abstract val videoView: List<View>

        abstract fun initVideoPlayer()
        abstract fun playVideo()
        abstract fun pauseVideo()
        abstract fun releaseVideo()
        abstract fun seekTo(to: Long)
        abstract fun isPlaying(): Boolean
        abstract fun setResizeMode()
        abstract fun setVideoMute()
        abstract fun setVideoUnmute()

        /**
         * The video URLs last handed to the player. initVideoPlayer clears and refills the list
         * each time it creates a player.
         */
        internal val currentVideoUrls = arrayListOf<String>()
        /**
         * The loop that sends the current time to the page every 100 ms while the video plays.
         */
        private var checkedVideoDurationJob: Job? = null
        /**
         * The pending start or pause request. Each new request cancels the old one, so only the
         * latest request runs after its delay.
         */
        private var initVideoPlayerJob: Job? = null

        /**
         * When the page reports that it is initialized, this sends the single-detail payload for
         * the holder's item. shorts holds item.json, and ids holds the shortsIds of the current
         * list joined with commas, for example "a,b,c". The index comes from layoutPosition, which
         * can differ from adapterPosition while an update is pending.
         */
        private val clientInitializedObserver = Observer<IxmeRioShortformInitializedData> {
            if (it == null) return@Observer
            val json = getItem(adapterPosition) ?: return@Observer
            webView?.setShortsSingleDetailView(
                itemView.context.shortformJSONObject(
                    json,
                    layoutPosition,
                    mapOf(Pair("shorts", json.json), Pair("ids", listener.shortsCurrentListLiveData.value?.mapNotNull { it.shortsId }?.joinToString(",")))
                )
            )
        }

        /**
         * Reacts when the page reports which short it loaded, but only if that srn is this
         * holder's item. It then pushes duration, time, mute and pause state, activates the page
         * if this position is visible and the page is inactive, and marks the web view
         * initialized. Setting isInitialized lets later visibility changes activate and deactivate
         * the page.
         */
        private val shortsInitializedObserver = Observer<IxmeRioShortformMetaData?> { data ->
            data ?: return@Observer
            val item = getItem(adapterPosition) ?: return@Observer
            // Two null srns also compare as equal, so an item without srn accepts a message that
            // has none.
            val isSameSrn = item.srn == data.shorts?.srn
            if (isSameSrn) {
                webView?.onVideoDurationChanged(
                    IxmeRioShortformMessageOnVideoDurationChanged(
                        srn = item.srn,
                        videoUrl = videoUrl,
                        duration = duration / 1000
                    )
                )
                webView?.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        srn = item.srn,
                        videoUrl = videoUrl,
                        currentTime = currentPosition / 1000
                    )
                )
                // Muted is true only when the bridge's mute LiveData holds an explicit mute. A
                // missing value counts as unmuted.
                webView?.onVideoMuted(
                    IxmeRioShortformMessageOnVideoMuted(
                        srn = item.srn,
                        videoUrl = videoUrl,
                        muted = webView.bridgeInterface.shortsMuteLiveData.value?.mute == true
                    )
                )
                webView?.onVideoPaused(
                    IxmeRioShortformMessageOnVideoPaused(
                        srn = item.srn,
                        videoUrl = videoUrl,
                        paused = !isPlaying()
                    )
                )
                // Activating here covers a page that finishes loading after its item became
                // visible. visiblePositionObserver only activates pages that are already
                // initialized, so it would not do so at that point.
                if (listener.visiblePositionLiveData.value?.contains(adapterPosition) == true) {
                    if (webView != null && (webView.isActive.not())) {
                        webView.onChangedSessionInfo(ixmerioSessionId)
                        webView.onShortsDetailPageActive(
                            listener.shortsCurrentListLiveData.value
                                ?: emptyList(),
                            previousSrn,
                            item.srn,
                            adapterPosition,
                        )
                        webView.isActive = true
                    }
                }
                if (webView != null) {
                    webView.isInitialized = true
                }
            }
        }

        /**
         * Handles a play or pause request from the page, but only at a playable position. Any
         * pending request is cancelled, and after 500 ms outside the detail view the player is
         * created if needed and then paused or played.
         */
        private val shortsPauseObserver = Observer<IxmeRioShortformReceiveSetVideoPause?> { pause ->
            pause ?: return@Observer
            getItem(adapterPosition) ?: return@Observer

            // A request from a holder whose position is not playable is ignored, so only the
            // current page can drive playback.
            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true) {
                initVideoPlayerJob?.cancel()
                initVideoPlayerJob = listener.owner.lifecycleScope.launch {
                    if (listener.type != IxmeRioShortform.ViewType.DETAIL_TYPE) delay(500)
                    initVideoPlayer()
                    if (pause.pause) {
                        pauseVideo()
                    } else {
                        playVideo()
                    }
                }
            }
        }

        /**
         * Applies a mute request from the bridge to the player, reports it back to the page, and
         * writes it into a copied shortsConfig as _mutedWhenStart. visiblePositionObserver and
         * volumeMuteObserver also post to this LiveData, so their values reach the player through
         * this observer.
         */
        private val shortsMuteObserver = Observer<IxmeRioShortformReceiveSetVideoMute?> { mute ->
            mute ?: return@Observer
            val item = getItem(adapterPosition) ?: return@Observer
            if (mute.mute) {
                setVideoMute()
            } else {
                setVideoUnmute()
            }
            webView?.onVideoMuted(
                IxmeRioShortformMessageOnVideoMuted(
                    srn = item.srn,
                    videoUrl = videoUrl,
                    muted = mute.mute
                )
            )
            // With no shortsConfig the result stays null, and with no sdk section the copy keeps
            // sdk null, so nothing is stored in either case.
            IxmeRioNetwork.shortsConfig = IxmeRioNetwork.shortsConfig?.copy(
                sdk = IxmeRioNetwork.shortsConfig?.sdk?.copy(_mutedWhenStart = mute.mute)
            )
        }

        /**
         * The page sends seek times in seconds. They are multiplied by 1000 and truncated, so 12.5
         * becomes 12500 ms. Positions that are not playable ignore the request.
         */
        private val shortsSeekToObserver = Observer<IxmeRioShortformReceiveSetVideoSeekTime?> { seek ->
            seek ?: return@Observer
            getItem(adapterPosition) ?: return@Observer
            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true) {
                seekTo((seek.seekTime * 1000).toLong())
            }
        }
        /**
         * This observer and the comment observers below pass page bridge events to the listener
         * callbacks unchanged and drop null values.
         */
        private val enableSwipeDownObserver = Observer<Boolean> {
            if (it == null) return@Observer
            listener.enableSwipeDownListener.invoke(it)
        }

        private val showCommentInputObserver = Observer<Boolean?> { show ->
            show ?: return@Observer
            listener.showCommentInputListener.invoke(
                show
            )
        }

        private val focusCommentInputObserver = Observer<Boolean> {
            if (it == null) return@Observer
            listener.focusCommentInputListener.invoke(it)
        }

        private val writeCommentObserver = Observer<Boolean?> { write ->
            write ?: return@Observer
            listener.writeCommentListener.invoke(
                write
            )
        }
        /**
         * Each pair carries an identifier and its data. The second value may be null and is passed
         * on as null.
         */
        private val productDataObserver = Observer<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData?>> {
            if (it == null) return@Observer
            listener.productDataListener.invoke(it.first, it.second)
        }
        private val bannerDataObserver = Observer<Pair<IxmeRioShortformIdentifier, String?>> {
            if (it == null) return@Observer
            listener.bannerDataListener.invoke(it.first, it.second)
        }
        /**
         * Rounds the card corners to the radius the listener posts, so all attached holders change
         * style together.
         */
        private val radiusObserver = Observer<Float> {
            if (it == null) return@Observer
            cardParent.setCornerRounded(it)
        }
        /**
         * This observer is internal because onVideoInitialized and the ON_START handler call it
         * directly to check playback again. Each change cancels the pending request. After the
         * delay, the player is created and played if this position is in the list and paused
         * otherwise. A null list counts as empty.
         */
        internal val playablePositionObserver = Observer<List<Int>> { list ->
            initVideoPlayerJob?.cancel()
            initVideoPlayerJob = listener.owner.lifecycleScope.launch {
                // Outside the detail view, wait briefly before starting or pausing playback
                if (listener.type != IxmeRioShortform.ViewType.DETAIL_TYPE) {
                    // The wait is 500 ms. A newer list cancels the job during this wait, so an
                    // item that is scrolled past quickly never starts playing.
                    delay(CONST_INITIALIZE_DELAY_DURATION)
                }
                // initVideoPlayer returns early when a player already exists, so a repeated
                // playable signal only calls play again.
                if (list.orEmpty().contains(adapterPosition)) {
                    initVideoPlayer()
                    playVideo()
                } else {
                    pauseVideo()
                }
            }
        }

        /**
         * Handles visibility changes for this item. A visible item resets page and player mute
         * state from mutedWhenStart, which defaults to false. When it is the only visible
         * position, it also rotates the shared srns and activates an initialized page. A position
         * that has left the list deactivates an active page, releases the player and shows the
         * poster over the hidden video views.
         */
        private val visiblePositionObserver = Observer<List<Int>> { visiblePositions ->
            if (visiblePositions.orEmpty().contains(adapterPosition)) {
                val item = getItem(adapterPosition) ?: return@Observer
                val mutedWhenStart = IxmeRioNetwork.shortsConfig?.sdk?.mutedWhenStart ?: false
                val firstShortsCardData = item.cards?.firstOrNull()
                val mute =
                    webView?.bridgeInterface?.shortsMuteLiveData
                // Posting to the bridge's mute LiveData also triggers shortsMuteObserver, which
                // applies the value to the player and reports it to the page. With no web view
                // nothing is posted.
                mute?.value = IxmeRioShortformReceiveSetVideoMute(
                    videoUrl = when {
                        (firstShortsCardData?.isNormal == true) -> {
                            firstShortsCardData.toNormal()?.videoUrl
                        }

                        (firstShortsCardData?.isYoutube == true) -> {
                            firstShortsCardData.toYoutube()?.externalVideoUrl
                        }

                        else -> null
                    },
                    mute = mutedWhenStart
                )
                webView?.onVideoMuted(
                    IxmeRioShortformMessageOnVideoMuted(
                        srn = item.srn,
                        videoUrl = videoUrl,
                        muted = mutedWhenStart
                    )
                )
                //동영상 mute
                if (mutedWhenStart) {
                    setVideoMute()
                } else {
                    setVideoUnmute()
                }
                // Only a single visible position counts as the active item. While two positions
                // are partly visible during a scroll, no page is activated and the srns are not
                // rotated.
                if ((visiblePositions.size == 1)) {
                    savePreviousSrn()
                    if (webView != null) {
                        if (webView.isInitialized && !webView.isActive) {
                            webView.onChangedSessionInfo(ixmerioSessionId)
                            webView.onShortsDetailPageActive(
                                listener.shortsCurrentListLiveData.value
                                    ?: emptyList(),
                                previousSrn,
                                item.srn,
                                adapterPosition,
                            )
                            webView.isActive = true
                        }
                    }
                }
            } else {
                //비활성
                if (webView != null && webView.isInitialized && webView.isActive) {
                    val currentSrn = getItem(adapterPosition)?.srn
                        ?: return@Observer

                    // The page hears that it is inactive only if it was initialized and active, so
                    // one that never loaded gets no message.
                    webView.onShortsDetailPageInactive(
                        currentSrn,
                        adapterPosition,
                    )
                }
                webView?.isActive = false
                // Releasing instead of pausing frees the player of an item that has scrolled away.
                // initVideoPlayer creates a new one when the position becomes playable again.
                releaseVideo()
                videoView.forEach {
                    it.visibility = View.INVISIBLE
                }
                // The poster covers the item until playback shows the video views again.
                poster.visibility = View.VISIBLE
            }
        }
        /**
         * Sends comment text only from holders whose position is playable, so with several
         * attached holders just the current page receives it. Empty text and a missing playable
         * list are ignored.
         */
        private val commentObserver = Observer<String> {
            if (it.isNullOrEmpty()) return@Observer
            val playablePositions = listener.playablePositionLiveData.value
            if (playablePositions == null || playablePositions.contains(adapterPosition).not()) return@Observer
            webView?.sendShortsCommentInputValue(it)
        }

        /**
         * Tells the playable page whether the native comment input is visible.
         */
        private val shownCommentInputObserver = Observer<Boolean?> { shown ->
            shown ?: return@Observer
            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true) {
                webView?.onCommentNativeInputShown(
                    shown
                )
            }
        }
        /**
         * Keyboard height, like comment input height below, goes only to a playable page. A null
         * value is sent as 0.
         */
        private val keyboardHeightObserver = Observer<Int> {
            val playablePositions = listener.playablePositionLiveData.value
            if (playablePositions == null || playablePositions.contains(adapterPosition).not()) return@Observer
            webView?.setCommentListMarginBottom(it ?: 0)
        }
        private val commentInputHeightObserver = Observer<Int> {
            val playablePositions = listener.playablePositionLiveData.value
            if (playablePositions == null || playablePositions.contains(adapterPosition).not()) return@Observer
            webView?.setCommentInputHeight(it ?: 0)
        }
        /**
         * Any configuration change signal reapplies resize mode and poster scaling. Tablet
         * detection and the detail layout decide between FIT and ZOOM, and the device's answer can
         * change.
         */
        private val configurationChangedObserver = Observer<Boolean> {
            if (it == null) return@Observer
            setResizeMode()
        }

        /**
         * Turns the listener's mute toggle into a bridge mute request. The request carries the
         * first card's URL: videoUrl for normal cards, externalVideoUrl for YouTube cards, null
         * otherwise. shortsMuteObserver then applies it. Without a web view this does nothing.
         */
        private val volumeMuteObserver = Observer<Boolean?> {
            it ?: return@Observer
            val item = getItem(adapterPosition) ?: return@Observer
            val firstShortsCardData = item.cards?.firstOrNull()
            val mute =
                webView?.bridgeInterface?.shortsMuteLiveData

            mute?.value = IxmeRioShortformReceiveSetVideoMute(
                videoUrl = when {
                    (firstShortsCardData?.isNormal == true) -> {
                        firstShortsCardData.toNormal()?.videoUrl
                    }

                    (firstShortsCardData?.isYoutube == true) -> {
                        firstShortsCardData.toYoutube()?.externalVideoUrl
                    }

                    else -> null
                },
                mute = it
            )
        }
        /**
         * Only the page at a playable position receives the system back press.
         */
        private val onBackPressedObserver = Observer<Boolean> {
            if (it == null) return@Observer
            val playablePositions = listener.playablePositionLiveData.value
            if (playablePositions == null || playablePositions.contains(adapterPosition).not()) return@Observer
            webView?.onClickSystemBackButton()
        }
        /**
         * Listener-wide attach and detach signals replay this holder's visibility and playability,
         * or cancel and release its player.
         */
        private val attachedToWindowObserver = Observer<Boolean> {
            if (it == null) return@Observer
            attachedTask()
        }
        private val detachedToWindowObserver = Observer<Boolean> {
            if (it == null) return@Observer
            detachedTask()
        }
        /**
         * Any change to the background flag, in either direction, cancels the pending start or
         * pause and the time loop.
         */
        private val isBackgroundObserver = Observer<Boolean> {
            initVideoPlayerJob?.cancel()
            checkedVideoDurationJob?.cancel()
        }

        /**
         * Each holder adds its own observer to the owner's lifecycle when it is constructed. On
         * ON_START, an initialized and active page is told the session and its active state again,
         * and playability is checked again. On ON_STOP, the page is told it is inactive but
         * isActive stays true, so the next ON_START restores the same page. ON_DESTROY releases
         * the player.
         */
        init {
            listener.owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        getItem(adapterPosition)?.let { item ->
                            webView?.let { webView ->
                                if(webView.isInitialized && webView.isActive){
                                    webView.onChangedSessionInfo(ixmerioSessionId)
                                    webView.onShortsDetailPageActive(
                                        listener.shortsCurrentListLiveData.value ?: listOf(),
                                        previousSrn,
                                        item.srn,
                                        adapterPosition
                                    )
                                }

                            }
                        }
                        // Running the playable observer again restarts or pauses playback, with
                        // the usual delay outside the detail view.
                        playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
                    }

                    Lifecycle.Event.ON_STOP -> {
                        getItem(adapterPosition)?.let { item ->
                            webView?.let { webView ->
                                if(webView.isInitialized && webView.isActive){
                                    webView.onShortsDetailPageInactive(
                                        item.srn,
                                        adapterPosition
                                    )
                                }

                            }
                        }
                        initVideoPlayerJob?.cancel()
                        // Stop pauses instead of releasing, so the player keeps its position and
                        // can resume there. The visibility path, by contrast, releases the player.
                        pauseVideo()
                    }

                    Lifecycle.Event.ON_DESTROY -> releaseVideo()
                    else -> {}
                }
            })
        }

        // Sends the current duration, position, mute and pause state to the web view.
        internal fun initWebViewComponent() {
            // Focus in touch mode lets the page take keyboard focus for its inputs.
            // detachWebViewComponent clears that focus again.
            webView?.isFocusable = true
            webView?.isFocusableInTouchMode = true
            val data = getItem(adapterPosition) ?: return
            // Duration and position are divided by 1000, so 12_999 becomes 12.999.
            webView?.onVideoDurationChanged(
                IxmeRioShortformMessageOnVideoDurationChanged(
                    data.srn,
                    videoUrl,
                    duration / 1000)
            )
            webView?.onVideoTimeUpdated(
                IxmeRioShortformMessageOnVideoTimeUpdated(
                    data.srn,
                    videoUrl,
                    currentPosition / 1000)
            )
            webView?.onVideoMuted(
                IxmeRioShortformMessageOnVideoMuted(
                    data.srn,
                    videoUrl,
                    webView.bridgeInterface.shortsMuteLiveData.value?.mute == true
                )
            )
            webView?.onVideoPaused(
                IxmeRioShortformMessageOnVideoPaused(
                    data.srn,
                    videoUrl,
                    isPlaying() == false
                )
            )
        }

        /**
         * Fills a product row from one product and hides every field that has nothing to show. A
         * null product hides the whole row and clears the thumbnail. A null brand view, which
         * layouts without a brand pass, is skipped. Text comes from the percent and currency
         * extensions.
         */
        fun setCardType1View(
            data: IxmeRioShortformProductData?,
            cardParent: View,
            brand: TextView?,
            name: TextView,
            discountRate: TextView,
            discountPrice: TextView,
            ivThumb: ImageView,
        ) {
            if (data == null) {
                cardParent.visibility = View.GONE
            } else {
                cardParent.visibility = View.VISIBLE
            }

            //브랜드
            brand?.text = data?.brand ?: ""
            if (data?.brand.isNullOrEmpty()) brand?.visibility = View.GONE
            else brand?.visibility = View.VISIBLE

            //상품명
            name.text = data?.name ?: ""
            if (data?.name.isNullOrEmpty()) name.visibility = View.GONE
            else name.visibility = View.VISIBLE

            //할인율
            discountRate.text = data?.discountRate?.percent(itemView.context) ?: ""
            // The rate shows only when it is non-null, non-zero and showPrice is set. For example,
            // a rate of 0.0 hides the rate while a non-null price with showPrice still shows.
            if (data == null || data.discountRate == null || data.discountRate == 0.0 || !data.showPrice)
                discountRate.visibility = View.GONE
            else discountRate.visibility = View.VISIBLE

            //리얼가격
            discountPrice.text =
                data?.discountPrice?.currency(itemView.context, data.currency) ?: ""
            if (data == null || data.discountPrice == null || !data.showPrice)
                discountPrice.visibility = View.GONE
            else discountPrice.visibility = View.VISIBLE

            //이미지
            data?.let {
                // A product without imageUrl gets the rect placeholder drawable. No product at all
                // clears the image with resource 0 below.
                it.imageUrl?.let { it ->
                    listener.requestManager
                        .load(it)
                        .dontAnimate()
                        .centerCrop()
                        .into(ivThumb)
                } ?: run {
                    ivThumb.setImageResource(R.drawable.ic_short_form_rect_ffffff_ixmerio)
                }
            } ?: run {
                ivThumb.setImageResource(0)
            }
        }

        /**
         * Shows a product-count badge when there is more than one product and the first product's
         * thumbnail. A count of 0 or 1 makes the badge INVISIBLE, so it keeps its space in the
         * layout.
         */
        fun setCardType2View(
            data: IxmeRioShortformProductData?,
            count: Long,
            tvCount: TextView,
            ivThumb: ImageView
        ) {
            //상품갯수
            if (count > 1) {
                tvCount.visibility = View.VISIBLE
                // For example, 5 shows "5", 99 shows "99", and 100 or more shows "99+".
                tvCount.text = count.takeIf { it < 100 }?.toString() ?: "99+"
            } else {
                tvCount.visibility = View.INVISIBLE
            }

            data?.let {

                ivThumb.visibility = View.VISIBLE
                it.imageUrl?.let { it ->
                    listener.requestManager
                        .load(it)
                        .dontAnimate()
                        .centerCrop()
                        .into(ivThumb)
                } ?: run {
                    ivThumb.setImageResource(R.drawable.ic_short_form_rect_ffffff_ixmerio)
                }
            } ?: run {
                // Without a product the thumbnail is removed from the layout and cleared, so a
                // reused holder shows no old image.
                ivThumb.visibility = View.GONE
                ivThumb.setImageResource(0)
            }
        }

        /**
         * Sends the current time at once and then every 100 ms in the owner's lifecycleScope,
         * replacing any earlier loop, so the page's progress bar follows playback. It needs a web
         * view and a valid position, and the loop keeps the item it captured at the start.
         * Int.MAX_VALUE rounds of 100 ms take over six years, so in practice only cancellation
         * ends the loop.
         */
        internal fun startCheckedVideoDuration() {
            webView ?: return

            // NO_POSITION is -1, so it is excluded explicitly along with positions past the end of
            // the list.
            if (adapterPosition < itemCount && adapterPosition != RecyclerView.NO_POSITION) {
                val item = getItem(adapterPosition) ?: return
                webView.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        srn = item.srn, videoUrl = videoUrl, currentTime = currentPosition / 1000
                    )
                )

                checkedVideoDurationJob?.cancel()
                checkedVideoDurationJob = listener.owner.lifecycleScope.launch {
                    repeat(Int.MAX_VALUE) {
                        delay(100L)
                        webView.onVideoTimeUpdated(
                            IxmeRioShortformMessageOnVideoTimeUpdated(
                                srn = item.srn,
                                videoUrl = videoUrl,
                                currentTime = currentPosition / 1000
                            )
                        )
                    }
                }
            }
        }

        /**
         * Stops the time loop when playback pauses. Without a web view no loop is ever started, so
         * there is nothing to stop.
         */
        internal fun cancelCheckedVideoDuration() {
            webView ?: return
            if (checkedVideoDurationJob?.isActive == true) {
                checkedVideoDurationJob?.cancel()
            }
        }

        // Returns null when the position is outside the current list.
        internal fun getItem(position: Int): IxmeRioShortformData? {
            if (position < 0 || position >= currentList.size) return null

            // The qualified call reaches ListAdapter.getItem instead of calling this helper again.
            return this@IxmeRioShortformAdapter.getItem(position)
        }

        /**
         * Rotates the shared srn pair when a different item becomes the only visible one. For
         * example, moving from A to B gives previous A and current B. Another call while B stays
         * visible keeps previous A, because the same srn changes nothing.
         */
        private fun savePreviousSrn() {
            val item = getItem(adapterPosition)
            if (currentSrn == null || currentSrn != item?.srn) {
                previousSrn = currentSrn
                currentSrn = item?.srn
            }
        }

        /**
         * Replays the listener's current visible and playable lists as if they had just changed.
         * Positions past the end are skipped. NO_POSITION passes the check, matches no list entry,
         * and is therefore handled as not visible.
         */
        private fun attachedTask() {
            if (adapterPosition >= itemCount && adapterPosition != RecyclerView.NO_POSITION) return

            visiblePositionObserver.onChanged(listener.visiblePositionLiveData.value)
            playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
        }

        private fun detachWebViewComponent() {
            webView?.clearFocus()
        }

        /**
         * Cancels a pending start and releases the player when the listener signals a detach.
         */
        private fun detachedTask() {
            initVideoPlayerJob?.cancel()
            releaseVideo()
        }

        /**
         * Cancels pending work first, then releases the video, so a recycled holder cannot apply
         * results meant for its previous item.
         */
        override fun onRecycled() {
            checkedVideoDurationJob?.cancel()
            initVideoPlayerJob?.cancel()
            releaseVideo()
        }

        /**
         * Hides the video views until playback shows them, reapplies resize and poster, sends the
         * current state to the page, and then adds every observer. LiveData delivers the current
         * value to each new observer, so attaching replays visibility, playability, radius and
         * every other setting that already has a value.
         */
        override fun onViewAttachedToWindow() {
            videoView.forEach { it.visibility = View.INVISIBLE }
            videoView.forEach { it.clearAnimation() }
            setResizeMode()
            initWebViewComponent()
            webView?.bridgeInterface?.clientInitializedLiveData?.observeForever(
                clientInitializedObserver
            )
            webView?.bridgeInterface?.shortsInitializedLiveData?.observeForever(
                shortsInitializedObserver
            )
            webView?.bridgeInterface?.shortsPauseLiveData?.observeForever(
                shortsPauseObserver
            )
            webView?.bridgeInterface?.shortsMuteLiveData?.observeForever(
                shortsMuteObserver
            )
            webView?.bridgeInterface?.shortsSeekToLiveData?.observeForever(
                shortsSeekToObserver
            )
            webView?.bridgeInterface?.enableSwipeDownLiveData?.observeForever(
                enableSwipeDownObserver
            )
            webView?.bridgeInterface?.showCommentInputLiveData?.observeForever(
                showCommentInputObserver
            )
            webView?.bridgeInterface?.focusCommentInputLiveData?.observeForever(
                focusCommentInputObserver
            )
            webView?.bridgeInterface?.writeCommentLiveData?.observeForever(
                writeCommentObserver
            )
            webView?.bridgeInterface?.productDataLiveData?.observeForever(
                productDataObserver
            )
            webView?.bridgeInterface?.bannerDataLiveData?.observeForever(
                bannerDataObserver
            )
            listener.radiusLiveData.observeForever(radiusObserver)
            listener.playablePositionLiveData.observeForever(playablePositionObserver)
            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            listener.commentLiveData.observeForever(commentObserver)
            listener.shownCommentInputLiveData.observeForever(shownCommentInputObserver)
            listener.keyboardHeightLiveData.observeForever(keyboardHeightObserver)
            listener.commentInputHeightLiveData.observeForever(commentInputHeightObserver)
            listener.volumeMuteLiveData.observeForever(volumeMuteObserver)
            listener.onBackPressedLiveData.observeForever(onBackPressedObserver)
            listener.configurationChangedLiveData.observeForever(configurationChangedObserver)
            listener.attachedToWindowLiveData.observeForever(attachedToWindowObserver)
            listener.detachedToWindowLiveData.observeForever(detachedToWindowObserver)
            isBackgroundLiveData.observeForever(isBackgroundObserver)
        }

        /**
         * Removes the same stored observer instances that were added on attach and clears web view
         * focus. The player itself is released through visibility loss, recycling, detach signals
         * or lifecycle destroy, not here.
         */
        override fun onViewDetachedFromWindow() {
            videoView.forEach { it.visibility = View.INVISIBLE }
            videoView.forEach { it.clearAnimation() }
            detachWebViewComponent()
            webView?.bridgeInterface?.clientInitializedLiveData?.removeObserver(
                clientInitializedObserver
            )
            webView?.bridgeInterface?.shortsInitializedLiveData?.removeObserver(
                shortsInitializedObserver
            )
            webView?.bridgeInterface?.shortsPauseLiveData?.removeObserver(
                shortsPauseObserver
            )
            webView?.bridgeInterface?.shortsMuteLiveData?.removeObserver(
                shortsMuteObserver
            )
            webView?.bridgeInterface?.shortsSeekToLiveData?.removeObserver(
                shortsSeekToObserver
            )
            webView?.bridgeInterface?.enableSwipeDownLiveData?.removeObserver(
                enableSwipeDownObserver
            )
            webView?.bridgeInterface?.showCommentInputLiveData?.removeObserver(
                showCommentInputObserver
            )
            webView?.bridgeInterface?.focusCommentInputLiveData?.removeObserver(
                focusCommentInputObserver
            )
            webView?.bridgeInterface?.writeCommentLiveData?.removeObserver(
                writeCommentObserver
            )
            webView?.bridgeInterface?.productDataLiveData?.removeObserver(
                productDataObserver
            )
            webView?.bridgeInterface?.bannerDataLiveData?.removeObserver(
                bannerDataObserver
            )
            listener.radiusLiveData.removeObserver(radiusObserver)
            listener.playablePositionLiveData.removeObserver(playablePositionObserver)
            listener.visiblePositionLiveData.removeObserver(visiblePositionObserver)
            listener.commentLiveData.removeObserver(commentObserver)
            listener.shownCommentInputLiveData.removeObserver(shownCommentInputObserver)
            listener.keyboardHeightLiveData.removeObserver(keyboardHeightObserver)
            listener.commentInputHeightLiveData.removeObserver(commentInputHeightObserver)
            listener.volumeMuteLiveData.removeObserver(volumeMuteObserver)
            listener.onBackPressedLiveData.removeObserver(onBackPressedObserver)
            listener.configurationChangedLiveData.removeObserver(configurationChangedObserver)
            listener.attachedToWindowLiveData.removeObserver(attachedToWindowObserver)
            listener.detachedToWindowLiveData.removeObserver(detachedToWindowObserver)
            isBackgroundLiveData.removeObserver(isBackgroundObserver)
        }
    }

    /**
     * Implements playback for items whose first card is either a normal video, played by
     * playerView, or a YouTube card, played by youtubeView. onBind reads the card type, and every
     * player method switches on it and does nothing for other types. It also adds a retry loop
     * that keeps calling play on the YouTube view while the item is the only one visible.
     */
    internal abstract inner class BasePlayerViewHolder(
        itemView: View,
        cardParent: View,
        poster: ImageView,
        val playerView: IxmeRioExoPlayer?,
        private val youtubeView: IxmeRioShortformYoutubeView?,
        webView: IxmeRioShortformWebView? = null
    ) : BaseViewHolder(itemView, cardParent, poster, webView) {

        /**
         * The YouTube retry loop. It is cancelled on visibility loss, on any background flag
         * change and on detach.
         */
        private var playJob: Job? = null
        /**
         * The item bound last. setResizeMode and the mute events read it instead of looking up
         * adapterPosition.
         */
        private var data: IxmeRioShortformData? = null
        /**
         * The card type of the bound item's first card. It is null before the first bind, which
         * makes every playback method do nothing.
         */
        private var type: IxmeRioShortformCardType? = null

        init {
            // The YouTube view starts hidden. onBind shows it only for YouTube cards.
            youtubeView?.visibility = View.INVISIBLE
        }

        /**
         * One listener instance per holder. initVideoPlayer adds it to each new player and
         * releaseVideo clears it.
         */
        private val exoPlayerListener =
            PlayerListener(this, this@IxmeRioShortformAdapter, webView, itemView)

        /**
         * The position in milliseconds from the active player. It is 0 when that player view is
         * missing or the card type is neither normal nor YouTube.
         */
        override val currentPosition: Double
            get() {
                return when (type) {
                    IxmeRioShortformCardType.NORMAL -> (playerView ?: return 0.0).currentPosition
                    IxmeRioShortformCardType.YOUTUBE -> (youtubeView ?: return 0.0).getCurrentTime()
                    else -> 0L
                }.toDouble()
            }

        /**
         * The duration in milliseconds from the active player, with the same fallbacks to 0.0.
         */
        override val duration: Double
            get() = when(type) {
                IxmeRioShortformCardType.NORMAL -> playerView?.duration?.toDouble() ?: 0.0
                IxmeRioShortformCardType.YOUTUBE -> youtubeView?.getDuration()?.toDouble() ?: 0.0
                else -> 0.0
            }

        /**
         * For normal cards, this is the videoUrl at the player's current media item index among
         * the cards that convert to normal. For example, with three such cards and index 1 it is
         * the second card's URL, and it is null when that index has no card.
         */
        override val videoUrl: String?
            get() = when (type) {
                IxmeRioShortformCardType.NORMAL -> {
                    val data = getItem(adapterPosition)
                    if (playerView == null || data == null) null
                    else {
                        val cardData = data.cards?.mapNotNull {
                            it.toNormal()
                        }
                        cardData?.getOrNull(playerView.currentMediaItemIndex)?.videoUrl
                    }
                }
                IxmeRioShortformCardType.YOUTUBE -> youtubeView?.getVideoUrl()
                else -> null
            }

        /**
         * Only the player view is hidden and shown by the base class. The YouTube view's
         * visibility is handled in onBind and its callbacks.
         */
        override val videoView: List<View>
            get() = listOfNotNull(playerView)

        /**
         * Runs alongside the base class observer of the same name and only affects YouTube cards.
         * When this is the only visible position and the YouTube view is initialized, it starts
         * the retry loop. Otherwise it cancels the loop and shows the YouTube poster if the
         * playable list exists and lacks this position. For other card types it only cancels the
         * loop.
         */
        private val visiblePositionObserver = Observer<List<Int>> {
            when (type) {
                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView ?: return@Observer
                    if (it.size == 1 && it.contains(adapterPosition)) {
                        if (youtubeView.isInit()) {
                            // Retry playback every 200 ms until it plays, refreshing the player every 25 attempts
                            playJob?.cancel()
                            playJob = listener.owner.lifecycleScope.launch {
                                repeat(Int.MAX_VALUE) { idx ->
                                    delay(200)
                                    playVideo()
                                    if (youtubeView.isPlaying()) {
                                        // Cancelling its own job makes the next delay throw a
                                        // cancellation, which ends the loop. return@repeat only
                                        // ends the current round.
                                        playJob?.cancel()
                                        return@repeat
                                    }
                                    // idx 24, 49, 74 and so on, which is every 25th attempt, about
                                    // every 5 seconds at 200 ms per attempt.
                                    if (idx % 25 == 24) {
                                        youtubeView.refresh()
                                    }
                                }
                            }
                        }
                    } else {
                        // A null playable list does not count as false here, so in that case the
                        // poster is left as it is.
                        if (listener.playablePositionLiveData.value?.contains(adapterPosition) == false) {
                            youtubeView.posterVisibility = View.VISIBLE
                        }
                        playJob?.cancel()
                    }
                }

                else -> playJob?.cancel()
            }
        }

        /**
         * Any background flag change cancels the YouTube retry loop.
         */
        private val isBackgroundObserver = Observer<Boolean> {
            playJob?.cancel()
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()

            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            isBackgroundLiveData.observeForever(isBackgroundObserver)
        }

        /**
         * The retry loop is cancelled before its observers are removed, so no play call runs after
         * detach.
         */
        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            playJob?.cancel()
            listener.visiblePositionLiveData.removeObserver(visiblePositionObserver)
            isBackgroundLiveData.removeObserver(isBackgroundObserver)
        }

        /**
         * Creates playback for the bound card type when it is needed. A normal card skips this
         * outside the detail view when wifi-only is on and there is no wifi. It also does nothing
         * when a player already exists, so repeated calls do no work. Otherwise it resets the page
         * time to 0, initializes the player, sets volume and resize mode, prepares the URLs and
         * adds the listener.
         */
        @SuppressLint("UnsafeOptInUsageError")
        override fun initVideoPlayer() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    if (playerView == null) return
                    val data = getItem(adapterPosition) ?: return
                    val cardData = data.cards?.mapNotNull {
                        it.toNormal()
                    }
                    // With no value, wifi-only counts as off.
                    val isOnlyWifi = listener.playOnlyWifiLiveData.value ?: false
                    if(listener.type != IxmeRioShortform.ViewType.DETAIL_TYPE && isOnlyWifi){
                        val isWifi = IxmeRioNetworkChecker.isConnectWifi(itemView.context)
                        // A null result gets through this check, so only a definite non-wifi
                        // answer blocks playback.
                        if(isWifi == false ){
                            return
                        }
                    }

                    if (playerView.isInitPlayer().not()) {
                        playerView.visibility = View.INVISIBLE
                        playerView.clearAnimation()

                        webView?.onVideoTimeUpdated(
                            IxmeRioShortformMessageOnVideoTimeUpdated(
                                srn = data.srn,
                                videoUrl = cardData?.firstOrNull()?.videoUrl,
                                currentTime = 0.0
                            )
                        )

                        // True only in the detail view when the config explicitly sets
                        // mixWithOthers to false. A missing config gives false. It is passed as
                        // initializePlayer's second argument.
                        val isMixWith = listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && (IxmeRioNetwork.shortsConfig?.sdk?.mixWithOthers == false)
                        playerView.initializePlayer(
                            IxmeRioNetwork.shortsConfig?.sdk?.isCached == true,
                            isMixWith
                        )

                        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
                        // In the detail view the volume follows the bridge mute state and is full
                        // when there is no state. All other layouts start at volume 0.
                        if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                            webView?.bridgeInterface?.shortsMuteLiveData?.value?.let {
                                if (it.mute) playerView.setVolume(0f) else playerView.setVolume(1f)
                            } ?: playerView.setVolume(1f)
                        }else {
                            playerView.setVolume(0f)
                        }

                        // In the detail view the player gets the full videoUrl of each card, and
                        // elsewhere each card's previewVideoUrl. Cards without the needed URL are
                        // skipped, and an item with none gets an empty list.
                        currentVideoUrls.clear()
                        currentVideoUrls.addAll(
                            if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                                cardData?.mapNotNull {
                                     it.videoUrl
                                } ?: listOf()
                            } else {
                                cardData?.mapNotNull {
                                     it.previewVideoUrl
                                } ?: listOf()
                            }
                        )
                        playerView.prepareVideos(currentVideoUrls)
                        // Tablets in the detail view fit the whole video, and every other case
                        // zooms to fill. setResizeMode applies the same rule.
                        if (itemView.context.isTablet() && listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                        } else {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                        }
                        playerView.addListener(exoPlayerListener)
                    }
                }
                // initData runs on every call for YouTube cards. In the detail view mute follows
                // the bridge and defaults to unmuted. Other layouts always mute.
                IxmeRioShortformCardType.YOUTUBE -> {
                    if (youtubeView == null) return
                    youtubeView.initData()
                    if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                        webView?.bridgeInterface?.shortsMuteLiveData?.value?.let {
                            if (it.mute) youtubeView.setVideoMute() else youtubeView.setVideoUnmute()
                        } ?: kotlin.run { youtubeView.setVideoUnmute() }
                    } else {
                        youtubeView.setVideoMute()
                    }
                }
                else -> {}
            }
        }

        override fun isPlaying(): Boolean {
            return when (type) {
                IxmeRioShortformCardType.NORMAL -> playerView?.isPlaying() ?: false
                IxmeRioShortformCardType.YOUTUBE -> youtubeView?.isPlaying() ?: false
                else -> false
            }
        }

        /**
         * Records the first card's type and resets the YouTube view to hidden with its poster
         * shown, then sets up the matching player surface. YouTube cards load the embed page,
         * data, poster and callbacks. Normal cards load the first card's poster with scaling that
         * depends on detail view and tablet. Nothing plays here; playback starts later from the
         * playable observer.
         */
        override fun onBind(data: IxmeRioShortformData) {
            type = data.cards?.firstOrNull()?.playerType
            this.data = data

            youtubeView?.visibility = View.INVISIBLE
            youtubeView?.posterVisibility = View.VISIBLE

            when (type) {
                IxmeRioShortformCardType.YOUTUBE -> {
                    if (youtubeView == null) return
                    // Without YouTube data the view stays hidden and no page is loaded.
                    val youtubeData = data.cards?.firstOrNull()?.toYoutube() ?: return
                    youtubeView.visibility = View.VISIBLE

                    // The adapter position at bind time becomes the page index, and a negative
                    // value becomes 0.
                    showYoutubeComponent(youtubeView, data, adapterPosition)
                    youtubeView.setData(data.srn, youtubeData)
                    youtubeView.setPoster(listener.requestManager, youtubeData.externalVideoThumbnail)

                    // These callbacks capture this bind's data, so each bind sets them again and
                    // they follow the reused holder's new item.
                    youtubeView.setOnInitializeListener { onInitialize(data) }
                    youtubeView.setOnDurationListener { duration -> onDuration(data, duration) }
                    youtubeView.setOnEndedListener { onEnded(data) }
                    youtubeView.setOnPlayingListener { isPlaying -> onPlaying(data, isPlaying) }
                    youtubeView.setOnErrorListener(this::onError)

                }

                IxmeRioShortformCardType.NORMAL -> {
                    val cardData = data.cards?.mapNotNull {
                         it.toNormal()
                    }
                    // The local poster is only checked for null below. It is null when the first
                    // normal card has no poster URL, and that case hides and clears the poster
                    // image.
                    val poster = cardData?.firstOrNull()?.poster?.let { poster ->
                        val width = cardData.firstOrNull()?.width ?: 0
                        // Width and height default to 0, which means the size is unknown and skips
                        // the aspect ratio below.
                        val height = cardData.firstOrNull()?.height ?: 0
                        this.poster.visibility = View.VISIBLE
                        this.poster.scaleType = if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                            if(itemView.context.isTablet()){
                                ImageView.ScaleType.FIT_CENTER
                            }else{
                                ImageView.ScaleType.CENTER_CROP
                            }

                        }else {
                            ImageView.ScaleType.CENTER_CROP
                        }

                        // The request's scaling matches the ImageView scale type set above:
                        // fitCenter on tablets in the detail view and centerCrop everywhere else.
                        listener.requestManager.load(poster).dontAnimate().run {
                            var oo = this

                            if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                                if(itemView.context.isTablet()){
                                    oo = oo.fitCenter()
                                }else{
                                    oo = oo.centerCrop()
                                }

                            }else{
                                oo = oo.centerCrop()
                            }

                            oo.into(this@BasePlayerViewHolder.poster)
                        }

                        try {
                            if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                                // On tablets in the detail view the poster takes the video's
                                // aspect ratio. For example, 1080 by 1920 gives "1080:1920", which
                                // only ConstraintLayout params can hold; any other params are set
                                // back unchanged.
                                if (itemView.context.isTablet() && width != 0 && height != 0) {
                                    val ratio = "$width:$height"
                                    val layoutParams = this.poster.layoutParams as? ConstraintLayout.LayoutParams
                                    layoutParams?.apply {
                                        dimensionRatio = ratio
                                    }
                                    val layoutParamsToUse = layoutParams ?: this.poster.layoutParams
                                    this.poster.layoutParams = layoutParamsToUse
                                }else if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                                    this.poster.requestLayout()
                                }
                            }
                        }catch (e:Exception){
                            errorIxmeRioLog(e)
                        }

                    }
                    // Items without a poster URL hide the image and clear it, so a reused holder
                    // shows no old poster.
                    if(poster == null){
                        this.poster.visibility = View.INVISIBLE
                        this.poster.setImageResource(0)
                    }

                }
                else -> {}
            }
        }

        /**
         * When the YouTube player reports that it is ready, the view is shown with its poster
         * still on top. The player is set up, the listener is told, and playability is checked
         * again so that a playable item starts.
         */
        private fun onInitialize(data:IxmeRioShortformData) {
            youtubeView?.setVisibility(View.VISIBLE)

            youtubeView?.posterVisibility = View.VISIBLE
            onVideoInitialized(this, this@IxmeRioShortformAdapter, data)
        }

        /**
         * A known duration hides the YouTube poster and is sent in seconds. For example, 45_000 ms
         * becomes 45.0.
         */
        private fun onDuration(data:IxmeRioShortformData, duration:Long) {
            poster?.visibility = View.VISIBLE
            youtubeView?.posterVisibility = View.GONE
            onVideoDurationChanged(this, data, duration)
        }

        /**
         * The YouTube end event is reported to the page as a loop.
         */
        private fun onEnded(data:IxmeRioShortformData) {
            onVideoLooped(this, data)
        }

        private fun onError (e: IxmeRioShortformYoutubeView.PlayerException) {
            onVideoError(this@IxmeRioShortformAdapter, e)
        }

        private fun onPlaying(data:IxmeRioShortformData, isPlaying: Boolean) {
            // A playing item reveals its YouTube view in place of its poster.
            if (isPlaying) {
                if (youtubeView?.getVisibility() == View.INVISIBLE) {
                    youtubeView?.setVisibility(View.VISIBLE)
                }
                youtubeView?.posterVisibility = View.GONE
            }
            onVideoPaused(this@IxmeRioShortformAdapter, this, data, isPlaying)
        }

        private fun onVideoInitialized(
            holder: BasePlayerViewHolder,
            adapter: IxmeRioShortformAdapter,
            data: IxmeRioShortformData
        ) {
            holder.initVideoPlayer()
            adapter.listener.videoInitializedListener.invoke(data)
            holder.playablePositionObserver.onChanged(adapter.listener.playablePositionLiveData.value)
        }

        private fun onVideoDurationChanged(
            holder: BasePlayerViewHolder,
            data: IxmeRioShortformData,
            duration: Long
        ) {
            holder.webView?.onVideoDurationChanged(
                IxmeRioShortformMessageOnVideoDurationChanged(
                    srn = data.srn,
                    videoUrl = holder.videoUrl,
                    duration = duration.toDouble() / 1000
                )
            )
        }

        private fun onVideoLooped(
            holder: BasePlayerViewHolder,
            data: IxmeRioShortformData,
        ) {
            holder.webView?.onVideoLooped(
                IxmeRioShortformMessageOnVideoLooped(
                    srn = data.srn,
                    videoUrl = holder.videoUrl
                )
            )
        }

        /**
         * Starts the 100 ms time loop while playing and stops it otherwise, then reports the
         * paused state to the page.
         */
        private fun onVideoPaused(
            adapter: IxmeRioShortformAdapter,
            holder: BasePlayerViewHolder,
            data: IxmeRioShortformData,
            isPlaying: Boolean
        ) {
            if (isPlaying) {
                // The first YouTube play after startPositionMs was set seeks there and clears the
                // value, so the offset is used only once across the whole adapter.
                if (adapter.startPositionMs != 0L) {
                    holder.youtubeView?.seekTo(adapter.startPositionMs)
                    adapter.startPositionMs = 0L
                }
                holder.startCheckedVideoDuration()
            } else holder.cancelCheckedVideoDuration()

            holder.webView?.onVideoPaused(
                IxmeRioShortformMessageOnVideoPaused(
                    srn = data.srn,
                    videoUrl = holder.videoUrl,
                    paused = !isPlaying
                )
            )
        }

        private fun onVideoError(
            adapter: IxmeRioShortformAdapter,
            error: IxmeRioShortformYoutubeView.PlayerException
        ) {
            // YouTube player errors reach the listener wrapped as FAILED_PLAYER.
            adapter.listener.videoErrorListener.invoke(
                IxmeRioCommonError(
                    IxmeRioCommonErrorData.FAILED_PLAYER,
                    error
                )
            )
        }

        /**
         * Pause, play, release and seek each switch on the bound card type, and an unknown or
         * unbound type is ignored.
         */
        override fun pauseVideo() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?.pauseVideo()
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?.pauseVideo()
                }
                else -> {}
            }
        }

        override fun playVideo() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?.playVideo()
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?.playVideo()
                }
                else -> {}
            }
        }

        override fun releaseVideo() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    // The listener is cleared before the release, so no player callback runs for a
                    // player that is being released.
                    playerView?.clearListener()
                    playerView?.releasePlayer()
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    // A YouTube card is moved back to position 0 before its player is released.
                    youtubeView?.seekTo(0)
                    youtubeView?.release()
                }
                else -> {}
            }
        }

        override fun seekTo(to: Long) {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    // Normal cards seek within the current media item and keep its index.
                    playerView?.seekTo(playerView.currentMediaItemIndex, to)
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?.seekTo(to)
                }
                else -> {}
            }
        }

        /**
         * Called on attach and on configuration changes. For normal cards it sets FIT or ZOOM
         * again and reloads the poster with the same scaling and aspect ratio rules as onBind,
         * using the stored data. Other card types are left untouched.
         */
        override fun setResizeMode() {
            if(type == IxmeRioShortformCardType.NORMAL) {
                val cards = data?.cards?.mapNotNull { it.toNormal() }
                if (playerView == null) return
                playerView.setResizeMode(if(itemView.context.isTablet() && listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT else IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                val posterUrl = cards?.firstOrNull()?.poster
                if (posterUrl != null) {
                    poster.visibility = View.VISIBLE
                    val width = cards.firstOrNull()?.width?:0
                    val height = cards.firstOrNull()?.height?:0
                    poster.scaleType = if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && itemView.context.isTablet()) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                    listener.requestManager.load(posterUrl)
                        .dontAnimate().let {
                            if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && itemView.context.isTablet())
                                it.fitCenter()
                            else it.centerCrop()
                        }
                        .into(poster)
                    try {
                        if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && itemView.context.isTablet() && width != 0 && height != 0) {
                            val lp = poster.layoutParams
                            (lp as? ConstraintLayout.LayoutParams)?.dimensionRatio = "$width:$height"
                            poster.layoutParams = lp
                        } else if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE)
                            poster.requestLayout()
                    } catch (e: Exception) {
                        errorIxmeRioLog(e)
                    }
                } else {
                    poster.visibility = View.INVISIBLE
                    poster.setImageResource(0)
                }
            }
        }

        override fun setVideoMute() {
            // Reports a VIDEO_MUTED event to IxmeRioShortform.handler with the bound item and
            // holder position before muting the active player.
            IxmeRioShortform.handler.onEvent(itemView.context, "VIDEO_MUTED", IxmeRioShortformMessageShortsInNative(data,position).toJson())
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?.setVolume(0f)
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?.setVideoMute()
                }
                else -> { }
            }
        }

        /**
         * Reports VIDEO_UNMUTED. In the detail view a normal player gets full volume unless the
         * bridge state says muted. Outside the detail view it stays at volume 0 even when unmuted.
         */
        override fun setVideoUnmute() {
            IxmeRioShortform.handler.onEvent(itemView.context, "VIDEO_UNMUTED", IxmeRioShortformMessageShortsInNative(data,position).toJson())
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                        webView?.bridgeInterface?.shortsMuteLiveData?.value?.let {
                            val isMuted = it.mute
                            if (isMuted) {
                                playerView?.setVolume(0f)
                            } else {
                                playerView?.setVolume(1f)
                            }
                        } ?: playerView?.setVolume(1f)
                    } else {
                        playerView?.setVolume(0f)
                    }
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?.setVideoUnmute()
                }
                else -> { }
            }
        }
    }

    /**
     * Card layouts add a view count, title, description and brand row to the player holder. The
     * listener's visibility flags toggle these views, but title, description and brand only change
     * when the item has that content, so an item without a title stays hidden whatever the flag
     * says.
     */
    internal abstract inner class CardBasePlayerViewHolder(
        itemView: View,
        cardParent: View,
        poster: ImageView,
        video: IxmeRioExoPlayer,
        youtubeView: IxmeRioShortformYoutubeView,
        private val userCountParent: View,
        private val userCount: TextView,
        private val title: TextView,
        private val description: TextView,
        private val userParent: View,
        private val userThumbnail: ImageView,
        private val userName: TextView
    ) : BasePlayerViewHolder(itemView, cardParent, poster, video, youtubeView) {

        /**
         * Card corners are rounded with 16 and the brand thumbnail with 14, both converted through
         * toDp.
         */
        init {
            cardParent.setCornerRounded(16.toDp(itemView.context))
            userThumbnail.setCornerRounded(14.toDp(itemView.context))
        }

        /**
         * The view count follows the flag whether or not the item has views.
         */
        private val visibleViewCountObserver = Observer<Boolean> { data ->
            userCountParent.visibility = if (data) View.VISIBLE else View.GONE
        }

        // Applied only when the bound item has a title
        private val visibleTitleObserver = Observer<Boolean> { data ->
            if (getItem(adapterPosition)?.shortsDetail?.title.isNullOrEmpty()) {
                return@Observer
            }
            title.visibility = if (data) View.VISIBLE else View.GONE
        }

        // Applied only when the bound item has a description
        private val visibleDescriptionObserver = Observer<Boolean> { data ->
            if (getItem(adapterPosition)?.shortsDetail?.description.isNullOrEmpty()) {
                return@Observer
            }
            description.visibility = if (data) View.VISIBLE else View.GONE
        }

        // Applied only when the bound item has a brand
        private val visibleBrandObserver = Observer<Boolean> { data ->
            if (getItem(adapterPosition)?.shortsDetail?.brand == null) {
                return@Observer
            }
            userParent.visibility = if (data) View.VISIBLE else View.GONE
        }

        /**
         * The listener's background color fills the poster area behind the image.
         */
        private val backgroundColorObserver = Observer<Int> { colorInt ->
            poster.setBackgroundColor(colorInt)
        }

        /**
         * Fills the overlay from the item and sets the click action. Non-empty text is shown here.
         * The flag observers added on attach then apply the listener's visibility settings on top.
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val activity: IxmeRioShortformActivity? = data.activity
            // A missing activity counts as 0 views, formatted through dot.
            val viewCount = if (activity == null) 0 else activity.viewCount
            userCount.text = viewCount.dot(itemView.context)

            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.GONE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }

            if (data.shortsDetail?.description.isNullOrEmpty()) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.text = data.shortsDetail?.description?.wordBreak()
            }

            // The brand row shows whenever the item has a brand.
            userParent.visibility = if (data.shortsDetail?.brand == null) View.GONE else View.VISIBLE

            val imageUrl = data.shortsDetail?.brand?.imageUrl
            val requestBuilder = if (imageUrl.isNullOrEmpty()) {
                userThumbnail.visibility = View.GONE
                listener.requestManager
                    .load(R.drawable.ic_short_form_user_placeholder_ixmerio)
                    .dontAnimate()
            } else {
                userThumbnail.visibility = View.VISIBLE
                listener.requestManager
                    .load(imageUrl)
                    .dontAnimate()
                    .centerCrop()
                    .error(R.drawable.ic_short_form_user_placeholder_ixmerio)
            }
            requestBuilder.into(userThumbnail)

            val brandName = data.shortsDetail?.brand?.name?.wordBreak()
            // The brand name shows only when the brand has an image URL, matching the thumbnail. A
            // brand without an image hides both.
            if (imageUrl.isNullOrEmpty()) {
                userName.visibility = View.GONE
            } else {
                userName.visibility = View.VISIBLE
                userName.text = brandName
            }

            // A click creates a new session id and tells the listener. It then opens the detail
            // activity at this item's shortsId with the stored settings, the shuffle flag (false
            // when unset) and the referrer.
            cardParent.setOnClickListener { view ->
                val sessionId = IxmeRioCommon.makeIxmerioSeesionId()
                // The position is read when the click happens, so it reflects where the item is at
                // that moment.
                listener.onClickListener.invoke(data, adapterPosition, sessionId)
                IxmeRioShortformDetailTypeNormalActivity.startActivity(
                    view.context,
                    getSettingData().toLadingData(data.shortsId, sessionId),
                    isShuffle = listener.isShuffleLiveData.value ?: false,
                    referrerData = listener.referrerLiveData.value
                )
            }
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            listener.visibleViewCountLiveData.observeForever(visibleViewCountObserver)
            listener.visibleTitleLiveData.observeForever(visibleTitleObserver)
            listener.visibleDescriptionLiveData.observeForever(visibleDescriptionObserver)
            listener.visibleBrandLiveData.observeForever(visibleBrandObserver)
            listener.backgroundColorLiveData.observeForever(backgroundColorObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleViewCountLiveData.removeObserver(visibleViewCountObserver)
            listener.visibleTitleLiveData.removeObserver(visibleTitleObserver)
            listener.visibleDescriptionLiveData.removeObserver(visibleDescriptionObserver)
            listener.visibleBrandLiveData.removeObserver(visibleBrandObserver)
            listener.backgroundColorLiveData.removeObserver(backgroundColorObserver)
        }
    }

    /**
     * Card layout 0 has only the shared overlay views and no product row.
     */
    internal inner class CardType0HolderPlayer(itemView: View) : CardBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsCard0VideoParent),
        itemView.findViewById(R.id.holderShortsCard0VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsCard0VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsCard0VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsCard0VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsCard0VideoUserCount),
        itemView.findViewById(R.id.holderShortsCard0VideoTitle),
        itemView.findViewById(R.id.holderShortsCard0VideoDescription),
        itemView.findViewById(R.id.holderShortsCard0VideoUserParent),
        itemView.findViewById(R.id.holderShortsCard0VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsCard0VideoUserName),
    )

    /**
     * Card layout 1 adds a product row, including brand, filled from the first product.
     */
    internal inner class CardType1HolderPlayer(itemView : View) : CardBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsCard1VideoParent),
        itemView.findViewById(R.id.holderShortsCard1VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsCard1VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsCard1VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsCard1VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsCard1VideoUserCount),
        itemView.findViewById(R.id.holderShortsCard1VideoTitle),
        itemView.findViewById(R.id.holderShortsCard1VideoDescription),
        itemView.findViewById(R.id.holderShortsCard1VideoUserParent),
        itemView.findViewById(R.id.holderShortsCard1VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsCard1VideoUserName)
    ){
        private val productParent = itemView.findViewById<View>(R.id.holderShortsCard1VideoProductParent)
        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsCard1VideoProductThumbnail)
        private val productBrand = itemView.findViewById<TextView>(R.id.holderShortsCard1VideoProductBrand)
        private val productName = itemView.findViewById<TextView>(R.id.holderShortsCard1VideoProductDescription)
        private val productDiscount = itemView.findViewById<TextView>(R.id.holderShortsCard1VideoProductDiscount)
        private val productPrice = itemView.findViewById<TextView>(R.id.holderShortsCard1VideoProductPrice)

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val product = data.shortsDetail?.products?.firstOrNull()

            setCardType1View(
                product,
                productParent,
                productBrand,
                productName,
                productDiscount,
                productPrice,
                productThumbnail
            )
        }

    }

    /**
     * Card layout 2 adds a product thumbnail with a count badge.
     */
    internal inner class CardType2HolderPlayer(itemView: View) : CardBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsCard2VideoParent),
        itemView.findViewById(R.id.holderShortsCard2VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsCard2VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsCard2VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsCard2VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsCard2VideoUserCount),
        itemView.findViewById(R.id.holderShortsCard2VideoTitle),
        itemView.findViewById(R.id.holderShortsCard2VideoDescription),
        itemView.findViewById(R.id.holderShortsCard2VideoUserParent),
        itemView.findViewById(R.id.holderShortsCard2VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsCard2VideoUserName)
    ){

        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsCard2VideoProductThumbnail)
        private val productCount = itemView.findViewById<TextView>(R.id.holderShortsCard2VideoProductCount)
        /**
         * The product thumbnail gets corners rounded with 20.
         */
        init {
            productThumbnail.setCornerRounded(20.toDp(itemView.context))
        }
        // The product count badge only follows the shared visibility when there is more than one product
        private val visibleProductCountObserver = Observer<Boolean> { data ->
            val item = getItem(adapterPosition)
            // With 0 or 1 product the badge keeps the INVISIBLE state that setCardType2View gave
            // it.
            val productCount = item?.shortsDetail?.productCount ?: 0L
            if(productCount > 1L){
                this@CardType2HolderPlayer.productCount.visibility = if (data) View.VISIBLE else View.GONE
            }
        }
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val product = data.shortsDetail?.products?.firstOrNull()
            val productCount = data.shortsDetail?.productCount ?: 0L

            setCardType2View(
                product,
                productCount,
                this.productCount,
                productThumbnail
            )
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            listener.visibleProductCountLiveData.observeForever(visibleProductCountObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleProductCountLiveData.removeObserver(visibleProductCountObserver)
        }
    }


    /**
     * Like the card base but without a description, and with corners of 12 for the card and 10 for
     * the thumbnail.
     */
    internal abstract inner class VerticalBasePlayerViewHolder(
        itemView: View,


        cardParent: View,

        poster: ImageView,

        video: IxmeRioExoPlayer,
        youtubeView: IxmeRioShortformYoutubeView,

        private val userCountParent: View,
        private val userCount: TextView,
        private val title: TextView,
        private val userParent: View,
        private val userThumbnail: ImageView,
        private val userName: TextView
    ) : BasePlayerViewHolder(itemView, cardParent, poster, video, youtubeView) {

        init {
            cardParent.setCornerRounded(12.toDp(itemView.context))
            userThumbnail.setCornerRounded(10.toDp(itemView.context))
        }

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            userCount.text = (data.activity?.viewCount ?: 0).dot(itemView.context)

            // A missing title is INVISIBLE rather than GONE, so the layout keeps its space.
            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.INVISIBLE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }

            val imageUrl = data.shortsDetail?.brand?.imageUrl
            val requestBuilder = when(imageUrl.isNullOrEmpty()) {
                true -> {
                    userThumbnail.visibility = View.GONE
                    listener.requestManager
                        .load(R.drawable.ic_short_form_user_placeholder_ixmerio)
                        .dontAnimate()
                }
                else -> {
                    userThumbnail.visibility = View.VISIBLE
                    listener.requestManager
                        .load(imageUrl)
                        .dontAnimate()
                        .centerCrop()
                        .error(R.drawable.ic_short_form_user_placeholder_ixmerio)
                }
            }

            val name = data.shortsDetail?.brand?.name?.wordBreak()

            // As in the card layouts, the brand name shows only alongside a brand image.
            if(imageUrl.isNullOrEmpty()){
                userName.visibility = View.GONE
            }else{
                userName.visibility = View.VISIBLE
                userName.text = name
            }

            requestBuilder.into(userThumbnail)
            // Same click flow as the card layouts: new session id, listener call, then the detail
            // activity at this shortsId.
            cardParent.setOnClickListener { v ->
                val sessionId = IxmeRioCommon.makeIxmerioSeesionId()
                listener.onClickListener.invoke(data,adapterPosition, sessionId)
                IxmeRioShortformDetailTypeNormalActivity.startActivity(
                    v.context,
                    getSettingData().toLadingData(data.shortsId, sessionId),
                    isShuffle = listener.isShuffleLiveData.value  ?: false,
                    referrerData = listener.referrerLiveData.value
                )
            }
        }

        // Show or hide the overlay views following the listener's display settings
        private val visibleViewCountObserver = Observer<Boolean> { visible ->
            userCountParent.visibility = if (visible) View.VISIBLE else View.GONE
        }


        private val visibleTitleObserver = Observer<Boolean> { visible ->
            val data = getItem(adapterPosition)
            if (data?.shortsDetail?.title.isNullOrEmpty()) return@Observer
            title.visibility = if (visible) View.VISIBLE else View.GONE
        }

        private val visibleBrandObserver = Observer<Boolean> { visible ->
            val data = getItem(adapterPosition)
            // Items without a brand ignore the flag and keep the brand row as onBind set it.
            if (data?.shortsDetail?.brand == null) return@Observer
            userParent.visibility = if (visible) View.VISIBLE else View.GONE
        }

        private val backgroundColorObserver = Observer<Int> { color ->
            poster.setBackgroundColor(color)
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            listener.visibleViewCountLiveData.observeForever(visibleViewCountObserver)
            listener.visibleTitleLiveData.observeForever(visibleTitleObserver)
            listener.visibleBrandLiveData.observeForever(visibleBrandObserver)
            listener.backgroundColorLiveData.observeForever(backgroundColorObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleViewCountLiveData.removeObserver(visibleViewCountObserver)
            listener.visibleTitleLiveData.removeObserver(visibleTitleObserver)
            listener.visibleBrandLiveData.removeObserver(visibleBrandObserver)
            listener.backgroundColorLiveData.removeObserver(backgroundColorObserver)
        }
    }

    /**
     * Horizontal layout 0 has a detail container whose minimum height follows title and brand
     * visibility.
     */
    internal inner class HorizontalType0HolderPlayer(itemView: View):HorizontalBasePlayerViewHolder(

        itemView,
        itemView.findViewById<View>(R.id.holderShortsHorizontal0VideoParent),

        itemView.findViewById<ImageView>(R.id.holderShortsHorizontal0VideoIxmeRioPoster),

        itemView.findViewById<IxmeRioExoPlayer>(R.id.holderShortsHorizontal0VideoIxmeRioVideo),
        itemView.findViewById<IxmeRioShortformYoutubeView>(R.id.holderShortsHorizontal0VideoIxmeRioYoutube),
        itemView.findViewById<View>(R.id.holderShortsHorizontal0VideoUserCountParent),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal0VideoUserCount),
        itemView.findViewById<ConstraintLayout>(R.id.holderShortsHorizontal0VideoDetail),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal0VideoTitle),
        itemView.findViewById<View>(R.id.holderShortsHorizontal0VideoUserParent),
        itemView.findViewById<ImageView>(R.id.holderShortsHorizontal0VideoUserThumbnail),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal0VideoUserName)
    )

    /**
     * Horizontal layout 1 adds a product row. It passes null for the brand view, so
     * setCardType1View skips the brand.
     */
    internal inner class HorizontalType1HolderPlayer(itemView: View):HorizontalBasePlayerViewHolder(

        itemView,
        itemView.findViewById<View>(R.id.holderShortsHorizontal1VideoParent),

        itemView.findViewById<ImageView>(R.id.holderShortsHorizontal1VideoIxmeRioPoster),

        itemView.findViewById<IxmeRioExoPlayer>(R.id.holderShortsHorizontal1VideoIxmeRioVideo),
        itemView.findViewById<IxmeRioShortformYoutubeView>(R.id.holderShortsHorizontal1VideoIxmeRioYoutube),
        itemView.findViewById<View>(R.id.holderShortsHorizontal1VideoUserCountParent),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoUserCount),
        itemView.findViewById<ConstraintLayout>(R.id.holderShortsHorizontal1VideoDetail),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoTitle),
        itemView.findViewById<View>(R.id.holderShortsHorizontal1VideoUserParent),
        itemView.findViewById<ImageView>(R.id.holderShortsHorizontal1VideoUserThumbnail),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoUserName)
    ){
        private val productParent = itemView.findViewById<View>(R.id.holderShortsHorizontal1VideoProductParent)
        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsHorizontal1VideoProductThumbnail)
        private val productName = itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoProductDescription)
        private val productDiscount = itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoProductDiscount)
        private val productPrice = itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoProductPrice)
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val product = data.shortsDetail?.products?.firstOrNull()
            setCardType1View(product, productParent, null, productName, productDiscount, productPrice, productThumbnail)
        }
    }

    /**
     * Vertical layout 0 uses only the shared overlay views.
     */
    internal inner class VerticalType0HolderPlayer(itemView: View) : VerticalBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsVertical0VideoParent),
        itemView.findViewById(R.id.holderShortsVertical0VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsVertical0VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsVertical0VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserCount),
        itemView.findViewById(R.id.holderShortsVertical0VideoTitle),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserParent),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserName),
    ) {

    }


    /**
     * Vertical layout 1 adds a product row without a brand view.
     */
    internal inner class VerticalType1HolderPlayer(itemView: View) : VerticalBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsVertical1VideoParent),
        itemView.findViewById(R.id.holderShortsVertical1VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsVertical1VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsVertical1VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserCount),
        itemView.findViewById(R.id.holderShortsVertical1VideoTitle),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserParent),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserName),
    ) {
        private val productParent: View = itemView.findViewById(R.id.holderShortsVertical1VideoProductParent)
        private val productThumbnail: ImageView = itemView.findViewById(R.id.holderShortsVertical1VideoProductThumbnail)
        private val productName: TextView = itemView.findViewById(R.id.holderShortsVertical1VideoProductDescription)
        private val productDiscount: TextView = itemView.findViewById(R.id.holderShortsVertical1VideoProductDiscount)
        private val productPrice: TextView = itemView.findViewById(R.id.holderShortsVertical1VideoProductPrice)

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val detailData = data.shortsDetail
            val product = detailData?.products?.firstOrNull()
            setCardType1View(
                product,
                productParent,
                null,
                productName,
                productDiscount,
                productPrice,
                productThumbnail,
            )
        }
    }



    /**
     * Vertical layout 2 adds a product thumbnail with corners of 18 and a count badge.
     */
    internal inner class VerticalType2HolderPlayer(itemView: View) : VerticalBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsVertical2VideoParent),
        itemView.findViewById(R.id.holderShortsVertical2VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsVertical2VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsVertical2VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserCount),
        itemView.findViewById(R.id.holderShortsVertical2VideoTitle),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserParent),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserName),
    ) {
        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsVertical2VideoProductThumbnail)
        private val productCount = itemView.findViewById<TextView>(R.id.holderShortsVertical2VideoProductCount)

        init {
            productThumbnail.setCornerRounded(
                18.toDp(itemView.context)
            )
        }

        /**
         * 보여지는 아이템 갯수 옵저버
         */
        private val visibleProductCountObserver = Observer<Boolean> {
            val data = getItem(adapterPosition)
            val visibleCount = data?.shortsDetail?.productCount ?: 0L
            // With 1 or fewer products the badge keeps the state it got at bind.
            if (visibleCount <= 1) return@Observer
            productCount.visibility = if (it) View.VISIBLE else View.GONE
        }

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val detailData = data.shortsDetail
            val product = detailData?.products?.firstOrNull()
            setCardType2View(
                product,
                data.shortsDetail?.productCount ?: 0L,
                productCount,
                productThumbnail,
            )
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            listener.visibleProductCountLiveData.observeForever(visibleProductCountObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleProductCountLiveData.removeObserver(visibleProductCountObserver)
        }
    }



    /**
     * The only player holder that passes a web view, so the page bridge observers in
     * BaseViewHolder have a page to talk to only here. Each bind also loads the detail page with
     * this item's payload.
     */
    internal inner class DetailTypeHolderPlayer(itemView: View) : BasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsDetailVideoParent),
        itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioWebView)
    ) {
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            // The page is reloaded for every bound item, so a reused holder's page always matches
            // its current item.
            showWebViewComponent(webView,data, adapterPosition)
        }
    }

    /** 가로 레이아웃 타입 - 플레이어 */
    internal inner class HorizontalType2HolderPlayer(
        itemView: View,
    ) : HorizontalBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsHorizontal2VideoParent),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserCount),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoDetail),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoTitle),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserParent),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserName)
    ) {
        /**
         * Horizontal layout 2 adds a product thumbnail with corners of 18 and a count badge shown
         * for more than one product.
         */
        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsHorizontal2VideoProductThumbnail)
        private val productCount = itemView.findViewById<TextView>(R.id.holderShortsHorizontal2VideoProductCount)
        private val visibleProductCountObserver = Observer<Boolean> {
            val data = getItem(adapterPosition)
            val count = data?.shortsDetail?.productCount?:0L
            if (count<=1) return@Observer
            productCount.visibility = if (it) View.VISIBLE else View.GONE
        }


        init {
            productThumbnail.setCornerRounded(18.toDp(itemView.context))
        }

        /**
         * 가로형 쇼츠 타입 2: 쇼츠 데이터를 뷰에 바인딩합니다.
         *
         * @param data 바인딩할 쇼츠 데이터
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            val detail = data.shortsDetail
            val product = detail?.products?.firstOrNull()
            val productCount = detail?.productCount?:0L
            setCardType2View(product,productCount,this.productCount,productThumbnail)

        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            listener.visibleProductCountLiveData.observeForever(visibleProductCountObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleProductCountLiveData.removeObserver(visibleProductCountObserver)
        }
    }

    /** 가로 레이아웃 타입 - 베이스 뷰홀더 */
    internal abstract inner class HorizontalBasePlayerViewHolder(
        itemView: View,
        cardParent:View,
        poster: ImageView,
        video: IxmeRioExoPlayer,
        youtubeView: IxmeRioShortformYoutubeView,

        userCountParent: View,
        userCount: TextView,
        detailParent: ConstraintLayout,
        title: TextView,
        userParent: View,
        userThumbnail: ImageView,
        userName : TextView,
    ) : BasePlayerViewHolder(itemView, cardParent,poster, video, youtubeView) {

        /**
         * The constructor parameters are kept as private fields so the observers and onBind below
         * can reach them.
         */
        private val userCountParent = userCountParent
        private val userCount = userCount
        private val detailParent = detailParent
        private val title = title
        private val userParent = userParent
        private val userThumbnail = userThumbnail
        private val userName = userName
        private val visibleViewCountObserver = Observer<Boolean> {
            userCountParent.visibility = if (it) View.VISIBLE else View.GONE
        }
        /**
         * The detail container's minimum height for each combination: 62 with both title and
         * brand, 38 with title only, 24 with brand only and 0 with neither, converted through
         * toDp.
         */
        private val heightTitleVisibleAndBrandVisible = 62.toDp(itemView.context).toInt()
        private val heightTitleVisibleAndBrandGone = 38.toDp(itemView.context).toInt()
        private val heightTitleGoneAndBrandVisible = 24.toDp(itemView.context).toInt()
        private val heightTitleGoneAndBrandGone = 0
        /**
         * Each of these two observers combines its own new value with the other flag's current
         * value, so whichever changes last sets the height. For example, a hidden title with a
         * visible brand gives 24.
         */
        private val visibleTitleObserver = Observer<Boolean> { visibleTitle->
            val data = getItem(adapterPosition)
            val shortsTitle = data?.shortsDetail?.title
            if (shortsTitle.isNullOrEmpty()) return@Observer
            title.visibility = if (visibleTitle) View.VISIBLE else View.GONE
            val visibleBrand = listener.visibleBrandLiveData.value == true
            val height = if (visibleTitle) {
                if (visibleBrand) {
                    heightTitleVisibleAndBrandVisible
                }else{
                    heightTitleVisibleAndBrandGone
                }
            }else{
                if (visibleBrand) {
                    heightTitleGoneAndBrandVisible
                }else{
                    heightTitleGoneAndBrandGone
                }
            }
            detailParent.setMinHeight(height)
        }
        private val visibleBrandObserver = Observer<Boolean> { visibleBrand->
            val data = getItem(adapterPosition)
            val shortsBrand = data?.shortsDetail?.brand
            // Items without a brand ignore the flag and keep the container height as it was.
            if (shortsBrand == null) return@Observer
            userParent.visibility = if (visibleBrand) View.VISIBLE else View.GONE
            val visibleTitle = listener.visibleTitleLiveData.value == true
            val height = if (visibleBrand) {
                if (visibleTitle) {
                    heightTitleVisibleAndBrandVisible
                }else{
                    heightTitleGoneAndBrandVisible
                }
            }else{
                if (visibleTitle) {
                    heightTitleVisibleAndBrandGone
                }else{
                    heightTitleGoneAndBrandGone
                }
            }
            detailParent.setMinHeight(height)
        }

        private val backgroundColorObserver = Observer<Int> { color ->
            poster.setBackgroundColor(color)
        }

        init {
            cardParent.setCornerRounded(12.toDp(itemView.context))
            userThumbnail.setCornerRounded(10.toDp(itemView.context))
        }

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            val activity = data.activity
            // userCount 세팅
            run {
                // A missing activity counts as 0 views.
                val userCount = activity?.viewCount?:0
                this.userCount.text = userCount.dot(itemView.context)
            }

            // title, userName과 userThumbnail 세팅
            run {
                // A missing title is INVISIBLE, so the row keeps its space.
                if (data.shortsDetail?.title.isNullOrEmpty()) {
                    title.visibility = View.INVISIBLE
                }else{
                    title.visibility = View.VISIBLE
                    title.text = data.shortsDetail?.title?.wordBreak()
                }

                val brandImageUrl = data.shortsDetail?.brand?.imageUrl
                (if (brandImageUrl.isNullOrEmpty()) {
                    userThumbnail.visibility = View.GONE
                    listener.requestManager.load(R.drawable.ic_short_form_user_placeholder_ixmerio).dontAnimate()
                }else{
                    userThumbnail.visibility = View.VISIBLE
                    listener.requestManager.load(brandImageUrl).dontAnimate().centerCrop().error(R.drawable.ic_short_form_user_placeholder_ixmerio)
                }).into(userThumbnail)


                val brandName = data.shortsDetail?.brand?.name?.wordBreak()
                // The brand name shows only when the brand has an image URL.
                if(brandImageUrl.isNullOrEmpty()) {
                    userName.visibility = View.GONE
                }else{
                    userName.visibility = View.VISIBLE
                    userName.text = brandName
                }
            }


            // 영상 클릭 이벤트 세팅
            run {
                // Same click flow as the other layouts: new session id, listener call, then the
                // detail activity.
                cardParent.setOnClickListener {
                    val sessionId = IxmeRioCommon.makeIxmerioSeesionId()
                    listener.onClickListener.invoke(data,adapterPosition, sessionId)
                    IxmeRioShortformDetailTypeNormalActivity.startActivity(it.context, getSettingData().toLadingData(data.shortsId,sessionId),isShuffle = listener.isShuffleLiveData.value?:false,referrerData = listener.referrerLiveData.value)
                }
            }
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            listener.visibleViewCountLiveData.observeForever(visibleViewCountObserver)
            listener.visibleTitleLiveData.observeForever(visibleTitleObserver)
            listener.visibleBrandLiveData.observeForever(visibleBrandObserver)
            listener.backgroundColorLiveData.observeForever(backgroundColorObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleViewCountLiveData.removeObserver(visibleViewCountObserver)
            listener.visibleTitleLiveData.removeObserver(visibleTitleObserver)
            listener.visibleBrandLiveData.removeObserver(visibleBrandObserver)
            listener.backgroundColorLiveData.removeObserver(backgroundColorObserver)
        }
    }

    /**
     * The holder for empty items. It has no player, only a page that it loads on bind and
     * activates or deactivates with the same rules as BaseViewHolder, using the adapter's shared
     * srn pair. It does not implement Recycler, so recycling needs no step.
     */
    internal inner class EmptyViewHolder(
        itemView: View,
        private val webView: IxmeRioShortformWebView? =
            itemView.findViewById(R.id.holderShortEmptyVideoIxmeRioWebView)
    ) : RecyclerView.ViewHolder(itemView), ViewDetector, Binder {

        /**
         * Sends the same single-detail payload as the player holder: the item JSON under shorts
         * and the comma-joined shortsIds under ids.
         */
        private val clientInitializedObserver = Observer<IxmeRioShortformInitializedData?> { data ->
            if(data == null) return@Observer
            getItem(adapterPosition)?.let { item ->
                webView?.setShortsSingleDetailView(
                    itemView.context.shortformJSONObject(
                        item, layoutPosition, mapOf(
                            "shorts" to item.json,
                            "ids" to listener.shortsCurrentListLiveData.value?.mapNotNull { it.shortsId }
                                ?.joinToString(separator = ",")
                        )
                    )
                )
            }
        }

        /**
         * When the page reports this item's srn, it activates a visible, inactive page and marks
         * it initialized. Unlike the player holder, it sends no playback state.
         */
        private val shortsInitializedObserver = Observer<IxmeRioShortformMetaData?> { data ->
            if (data == null) return@Observer
            getItem(adapterPosition)?.let { item ->
                if (item.srn == data.shorts?.srn) {
                    if (listener.visiblePositionLiveData.value?.contains(adapterPosition) == true) {
                        if (webView != null && webView.isActive.not()) {
                            webView.onChangedSessionInfo(ixmerioSessionId)
                            webView.onShortsDetailPageActive(
                                listener.shortsCurrentListLiveData.value.orEmpty(),
                                previousSrn,
                                item.srn,
                                adapterPosition
                            )
                            webView.isActive = true
                        }
                    }
                    webView?.isInitialized = true
                }
            }
        }

        /**
         * A position that leaves the visible list deactivates an initialized, active page and
         * clears isActive. When this is the only visible position, it rotates the srns and
         * activates an initialized, inactive page.
         */
        private val visiblePositionObserver = Observer<List<Int>> { visibleItems ->
            if (visibleItems.contains(adapterPosition).not()) {
                webView?.takeIf { it.isInitialized && it.isActive }?.let {
                    getItem(adapterPosition)?.let { item ->
                        it.onShortsDetailPageInactive(item.srn, adapterPosition)
                    } ?: return@Observer
                }
                // isActive is cleared even for pages that never initialized, so they start
                // inactive when they become visible.
                webView?.isActive = false
            } else {
                getItem(adapterPosition)?.let { item ->
                    if (visibleItems.size == 1) {
                        savePreviousSrn()
                        webView?.takeIf { it.isInitialized && it.isActive.not() }?.let {
                            it.onChangedSessionInfo(ixmerioSessionId)
                            it.onShortsDetailPageActive(
                                listener.shortsCurrentListLiveData.value.orEmpty(),
                                previousSrn,
                                item.srn,
                                adapterPosition
                            )
                            it.isActive = true
                        }
                    }
                } ?: return@Observer
            }
        }

        /**
         * Only a playable position sends the system back press to its page.
         */
        private val onBackPressedObserver = Observer<Boolean?> {
            if (it == null) return@Observer
            listener.playablePositionLiveData.value?.contains(adapterPosition)?.takeIf { it }?.let {
                webView?.onClickSystemBackButton()
            }
        }

        private val attachedToWindowObserver = Observer<Boolean?> {
            if (it == null) return@Observer
            attachedTask()
        }

        private val detachedToWindowObserver = Observer<Boolean?> {
            if (it == null) return@Observer
            detachedTask()
        }

        /**
         * Only start and stop are handled. ON_START re-announces an initialized, active page.
         * ON_STOP tells the page it is inactive but keeps isActive set, so the next start restores
         * the same page.
         */
        init {
            listener.owner.lifecycle.addObserver(
                LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> {} // 처리 할 필요 없음
                        Lifecycle.Event.ON_DESTROY -> {} // 처리 할 필요 없음
                        Lifecycle.Event.ON_START -> {
                            getItem(adapterPosition)?.let { item ->
                                webView?.takeIf { it.isInitialized && it.isActive }?.let {
                                    it.onChangedSessionInfo(ixmerioSessionId)
                                    it.onShortsDetailPageActive(
                                        listener.shortsCurrentListLiveData.value.orEmpty(),
                                        previousSrn,
                                        item.srn,
                                        adapterPosition
                                    )
                                }
                            } ?: return@LifecycleEventObserver
                        } // 페이지 active
                        Lifecycle.Event.ON_STOP -> {
                            getItem(adapterPosition)?.let { item ->
                                webView?.takeIf { it.isInitialized && it.isActive }
                                    ?.onShortsDetailPageInactive(item.srn, adapterPosition)
                            } ?: return@LifecycleEventObserver
                        } // 페이지 inactive
                        Lifecycle.Event.ON_PAUSE -> {} // 처리할 필요 없음
                        Lifecycle.Event.ON_CREATE -> {} // 처리할 필요 없음
                        Lifecycle.Event.ON_ANY -> {} // 처리할 필요 없음
                    }
                }
            )
        }

        /**
         * Each bind loads the detail page with this item's payload, or clears the view when no URL
         * is configured.
         */
        override fun onBind(data: IxmeRioShortformData) {
            showWebViewComponent(webView, data, adapterPosition)
        }

        /**
         * A bounds-checked lookup with the same rule as BaseViewHolder.getItem: null outside the
         * current list.
         */
        private fun getItem(position: Int): IxmeRioShortformData? {
            return if (position >= 0 && position < currentList.size) {
                this@IxmeRioShortformAdapter.getItem(position)
            } else {
                null
            }
        }

        /**
         * Same rotation as the player holder. Both write the adapter's fields, so the srn history
         * covers both kinds of holder.
         */
        private fun savePreviousSrn() {
            val item = getItem(adapterPosition)
            if (currentSrn == null || currentSrn != item?.srn) {
                previousSrn = currentSrn
                currentSrn = item?.srn
            }
        }

        private fun attachedTask() {
            // The same check as the player holder's: only positions past the end are skipped.
            if (!(adapterPosition < itemCount || adapterPosition == RecyclerView.NO_POSITION)) return
            visiblePositionObserver.onChanged(listener.visiblePositionLiveData.value)
        }

        /**
         * There is no player to release, so the detach signal needs no work here.
         */
        @SuppressLint("ClickableViewAccessibility")
        private fun detachedTask() {}

        private fun detachWebViewComponent() {
            webView?.also {
                it.clearFocus()
            }
        }

        /**
         * Adds the page and listener observers. The visible list is replayed at once if it already
         * has a value.
         */
        override fun onViewAttachedToWindow() {
            webView?.bridgeInterface?.clientInitializedLiveData?.observeForever(clientInitializedObserver)
            webView?.bridgeInterface?.shortsInitializedLiveData?.observeForever(shortsInitializedObserver)
            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            listener.onBackPressedLiveData.observeForever(onBackPressedObserver)
            listener.attachedToWindowLiveData.observeForever(attachedToWindowObserver)
            listener.detachedToWindowLiveData.observeForever(detachedToWindowObserver)
        }

        /**
         * Clears focus and removes the same observer instances that were added on attach.
         */
        @SuppressLint("ClickableViewAccessibility")
        override fun onViewDetachedFromWindow() {
            detachWebViewComponent()
            webView?.bridgeInterface?.clientInitializedLiveData?.removeObserver(clientInitializedObserver)
            webView?.bridgeInterface?.shortsInitializedLiveData?.removeObserver(shortsInitializedObserver)
            listener.visiblePositionLiveData.removeObserver(visiblePositionObserver)
            listener.onBackPressedLiveData.removeObserver(onBackPressedObserver)
            listener.attachedToWindowLiveData.removeObserver(attachedToWindowObserver)
            listener.detachedToWindowLiveData.removeObserver(detachedToWindowObserver)
        }
    }

    /**
     * Implemented by holders that fill themselves from an item. onBindViewHolder calls it only on
     * full binds.
     */
    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    /**
     * Implemented by holders that have work to do when RecyclerView recycles them.
     */
    interface Recycler {
        fun onRecycled()
    }

    /**
     * Attach and detach hooks that the adapter forwards. Holders use them to add and remove their
     * LiveData observers.
     */
    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    companion object {
        /**
         * The delay in milliseconds before playback starts or pauses after a playable change,
         * applied outside the detail view.
         */
        private const val CONST_INITIALIZE_DELAY_DURATION = 500L
    }
}

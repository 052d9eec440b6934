package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import org.json.JSONObject
import kotlin.math.max

/**
 * Feeds shortform items to RecyclerView holders and builds the web view URLs that render them; the
 * holder layout comes from customViewType or the listener, except for empty items.
 */
internal class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener
) :
    ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(object :
        DiffUtil.ItemCallback<IxmeRioShortformData>() {
        override fun areItemsTheSame(
            oldItem: IxmeRioShortformData,
            newItem: IxmeRioShortformData
        ): Boolean {
            // Items match only when they are equal as a whole, so any changed field makes DiffUtil
            // treat the item as a removal plus an insertion rather than an update.
            return oldItem == newItem
        }

        // Contents are always treated as unchanged once the items match.
        override fun areContentsTheSame(
            oldItem: IxmeRioShortformData,
            newItem: IxmeRioShortformData
        ): Boolean {
            return true
        }
    }) {
    private var previousSrn: String? = null
    private var currentSrn: String? = null
    // Starts false; it becomes true between the owner's ON_STOP and the next ON_START.
    private val isBackgroundLiveData = MutableLiveData(false)
    private var hashTags: List<String>? = null
    private var skus: List<String>? = null
    private var brands: List<String>? = null
    private var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
    private var shortsCollectionId: String? = null
    var ixmerioSessionId: String? = null
    var startPositionMs = 0L
    var customViewType: IxmeRioShortform.ViewType? = null
    init {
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

        // The observer is registered at construction, so the listener's owner must already exist
        // when the adapter is created.
        listener.getOwner().lifecycle.addObserver(lifecycleObserver)
    }

    // The whole payload goes into one "payload" query parameter as a JSON string; Uri.Builder
    // percent-encodes it.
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
            listener.getReferrerLiveData().value?.let {
                // The referrer is cut to its first 1024 characters and left out entirely when it
                // is null.
                appendQueryParameter("referrer", it.take(1024))
            }
        }

    private fun Context.shortformJSONObject(
        shortformData: IxmeRioShortformData,
        position: Int,
        additionalQuery: Map<String, Any?>,
    ): JSONObject =
        JSONObject().apply {
            put("ak", IxmeRioCommon.accessKey)
            put("userJWT", IxmeRioCommon.authToken)
            put("guestUid", IxmeRioCommon.guestUid)
            put("adIdentifier", IxmeRioCommon.adIdentifier)
            // gaId and adIdentifier always carry the same value.
            put("gaId", IxmeRioCommon.adIdentifier)
            put("anonId", IxmeRioCommon.anonId)
            put("ceId", IxmeRioCommon.ceId)
            put("eSlSid", ixmerioSessionId)
            put("utm_source", IxmeRioCommon.utmSource)
            put("utm_medium", IxmeRioCommon.utmMedium)
            put("utm_campaign", IxmeRioCommon.utmCampaign)
            put("utm_content", IxmeRioCommon.utmContent)
            put(
                "ui",
                JSONObject().put("bookmark", IxmeRioShortform.visibleDetailTypeData.isBookmarkVisible)
                    .put("shareButton", IxmeRioShortform.visibleDetailTypeData.isShareButtonVisible)
                    .put("commentButton", IxmeRioShortform.visibleDetailTypeData.isCommentButtonVisible)
                    .put("likeButton", IxmeRioShortform.visibleDetailTypeData.isLikeButtonVisible)
                    .put("backButton", listener.getVisibleBackButtonLiveData().value ?: false)
            )
            // A negative position, such as RecyclerView.NO_POSITION (-1), is sent as index 0.
            put("index", max(position, 0))
            put("startId", listener.getShortsCurrentIdLiveData().value)
            put("appVersion", getPackageInfo().versionName)
            put("sdkVersion", "1.5.9")
            // Extra keys are put last, so they replace any built-in key with the same name. With
            // org.json, putting a null value removes the key: a null youtubeId means no youtubeId
            // field at all.
            additionalQuery.forEach {
                put(it.key, it.value)
            }
        }


    private fun showWebViewComponent(
        shortformWebView: IxmeRioShortformWebView?,
        shortformData: IxmeRioShortformData,
        position: Int
    ) {
        kotlin.runCatching {
            shortformWebView ?: return
            val config = IxmeRioNetwork.shortsConfig

            // Without a detail URL in the config, the view is cleared and nothing is loaded. This
            // return leaves the whole method, because runCatching is inline.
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
            // Any exception while building or loading the URL leaves a cleared view instead.
            shortformWebView?.clearView()
        }
    }

    private fun showYoutubeComponent(
        youtubeWebview: IxmeRioShortformYoutubeView?,
        shortformData: IxmeRioShortformData,
        position: Int
    ) {
        // A missing view means nothing is loaded and nothing is cleared.
        youtubeWebview ?: return

        val youtubeData = shortformData.cards?.mapNotNull { it.toYoutube() }

        kotlin.runCatching {

            val config = IxmeRioNetwork.shortsConfig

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

        IxmeRioShortform.ViewType.EMPTY -> EmptyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_short_form_empty_video_ixmerio,
                parent,
                false
            )
        )
    }

    // Empty items get EMPTY's ordinal. Every other item gets the adapter's default type, 0, which
    // onCreateViewHolder resolves to a single layout for the whole adapter.
    override fun getItemViewType(position: Int): Int = getItem(position).run {
        when {
            isEmpty() -> IxmeRioShortform.ViewType.EMPTY.ordinal
            else -> super.getItemViewType(position)
        }
    }

    // Returns the stored filters. The setters below only record values and do not reload or change
    // the list.
    internal fun getSettingData() = IxmeRioShortformRequiredSettingData(
        shortsCollectionId,
        hashTags,
        tagSearchOperator,
        brands,
        skus
    )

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

    // Left empty on purpose: binding happens in the payload overload, which calls this through
    // super.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // Only full binds, with no payloads, reach onBind, so partial updates never rebind the
        // holder.
        if (payloads.isEmpty() && holder is Binder) {
            val item = getItem(position)
            holder.onBind(item)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder = when (viewType) {
        IxmeRioShortform.ViewType.EMPTY.ordinal -> {
            viewHolder(IxmeRioShortform.ViewType.EMPTY, parent)
        }

        else -> {
            // customViewType takes precedence over listener.getType(). It is read only when a
            // holder is created, so changing it later does not affect holders that already exist.
            customViewType?.let {
                viewHolder(it, parent)
            } ?: viewHolder(listener.getType(), parent)
        }
    }

    // Forwards attach and detach only to holders that implement ViewDetector; other holders get no
    // signal.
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

    // Holders that implement Recycler get a chance to release their resources before they are
    // reused.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is Recycler) {
            holder.onRecycled()
        }
    }

    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    interface Recycler {
        fun onRecycled()
    }

    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    companion object {
        private const val CONST_INITIALIZE_DELAY_DURATION = 500L
    }
}

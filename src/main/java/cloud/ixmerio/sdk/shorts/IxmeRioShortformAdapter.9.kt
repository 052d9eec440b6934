package cloud.ixmerio.sdk.shorts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioShortformAdapter :
    ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(
        object :
            DiffUtil.ItemCallback<IxmeRioShortformData>() {
            /**
             * Items are matched by srn; the full equality check below decides whether a matched
             * item must be rebound.
             */
            override fun areItemsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData
            ) = oldItem.srn == newItem.srn

            override fun areContentsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData
            ) = oldItem == newItem
        }
    ) {
    companion object

    internal val listener = IxmeRioShortformAdapterListener()
    private var previousSrn: String? = null
    private var currentSrn: String? = null
    // Without a global IxmeRio instance the session id is an empty string.
    val ixmerioSessionId: String
        get() = IxmeRio.getGlobal()?.sessionId ?: ""


    override fun getItemCount(): Int {
        return currentList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The view type is a layout resource id, used both to choose the holder and as the layout
        // to inflate.
        return if (viewType == ViewHolderWebView.layoutId) {
            ViewHolderWebView(inflater.inflate(viewType, parent, false))
        } else {
            //기본은 Youtube 케이스로 구현
            ViewHolderYoutube(inflater.inflate(viewType, parent, false))
        }
    }

    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    interface Binder {
        fun onBind(item: IxmeRioShortformData)
    }

    interface Recycler {
        fun onRecycled()
    }


    abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ViewDetector, Binder,
        Recycler {
        private var initVideoPlayerJob: Job? = null
        private var checkedVideoDurationJob: Job? = null
        protected val webView: IxmeRioShortformWebView? = itemView.findViewById(R.id.ixmerioShortsWebView)
        protected val cardParent: View = itemView.findViewById(R.id.cardParent)
        private val poster: ImageView = itemView.findViewById(R.id.poster)
        abstract val duration: Double
        abstract val currentPosition: Double

        abstract fun playVideo()
        abstract fun pauseVideo()
        abstract fun isPlaying(): Boolean
        abstract fun setVideoMute()
        abstract fun setVideoUnmute()
        abstract fun seekTo(seconds: Long)
        abstract fun initVideoPlayer()
        abstract fun releaseVideo()
        abstract fun getVideoView(): List<View>
        abstract fun getVideoUrl(): String?
        protected val currentVideoUrls = arrayListOf<String>()


        private val shortsInitializedObserver = Observer<IxmeRioShortformMetaData?> { data ->
            data ?: return@Observer
            // getItem returns null for an out-of-range position, including the -1 adapterPosition
            // of a holder no longer bound, so stale events are dropped.
            val item = getItem(adapterPosition) ?: return@Observer
            val isSameSrn = item.srn == data.shorts?.srn
            if (isSameSrn) {
                // Dividing by 1000 turns the player's millisecond values into the seconds the web
                // view receives, e.g. 15000 becomes 15.0.
                webView?.onVideoDurationChanged(
                    IxmeRioShortformMessageOnVideoDurationChanged(
                        srn = item.srn,
                        id = getVideoUrl(),
                        duration = duration / 1000
                    )
                )
                webView?.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        srn = item.srn,
                        id = getVideoUrl(),
                        time = currentPosition / 1000
                    )
                )
                webView?.onVideoMuted(
                    IxmeRioShortformMessageOnVideoMuted(
                        srn = item.srn,
                        id = getVideoUrl(),
                        muted = webView.bridgeInterface.shortsMuteLiveData.value?.mute == true
                    )
                )
                webView?.onVideoPaused(
                    IxmeRioShortformMessageOnVideoPaused(
                        srn = item.srn,
                        id = getVideoUrl(),
                        paused = !isPlaying()
                    )
                )
                if (listener.visiblePositionLiveData.value?.contains(adapterPosition) == true) {
                    // isActive makes the page-active message go out once per visible period; it is
                    // cleared when the card leaves the visible positions.
                    if (webView != null && (webView.isActive.not())) {
                        webView.onChangedSessionInfo(ixmerioSessionId)
                        webView.onShortsDetailPageActive(
                            currentList = listener.shortsCurrentListLiveData.value
                                ?: emptyList(),
                            previousSrn = previousSrn,
                            srn = item.srn,
                            position = adapterPosition,
                        )
                        webView.isActive = true
                    }
                }
                if (webView != null) {
                    // This flag lets the visibility observer activate the page later if metadata
                    // arrived before the card became visible; together with the branch above,
                    // activation happens in either order.
                    webView.isInitialized = true
                }
            }
        }

        private val shortsPauseObserver = Observer<IxmeRioShortformReceiveSetVideoPause?> { pause ->
            pause ?: return@Observer
            getItem(adapterPosition) ?: return@Observer

            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true) {
                // Only the latest pause or play request is applied; a pending one is cancelled
                // before its delayed initialization runs.
                initVideoPlayerJob?.cancel()
                initVideoPlayerJob = listener.owner.lifecycleScope.launch {
                    // Every view type except DETAIL_TYPE waits 500 ms before initializing the
                    // player.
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
                    id = getVideoUrl(),
                    muted = mute.mute
                )
            )
            // Storing the mute state here makes it the mutedWhenStart value applied when the next
            // card becomes visible.
            IxmeRioNetwork.shortsConfig = IxmeRioNetwork.shortsConfig?.copy(
                sdk = IxmeRioNetwork.shortsConfig?.sdk?.copy(mutedWhenStart = mute.mute)
            )
        }

        private val shortsSeekToObserver = Observer<IxmeRioShortformReceiveSetVideoSeekTime?> { seek ->
            seek ?: return@Observer
            getItem(adapterPosition) ?: return@Observer
            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true) {
                // seekTime is in seconds and the player takes milliseconds, e.g. 2.5 becomes 2500;
                // anything below a millisecond is truncated.
                seekTo((seek.seekTime * 1000).toLong())
            }
        }

        private val showCommentInputObserver = Observer<Boolean?> { show ->
            show ?: return@Observer
            listener.showCommentInputListener.invoke(
                show
            )
        }

        private val writeCommentObserver = Observer<Boolean?> { write ->
            write ?: return@Observer
            listener.writeCommentListener.invoke(
                write
            )
        }

        private val visiblePositionObserver = Observer<List<Int>> { visiblePositions ->
            if (visiblePositions.contains(adapterPosition)) {
                val item = getItem(adapterPosition) ?: return@Observer
                // With no config loaded, cards start unmuted.
                val mutedWhenStart = IxmeRioNetwork.shortsConfig?.sdk?.mutedWhenStart ?: false
                val firstShortsCardData = item.cards?.firstOrNull()
                val mute =
                    webView?.bridgeInterface?.shortsMuteLiveData
                mute?.value = IxmeRioShortformReceiveSetVideoMute(
                    videoUrl = when {
                        (firstShortsCardData?.isNormal() == true) -> {
                            firstShortsCardData.toNormal()?.videoUrl
                        }

                        (firstShortsCardData?.isYoutube() == true) -> {
                            firstShortsCardData.toYoutube()?.externalVideoUrl
                        }

                        else -> null
                    },
                    mute = mutedWhenStart
                )
                webView?.onVideoMuted(
                    IxmeRioShortformMessageOnVideoMuted(
                        srn = item.srn,
                        id = getVideoUrl(),
                        muted = mutedWhenStart
                    )
                )
                //동영상 mute
                if (mutedWhenStart) {
                    setVideoMute()
                } else {
                    setVideoUnmute()
                }
                // Previous-srn tracking and page activation run only when exactly one position is
                // visible, so a partly scrolled pair of cards activates neither.
                if ((visiblePositions.size == 1)) {
                    savePreviousSrn()
                    if (webView != null) {
                        // A page is activated here only after its metadata has arrived; otherwise
                        // the metadata observer activates it.
                        if (webView.isInitialized && !webView.isActive) {
                            webView.onChangedSessionInfo(ixmerioSessionId)
                            webView.onShortsDetailPageActive(
                                currentList = listener.shortsCurrentListLiveData.value
                                    ?: emptyList(),
                                previousSrn = previousSrn,
                                srn = item.srn,
                                position = adapterPosition,
                            )
                            webView.isActive = true
                        }
                    }
                }
            } else {
                //비활성
                if (webView != null && webView.isInitialized && webView.isActive) {
                    // This local value shadows the adapter's currentSrn field and leaves it
                    // unchanged.
                    val currentSrn = getItem(adapterPosition)?.srn
                        ?: return@Observer

                    webView.onShortsDetailPageInactive(
                        srn = currentSrn,
                        position = adapterPosition,
                    )
                }
                // The player is released and the poster shown even when the page was never active.
                webView?.isActive = false
                releaseVideo()
                getVideoView().forEach {
                    it.visibility = View.INVISIBLE
                }
                poster.visibility = View.VISIBLE
            }
        }

        private val shownCommentInputObserver = Observer<Boolean?> { shown ->
            shown ?: return@Observer
            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true) {
                webView?.onCommentNativeInputShown(
                    shown
                )
            }
        }

        /**
         * Only the mute live data is updated here; the player itself is not muted or unmuted in
         * this observer.
         */
        private val volumeMuteObserver = Observer<Boolean?> {
            it ?: return@Observer
            val item = getItem(adapterPosition) ?: return@Observer
            val firstShortsCardData = item.cards?.firstOrNull()
            val mute =
                webView?.bridgeInterface?.shortsMuteLiveData

            mute?.value = IxmeRioShortformReceiveSetVideoMute(
                videoUrl = when {
                    (firstShortsCardData?.isNormal() == true) -> {
                        firstShortsCardData.toNormal()?.videoUrl
                    }

                    (firstShortsCardData?.isYoutube() == true) -> {
                        firstShortsCardData.toYoutube()?.externalVideoUrl
                    }

                    else -> null
                },
                mute = it
            )
        }

        fun cancelCheckedVideoDuration() {
            webView ?: return
            // The job is cancelled only while it is still running; nothing happens when there is
            // no web view.
            if (checkedVideoDurationJob?.isActive == true) {
                checkedVideoDurationJob?.cancel()
            }
        }

        // Returns null when the position is outside the current list.
        protected fun getItem(position: Int): IxmeRioShortformData? {
            // Bounds are checked before delegating, because the adapter's own getItem does not
            // return null for an out-of-range index.
            if (position < 0 || position >= currentList.size) return null

            return this@IxmeRioShortformAdapter.getItem(position)
        }

        /**
         * previousSrn moves only when the visible srn changes, so showing the same card again
         * keeps the earlier previous value.
         */
        private fun savePreviousSrn() {
            val item = getItem(adapterPosition)
            if (currentSrn == null || currentSrn != item?.srn) {
                previousSrn = currentSrn
                currentSrn = item?.srn
            }
        }
    }

}

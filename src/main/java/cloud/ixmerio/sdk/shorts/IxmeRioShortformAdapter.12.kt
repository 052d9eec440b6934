package cloud.ixmerio.sdk.shorts

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.VideoSize
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import java.util.WeakHashMap

class IxmeRioShortformAdapter(internal val listener: IxmeRioShortformAdapterListener) :
    ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(ITEM_CALLBACK) {

    companion object {
        private val ITEM_CALLBACK = object : DiffUtil.ItemCallback<IxmeRioShortformData>() {
            // Items are matched by srn alone, so a changed item with the same srn is rebound in
            // place rather than removed and reinserted.
            override fun areItemsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean =
                oldItem.srn == newItem.srn

            // This is only asked for pairs whose srn already matches; any difference under equals
            // triggers a rebind.
            override fun areContentsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean =
                oldItem == newItem
        }
    }

    internal var itemViewList = WeakHashMap<Int, View>()

    internal lateinit var detailBanner : IxmeRioShortformBannerView

    abstract inner class BasePlayerViewHolder constructor(viewBinding: ViewBinding) :
        BaseViewHolder(viewBinding) {
        private var data: IxmeRioShortformData? = null
        private var type: IxmeRioShortformCardType? = null

        internal val poster = viewBinding.getPoster()
        internal val playerView = viewBinding.getPlayerView()
        private val youtubeView = viewBinding.getYoutubeView()

        private val exoPlayerListener = object : ExoPlayerListener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {

            }

            override fun onCueChanged(text: String?) {

            }
        }

        override fun getDuration(): Double {
            return when(type) {
                IxmeRioShortformCardType.NORMAL -> playerView?.duration?.toDouble() ?: 0.0
                IxmeRioShortformCardType.YOUTUBE -> youtubeView?.duration?.toDouble() ?: 0.0
                else -> 0.0
            }
        }

        override fun getVideoUrl(): String? {
            return when (type) {
                IxmeRioShortformCardType.NORMAL -> {
                    if (playerView == null) return null
                    val data = getItem(adapterPosition) ?: return null
                    val cardData = data.cards?.mapNotNull {
                        it.toNormal()
                    }
                    // The player's current playlist index picks the card. getOrNull yields null
                    // rather than throwing when the index is past the list.
                    return cardData?.getOrNull(playerView.currentMediaItemIndex)?.videoUrl
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    if (youtubeView == null) return null
                    youtubeView.videoUrl
                }
                else -> null
            }
        }

        override fun getVideoView(): List<View> {
            return listOfNotNull(playerView)
        }

        @SuppressLint("UnsafeOptInUsageError")
        override fun initVideoPlayer() {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    if (playerView == null) return
                    val data = getItem(adapterPosition) ?: return
                    val cardData = data.cards?.mapNotNull {
                        it.toNormal()
                    }
                    // The Wi-Fi-only setting is ignored in DETAIL_TYPE and treated as off when the
                    // LiveData has no value.
                    val isOnlyWifi = listener.playOnlyWifiLiveData.value ?: false
                    if(listener.type != IxmeRioShortform.ViewType.DETAIL_TYPE && isOnlyWifi){
                        val isWifi = IxmeRioNetworkChecker.isConnectWifi(itemView.context)
                        // Only an explicit false stops setup, and the player stays uninitialized
                        // until a later call.
                        if(isWifi == false ){
                            return
                        }
                    }

                    // This guard makes repeated calls harmless, so an already initialized player
                    // is neither re-prepared nor given a second listener.
                    if (playerView.isInitPlayer.not()) {
                        playerView.visibility = View.INVISIBLE
                        playerView.clearAnimation()

                        // The first card's time is reported as 0.0 before any media is prepared.
                        getWebView()?.onVideoTimeUpdated(
                            IxmeRioShortformMessageOnVideoTimeUpdated(
                                srn = data.srn,
                                videoUrl = cardData?.firstOrNull()?.videoUrl,
                                currentTime = 0.0
                            )
                        )

                        // This is true only in DETAIL_TYPE and only when the config explicitly
                        // sets mixWithOthers to false. A missing config gives false.
                        val isMixWith = listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && (IxmeRioNetwork.shortsConfig?.sdk?.mixWithOthers == false)
                        playerView.initializePlayer(
                            IxmeRioNetwork.shortsConfig?.sdk?.isCached == true,
                            isMixWith
                        )

                        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
                        // DETAIL_TYPE follows the bridge's mute state and plays with sound when no
                        // state is set yet. Other types always start muted.
                        if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                            getWebView()?.getBridgeInterface()?.shortsMuteLiveData?.value?.let {
                                if (it.mute) playerView.setVolume(0f) else playerView.setVolume(1f)
                            } ?: playerView.setVolume(1f)
                        }else {
                            playerView.setVolume(0f)
                        }

                        // The list is cleared first so it holds only this item's URLs. DETAIL_TYPE
                        // uses full video URLs, other types use preview URLs, and cards lacking
                        // that URL are dropped.
                        getCurrentVideoUrls().clear()
                        getCurrentVideoUrls().addAll(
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
                        playerView.prepareVideos(getCurrentVideoUrls())
                        // This matches the poster's scale type: FIT on tablets in DETAIL_TYPE,
                        // ZOOM elsewhere.
                        if (itemView.context.isTablet() && listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT)
                        } else {
                            playerView.setResizeMode(IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                        }
                        playerView.addListener(exoPlayerListener)
                    }
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    if (youtubeView == null) return
                    youtubeView.initData()
                    if (listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                        getWebView()?.getBridgeInterface()?.shortsMuteLiveData?.value?.let {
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
                IxmeRioShortformCardType.NORMAL -> playerView?.isPlaying ?: false
                IxmeRioShortformCardType.YOUTUBE -> youtubeView?.isPlaying ?: false
                else -> false
            }
        }

        override fun onBind(data: IxmeRioShortformData) {
            // The player type comes from the first card only. With no cards, type stays null, so
            // nothing is set up, duration reads 0.0 and playback reports false.
            type = data.cards?.firstOrNull()?.playerType
            this.data = data

            // Holders are recycled, so the YouTube view is hidden on every bind and shown again
            // only in the YOUTUBE branch.
            youtubeView?.visibility = View.INVISIBLE
            youtubeView?.setPosterVisibility(View.VISIBLE)

            when (type) {
                IxmeRioShortformCardType.YOUTUBE -> {
                    if (youtubeView == null) return
                    val youtubeData = data.cards?.firstOrNull()?.toYoutube() ?: return
                    youtubeView.visibility = View.VISIBLE

                    showYoutubeComponent(youtubeView, data, adapterPosition)
                    youtubeView.setData(data.srn, youtubeData)
                    youtubeView.setPoster(listener.requestManager, youtubeData.externalVideoThumbnail)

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
                    // poster is non-null only when the first card has a poster. A missing width or
                    // height becomes 0, which skips the aspect-ratio step.
                    val poster = cardData?.firstOrNull()?.poster?.let { poster ->
                        val width = cardData.firstOrNull()?.width ?: 0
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

                        listener.requestManager.load(poster).g().run {
                            var oo = this

                            if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                                if(itemView.context.isTablet()){
                                    oo = oo.V()
                                }else{
                                    oo = oo.T()
                                }

                            }else{
                                oo = oo.T()
                            }

                            oo.into(this@BasePlayerViewHolder.poster)
                        }

                        // Layout-param failures are logged rather than allowed to abort the bind.
                        try {
                            if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) {
                                if (itemView.context.isTablet() && width != 0 && height != 0) {
                                    // A 1080×1920 card gives the ratio "1080:1920" for the
                                    // ConstraintLayout poster.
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
                    // Clears any image left from a previously bound item when this item has no
                    // poster.
                    if(poster == null){
                        this.poster.visibility = View.INVISIBLE
                        this.poster.setImageResource(0)
                    }

                }
                else -> {}
            }
        }

        private fun onInitialize(data:IxmeRioShortformData) {
            // The controller lock is applied only in LIST_TYPE.
            if(listener.type == IxmeRioShortform.ViewType.LIST_TYPE){
                youtubeView?.setLockControllerCenter(data.srn, adapterPosition, listener.recyclerView)
            }
            youtubeView?.setVisibility(View.VISIBLE)

            youtubeView?.setPosterVisibility(View.VISIBLE)
        }

        private fun onDuration(data:IxmeRioShortformData, duration:Long) {
            poster?.visibility = View.VISIBLE
            youtubeView?.setPosterVisibility(View.GONE)

        }

        private fun onEnded(data:IxmeRioShortformData) {
            if(listener.type == IxmeRioShortform.ViewType.LIST_TYPE){
                youtubeView?.setLockControllerCenter(data.srn, adapterPosition, listener.recyclerView)
                // In LIST_TYPE a finished YouTube video hands off to the next item. DETAIL_TYPE
                // does nothing on end.
                getNextItem(this, data , adapterPosition)
            }
        }

        private fun onError (e: IxmeRioShortformYoutubeView.PlayerException?) {

        }

        private fun onPlaying(data:IxmeRioShortformData, isPlaying: Boolean) {
            // Only the currently locked item reveals its YouTube view while playing, so other
            // holders keep showing their poster.
            if (isPlaying && getLockedData().srn == data.srn) {
                if (youtubeView?.getVisibility() == View.INVISIBLE) {
                    youtubeView?.setVisibility(View.VISIBLE)
                    youtubeView?.setPosterVisibility(View.GONE)

                }
            }
        }
    }
}

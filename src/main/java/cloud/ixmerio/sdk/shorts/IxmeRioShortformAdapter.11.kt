package cloud.ixmerio.sdk.shorts

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.sdk.shorts.extension.currency
import cloud.ixmerio.sdk.shorts.extension.percent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    interface Recycler {
        fun onRecycled()
    }

    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    abstract inner class BaseViewHolder(
        itemView: View,
        cardParent: View,
        poster: ImageView,
        protected val webView: IxmeRioShortformWebView?
    ) : RecyclerView.ViewHolder(itemView), Recycler, ViewDetector, Binder {

        abstract val videoUrl: String
        abstract val currentPosition: Double
        abstract fun setResizeMode()

        abstract fun setVideoMute()
        abstract fun setVideoUnmute()

        fun setCardType1View(
            data: IxmeRioShortformProductData?,
            cardParent: View,
            brand: TextView?,
            name: TextView,
            discountRate: TextView,
            discountPrice: TextView,
            ivThumb: ImageView,
        ) {
            // The card is hidden without product data. The text fields below are still cleared to
            // "", so a recycled view keeps no old values.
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
            // The rate is hidden when it is missing, is 0, or prices are not shown, even though
            // its text was already set.
            if (data == null || data.discountRate == null || data.discountRate == 0.0 || !data.showPrice)
                discountRate.visibility = View.GONE
            else discountRate.visibility = View.VISIBLE

            //리얼가격
            discountPrice.text =
                data?.discountPrice?.currency(itemView.context, data.currency) ?: ""
            // The price is hidden when it is missing or prices are not shown.
            if (data == null || data.discountPrice == null || !data.showPrice)
                discountPrice.visibility = View.GONE
            else discountPrice.visibility = View.VISIBLE

            //이미지
            data?.let {
                it.imageUrl?.let { it ->
                    listener.requestManager
                        .load(it)
                        .g()
                        .T()
                        .into(ivThumb)
                } ?: run {
                    // Product without an image URL gets the placeholder drawable.
                    ivThumb.setImageResource(R.drawable.ic_short_form_rect_ffffff_ixmerio)
                }
            } ?: run {
                // Resource 0 clears the thumbnail when there is no product.
                ivThumb.setImageResource(0)
            }
        }

        fun setCardType2View(
            data: IxmeRioShortformProductData?,
            count: Long,
            tvCount: TextView,
            ivThumb: ImageView
        ) {
            //상품갯수
            if (count > 1) {
                tvCount.visibility = View.VISIBLE
                // Counts from 100 up show "99+", e.g. 150 → "99+", 42 → "42".
                tvCount.text = count.takeIf { it < 100 }?.toString() ?: "99+"
            } else {
                // INVISIBLE rather than GONE, so the count keeps its layout space for a single
                // product.
                tvCount.visibility = View.INVISIBLE
            }

            data?.let {

                ivThumb.visibility = View.VISIBLE
                it.imageUrl?.let { it ->
                    listener.requestManager
                        .load(it)
                        .g()
                        .T()
                        .into(ivThumb)
                } ?: run {
                    ivThumb.setImageResource(R.drawable.ic_short_form_rect_ffffff_ixmerio)
                }
            } ?: run {
                // No product: the thumbnail is removed from layout and its image cleared.
                ivThumb.visibility = View.GONE
                ivThumb.setImageResource(0)
            }
        }

        private var checkedVideoDurationJob: Job? = null
        fun startCheckedVideoDuration() {
            // Without a web view there is no one to report playback time to.
            webView ?: return

            // adapterPosition is NO_POSITION while the holder is detached or an update is pending,
            // and can exceed the list after a removal, so both bounds are checked before getItem.
            if (adapterPosition < itemCount && adapterPosition != RecyclerView.NO_POSITION) {
                val item = getItem(adapterPosition) ?: return
                // One update is sent right away, so the web view has a time before the first 100
                // ms delay ends.
                webView.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        srn = item.srn, videoUrl = videoUrl, time = currentPosition / 1000
                    )
                )

                // Sends the time every 100 ms until cancelCheckedVideoDuration runs or the owner's
                // lifecycle scope ends. currentPosition is in ms, so 2500 ms is sent as 2.5.
                checkedVideoDurationJob = listener.owner.lifecycleScope.launch {
                    repeat(Int.MAX_VALUE) {
                        delay(100L)
                        webView.onVideoTimeUpdated(
                            IxmeRioShortformMessageOnVideoTimeUpdated(
                                srn = item.srn,
                                videoUrl = videoUrl,
                                time = currentPosition / 1000
                            )
                        )
                    }
                }
            }
        }

        protected fun cancelCheckedVideoDuration() {
            checkedVideoDurationJob?.cancel()
        }
    }

    abstract inner class BasePlayerViewHolder(
        itemView: View,
        cardParent: View,
        val poster: ImageView,
        val playerView: IxmeRioExoPlayer?,
        private val youtubeView: IxmeRioShortformYoutubeView?,
        webView: IxmeRioShortformWebView? = null
    ) : BaseViewHolder(itemView, cardParent, poster, webView) {

        private var playJob: Job? = null

        init {
            // The YouTube view starts hidden.
            youtubeView?.visibility = View.INVISIBLE
        }

        private val exoPlayerListener =
            ExoPlayerListener(this, this@IxmeRioShortformAdapter, webView, itemView)
        /**
         * Cards that are not video types, or that have no player view, report 0.
         */
        override val currentPosition: Double
            get() = when (type) {
                IxmeRioShortformCardType.NORMAL -> (playerView ?: return 0.0).currentPosition
                IxmeRioShortformCardType.YOUTUBE -> (youtubeView ?: return 0.0).currentTime
                else -> 0L
            }.toDouble()

        private var data: IxmeRioShortformData? = null
        private var type: IxmeRioShortformCardType? = null

        private val visiblePositionObserver = Observer<List<Int>> {
            when (type) {
                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView ?: return@Observer
                    // Playback is tried only when exactly one position is visible and it is this
                    // holder's.
                    if (it.size == 1 && it.contains(adapterPosition)) {
                        if (youtubeView.isInit) {
                            // Retry playback every 200 ms until it plays, refreshing the player every 25 attempts
                            playJob = listener.owner.lifecycleScope.launch {
                                repeat(Int.MAX_VALUE) { idx ->
                                    delay(200)
                                    playVideo()
                                    if (youtubeView.isPlaying) {
                                        playJob?.cancel()
                                        // return@repeat only ends this iteration. Cancelling
                                        // playJob is what stops the loop, at the next delay.
                                        return@repeat
                                    }
                                    // Matches idx 24, 49, 74…, so the player is refreshed about
                                    // every 5 s (25 × 200 ms).
                                    if (idx % 25 == 24) {
                                        youtubeView.refresh()
                                    }
                                }
                            }
                        }
                    } else {
                        // The poster is shown again only when this position is known not to be
                        // playable. A null list compares as not false, so the poster is left as it
                        // is.
                        if (listener.playablePositionLiveData.value?.contains(adapterPosition) == false) {
                            youtubeView.setPosterVisibility(View.VISIBLE)
                        }
                        playJob?.cancel()
                    }
                }

                else -> playJob?.cancel()
            }
        }

        /**
         * Any background change stops pending play retries.
         */
        private val isBackgroundObserver = Observer<Boolean> {
            playJob?.cancel()
        }

        open fun initVideoPlayer() {
            when (type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?.initialize(data)
                    playerView?.addListeners(
                        exoPlayerListener.videoDurationListener,
                        exoPlayerListener.videoIsPlayingListener,
                        exoPlayerListener.videoEventListener,
                        exoPlayerListener.videoLoopListener,
                        exoPlayerListener.videoErrorListener,
                        exoPlayerListener.videoSizeListener
                    )
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?.initialize(data)
                    youtubeView?.addListeners(
                        exoPlayerListener.youtubeReadyListener,
                        exoPlayerListener.youtubeDurationListener,
                        exoPlayerListener.youtubeCurrentTimeListener,
                        exoPlayerListener.youtubeStateListener,
                        exoPlayerListener.youtubeErrorListener
                    )
                }

                else -> Unit
            }
        }

        open fun playVideo() {
            when (type) {
                IxmeRioShortformCardType.NORMAL -> {
                    playerView?.play()
                }

                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?.play()
                }

                else -> Unit
            }
        }

        private fun onVideoInitialized(
            holder: BasePlayerViewHolder,
            adapter: IxmeRioShortformAdapter,
            data: IxmeRioShortformData
        ) {
            holder.initVideoPlayer()
            adapter.listener.videoInitializedListener.invoke(data)
            // Feeds the current playable positions to this holder's observer, so a player set up
            // after the last emission still reacts to them.
            holder.playablePositionObserver.onChanged(adapter.listener.playablePositionLiveData.value)
        }

        private fun onVideoDurationChanged(
            holder: BasePlayerViewHolder,
            data: IxmeRioShortformData,
            duration: Long
        ) {
            // The duration is in ms, so 15000 is sent as 15.0.
            holder.webView?.onVideoDurationChanged(
                IxmeRioShortformMessageOnVideoDurationChanged(
                    srn = data.srn,
                    videoUrl = holder.videoUrl,
                    length = duration.toDouble() / 1000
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
                    videoUrl = holder.youtubeView!!.videoUrl
                )
            )
        }

        private fun onVideoPaused(
            adapter: IxmeRioShortformAdapter,
            holder: BasePlayerViewHolder,
            data: IxmeRioShortformData,
            isPlaying: Boolean
        ) {
            if (isPlaying) {
                // A pending start position is applied once, on the first play, then reset to 0 so
                // later plays do not seek again.
                if (adapter.startPositionMs != 0L) {
                    holder.youtubeView!!.seekTo(adapter.startPositionMs)
                    adapter.startPositionMs = 0L
                }
                holder.startCheckedVideoDuration()
            } else holder.cancelCheckedVideoDuration()

            holder.webView?.onVideoPaused(
                IxmeRioShortformMessageOnVideoPaused(
                    srn = data.srn,
                    videoUrl = holder.youtubeView!!.videoUrl,
                    isImmediate = !isPlaying
                )
            )
        }

        private fun onVideoError(
            adapter: IxmeRioShortformAdapter,
            error: IxmeRioShortformYoutubeView.PlayerException
        ) {
            adapter.listener.videoErrorListener.invoke(
                IxmeRioCommonError(
                    errorData = IxmeRioCommonErrorData.FAILED_PLAYER,
                    exception = error
                )
            )
        }
    }

}

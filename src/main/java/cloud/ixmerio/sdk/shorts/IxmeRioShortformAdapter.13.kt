package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

import kotlinx.coroutines.Job

class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(diffUtil) {
    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    interface Recycler {
        fun onRecycled()
    }

    private class Diff : DiffUtil.ItemCallback<IxmeRioShortformData>() {
        override fun areItemsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            // Items match only by reference, so an equal but newly created item is treated as a
            // remove plus an insert.
            return oldItem === newItem
        }

        override fun areContentsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            // Contents count as unchanged whenever hash codes match, so two different items with
            // equal hashes are not rebound.
            return oldItem.hashCode() == newItem.hashCode()
        }

    }

    /**
     * Shared by every holder of this adapter. It starts as false, so the first observer
     * registration immediately calls playVideo().
     */
    private val isBackgroundLiveData = MutableLiveData(false)

    abstract inner class BasePlayerViewHolder(itemView: View): BaseViewHolder(itemView) {
        private var type: IxmeRioShortformCardType? = null

        private var playJob: Job? = null

        private var data: IxmeRioShortformData? = null

        val poster: ImageView = itemView.findViewById(R.id.ixmeRioPoster)
        val playerView: IxmeRioExoPlayer? = itemView.findViewById(R.id.ixmeRioPlayer)
        private val youtubeView: IxmeRioShortformYoutubeView? = itemView.findViewById(R.id.ixmeRioYoutubeView)

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()

            // Both observers are registered with observeForever and must be removed in
            // onViewDetachedFromWindow, or they keep the detached holder alive and keep driving
            // its player.
            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            isBackgroundLiveData.observeForever(isBackgroundObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            // Cancels pending playback work so a detached holder does not start playing.
            playJob?.cancel()
            listener.visiblePositionLiveData.removeObserver(visiblePositionObserver)
            isBackgroundLiveData.removeObserver(isBackgroundObserver)
        }

        // Runs only while not in the background. A holder scrolled out of the visible list
        // releases its player and pins the poster at its window position.
        private val visiblePositionObserver = Observer<List<Int>> { list ->
            if(!list.contains(position) && isBackgroundLiveData.value != true) {
                releaseVideo()
                val loc = IntArray(2)
                poster.getLocationInWindow(loc)
                val lp = poster.layoutParams
                lp?.height = itemView.height
                poster.layoutParams = lp
                poster.x = loc[0].toFloat()
                poster.y = loc[1].toFloat()
                poster.visibility = View.VISIBLE
                // The poster's window coordinates and the item size are returned to the calling
                // Activity, if there is one, as its result.
                val resultIntent = Intent()
                resultIntent.putExtra("posterY",loc[1])
                resultIntent.putExtra("posterX",loc[0])
                resultIntent.putExtra("posterW",itemView.width)
                resultIntent.putExtra("posterH",itemView.height)
                (itemView.context as? Activity)?.setResult(Activity.RESULT_OK, resultIntent)
            } else {
                // Sizes the poster from the first normal card's aspect ratio. For example,
                // 720x1280 gives a ratio of 0.5625, so a 1080 px wide item gets a 1920 px tall
                // poster.
                val normal = data?.cards?.mapNotNull { it.toNormal() }?.firstOrNull()
                val posterWidth = normal?.width
                val posterHeight = normal?.height
                if(posterWidth != null && posterHeight != null) {
                    val ratio = posterWidth.toFloat() / posterHeight.toFloat()
                    val height = (itemView.width/ratio).toInt()
                    val lp = poster.layoutParams
                    lp?.height = height
                    poster.layoutParams = lp
                }
                val loc = IntArray(2)
                poster.getLocationInWindow(loc)
                poster.x = loc[0].toFloat()
                poster.y = loc[1].toFloat()

                // Auto-unmutes only the first item, only while it is the first visible position,
                // and only once the poster is hidden.
                if(position == 0
                    && listener.visiblePositionLiveData.value?.firstOrNull() == 0
                    && poster.visibility != View.VISIBLE)
                    setVideoUnmute()
            }
        }
        private val isBackgroundObserver = Observer<Boolean> {
            if(it) {
                pauseVideo()
            } else {
                playVideo()
            }
        }

        override fun pauseVideo() {
            // A null or other card type makes each of these player calls a no-op.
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
                    playerView?.clearListener()
                    playerView?.releasePlayer()
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    // The YouTube view is rewound to the start before it is released.
                    youtubeView?.seekTo(0)
                    youtubeView?.release()
                }
                else -> {}
            }
        }

        override fun seekTo(to: Long) {
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    // Seeks within the current media item, not across the playlist.
                    playerView?.seekTo(playerView.currentMediaItemIndex, to)
                }
                IxmeRioShortformCardType.YOUTUBE -> {
                    youtubeView?.seekTo(to)
                }
                else -> {}
            }
        }

        override fun setResizeMode() {
            if(type == IxmeRioShortformCardType.NORMAL) {
                val cards = data?.cards?.mapNotNull { it.toNormal() }
                if (playerView == null) return
                // Tablets in the detail view fit the whole video; every other case crops to fill.
                // The poster's scale type below follows the same rule.
                playerView.setResizeMode(if(itemView.context.isTablet() && listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE) IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT else IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_ZOOM)
                val posterUrl = cards?.firstOrNull()?.poster
                if (posterUrl != null) {
                    poster.visibility = View.VISIBLE
                    // Missing dimensions fall back to 0, which skips the ratio constraint below.
                    val width = cards.firstOrNull()?.width?:0
                    val height = cards.firstOrNull()?.height?:0
                    poster.scaleType = if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && itemView.context.isTablet()) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                    listener.requestManager.u(posterUrl)
                        .g().let {
                            if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && itemView.context.isTablet())
                                it.V()
                            else it.T()
                        }
                        .z0(poster)
                    try {
                        if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && itemView.context.isTablet() && width != 0 && height != 0) {
                            val lp = poster.layoutParams
                            (lp as? ConstraintLayout.LayoutParams)?.dimensionRatio = "$width:$height"
                            poster.layoutParams = lp
                        } else if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE)
                            poster.requestLayout()
                    } catch (e: Exception) {
                        e.errorIxmeRioLog()
                    }
                } else {
                    // With no poster URL, the poster is hidden and any previous image is cleared,
                    // so a recycled holder shows no stale picture.
                    poster.visibility = View.INVISIBLE
                    poster.setImageResource(0)
                }
            }
        }

        override fun setVideoMute() {
            // The event is sent before the volume changes, carrying the bound data and adapter
            // position.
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

        override fun setVideoUnmute() {
            IxmeRioShortform.handler.onEvent(itemView.context, "VIDEO_UNMUTED", IxmeRioShortformMessageShortsInNative(data,position).toJson())
            when(type) {
                IxmeRioShortformCardType.NORMAL -> {
                    // Only the detail view follows the web bridge's mute state, with full volume
                    // when no state is known. Other views stay silent even when unmuted.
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

    companion object {
        private val diffUtil = Diff()
    }
}

/*
 * Receives a shorts player's play-state, playback-state and error callbacks and applies them to
 * one view holder and the shorts web view. Playback state changes fade the player view in and
 * start or cancel the holder's duration check. A ready state consumes the adapter's pending start
 * position. An ended state reports the final time to the web view, then loops the video after a
 * delay. Web view messages identify the clip by the item's srn and the URL at the player's current
 * media item index.
 */
package cloud.ixmerio.sdk.shorts

import sk.com.talsavia.R
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlayerListener constructor(private val holder: IxmeRioShortformAdapter.BasePlayerViewHolder,private val adapter: IxmeRioShortformAdapter, private val webView: IxmeRioShortformWebView?,private val itemView: View) : IxmeRioExoPlayer.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (holder.playerView == null) return
        // Stops when the holder's position lies beyond the adapter's items, since getItem would
        // look up a stale entry.
        if (holder.adapterPosition >= adapter.itemCount && holder.adapterPosition != RecyclerView.NO_POSITION) return
        val data = holder.getItem(holder.adapterPosition) ?: return

        // Cards that toNormal maps to null are dropped, and the player's current media item index
        // is later used to index this list.
        val urls = data.cards?.mapNotNull { it.toNormal() }
        if (isPlaying) {
            // Outside detail type, a visible player needs no animation. In detail type, only a
            // hidden player is faded in.
            if (adapter.listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE || holder.playerView.isVisible) {
                if (adapter.listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE && !holder.playerView.isVisible){
                    // A short 200 ms fade after a 200 ms offset. The poster stays until the fade
                    // ends so the frame is never blank.
                    holder.playerView.startAnimation(AnimationUtils.loadAnimation(itemView.context, R.anim.ixmerio_short_form_fade_in).apply {
                        duration = 200
                        startOffset = 200
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {}
                            override fun onAnimationEnd(animation: Animation?) {
                                // Runs in the owner's lifecycle scope, so the poster change is
                                // tied to that owner's lifecycle.
                                adapter.listener.owner.lifecycleScope.launch {
                                    holder.poster.isInvisible = true
                                }
                            }

                            override fun onAnimationRepeat(animation: Animation?) {}
                        })
                    })
                }
            }else{
                // A hidden player outside detail type gets a slower 1000 ms fade.
                holder.playerView.startAnimation(AnimationUtils.loadAnimation(itemView.context, R.anim.ixmerio_short_form_fade_in).apply {
                    duration = 1000
                    startOffset = 200
                })

            }
            // Made visible after the animation starts, so the next isPlaying event takes the
            // no-animation path.
            holder.playerView.isVisible = true
            holder.startCheckedVideoDuration()
        } else {
            holder.playerView.clearAnimation()
            holder.cancelCheckedVideoDuration()
        }


        // Sent on both transitions: paused is false when playback starts and true when it stops.
        webView?.onVideoPaused(
            IxmeRioShortformMessageOnVideoPaused(
                srn = data.srn,
                videoUrl = urls?.getOrNull(holder.playerView.currentMediaItemIndex)?.videoUrl,
                paused = !isPlaying
            )
        )
    }

    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        if (holder.playerView == null) return
        if (state == IxmeRioExoPlayer.State.STATE_READY) {
            if (holder.adapterPosition >= adapter.itemCount && holder.adapterPosition != RecyclerView.NO_POSITION) return
            val items = holder.getItem(holder.adapterPosition) ?: return
            holder.initWebViewComponent()
            // The pending start position is applied on the first ready state only. For example,
            // 5000 seeks to 5 s and is then reset to 0, so later ready events do not seek.
            if (adapter.startPositionMs != 0L) {
                holder.playerView.seekTo(adapter.startPositionMs)
                adapter.startPositionMs = 0L
            }
            adapter.listener.videoInitializedListener(items)
            // Replays the current playable-position value into the holder's observer, as if the
            // LiveData had just emitted it.
            holder.playablePositionObserver.onChanged(adapter.listener.playablePositionLiveData.value)
        } else if (state == IxmeRioExoPlayer.State.STATE_ENDED) {
            val data = holder.getItem(holder.adapterPosition) ?: return
            val urls = data.cards?.mapNotNull { it.toNormal() }

            webView?.onVideoTimeUpdated(
                IxmeRioShortformMessageOnVideoTimeUpdated(
                    srn = data.srn,
                    videoUrl = urls?.getOrNull(holder.playerView.currentMediaItemIndex)?.videoUrl,
                    currentTime = holder.playerView.duration.toDouble().div(1000)
                )
            )
            // Built only when a web view exists. Otherwise it is null and the invoke below is
            // skipped.
            val onVideoLooped = webView?.let { web->
                {
                    web.onVideoLooped(
                        IxmeRioShortformMessageOnVideoLooped(
                            srn = data.srn,
                            videoUrl = urls?.getOrNull(holder.playerView.currentMediaItemIndex)?.videoUrl,
                        )
                    )
                }
            }

            // Restart playback from the beginning shortly after the video ends.
            adapter.listener.owner.lifecycleScope.launch {
                // Waits 300 ms before looping. The coroutine belongs to the owner's lifecycle
                // scope.
                delay(300)
                onVideoLooped?.invoke()
                holder.playerView.seekTo(0,0)
                holder.playerView.playVideo()

                // Reports time 0.0 after the rewind, so the web view's clock restarts with the
                // loop.
                webView?.onVideoTimeUpdated(
                    IxmeRioShortformMessageOnVideoTimeUpdated(
                        srn = data.srn,
                        videoUrl = urls?.getOrNull(holder.playerView.currentMediaItemIndex)?.videoUrl,
                        currentTime = 0.0
                    )
                )
            }
        }
    }

    override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
        if (holder.playerView == null) return
        holder.getItem(holder.adapterPosition) ?: return
        // Pauses and stops the player, then prepares the holder's current video URLs again.
        holder.playerView.pauseVideo()
        holder.playerView.stopVideo()
        holder.playerView.prepareVideos(holder.currentVideoUrls)

        // Replays the current playable position to the holder's observer after re-preparing.
        holder.playablePositionObserver.onChanged(adapter.listener.playablePositionLiveData.value)
    }

}

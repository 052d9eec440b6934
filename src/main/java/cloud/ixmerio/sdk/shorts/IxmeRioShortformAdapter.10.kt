package cloud.ixmerio.sdk.shorts

import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.v_2
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import kotlinx.coroutines.Job

internal class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener,
    private val isBackgroundLiveData: v_2<Boolean>,
) :
    ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(object :
        DiffUtil.ItemCallback<IxmeRioShortformData>() {
        /**
         * Equality of the whole item is used as identity, so any changed field makes DiffUtil
         * treat the row as a removal plus an insertion rather than an in-place change.
         */
        override fun areItemsTheSame(
            oldItem: IxmeRioShortformData,
            newItem: IxmeRioShortformData,
        ): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: IxmeRioShortformData,
            newItem: IxmeRioShortformData,
        ): Boolean {
            // Only reached for items already judged the same by full equality, so this always
            // returns true.
            return oldItem == newItem
        }

    }) {

    // Sealed, so only types in this package and module can implement these callbacks.
    internal sealed interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    internal sealed interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    internal sealed interface Recycler {
        fun onRecycled()
    }

    // Inner so it can reach the adapter's getItem, listener and isBackgroundLiveData. Each
    // observer passed in is added on attach and removed on detach.
    internal abstract inner class BaseViewHolder(
        itemView: View,
        protected val webView: IxmeRioShortformWebView?,
        private val clientInitializedObserver: Observer<IxmeRioShortformInitializedData>,
        private val shortsInitializedObserver: Observer<IxmeRioShortformMetaData>,
        private val shortsPauseObserver: Observer<IxmeRioShortformReceiveSetVideoPause>,
        private val shortsMuteObserver: Observer<IxmeRioShortformReceiveSetVideoMute>,
        private val shortsSeekToObserver: Observer<IxmeRioShortformReceiveSetVideoSeekTime>,
        private val enableSwipeDownObserver: Observer<Boolean>,
        private val showCommentInputObserver: Observer<Boolean>,
        private val focusCommentInputObserver: Observer<Boolean>,
        private val writeCommentObserver: Observer<Boolean>,
        private val productDataObserver: Observer<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>>,
        private val bannerDataObserver: Observer<Pair<IxmeRioShortformIdentifier, String>>,
        private val radiusObserver: Observer<Float>,
        protected val playablePositionObserver: Observer<List<Int>>,
        private val visiblePositionObserver: Observer<List<Int>>,
        private val commentObserver: Observer<String>,
        private val shownCommentInputObserver: Observer<Boolean>,
        private val keyboardHeightObserver: Observer<Int>,
        private val commentInputHeightObserver: Observer<Int>,
        private val configurationChangedObserver: Observer<Boolean>,
        private val volumeMuteObserver: Observer<Boolean>,
        private val onBackPressedObserver: Observer<Boolean>,
        private val attachedToWindowObserver: Observer<Boolean>,
        private val detachedToWindowObserver: Observer<Boolean>,
        private val isBackgroundObserver: Observer<Boolean>,
    ) : RecyclerView.ViewHolder(itemView), ViewDetector, Binder, Recycler {

        abstract fun initVideoPlayer()
        abstract fun pauseVideo()
        abstract fun playVideo()
        abstract fun releaseVideo()
        abstract fun seekTo(second: Long)
        abstract val videoView: List<View>
        abstract val videoUrl: String?
        abstract val isPlaying: Boolean

        // Cancelled on recycle, before the video is released.
        private var initVideoPlayerJob: Job? = null

        // Sends the current duration, position, mute and pause state to the web view.
        protected fun initWebViewComponent() {
            webView?.isFocusable = true
            webView?.isFocusableInTouchMode = true
            // Returns early when the lookup yields null, so no message is sent, but focusability
            // is already set.
            val data = getItem(adapterPosition) ?: return
            // Duration and position are divided by 1000 with truncation, so 12_999 becomes 12.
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
            // A missing mute value, or a null one, is reported as not muted.
            webView?.onVideoMuted(
                IxmeRioShortformMessageOnVideoMuted(
                    data.srn,
                    videoUrl,
                    webView.bridgeInterface.shortsMuteLiveData.value?.mute == true
                )
            )
            // Any state other than playing is reported as paused.
            webView?.onVideoPaused(
                IxmeRioShortformMessageOnVideoPaused(
                    data.srn,
                    videoUrl,
                    isPlaying == false
                )
            )
        }

        // Cancels pending player setup first, then releases the video, so setup cannot run after
        // the release.
        override fun onRecycled() {
            initVideoPlayerJob?.cancel()
            releaseVideo()
        }

        // The video views start hidden with no running animation each time the holder is shown.
        // The web view gets the current state before any observer is registered.
        override fun onViewAttachedToWindow() {
            videoView.forEach { it.visibility = View.INVISIBLE }
            videoView.forEach { it.clearAnimation() }
            setResizeMode()
            initWebViewComponent()
            // observeForever is not tied to a lifecycle, so each registration here must have a
            // matching removeObserver in onViewDetachedFromWindow. Otherwise a recycled holder
            // keeps receiving updates for a row it no longer shows. When webView is null, all
            // bridge registrations are skipped but the listener ones still run.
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
            // These sources outlive a single holder and are shared by every attached holder. Each
            // holder passes its own observer instances, so removal only affects that holder.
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

        // The video views are hidden again before the web view is detached and the observers are
        // removed.
        override fun onViewDetachedFromWindow() {
            videoView.forEach { it.visibility = View.INVISIBLE }
            videoView.forEach { it.clearAnimation() }
            detachWebViewComponent()
            // The removals mirror the registrations in onViewAttachedToWindow one for one. Add or
            // remove pairs together.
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

}

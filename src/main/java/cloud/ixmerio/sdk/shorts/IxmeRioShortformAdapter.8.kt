package cloud.ixmerio.sdk.shorts

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(DiffCallback()) {

    private var previousSrn: String? = null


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

    /**
     * Holds the observers for one card. Subclasses supply player setup, play, pause, release and
     * resize. Most observers act only when this holder's position is in the current playable list.
     */
    abstract inner class BaseViewHolder(
        itemView: View,
        private val cardParent: View,
        private val poster: ImageView,
        protected val webView: IxmeRioShortformWebView? = null,
    ) : RecyclerView.ViewHolder(itemView), ViewDetector, Binder, Recycler {

        private val clientInitializedObserver = Observer<IxmeRioShortformInitializedData> {
            if (it == null) return@Observer
            val json = getItem(adapterPosition) ?: return@Observer
            webView?.setShortsSingleDetailView(
                shortformJSONObject(
                    itemView.context,
                    json,
                    layoutPosition,
                    mapOf(Pair("shorts", json.json), Pair("ids", listener.shortsCurrentListLiveData.value?.mapNotNull { it.shortsId }?.joinToString(",")))
                )
            )
        }

        private val shortsInitializedObserver = Observer<IxmeRioShortformMetaData> {
            val data = getItem(adapterPosition) ?: return@Observer
            webView?.onShortsInitData(listener.shortsCurrentListLiveData.value?.firstOrNull(), listener.shortsCurrentListLiveData.value, adapterPosition)
            if (listener.type == IxmeRioShortform.ViewType.LIST_TYPE) {
                (listener.commentValueLiveData.value)?.let { commentValue ->
                    webView?.sendShortsCommentInputValue(commentValue)
                }
            }
            // Once the shorts content reports it is initialized, the latest visible, playable,
            // swipe and configuration values are replayed into it.
            visiblePositionObserver.onChanged(listener.visiblePositionLiveData.value)
            // Playback and swipe state are pushed only when isForeground is exactly true. Null
            // counts as background.
            if (listener.isForeground.value == true) {
                playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
                enableSwipeDownObserver.onChanged(listener.enableSwipeDownLiveData.value)
            }
            configurationChangedObserver.onChanged(listener.onConfigurationChanged.value)
        }
        private val shortsPauseObserver = Observer<IxmeRioShortformReceiveSetVideoPause> {
            // Every holder observes the same stream, so only the holder whose position matches the
            // event's index forwards it.
            if (adapterPosition != it.index) return@Observer
            webView?.setShortsVideoPause(listOf(IxmeRioShortformVideoPauseParams(srn = it.srn, adapterPosition, it.pause_yn)))
        }
        private val shortsMuteObserver = Observer<IxmeRioShortformReceiveSetVideoMute> {
            if (adapterPosition != it.index) return@Observer
            webView?.setShortsVideoMute(listOf(IxmeRioShortformVideoMuteParams(srn = it.srn, adapterPosition, it.mute_yn)))
        }
        private val shortsSeekToObserver = Observer<IxmeRioShortformReceiveSetVideoSeekTime> {
            if (adapterPosition != it.index) return@Observer
            webView?.setShortsVideoSeekTime(listOf(IxmeRioShortformVideoSeekTimeParams(srn = it.srn, adapterPosition, it.playTime)))
        }
        private val enableSwipeDownObserver = Observer<Boolean> {
            if (it == null) return@Observer
            listener.enableSwipeDownListener.invoke(it)
        }
        private val showCommentInputObserver = Observer<Boolean> {
            if (it == null) return@Observer
            // Only an explicit false skips this step, so a null foreground value still toggles
            // swipe-down.
            if (listener.isForeground.value == false) return@Observer
            // Swipe-down is disabled while the comment input is shown and enabled again when it is
            // hidden.
            listener.enableSwipeDownListener.invoke(it.not())
        }
        private val focusCommentInputObserver = Observer<Boolean> {
            if (it == null) return@Observer
            listener.focusCommentInputListener.invoke(it)
        }
        private val writeCommentObserver = Observer<Boolean> {
            // The value itself is ignored. Any write event re-enables swipe-down unless the app is
            // known to be in the background.
            if (listener.isForeground.value == false) return@Observer
            listener.enableSwipeDownListener.invoke(true)
        }
        private val productDataObserver = Observer<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>> {
            if (it == null) return@Observer
            listener.productDataListener.invoke(it.first, it.second)
        }
        private val bannerDataObserver = Observer<Pair<IxmeRioShortformIdentifier, String>> {
            if (it == null) return@Observer
            listener.bannerDataListener.invoke(it.first, it.second)
        }
        private val radiusObserver = Observer<Float> {
            if (it == null) return@Observer
            cardParent.setCornerRounded(it)
        }
        private val playablePositionObserver = Observer<List<Int>> { list ->
            initVideoPlayerJob?.cancel()
            // Cancels any pending run so only the latest playable list acts. Outside DETAIL_TYPE
            // the 500 ms delay means quick scrolling past a card never starts its player.
            initVideoPlayerJob = listener.owner.lifecycleScope.launch {
                // Outside the detail view, wait briefly before starting or pausing playback
                if (listener.type != IxmeRioShortform.ViewType.DETAIL_TYPE) {
                    delay(500)
                }
                // adapterPosition is read after the delay, so it is the holder's position when the
                // job runs. NO_POSITION (-1) is never in the list, so an unbound holder pauses.
                if (list.contains(adapterPosition)) {
                    initVideoPlayer()
                    playVideo()
                } else {
                    pauseVideo()
                }
            }
        }
        private val visiblePositionObserver = Observer<List<Int>> { list ->
            if (list.contains(adapterPosition)) {
                // Only the first visible position gets sound (1). Other visible cards and all
                // non-visible ones are set to 0.
                webView?.setVolume(if (adapterPosition == list.first()) 1 else 0)
                webView?.sendActiveShortsID(listener.shortsCurrentListLiveData.value, adapterPosition)
            } else {
                webView?.setVolume(0)
            }
        }
        private val commentObserver = Observer<String> {
            if (it.isEmpty()) return@Observer
            val playablePositions = listener.playablePositionLiveData.value
            if (playablePositions == null || playablePositions.contains(adapterPosition).not()) return@Observer
            webView?.sendShortsCommentInputValue(it)
        }
        private val shownCommentInputObserver = Observer<Boolean> {
            webView?.sendShortsCommentInputToggle()
            listener.enableSwipeDownListener.invoke(it.not())
            // A null comment value becomes "", which commentObserver ignores.
            commentObserver.onChanged(listener.commentValueLiveData.value ?: "")
            if (it && listener.isForeground.value == true) {
                val playablePositions = listener.playablePositionLiveData.value
                if (playablePositions != null && playablePositions.contains(adapterPosition)) {
                    // With a fixed bottom margin, the keyboard height sets the list margin.
                    // Otherwise the comment view height sets both the margin and the input height,
                    // and defaults to 0.
                    if (listener.isFixedMarginBottom) {
                        keyboardHeightObserver.onChanged(listener.keyboardHeightLiveData.value)
                    } else {
                        val height = listener.commentViewHeightLiveData.value ?: 0
                        webView?.setCommentListMarginBottom(height)
                        webView?.setCommentInputHeight(height)
                    }
                }
            }
        }
        private val keyboardHeightObserver = Observer<Int> {
            val playablePositions = listener.playablePositionLiveData.value
            if (playablePositions == null || playablePositions.contains(adapterPosition).not()) return@Observer
            webView?.setCommentListMarginBottom(it)
        }
        private val commentInputHeightObserver = Observer<Int> {
            val playablePositions = listener.playablePositionLiveData.value
            if (playablePositions == null || playablePositions.contains(adapterPosition).not()) return@Observer
            webView?.setCommentInputHeight(it)
        }
        private val configurationChangedObserver = Observer<Boolean> {
            if (it == null) return@Observer
            setResizeMode()
        }
        private val volumeMuteObserver = Observer<Boolean> {
            // Only true mutes. Both false and null set the volume to 1.
            if (it == true) {
                webView?.setVolume(0)
            } else {
                webView?.setVolume(1)
            }
        }
        private val onBackPressedObserver = Observer<Boolean> {
            if (it == null) return@Observer
            val playablePositions = listener.playablePositionLiveData.value
            if (playablePositions == null || playablePositions.contains(adapterPosition).not()) return@Observer
            webView?.onClickSystemBackButton()
        }
        private val attachedToWindowObserver = Observer<Boolean> {
            if (it == null) return@Observer
            attachedTask()
        }
        private val detachedToWindowObserver = Observer<Boolean> {
            if (it == null) return@Observer
            detachedTask()
        }
        private val isBackgroundObserver = Observer<Boolean> {
            // Cancels pending work only. Whatever is already playing is not paused here.
            initVideoPlayerJob?.cancel()
            checkedVideoDurationJob?.cancel()
        }

        private val currentVideoUrls = arrayListOf<String>()
        private var checkedVideoDurationJob: Job? = null
        private var initVideoPlayerJob: Job? = null

        init {
            // Each holder adds its own observer to the owner lifecycle. ON_START re-sends session
            // and active state, then re-evaluates playback. ON_STOP marks the card inactive and
            // pauses it. ON_DESTROY releases the player.
            listener.owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        getItem(adapterPosition)?.let { item ->
                            webView?.let { webView ->
                                if(webView.isInitialized() && webView.isActive()){
                                    // These messages are sent only to a web view that is both
                                    // initialized and active.
                                    webView.onChangedSessionInfo(getIxmerioSessionId())
                                    webView.onShortsDetailPageActive(
                                        listener.shortsCurrentListLiveData.value ?: listOf(),
                                        previousSrn,
                                        item.srn,
                                        adapterPosition
                                    )
                                }

                            }
                        }
                        playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
                    }

                    Lifecycle.Event.ON_STOP -> {
                        getItem(adapterPosition)?.let { item ->
                            webView?.let { webView ->
                                if(webView.isInitialized() && webView.isActive()){
                                    webView.onShortsDetailPageInactive(
                                        item.srn,
                                        adapterPosition
                                    )
                                }

                            }
                        }
                        // Cancel first so a delayed playablePositionObserver job cannot start
                        // playback after the pause.
                        initVideoPlayerJob?.cancel()
                        pauseVideo()
                    }

                    Lifecycle.Event.ON_DESTROY -> releaseVideo()
                    else -> {}
                }
            })
        }

        private fun attachedTask() {
            // Only positions at or past itemCount return early. NO_POSITION continues, and both
            // observers then treat the holder as not visible and not playable.
            if (adapterPosition >= itemCount && adapterPosition != RecyclerView.NO_POSITION) return

            visiblePositionObserver.onChanged(listener.visiblePositionLiveData.value)
            playablePositionObserver.onChanged(listener.playablePositionLiveData.value)
        }

        private fun detachWebViewComponent() {
            webView?.clearFocus()
        }

        private fun detachedTask() {
            // Same order as ON_STOP: drop the pending start before releasing the player.
            initVideoPlayerJob?.cancel()
            releaseVideo()
        }

        abstract fun initVideoPlayer()
        abstract fun playVideo()
        abstract fun pauseVideo()
        abstract fun releaseVideo()
        abstract fun setResizeMode()
    }
}

package cloud.ixmerio.sdk.shorts

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.shorts.R
import kotlinx.coroutines.Job

@Suppress("DEPRECATION")
class IxmeRioShortformAdapter(private val listener: IxmeRioShortformAdapterListener) :
    ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(IxmeRioShortformAdapterDiffUtil) {
    object IxmeRioShortformAdapterDiffUtil : DiffUtil.ItemCallback<IxmeRioShortformData>() {
        override fun areItemsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            // Both srn values present means identity is the srn alone, so an item whose other
            // fields change is updated in place; otherwise the whole object must be equal.
            return if (oldItem.srn != null && newItem.srn != null) {
                oldItem.srn == newItem.srn
            } else {
                oldItem == newItem
            }
        }

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * Adapter-level, so shared by every holder: it tracks the last single visible item across the
     * whole list, not per holder.
     */
    private var currentSrn: String? = null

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

    inner class EmptyViewHolder(
        itemView: View,
        private val webView: IxmeRioShortformWebView? =
            itemView.findViewById(R.id.holderShortEmptyVideoIxmeRioWebView)
    ) : RecyclerView.ViewHolder(itemView), ViewDetector, Binder {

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
                    // Set even when not visible, because the visibility observer requires
                    // isInitialized before it activates.
                    webView?.isInitialized = true
                }
            }
        }

        private val visiblePositionObserver = Observer<List<Int>> { visibleItems ->
            if (visibleItems.contains(adapterPosition).not()) {
                webView?.takeIf { it.isInitialized && it.isActive }?.let {
                    getItem(adapterPosition)?.let { item ->
                        it.onShortsDetailPageInactive(item.srn, adapterPosition)
                    } ?: return@Observer
                }
                // Cleared even when the page was never initialized, so a later single-visible
                // update can activate it again.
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

        private val onBackPressedObserver = Observer<Boolean?> {
            if (it == null) return@Observer
            // Only a holder whose position is currently playable forwards the system back press to
            // its page.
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

        init {
            listener.owner.lifecycle.addObserver(
                LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> {} // 처리 할 필요 없음
                        Lifecycle.Event.ON_DESTROY -> {} // 처리 할 필요 없음
                        // Re-sends the active state without touching isActive. ON_STOP likewise
                        // leaves isActive true, so the page that was active before stopping is the
                        // one reactivated on start.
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

        override fun onBind(data: IxmeRioShortformData) {
            showWebViewComponent(webView, data, adapterPosition)
        }

        /**
         * adapterPosition can be NO_POSITION (-1) or stale after a list update, so out-of-range
         * positions yield null instead of throwing.
         */
        private fun getItem(position: Int): IxmeRioShortformData? {
            return if (position >= 0 && position < currentList.size) {
                this@IxmeRioShortformAdapter.getItem(position)
            } else {
                null
            }
        }

        /**
         * Shifts only when the srn changes, so repeated callbacks for the same item keep the
         * earlier previousSrn. Example: current "a", item "b" gives previous "a", current "b"; a
         * second call with "b" changes nothing.
         */
        private fun savePreviousSrn() {
            val item = getItem(adapterPosition)
            if (currentSrn == null || currentSrn != item?.srn) {
                previousSrn = currentSrn
                currentSrn = item?.srn
            }
        }

        private fun attachedTask() {
            if (!(adapterPosition < itemCount || adapterPosition == RecyclerView.NO_POSITION)) return
            // Replays the latest visible positions so a reattached holder reaches the right active
            // or inactive state without waiting for the next change.
            visiblePositionObserver.onChanged(listener.visiblePositionLiveData.value)
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun detachedTask() {}

        private fun detachWebViewComponent() {
            webView?.also {
                it.clearFocus()
            }
        }

        /**
         * observeForever ignores lifecycle, so every registration here must be matched by
         * removeObserver in onViewDetachedFromWindow, or repeated attaches would stack duplicate
         * observers.
         */
        override fun onViewAttachedToWindow() {
            webView?.bridgeInterface?.clientInitializedLiveData?.observeForever(clientInitializedObserver)
            webView?.bridgeInterface?.shortsInitializedLiveData?.observeForever(shortsInitializedObserver)
            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            listener.onBackPressedLiveData.observeForever(onBackPressedObserver)
            listener.attachedToWindowLiveData.observeForever(attachedToWindowObserver)
            listener.detachedToWindowLiveData.observeForever(detachedToWindowObserver)
        }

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

    abstract inner class BaseViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), Binder, Recycler, ViewDetector {

        private val cardParent: View = itemView.findViewById(R.id.holderShortEmptyVideoIxmeRioCardParent)

        private val poster: ImageView = itemView.findViewById(R.id.holderShortEmptyVideoIxmeRioThumbnail)

        private val webView: IxmeRioShortformWebView = itemView.findViewById(R.id.holderShortEmptyVideoIxmeRioWebView)

        private var checkedVideoDurationJob: Job? = null
        private var initVideoPlayerJob: Job? = null

        private val currentVideoUrls: ArrayList<String> = ArrayList()

        /**
         * Cancels pending work so a recycled holder cannot apply results meant for its previous
         * item.
         */
        override fun onRecycled() {
            checkedVideoDurationJob?.cancel()
            initVideoPlayerJob?.cancel()
        }
    }

}

/*
 * Adapter for a swipe pager whose items hold no data, so the item count alone decides what
 * appears: position 1 is a preview, and every other position is an empty view. When the preview
 * holder attaches to the window, it registers observers on the LiveData values in `property`.
 * Those observers push start parameters, listeners, radius, mute and close-button settings into
 * its `IxmeRioPreview`, and the holder also publishes that preview through `property.preview`. On
 * detach it removes the same observers, clears `property.preview`, hides `property.parent` and
 * releases the preview. Separately, the ratio the preview reports is copied onto
 * `property.pager`'s constraint layout params.
 */
package cloud.ixmerio.sdk

import sk.com.talsavia.R

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/**
 * Both callbacks return true, so DiffUtil treats every `Unit` item as identical and a new list
 * only produces insertions or removals at the end, by count.
 */
class IxmeRioSwipePreviewPager(
    val property: IxmeRioSwipePreviewPagerProperty
) : ListAdapter<Unit, RecyclerView.ViewHolder>(
    object : DiffUtil.ItemCallback<Unit>() {
        override fun areItemsTheSame(
            oldItem: Unit,
            newItem: Unit
        ): Boolean = true

        override fun areContentsTheSame(
            oldItem: Unit,
            newItem: Unit
        ): Boolean = true
    }
) {
    companion object {
        const val TYPE_EMPTY = 0
        const val TYPE_PREVIEW = 1
    }

    // With three items, positions 0 and 2 are empty and 1 is the preview; a list of one item never
    // shows a preview.
    override fun getItemViewType(position: Int): Int = when (position) {
        1 -> TYPE_PREVIEW
        else -> TYPE_EMPTY
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PREVIEW -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_preview_wrapper_ixmerio, parent, false)
                    .let { PreviewViewHolder(it) }
            }

            else -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_empty_ixmerio, parent, false)
                    .let { EmptyViewHolder(it) }
            }
        }
    }

    // Nothing is bound here: preview state arrives through the LiveData observers registered when
    // the view attaches, not through binding.
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
    }

    // Only `PreviewViewHolder` reacts to attach and detach; empty holders need no wiring.
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is PreviewViewHolder) {
            holder.onViewAttachedToWindow()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is PreviewViewHolder) {
            holder.onViewDetachedFromWindow()
        }
    }

    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val preview: IxmeRioPreview = itemView.findViewById(R.id.preview)

        init {
            // Applies the preview's dimension ratio to the pager's constraint layout params
            preview.setOnDimensionRatioListener(object : IxmeRioPreview.OnDimensionRatioListener {
                // The ratio is applied only when the preview's context is a non-finishing Activity
                // that is also a `LifecycleOwner`; otherwise the ratio is dropped. Any exception
                // while updating the params is swallowed.
                override fun onRatio(ratio: String) {
                    (preview.context as? Activity)?.takeIf { !it.isFinishing }
                        ?.let { it as? LifecycleOwner }
                        ?.lifecycleScope
                        ?.launch {
                            try {
                                property.pager.layoutParams
                                    .let { it as? ConstraintLayout.LayoutParams }
                                    ?.apply {
                                        dimensionRatio = ratio
                                        // The params object is assigned back so the pager sees the
                                        // changed ratio; mutating it in place alone would not
                                        // request a new layout.
                                        property.pager.layoutParams = this
                                    }
                            } catch (e: Exception) {
                            }
                        }
                }
            })
        }

        /**
         * Most observers return early on null, so a null LiveData value leaves the preview's
         * previous setting unchanged.
         */
        private val lifecycleObserver = Observer<LifecycleOwner?> {
            preview.setLifecycleObserver(it ?: return@Observer)
        }

        /**
         * The preview starts only when both `shopId` and `id` are non-null; `src` may be null and
         * is passed through as is.
         */
        private val startObserver = Observer<Triple<String?, String?, String?>?> { start ->
            val (shopId, id, src) = start ?: return@Observer
            if (shopId != null && id != null) {
                preview.start(shopId, id, src)
            }
        }

        /**
         * Any non-null value, true or false alike, releases the preview.
         */
        private val releaseObserver = Observer<Boolean?> {
            it?.let {
                preview.release()
            }
        }
        private val onCampaignListenerObserver = Observer<IxmeRioPreview.OnCampaignListener?> {
            preview.setOnCampaignListener(it ?: return@Observer)
        }
        private val onBrandListenerObserver = Observer<IxmeRioPreview.OnBrandListener?> {
            preview.setOnBrandListener(it ?: return@Observer)
        }
        private val onInitializeListenerObserver = Observer<IxmeRioPreview.OnInitializeListener?> {
            preview.setOnInitializeListener(it ?: return@Observer)
        }
        private val onCloseListenerObserver = Observer<IxmeRioPreview.OnCloseListener?> {
            preview.setOnCloseListener(it ?: return@Observer)
        }
        private val onRenderedFirstFrameListenerObserver =
            Observer<IxmeRioPreview.OnRenderedFirstFrameListener?> {
                preview.setOnRenderedFirstFrameListener(it ?: return@Observer)
            }
        /**
         * Unlike its siblings, this observer passes null through, so a null value clears the click
         * listener.
         */
        private val onClickListenerObserver = Observer<View.OnClickListener?> {
            preview.setOnClickListener(it)
        }
        private val radiusObserver = Observer<Float?> {
            preview.setRadius(it ?: return@Observer)
        }

        private val isMutedObserver = Observer<Boolean?> {
            preview.setMuted(it ?: return@Observer)
        }

        private val useCloseButtonObserver = Observer<Boolean?> {
            preview.useCloseButton(it ?: return@Observer)
        }

        /**
         * `observeForever` dispatches a LiveData's current value at registration, so a newly
         * attached preview picks up state set earlier. Because `startObserver` is registered
         * before the listener observers, a stored start value reaches `preview.start` before those
         * listeners are set.
         */
        fun onViewAttachedToWindow() {
            property.preview.set(preview)
            property.startLiveData.observeForever(startObserver)
            property.lifecycleOwnerLiveData.observeForever(lifecycleObserver)
            property.releaseLiveData.observeForever(releaseObserver)
            property.onCampaignListenerLiveData.observeForever(onCampaignListenerObserver)
            property.onBrandListenerLiveData.observeForever(onBrandListenerObserver)
            property.onInitializeListenerLiveData.observeForever(onInitializeListenerObserver)
            property.onCloseListenerLiveData.observeForever(onCloseListenerObserver)
            property.onRenderedFirstFrameListenerLiveData.observeForever(
                onRenderedFirstFrameListenerObserver
            )
            property.onClickListenerLiveData.observeForever(onClickListenerObserver)
            property.radiusLiveData.observeForever(radiusObserver)
            property.isMutedLiveData().observeForever(isMutedObserver)
            property.useCloseButtonLiveData.observeForever(useCloseButtonObserver)
        }

        /**
         * Every observer registered on attach must be removed here, because `observeForever`
         * observers are otherwise kept by the LiveData after the view leaves the window.
         */
        fun onViewDetachedFromWindow() {
            property.startLiveData.removeObserver(startObserver)
            property.lifecycleOwnerLiveData.removeObserver(lifecycleObserver)
            property.releaseLiveData.removeObserver(releaseObserver)
            property.onCampaignListenerLiveData.removeObserver(onCampaignListenerObserver)
            property.onBrandListenerLiveData.removeObserver(onBrandListenerObserver)
            property.onInitializeListenerLiveData.removeObserver(onInitializeListenerObserver)
            property.onCloseListenerLiveData.removeObserver(onCloseListenerObserver)
            property.onRenderedFirstFrameListenerLiveData.removeObserver(
                onRenderedFirstFrameListenerObserver
            )
            property.onClickListenerLiveData.removeObserver(onClickListenerObserver)
            property.radiusLiveData.removeObserver(radiusObserver)
            property.isMutedLiveData().removeObserver(isMutedObserver)
            property.useCloseButtonLiveData.removeObserver(useCloseButtonObserver)
            property.preview.set(null)
            property.parent.visibility = View.GONE
            preview.release()
        }

    }
}

package cloud.ixmerio.sdk.shorts

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformDetailData

/**
 * Displays a list of shorts through DiffUtil. The listener supplies the shared LiveData that shows
 * or hides the product count badge.
 */
class IxmeRioShortformAdapter(
    private val layoutType: IxmeRioShortsPageLayoutType,
    private val listener: IxmeRioShortformAdapterListener
) :
    ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(ITEM_COMPARATOR) {

    companion object {
        private val ITEM_COMPARATOR = object: DiffUtil.ItemCallback<IxmeRioShortformData>() {
            override fun areItemsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData
            ): Boolean {
                // Items match by shortsId alone, so a refreshed list that keeps the same shorts
                // reuses their holders instead of removing and re-inserting them.
                return oldItem.sessionIds.shortsId == newItem.sessionIds.shortsId
            }

            override fun areContentsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData
            ): Boolean {
                // Contents use ==, so any field that differs triggers a rebind of that item.
                return oldItem == newItem
            }

        }
    }


    /**
     * This layout shows only the shared video, title and user views and adds no product card.
     */
    inner class VerticalType0HolderPlayer(itemView: View) : VerticalBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsVertical0VideoParent),
        itemView.findViewById(R.id.holderShortsVertical0VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsVertical0VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsVertical0VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserCount),
        itemView.findViewById(R.id.holderShortsVertical0VideoTitle),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserParent),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsVertical0VideoUserName),
    ) {

    }


    inner class VerticalType1HolderPlayer(itemView: View) : VerticalBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsVertical1VideoParent),
        itemView.findViewById(R.id.holderShortsVertical1VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsVertical1VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsVertical1VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserCount),
        itemView.findViewById(R.id.holderShortsVertical1VideoTitle),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserParent),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsVertical1VideoUserName),
    ) {
        private val productParent: View = itemView.findViewById(R.id.holderShortsVertical1VideoProductParent)
        private val productThumbnail: ImageView = itemView.findViewById(R.id.holderShortsVertical1VideoProductThumbnail)
        private val productName: TextView = itemView.findViewById(R.id.holderShortsVertical1VideoProductDescription)
        private val productDiscount: TextView = itemView.findViewById(R.id.holderShortsVertical1VideoProductDiscount)
        private val productPrice: TextView = itemView.findViewById(R.id.holderShortsVertical1VideoProductPrice)

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val detailData = data.shortsDetail
            // product is null when shortsDetail or products is null.
            val product = detailData?.products?.first()
            setCardType1View(
                product,
                productParent,
                null,
                productName,
                productDiscount,
                productPrice,
                productThumbnail,
            )
        }
    }



    inner class VerticalType2HolderPlayer(itemView: View) : VerticalBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsVertical2VideoParent),
        itemView.findViewById(R.id.holderShortsVertical2VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsVertical2VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsVertical2VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserCount),
        itemView.findViewById(R.id.holderShortsVertical2VideoTitle),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserParent),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsVertical2VideoUserName),
    ) {
        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsVertical2VideoProductThumbnail)
        private val productCount = itemView.findViewById<TextView>(R.id.holderShortsVertical2VideoProductCount)

        init {
            // 18 is converted to pixels for this device. It is applied once per holder, because
            // recycled holders keep the same thumbnail view.
            productThumbnail.setCornerRounded(
                18.toDp(itemView.context)
            )
        }

        /**
         * 보여지는 아이템 갯수 옵저버
         */
        private val visibleProductCountObserver = Observer<Boolean> {
            // The count is read from the item at the holder's current position when the value
            // changes, not from the data captured at bind time.
            val data = getItem(adapterPosition)
            val visibleCount = data?.shortsDetail?.productCount ?: 0L
            // With zero or one product the badge is never toggled here and keeps the state set
            // during bind.
            if (visibleCount <= 1) return@Observer
            productCount.visibility = if (it) View.VISIBLE else View.GONE
        }

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val detailData = data.shortsDetail
            val product = detailData?.products?.first()
            setCardType2View(
                product,
                data.shortsDetail?.productCount ?: 0L,
                productCount,
                productThumbnail,
            )
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            // observeForever has no lifecycle owner, so it stays registered until removed; it is
            // paired with the removal on detach so that only holders in the window react.
            listener.getVisibleProductCountLiveData().observeForever(visibleProductCountObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            // Without this removal the LiveData keeps a reference to the observer and, through the
            // inner class, to this holder and the adapter. Recycled holders would also keep
            // toggling the badge.
            listener.getVisibleProductCountLiveData().removeObserver(visibleProductCountObserver)
        }
    }



    inner class DetailTypeHolderPlayer(itemView: View) : BasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsDetailVideoParent),
        itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioWebView)
    ) {
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            showWebViewComponent(webView,data, adapterPosition)
        }
    }

}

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
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(
    object : DiffUtil.ItemCallback<IxmeRioShortformData>() {
        override fun areItemsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            // Identity is full equality, so any changed field makes DiffUtil treat the row as
            // removed and re-inserted rather than updated in place.
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            return oldItem == newItem
        }
    }
) {

    inner class CardType0HolderPlayer(itemView: View) : CardBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsCard0VideoParent),
        itemView.findViewById(R.id.holderShortsCard0VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsCard0VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsCard0VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsCard0VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsCard0VideoUserCount),
        itemView.findViewById(R.id.holderShortsCard0VideoTitle),
        itemView.findViewById(R.id.holderShortsCard0VideoDescription),
        itemView.findViewById(R.id.holderShortsCard0VideoUserParent),
        itemView.findViewById(R.id.holderShortsCard0VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsCard0VideoUserName),
    )

    // Same shared player views as card type 0, plus a single product panel.
    inner class CardType1HolderPlayer(itemView : View) : CardBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsCard1VideoParent),
        itemView.findViewById(R.id.holderShortsCard1VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsCard1VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsCard1VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsCard1VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsCard1VideoUserCount),
        itemView.findViewById(R.id.holderShortsCard1VideoTitle),
        itemView.findViewById(R.id.holderShortsCard1VideoDescription),
        itemView.findViewById(R.id.holderShortsCard1VideoUserParent),
        itemView.findViewById(R.id.holderShortsCard1VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsCard1VideoUserName)
    ){
        private val productParent = itemView.findViewById<View>(R.id.holderShortsCard1VideoProductParent)
        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsCard1VideoProductThumbnail)
        private val productBrand = itemView.findViewById<TextView>(R.id.holderShortsCard1VideoProductBrand)
        private val productName = itemView.findViewById<TextView>(R.id.holderShortsCard1VideoProductDescription)
        private val productDiscount = itemView.findViewById<TextView>(R.id.holderShortsCard1VideoProductDiscount)
        private val productPrice = itemView.findViewById<TextView>(R.id.holderShortsCard1VideoProductPrice)

        override fun onBind(data: IxmeRioShortformData) {
            // The shared player fields are bound first, then the product panel on top.
            super.onBind(data)
            // Only the first product is shown; it is null when there is no detail or the product
            // list is empty.
            val product = data.shortsDetail?.products?.firstOrNull()

            setCardType1View(
                product,
                productParent,
                productBrand,
                productName,
                productDiscount,
                productPrice,
                productThumbnail
            )
        }

    }

    // Same shared player views as card type 0, plus a product thumbnail and a count badge driven
    // by the listener's shared visibility.
    inner class CardType2HolderPlayer(itemView: View) : CardBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsCard2VideoParent),
        itemView.findViewById(R.id.holderShortsCard2VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsCard2VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsCard2VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsCard2VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsCard2VideoUserCount),
        itemView.findViewById(R.id.holderShortsCard2VideoTitle),
        itemView.findViewById(R.id.holderShortsCard2VideoDescription),
        itemView.findViewById(R.id.holderShortsCard2VideoUserParent),
        itemView.findViewById(R.id.holderShortsCard2VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsCard2VideoUserName)
    ){

        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsCard2VideoProductThumbnail)
        private val productCount = itemView.findViewById<TextView>(R.id.holderShortsCard2VideoProductCount)
        init {
            // The 20 dp radius is converted to pixels for this device's density once per holder,
            // not on every bind.
            productThumbnail.setCornerRounded(20.toDp(itemView.context))
        }
        // The product count badge only follows the shared visibility when there is more than one product
        private val visibleProductCountObserver = Observer<Boolean> { data ->
            val item = getItem(adapterPosition)
            // A missing detail or count counts as 0, so the badge is left as onBind set it.
            val productCount = item?.shortsDetail?.productCount ?: 0L
            if(productCount > 1L){
                // The qualifier is needed because the local productCount above shadows the view
                // field of the same name.
                this@CardType2HolderPlayer.productCount.visibility = if (data) View.VISIBLE else View.GONE
            }
        }
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val product = data.shortsDetail?.products?.firstOrNull()
            // A missing count is treated as 0 products.
            val productCount = data.shortsDetail?.productCount ?: 0L

            setCardType2View(
                product,
                productCount,
                this.productCount,
                productThumbnail
            )
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            // observeForever has no lifecycle owner, so this must stay paired with removeObserver
            // on detach, or the holder keeps receiving updates and stays referenced after it
            // leaves the window.
            listener.visibleProductCountLiveData.observeForever(visibleProductCountObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            // Removing on detach means a re-attached recycled holder registers exactly once, not
            // once per attach.
            listener.visibleProductCountLiveData.removeObserver(visibleProductCountObserver)
        }
    }

}

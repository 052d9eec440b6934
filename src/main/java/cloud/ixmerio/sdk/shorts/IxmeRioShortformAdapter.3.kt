package cloud.ixmerio.sdk.shorts

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.wordBreak
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.shorts.extension.dot

internal class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener

) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<IxmeRioShortformData>() {

    override fun areItemsTheSame(
        oldItem: IxmeRioShortformData,
        newItem: IxmeRioShortformData
    ): Boolean {
        // Items match only when equals() holds for the whole object.
        return oldItem == newItem
    }

    override fun areContentsTheSame(
        oldItem: IxmeRioShortformData,
        newItem: IxmeRioShortformData
    ): Boolean {
        // Always false, so every item that areItemsTheSame matches counts as changed and is
        // rebound on each submitList.
        return false
    }
}) {

    companion object

    abstract inner class VerticalBasePlayerViewHolder(
        itemView: View,


        cardParent: View,

        poster: ImageView,

        video: IxmeRioExoPlayer,
        youtubeView: IxmeRioShortformYoutubeView,

        private val userCountParent: View,
        private val userCount: TextView,
        private val title: TextView,
        private val userParent: View,
        private val userThumbnail: ImageView,
        private val userName: TextView
    ) : BasePlayerViewHolder(itemView, cardParent, poster, video, youtubeView) {

        init {
            // Radii are given in dp and converted to pixels for the current display density: 12dp
            // for the card, 10dp for the thumbnail.
            cardParent.setCornerRounded(12.toDp(itemView.context))
            userThumbnail.setCornerRounded(10.toDp(itemView.context))
        }

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            // A missing activity shows a count of 0 instead of leaving the previous holder's text.
            userCount.text = (data.activity?.viewCount ?: 0).dot(itemView.context)

            if (data.shortsDetail?.title.isNullOrEmpty()) {
                // INVISIBLE rather than GONE keeps the title's space in the layout, so the card
                // height stays the same with or without a title.
                title.visibility = View.INVISIBLE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }

            val imageUrl = data.shortsDetail?.brand?.imageUrl
            val requestBuilder = when(imageUrl.isNullOrEmpty()) {
                true -> {
                    // The thumbnail is hidden, but the placeholder request is still built and
                    // applied below.
                    userThumbnail.visibility = View.GONE
                    listener.requestManager
                        .load(R.drawable.ic_short_form_user_placeholder_ixmerio)
                        .g()
                }
                else -> {
                    userThumbnail.visibility = View.VISIBLE
                    listener.requestManager
                        .load(imageUrl)
                        .g()
                        .T()
                        .i(R.drawable.ic_short_form_user_placeholder_ixmerio)
                }
            }

            val name = data.shortsDetail?.brand?.name?.wordBreak()

            // The name's visibility follows the brand image URL, not the name, so a name without
            // an image is hidden.
            if(imageUrl.isNullOrEmpty()){
                userName.visibility = View.GONE
            }else{
                userName.visibility = View.VISIBLE
                userName.text = name
            }

            requestBuilder.into(userThumbnail)
            cardParent.setOnClickListener { v ->
                val sessionId = IxmeRioCommon.makeIxmerioSeesionId()
                listener.onClickListener.onClick(data,adapterPosition, sessionId)
                IxmeRioShortformDetailTypeNormalActivity.startActivity(
                    v.context,
                    settingData.toLadingData(data.shortsId, sessionId),
                    isShuffle = listener.isShuffleLiveData.value  ?: false,
                    referrer = listener.referrerLiveData.value
                )
            }
        }

        // Show or hide the overlay views following the listener's display settings
        private val visibleViewCountObserver = Observer<Boolean> { visible ->
            userCountParent.visibility = if (visible) View.VISIBLE else View.GONE
        }


        private val visibleTitleObserver = Observer<Boolean> { visible ->
            val data = getItem(adapterPosition)
            // An empty title keeps the INVISIBLE state set in onBind, so this toggle never reveals
            // an empty title view.
            if (data?.shortsDetail?.title.isNullOrEmpty()) return@Observer
            title.visibility = if (visible) View.VISIBLE else View.GONE
        }

        private val visibleBrandObserver = Observer<Boolean> { visible ->
            val data = getItem(adapterPosition)
            // Without a brand, userParent keeps whatever visibility it already has.
            if (data?.shortsDetail?.brand == null) return@Observer
            userParent.visibility = if (visible) View.VISIBLE else View.GONE
        }

        private val backgroundColorObserver = Observer<Int> { color ->
            poster.setBackgroundColor(color)
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            // observeForever has no lifecycle owner, so each observer must be removed in
            // onViewDetachedFromWindow. If the LiveData already holds a value, that value is
            // delivered at once, so the overlays pick up current settings when the view attaches.
            listener.visibleViewCountLiveData.observeForever(visibleViewCountObserver)
            listener.visibleTitleLiveData.observeForever(visibleTitleObserver)
            listener.visibleBrandLiveData.observeForever(visibleBrandObserver)
            listener.backgroundColorLiveData.observeForever(backgroundColorObserver)
        }

        /**
         * Removes the same observer instances added on attach. Otherwise recycled holders would
         * keep receiving updates.
         */
        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleViewCountLiveData.removeObserver(visibleViewCountObserver)
            listener.visibleTitleLiveData.removeObserver(visibleTitleObserver)
            listener.visibleBrandLiveData.removeObserver(visibleBrandObserver)
            listener.backgroundColorLiveData.removeObserver(backgroundColorObserver)
        }
    }

    inner class HorizontalType0HolderPlayer(itemView: View):HorizontalBasePlayerViewHolder(

        itemView,
        itemView.findViewById<View>(R.id.holderShortsHorizontal0VideoParent),

        itemView.findViewById<ImageView>(R.id.holderShortsHorizontal0VideoIxmeRioPoster),

        itemView.findViewById<IxmeRioExoPlayer>(R.id.holderShortsHorizontal0VideoIxmeRioVideo),
        itemView.findViewById<IxmeRioShortformYoutubeView>(R.id.holderShortsHorizontal0VideoIxmeRioYoutube),
        itemView.findViewById<View>(R.id.holderShortsHorizontal0VideoUserCountParent),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal0VideoUserCount),
        itemView.findViewById<ConstraintLayout>(R.id.holderShortsHorizontal0VideoDetail),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal0VideoTitle),
        itemView.findViewById<View>(R.id.holderShortsHorizontal0VideoUserParent),
        itemView.findViewById<ImageView>(R.id.holderShortsHorizontal0VideoUserThumbnail),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal0VideoUserName)
    )

    inner class HorizontalType1HolderPlayer(itemView: View):HorizontalBasePlayerViewHolder(

        itemView,
        itemView.findViewById<View>(R.id.holderShortsHorizontal1VideoParent),

        itemView.findViewById<ImageView>(R.id.holderShortsHorizontal1VideoIxmeRioPoster),

        itemView.findViewById<IxmeRioExoPlayer>(R.id.holderShortsHorizontal1VideoIxmeRioVideo),
        itemView.findViewById<IxmeRioShortformYoutubeView>(R.id.holderShortsHorizontal1VideoIxmeRioYoutube),
        itemView.findViewById<View>(R.id.holderShortsHorizontal1VideoUserCountParent),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoUserCount),
        itemView.findViewById<ConstraintLayout>(R.id.holderShortsHorizontal1VideoDetail),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoTitle),
        itemView.findViewById<View>(R.id.holderShortsHorizontal1VideoUserParent),
        itemView.findViewById<ImageView>(R.id.holderShortsHorizontal1VideoUserThumbnail),
        itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoUserName)
    ){
        // Product views exist only in the type-1 layout, so they are looked up here rather than in
        // the base holder.
        private val productParent = itemView.findViewById<View>(R.id.holderShortsHorizontal1VideoProductParent)
        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsHorizontal1VideoProductThumbnail)
        private val productName = itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoProductDescription)
        private val productDiscount = itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoProductDiscount)
        private val productPrice = itemView.findViewById<TextView>(R.id.holderShortsHorizontal1VideoProductPrice)
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            // Only the first product is shown. With no products, null is passed, and
            // setCardType1View decides how to render an empty card.
            val product = data.shortsDetail?.products?.firstOrNull()
            setCardType1View(product, productParent, null, productName, productDiscount, productPrice, productThumbnail)
        }
    }

}

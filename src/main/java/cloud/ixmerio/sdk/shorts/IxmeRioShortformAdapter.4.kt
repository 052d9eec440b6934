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

/**
 * 쇼츠 영상 목록을 표시하는 RecyclerView Adapter입니다.
 *
 * ListAdapter를 상속받아 DiffUtil을 사용한 효율적인 아이템 업데이트를 지원합니다.
 *
 * @property listener 아이템 클릭 및 LiveData를 제공하는 리스너
 * @constructor Adapter를 초기화합니다.
 *
 * @see IxmeRioShortformAdapterListener
 */
internal class IxmeRioShortformAdapter(
    val listener: IxmeRioShortformAdapterListener,
    diffCallback: DiffUtil.ItemCallback<IxmeRioShortformData>
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(diffCallback) {

    companion object

    /** 가로 레이아웃 타입 - 플레이어 */
    inner class HorizontalType2HolderPlayer(
        itemView: View,
    ) : HorizontalBasePlayerViewHolder(
        itemView,
        itemView.findViewById(R.id.holderShortsHorizontal2VideoParent),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoIxmeRioPoster),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoIxmeRioVideo),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoIxmeRioYoutube),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserCountParent),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserCount),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoDetail),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoTitle),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserParent),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserThumbnail),
        itemView.findViewById(R.id.holderShortsHorizontal2VideoUserName)
    ) {
        private val productThumbnail = itemView.findViewById<ImageView>(R.id.holderShortsHorizontal2VideoProductThumbnail)
        private val productCount = itemView.findViewById<TextView>(R.id.holderShortsHorizontal2VideoProductCount)
        /**
         * The count label is left untouched for items with zero or one product, so this toggle
         * only affects items with two or more.
         */
        private val visibleProductCountObserver = Observer<Boolean> {
            val data = getItem(adapterPosition)
            val count = data?.shortsDetail?.productCount?:0L
            if (count<=1) return@Observer
            productCount.visibility = if (it) View.VISIBLE else View.GONE
        }


        init {
            productThumbnail.setCornerRounded(toDp(18,itemView.context))
        }

        /**
         * 가로형 쇼츠 타입 2: 쇼츠 데이터를 뷰에 바인딩합니다.
         *
         * @param data 바인딩할 쇼츠 데이터
         */
        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            val detail = data.shortsDetail
            val product = detail?.products?.firstOrNull()
            val productCount = detail?.productCount?:0L
            setCardType2View(product,productCount,this.productCount,productThumbnail)

        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            // observeForever is not tied to a lifecycle, so this registration must be paired with
            // the removeObserver in onViewDetachedFromWindow, or the LiveData keeps the holder
            // alive after it leaves the screen.
            listener.visibleProductCountLiveData.observeForever(visibleProductCountObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleProductCountLiveData.removeObserver(visibleProductCountObserver)
        }
    }

    /** 가로 레이아웃 타입 - 베이스 뷰홀더 */
    internal abstract inner class HorizontalBasePlayerViewHolder(
        itemView: View,
        cardParent:View,
        poster: ImageView,
        video: IxmeRioExoPlayer,
        youtubeView: IxmeRioShortformYoutubeView,

        userCountParent: View,
        userCount: TextView,
        detailParent: ConstraintLayout,
        title: TextView,
        userParent: View,
        userThumbnail: ImageView,
        userName : TextView,
    ) : BasePlayerViewHolder(itemView, cardParent,poster, video, youtubeView) {

        private val userCountParent = userCountParent
        private val userCount = userCount
        private val detailParent = detailParent
        private val title = title
        private val userParent = userParent
        private val userThumbnail = userThumbnail
        private val userName = userName
        private val visibleViewCountObserver = Observer<Boolean> {
            userCountParent.visibility = if (it) View.VISIBLE else View.GONE
        }
        /**
         * Minimum heights of the detail area for each title/brand combination. The title-only
         * (38dp) and brand-only (24dp) values add up to the combined one (38 + 24 = 62dp).
         */
        private val heightTitleVisibleAndBrandVisible = toDp(62,itemView.context).toInt()
        private val heightTitleVisibleAndBrandGone = toDp(38,itemView.context).toInt()
        private val heightTitleGoneAndBrandVisible = toDp(24,itemView.context).toInt()
        private val heightTitleGoneAndBrandGone = 0
        /**
         * Items without a title are skipped entirely. The title and brand observers read each
         * other's current value from the listener, and an unset value counts as hidden, so both
         * arrive at the same height from the same pair of flags.
         */
        private val visibleTitleObserver = Observer<Boolean> { visibleTitle->
            val data = getItem(adapterPosition)
            val shortsTitle = data?.shortsDetail?.title
            if (shortsTitle.isNullOrEmpty()) return@Observer
            title.visibility = if (visibleTitle) View.VISIBLE else View.GONE
            val visibleBrand = listener.visibleBrandLiveData.value == true
            val height = if (visibleTitle) {
                if (visibleBrand) {
                    heightTitleVisibleAndBrandVisible
                }else{
                    heightTitleVisibleAndBrandGone
                }
            }else{
                if (visibleBrand) {
                    heightTitleGoneAndBrandVisible
                }else{
                    heightTitleGoneAndBrandGone
                }
            }
            detailParent.setMinHeight(height)
        }
        /**
         * Runs only when the item has a brand object at all, even if its image URL or name is
         * empty.
         */
        private val visibleBrandObserver = Observer<Boolean> { visibleBrand->
            val data = getItem(adapterPosition)
            val shortsBrand = data?.shortsDetail?.brand
            if (shortsBrand == null) return@Observer
            userParent.visibility = if (visibleBrand) View.VISIBLE else View.GONE
            val visibleTitle = listener.visibleTitleLiveData.value == true
            val height = if (visibleBrand) {
                if (visibleTitle) {
                    heightTitleVisibleAndBrandVisible
                }else{
                    heightTitleGoneAndBrandVisible
                }
            }else{
                if (visibleTitle) {
                    heightTitleVisibleAndBrandGone
                }else{
                    heightTitleGoneAndBrandGone
                }
            }
            detailParent.setMinHeight(height)
        }

        private val backgroundColorObserver = Observer<Int> { color ->
            poster.setBackgroundColor(color)
        }

        /**
         * Corner rounding depends only on the view, so it is applied once per holder rather than
         * on every bind.
         */
        init {
            cardParent.setCornerRounded(toDp(12,itemView.context))
            userThumbnail.setCornerRounded(toDp(10,itemView.context))
        }

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)

            val activity = data.activity
            // userCount 세팅
            run {
                // A missing activity shows as zero views.
                val userCount = activity?.viewCount?:0
                this.userCount.text = userCount.dot(itemView.context)
            }

            // title, userName과 userThumbnail 세팅
            run {
                if (data.shortsDetail?.title.isNullOrEmpty()) {
                    // INVISIBLE keeps the title's space in the layout, while the visibility
                    // observer uses GONE.
                    title.visibility = View.INVISIBLE
                }else{
                    title.visibility = View.VISIBLE
                    title.text = data.shortsDetail?.title?.wordBreak()
                }

                val brandImageUrl = data.shortsDetail?.brand?.imageUrl
                (if (brandImageUrl.isNullOrEmpty()) {
                    userThumbnail.visibility = View.GONE
                    listener.requestManager.load(R.drawable.ic_short_form_user_placeholder_ixmerio).g()
                }else{
                    userThumbnail.visibility = View.VISIBLE
                    listener.requestManager.load(brandImageUrl).g().T().i(R.drawable.ic_short_form_user_placeholder_ixmerio)
                }).into(userThumbnail)


                val brandName = data.shortsDetail?.brand?.name?.wordBreak()
                if(brandImageUrl.isNullOrEmpty()) {
                    userName.visibility = View.GONE
                }else{
                    userName.visibility = View.VISIBLE
                    userName.text = brandName
                }
            }


            // 영상 클릭 이벤트 세팅
            run {
                cardParent.setOnClickListener {
                    // A new session id is made on every click, and the same id goes to both the
                    // click callback and the detail screen so they can be matched.
                    val sessionId = IxmeRioCommon.makeIxmerioSeesionId()
                    listener.onClickListener.invoke(data,adapterPosition, sessionId)
                    // Shuffle falls back to false when it has not been set.
                    IxmeRioShortformDetailTypeNormalActivity.startActivity(it.context, settingData.toLadingData(data.shortsId,sessionId),shuffle = listener.isShuffleLiveData.value?:false,referrer = listener.referrerLiveData.value)
                }
            }
        }

        /**
         * Registering on attach and removing on detach keeps each holder subscribed only while it
         * is on screen.
         */
        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            listener.visibleViewCountLiveData.observeForever(visibleViewCountObserver)
            listener.visibleTitleLiveData.observeForever(visibleTitleObserver)
            listener.visibleBrandLiveData.observeForever(visibleBrandObserver)
            listener.backgroundColorLiveData.observeForever(backgroundColorObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleViewCountLiveData.removeObserver(visibleViewCountObserver)
            listener.visibleTitleLiveData.removeObserver(visibleTitleObserver)
            listener.visibleBrandLiveData.removeObserver(visibleBrandObserver)
            listener.backgroundColorLiveData.removeObserver(backgroundColorObserver)
        }
    }
}

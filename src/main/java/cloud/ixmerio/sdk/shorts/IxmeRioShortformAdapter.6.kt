package cloud.ixmerio.sdk.shorts

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.common.extension.wordBreak
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformActivity
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.shorts.extension.dot

class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object

    abstract inner class CardBasePlayerViewHolder(
        itemView: View,
        cardParent: View,
        poster: ImageView,
        video: IxmeRioExoPlayer,
        youtubeView: IxmeRioShortformYoutubeView,
        private val userCountParent: View,
        private val userCount: TextView,
        private val title: TextView,
        private val description: TextView,
        private val userParent: View,
        private val userThumbnail: ImageView,
        private val userName: TextView
    ) : BasePlayerViewHolder(itemView, cardParent, poster, video, youtubeView) {

        init {
            cardParent.setCornerRounded(16.toDp(itemView.context))
            userThumbnail.setCornerRounded(14.toDp(itemView.context))
        }

        /**
         * observeForever is not tied to a lifecycle. Observers are registered on attach and
         * removed on detach so a recycled or off-screen holder stops receiving updates and is not
         * kept alive by the LiveData.
         */
        private val visibleViewCountObserver = Observer<Boolean> { data ->
            userCountParent.visibility = if (data) View.VISIBLE else View.GONE
        }

        // Applied only when the bound item has a title
        private val visibleTitleObserver = Observer<Boolean> { data ->
            if (getItem(adapterPosition)?.shortsDetail?.title.isNullOrEmpty()) {
                return@Observer
            }
            title.visibility = if (data) View.VISIBLE else View.GONE
        }

        // Applied only when the bound item has a description
        private val visibleDescriptionObserver = Observer<Boolean> { data ->
            if (getItem(adapterPosition)?.shortsDetail?.description.isNullOrEmpty()) {
                return@Observer
            }
            description.visibility = if (data) View.VISIBLE else View.GONE
        }

        // Applied only when the bound item has a brand
        private val visibleBrandObserver = Observer<Boolean> { data ->
            if (getItem(adapterPosition)?.shortsDetail?.brand == null) {
                return@Observer
            }
            userParent.visibility = if (data) View.VISIBLE else View.GONE
        }

        private val backgroundColorObserver = Observer<Int> { colorInt ->
            poster.setBackgroundColor(colorInt)
        }

        override fun onBind(data: IxmeRioShortformData) {
            super.onBind(data)
            val activity: IxmeRioShortformActivity? = data.activity
            // A missing activity counts as zero views rather than hiding the counter.
            val viewCount = if (activity == null) 0 else activity.viewCount
            userCount.text = viewCount.dot(itemView.context)

            if (data.shortsDetail?.title.isNullOrEmpty()) {
                title.visibility = View.GONE
            } else {
                title.visibility = View.VISIBLE
                title.text = data.shortsDetail?.title?.wordBreak()
            }

            if (data.shortsDetail?.description.isNullOrEmpty()) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.text = data.shortsDetail?.description?.wordBreak()
            }

            userParent.visibility = if (data.shortsDetail?.brand == null) View.GONE else View.VISIBLE

            val imageUrl = data.shortsDetail?.brand?.imageUrl
            // Without an image URL the thumbnail is hidden, but the placeholder is still loaded
            // into it. This replaces any image left over from a previously bound item.
            val requestBuilder = if (imageUrl.isNullOrEmpty()) {
                userThumbnail.visibility = View.GONE
                listener.requestManager
                    .load(R.drawable.ic_short_form_user_placeholder_ixmerio)
                    .g()
            } else {
                userThumbnail.visibility = View.VISIBLE
                listener.requestManager
                    .load(imageUrl)
                    .g()
                    .T()
                    .i(R.drawable.ic_short_form_user_placeholder_ixmerio)
            }
            requestBuilder.into(userThumbnail)

            val brandName = data.shortsDetail?.brand?.name?.wordBreak()
            // Name visibility follows the image URL, not the brand name.
            if (imageUrl.isNullOrEmpty()) {
                userName.visibility = View.GONE
            } else {
                userName.visibility = View.VISIBLE
                userName.text = brandName
            }

            cardParent.setOnClickListener { view ->
                val sessionId = IxmeRioCommon.makeIxmerioSeesionId()
                listener.onClickListener.invoke(data, adapterPosition, sessionId)
                IxmeRioShortformDetailTypeNormalActivity.startActivity(
                    view.context,
                    settingData.toLadingData(data.shortsId, sessionId),
                    isShuffle = listener.isShuffleLiveData.value ?: false,
                    referrer = listener.referrerLiveData.value
                )
            }
        }

        override fun onViewAttachedToWindow() {
            super.onViewAttachedToWindow()
            // If a LiveData already holds a value, observeForever delivers it immediately. Those
            // global flags then override the visibility onBind just set.
            listener.visibleViewCountLiveData.observeForever(visibleViewCountObserver)
            listener.visibleTitleLiveData.observeForever(visibleTitleObserver)
            listener.visibleDescriptionLiveData.observeForever(visibleDescriptionObserver)
            listener.visibleBrandLiveData.observeForever(visibleBrandObserver)
            listener.backgroundColorLiveData.observeForever(backgroundColorObserver)
        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            listener.visibleViewCountLiveData.removeObserver(visibleViewCountObserver)
            listener.visibleTitleLiveData.removeObserver(visibleTitleObserver)
            listener.visibleDescriptionLiveData.removeObserver(visibleDescriptionObserver)
            listener.visibleBrandLiveData.removeObserver(visibleBrandObserver)
            listener.backgroundColorLiveData.removeObserver(backgroundColorObserver)
        }
    }
}

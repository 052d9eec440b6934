/*
 * Shows offerwall ads in a RecyclerView with one header row, the ad rows, and one footer row. The
 * header holds tag chips, a sort spinner and a total-rewards label. Picking a tag or a sort order
 * writes tagSlug, sortType or position into presenter and then calls presenter.applyFilters. Each
 * ad row binds its title, subtitle, reward and call-to-action state. When the call-to-action text
 * has a time placeholder, a one-second RxJava ticker redraws the countdown, and that ticker is
 * disposed whenever the holder is rebound or recycled.
 */
package co.vellezo.offerwall.ui.detail2

import vellezo.sdk.VellezoSdk
import sk.com.talsavia.R
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tag
import co.vellezo.offerwall.ui.base.list.DefaultOfwListFragment
import co.vellezo.offerwall.utils.ImageLoader
import co.vellezo.offerwall.utils.RewardTypes
import com.braroto.oss.barista.tabs.ANTagListView
import com.braroto.oss.barista.tabs.TabBarItem
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class AdListFragment : DefaultOfwListFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The super layout must contain R.id.adListView. The non-null assertion throws if the base
        // class returns no view.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        adListView = view.findViewById(sk.com.talsavia.R.id.adListView)

        // Both the adListView and adapter properties are set here. The header, the footer's
        // scroll-to-top button and the ad rows all read adListView and adapter later.
        adapter = AdListAdapter()
        adListView.adapter = adapter

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class AdListAdapter : AdAdapter() {
        private var tagListView: ANTagListView? = null

        /**
         * There is one header row at position 0 and one footer row at the last position. Ad
         * positions are offset by headerCount.
         */
        override var headerCount = 1
        override var footerCount = 1

        override fun update(ads: List<Ad>?, tags: List<Tag>?) {
            super.update(ads, tags)

        }

        /**
         * This maps an adapter position to an ad index by subtracting the header. If itemCount is
         * 5, positions 1 to 3 give ads 0 to 2. Any position outside the list yields null instead
         * of throwing.
         */
        fun getAdAt(position: Int) = ads?.getOrNull(position - headerCount)

        /**
         * Stopping the countdown here keeps a ticker from updating a recycled row after it is
         * reused for another ad.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            if (holder is AdViewHolder) holder.clearTimer()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The header is rebound with the current tags. Positions from itemCount - footerCount
            // onward are the footer, and nothing is bound there because the footer is static.
            if (position < headerCount) {
                if (holder is HeaderViewHolder)
                    holder.bindTags(tags)
            } else if (position < itemCount - footerCount) {
                if (holder is AdViewHolder) {
                    val ad = getAdAt(position)
                    holder.bind(ad)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder

            when (viewType) {
                headerType -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.renew_ofw_list_header, parent, false)
                    // The tag list reference is kept in the adapter. Its listeners are wired once
                    // here, when the header view is created.
                    tagListView = view.findViewById(R.id.tagListView)
                    val spinner: Spinner? = view.findViewById(R.id.btn_sort)

                    tagListView?.let { tagListView ->
                        tagListView.wrapper = view.findViewById(R.id.tagListWrapper)
                        tagListView.setTagSelectedListener(object : ANTagListView.TagSelectionListener {
                            override fun onTagDeselected(tab: TabBarItem) {}

                            override fun onTagReselected(tab: TabBarItem) {}

                            // Selecting a tag stores its slug in presenter and re-runs the
                            // filters. Deselecting or reselecting a tag does nothing.
                            override fun onTagSelected(tab: TabBarItem) {
                                presenter.tagSlug = tab.slug
                                presenter.applyFilters()
                            }

                        })
                        // The horizontal scroll offset of the tag strip is saved into
                        // presenter.position. bindTags hands that value back to the strip as
                        // selectedIdPos.
                        val scrollListener = object : ViewTreeObserver.OnScrollChangedListener {
                            override fun onScrollChanged() {
                                presenter.position = tagListView.scrollX
                            }
                        }
                        // The scroll listener is added to the window's ViewTreeObserver only while
                        // the strip is attached, and removed on detach. This stops a detached
                        // header from still receiving scroll callbacks.
                        tagListView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                            override fun onViewAttachedToWindow(v: View) {
                                v.viewTreeObserver.addOnScrollChangedListener(scrollListener)
                            }

                            override fun onViewDetachedFromWindow(v: View) {
                                v.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
                            }
                        })
                    }

                    // Set total rewards label
                    val totalRewards = presenter.filteredAds?.let {
                        // Only ads that are not completed, have status NONE or NORMAL, and have
                        // their call-to-action enabled count toward the total.
                        it.filter {
                            !it.isCompleted &&
                                    (it.adStatus == Ad.AdStatus.NONE || it.adStatus == Ad.AdStatus.NORMAL) &&
                                    it.isCallToActionEnabled
                        }.sumOf { it.accumulableReward }
                    }
                    // The label is built from the highest-priority reward type. For example, name
                    // "Cash", unit "P" and a total of 12345 give "Cash 12,345P". The name prefix
                    // is dropped when it equals the unit. bindTags sets the same label again on
                    // every header bind.
                    RewardTypes.getHighestPriority()?.let {
                        view.findViewById<TextView>(R.id.totalRewardLabel).text = String.format(
                            if (it.unit == it.name) {
                                ""
                            } else {
                                it.name
                            } + " %,d${it.unit}", totalRewards
                        )
                    }


                    if (spinner != null) {
                        // Spinner entries follow the order of Ad.SortType.values(). The selected
                        // position is turned back into a type by fromValue, so the list index and
                        // SortType.value must line up.
                        val values = Ad.SortType.values().map { it.parsedName }

                        val ad = ArrayAdapter<String>(view.context, R.layout.vellezo_spinner, values)
                        ad.setDropDownViewResource(R.layout.adsion_spinner_dropdown_item)
                        spinner.adapter = ad

                        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // A new sort order is stored in presenter, the filters are
                                // re-applied, and every row is rebound, including the header.
                                presenter.sortType = Ad.SortType.fromValue(position)
                                presenter.applyFilters()
                                notifyDataSetChanged()
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {}

                        }
                        // The spinner is preset to the sort already held by presenter, so a
                        // re-created header shows the active order.
                        spinner.setSelection(presenter.sortType.value)
                    }

                    viewHolder = HeaderViewHolder(view)
                }
                footerType -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.renew_ofw_list_footer, parent, false)

                    view.findViewById<ImageButton>(R.id.btn_top)?.let {
                        it.setOnClickListener {
                            // Scrolling to position 0 returns the list to the header.
                            adListView.smoothScrollToPosition(0)
                        }
                    }
                    viewHolder = FooterViewHolder(view)
                }
                else -> { // Get AdViewType
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.renew_ofw_list_item, parent, false)
                    viewHolder = AdViewHolder(view)
                }
            }

            return viewHolder
        }
    }

    private inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindTags(tags: List<Tag>?) {

            view ?: return

            // The header's tag strip is rebuilt from the tags list on every bind.
            itemView.findViewById<ANTagListView>(R.id.tagListView)?.let { tagListView ->
                val wrapper = tagListView.parent as View
                // The strip's parent is hidden only for a non-null empty list. A null tags value
                // leaves it visible.
                wrapper?.visibility = if (tags != null && tags.isEmpty()) View.GONE else View.VISIBLE

                // Items are cleared first so repeated binds don't duplicate chips.
                tagListView.clearItems()

                tags?.forEach { tag ->

                    val tab = TabBarItem("#" + tag.name, tag.slug)

                    // The chip whose slug matches presenter.tagSlug is marked as selected before
                    // it is added. This keeps the active filter highlighted after a rebind.
                    if (presenter.tagSlug == tag.slug && tagListView != null) {
                        tagListView.selectedItem = tab
                    }

                    tagListView.addItem(tab)
                }

                // This restores the scroll offset that the scroll listener saved into
                // presenter.position.
                tagListView.selectedIdPos = presenter.position

                // The toggle is checked to mirror presenter.isLoaded, if the strip has a toggle.
                tagListView.toggleButton?.let {
                    it.isChecked = presenter.isLoaded
                }

                tagListView.requestLayout()
            }

            // Set total rewards label
            val totalRewards = presenter.filteredAds?.let {
                it.filter {
                    !it.isCompleted &&
                            (it.adStatus == Ad.AdStatus.NONE || it.adStatus == Ad.AdStatus.NORMAL) &&
                            it.isCallToActionEnabled
                }.sumOf { it.accumulableReward }
            }
            RewardTypes.getHighestPriority()?.let {
                itemView.findViewById<TextView>(R.id.totalRewardLabel).text = String.format(
                    if (it.unit == it.name) {
                        ""
                    } else {
                        it.name
                    } + " %,d${it.unit}", totalRewards
                )
            }
        }
    }

    private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    internal inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var timer: Disposable? = null
        private var ad: Ad? = null

        fun bind(ad: Ad?) {
            // The timer is cleared before the null check, so even a null ad stops the countdown
            // left over from the holder's previous ad.
            clearTimer()
            ad ?: return

            this.ad = ad

            // Tapping a row emits its ad to adClickSubject for whoever observes clicks.
            this.itemView.setOnClickListener { adClickSubject.onNext(ad) }

            itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_title)?.let {
                // HTML in the title is parsed and then flattened to plain text, so entities are
                // decoded but styling is dropped.
                it.text = Html.fromHtml(ad.title).toString()

                if (ad.isNew) {
                    showNewMark()
                } else {
                    hideNewMark()
                }
            }

            // A non-empty subtitle2 is shown as plain text. A null or empty subtitle2 shows a
            // fixed fallback phrase instead.
            ad.subtitle2?.let { subtitle ->
                if (subtitle.isNotEmpty()) {
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_subtitle)?.let {
                        it.text = Html.fromHtml(subtitle).toString()
                    }
                } else {
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_subtitle)?.let {
                        it.text = "이벤트 참여하면"
                    }
                }
            } ?: itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_subtitle)?.let {
                it.text = "이벤트 참여하면"
            }

            ad.rewardText?.let { rewardText ->
                var types = RewardTypes.getHighestPriority()!!
                val reward = types.name

                // When the reward text starts with the top reward type's name, the name goes in
                // its own label and the remainder goes in the reward label at 16sp. For example,
                // "Cash 500" becomes "Cash" and "500". Otherwise the name label is hidden and
                // parsedRewardText is shown at 18sp.
                if (rewardText.startsWith(reward)) {
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_reward_name)?.let { it -> it.text = reward }
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_reward_name)?.let { it -> it.visibility = TextView.VISIBLE }
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_reward)?.let { it -> it.text = rewardText.removePrefix("$reward ") }
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_reward)?.let { it -> it.textSize = 16F }
                } else {
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_reward_name)?.let { it -> it.visibility = TextView.GONE }
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_reward)?.let { it -> it.text = ad.parsedRewardText }
                    itemView.findViewById<TextView>(sk.com.talsavia.R.id.lbl_reward)?.let { it -> it.textSize = 18F }
                }
            }

            // A disabled call-to-action shows the info strip with the disabled background and the
            // raw callToAction text. An enabled one hides the strip and uses the normal list
            // background.
            if (!ad.callToActionEnabled) {
                itemView.findViewById<View>(R.id.info_wrapper).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.bottom_view).setBackgroundColor(
                    resources.getColor(
                        sk.com.talsavia.R.color.colorVellezoButtonDisabled
                    )
                )

                // Incomplete ads get the clock icon and completed ones get the check icon.
                if (!ad.isCompleted) {
                    itemView.findViewById<ImageView>(R.id.info_image).setImageResource(R.drawable.renew_ic_common_ico_time)
                } else {
                    itemView.findViewById<ImageView>(R.id.info_image).setImageResource(R.drawable.renew_ic_common_ico_select)
                }

                (itemView.findViewById<View>(R.id.info_title) as TextView).text = ad.callToAction
            } else {
                itemView.findViewById<View>(R.id.bottom_view).setBackgroundColor(
                    resources.getColor(
                        sk.com.talsavia.R.color.colorVellezoOfwListItemBackgroundColor
                    )
                )
                itemView.findViewById<View>(R.id.info_wrapper).visibility = View.GONE
            }

            // Only ads with a non-zero target time and the matching placeholder in callToAction
            // get a countdown. bindCountdown runs once so the row shows the time at once, and
            // startTimer then refreshes it every second.
            if ((ad.nextParticipateAt != 0L && ad.callToAction!!.contains("{NEXT_PARTICIPATE_TIME}")) ||
                (ad.delayCompleteAt != 0L && ad.callToAction!!.contains("{DELAY_COMPLETE_TIME}"))
            ) {
                bindCountdown(ad)
                startTimer()
            }

            itemView.findViewById<ImageView>(sk.com.talsavia.R.id.thumbnail)?.let {
                // The thumbnail is loaded with the fragment's context.
                ImageLoader.loadImage(requireContext(), ad.thumbImage, it)
            }
        }

        fun clearTimer() {
            disposeTimer()
        }

        private fun showNewMark() {
            itemView.findViewById<ImageView>(sk.com.talsavia.R.id.iv_mark_new).visibility = View.VISIBLE
        }

        private fun hideNewMark() {
            itemView.findViewById<ImageView>(sk.com.talsavia.R.id.iv_mark_new).visibility = View.GONE
        }

        fun startTimer() {
            // Any running ticker is disposed first, so a holder never has two subscriptions
            // updating the same row.
            if (timer != null && !timer!!.isDisposed) {
                timer!!.dispose()
            }

            ad?.let {
                // The ticker emits every second. Each tick is delivered on the main thread, where
                // bindCountdown rewrites info_title for the ad stored in the holder.
                timer = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe { _ ->
                        bindCountdown(it)
                    }
            }
        }

        fun disposeTimer() {
            timer?.dispose()
            // The reference is set to null so a later startTimer or clearTimer finds no ticker.
            timer = null
        }

        private fun bindCountdown(ad: Ad) {
            var cta = ad.callToAction ?: ""
            var time: String? = null

            if ((ad.nextParticipateAt != 0L) && cta.contains("{NEXT_PARTICIPATE_TIME}")) {
                // The remaining time is turned into whole seconds and floored at zero, so a past
                // deadline reads 00:00:00. For example, 3,725,000 ms left gives 3725 s, shown as
                // "01:02:05". Hours are not wrapped, so 100 hours show as "100:00:00".
                var countdownTime = ((ad.nextParticipateAt - VellezoSdk.now()) / 1000).coerceAtLeast(0)

                time = String.format(
                    "%02d:%02d:%02d",
                    countdownTime / 3600,
                    (countdownTime % 3600) / 60,
                    countdownTime % 60
                )

                cta = cta.replace("{NEXT_PARTICIPATE_TIME}", time)
            } else {
                // With no target time or no placeholder, the placeholder text is removed so it
                // never shows literally.
                cta = cta.replace("{NEXT_PARTICIPATE_TIME}", "")
            }

            // If both placeholders are present, time ends up holding this second value, and only
            // that one is styled below.
            if ((ad.delayCompleteAt != 0L) && cta.contains("{DELAY_COMPLETE_TIME}")) {
                var countdownTime = ((ad.delayCompleteAt - VellezoSdk.now()) / 1000).coerceAtLeast(0)

                time = String.format(
                    "%02d:%02d:%02d",
                    countdownTime / 3600,
                    (countdownTime % 3600) / 60,
                    countdownTime % 60
                )

                cta = cta.replace("{DELAY_COMPLETE_TIME}", time)
            } else {
                cta = cta.replace("{DELAY_COMPLETE_TIME}", "")
            }

            // If no countdown was substituted, time stays null and info_title keeps the text set
            // in bind.
            time?.let { time ->
                val textView = itemView.findViewById<TextView>(sk.com.talsavia.R.id.info_title)
                val spannable = SpannableString(cta)

                // The span boundary is the first place the time string appears in the final text.
                // Text before it is the header part, and text after timeEnd gets no span here.
                var timeStart = spannable.indexOf(time)
                val timeEnd = timeStart + time.length

                // Sizes are in dp because each AbsoluteSizeSpan is built with dip set to true. The
                // header text is 18dp bold and the time is 14dp normal weight.
                val headerSize = 18 // dp
                val timeSize = 14 // dp

                // 헤더
                spannable.setSpan(
                    AbsoluteSizeSpan(headerSize, true),
                    0,
                    timeStart,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    timeStart,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )

                // 시간
                spannable.setSpan(
                    AbsoluteSizeSpan(timeSize, true),
                    timeStart,
                    timeEnd,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(Typeface.NORMAL),
                    timeStart,
                    timeEnd,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )

                // The spanned text replaces the plain callToAction that bind put in info_title.
                textView.text = spannable
            }
        }
    }
}

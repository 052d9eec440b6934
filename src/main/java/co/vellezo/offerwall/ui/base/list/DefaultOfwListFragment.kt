/*
 * Shows offerwall ads in a vertical list that has a header row of tag tabs and a sort spinner, an
 * optional footer, and item rows whose call-to-action text can count down. The presenter delivers
 * data through showAds. showAds hands it to AdAdapter and swaps in an error view when the list is
 * empty. The header controls write tag and sort choices back to the presenter and call
 * applyFilters. Item clicks go through adClickSubject, throttled to one per second, into
 * openDetail. The Rx subscriptions are created in onResume and cleared in onPause, and the
 * presenter is refreshed on resume and destroyed on pause, so those two callbacks must stay
 * paired.
 */
package co.vellezo.offerwall.ui.base.list

import vellezo.sdk.VellezoSdk
import vellezo.sdk.DeepLinkRouter
import sk.com.talsavia.R
import vellezo.sdk.SdkEventListener
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tag
import co.vellezo.offerwall.ui.BaseErrorView
import co.vellezo.offerwall.utils.VellezoLog
import co.vellezo.offerwall.utils.ImageLoader
import co.vellezo.offerwall.utils.RewardTypes
import com.braroto.oss.barista.tabs.ANTagListView
import com.braroto.oss.barista.tabs.TabBarItem
import java.util.concurrent.TimeUnit

open class DefaultOfwListFragment : BaseAdListFragment() {
  /**
   * Root of the inflated layout; showErrorView looks up backgroundView inside it to attach the
   * error view.
   */
  protected lateinit var mainView: ViewGroup
  /**
   * Only onResume and onPause check isInitialized; openDetail, the header listeners and
   * showErrorView use it directly.
   */
  override lateinit var presenter: AdListPresenter

  protected lateinit var adListView: RecyclerView

  /**
   * Created in onCreateView and nullable, so every use goes through a safe call.
   */
  var adapter: AdAdapter? = null

  /**
   * Item rows push their ad here on click; nothing reaches openDetail unless the observeAdClicks
   * subscription is live, i.e. between onResume and onPause.
   */
  protected val adClickSubject = io.reactivex.subjects.PublishSubject.create<Ad>()
  private val tickSubject = io.reactivex.subjects.PublishSubject.create<Long>()
  /**
   * Cleared rather than disposed in onPause, so the same container can accept the new
   * subscriptions made on the next onResume.
   */
  private val disposables = io.reactivex.disposables.CompositeDisposable()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.vellezo_fragment_ofw_list, container, false)
    mainView = view as ViewGroup
    adListView = view.findViewById(R.id.adListView)
    adListView.layoutManager = object : LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false) {
      override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        // Smooth scrolling at 10 ms per inch
        val millisecondsPerInch = 10f
        val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(recyclerView?.context) {
          override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            // Speed is milliseconds per pixel. At 480 dpi, 10 / 480 ≈ 0.021 ms per pixel, so a
            // 1000 px scroll takes about 21 ms.
            return millisecondsPerInch / displayMetrics.densityDpi
          }
        }
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
      }
    }
    // Reports the visible ads once scrolling stops
    adListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          // Posting defers the check to after the current layout pass, so the first and last
          // visible positions reflect where the list came to rest.
          recyclerView.post { reportVisibleAds() }
        }
      }
    })
    adapter = AdAdapter()
    adListView.adapter = adapter
    return view
  }

  public override fun onResume() {
    super.onResume()
    VellezoSdk.tracker.start()
    if (::presenter.isInitialized) {
      presenter.refresh()
    }
    // Both subscriptions are rebuilt on every resume; onPause clears them, which keeps a single
    // copy as long as resume and pause alternate.
    observeAdClicks()
    observeSdkReady()
  }

  private fun observeSdkReady() {
    val subscription = tickSubject
        .throttleFirst(1, TimeUnit.SECONDS, io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(io.reactivex.functions.Consumer<Long> {
            // With an initialized SDK the browser opens at once. Otherwise the app's listener is
            // asked for a uid, and the browser opens once login is reported. If
            // VellezoSdk.listener is null, the tick does nothing.
            if (VellezoSdk.getInitializedInstance() != null) {
                VellezoSdk.openInAppBrowser()
            } else {
                val listener = VellezoSdk.listener
                if (listener != null) {
                    VellezoSdk.setLoginListener(object : SdkEventListener {
                      override fun onEvent() {
                        // The login listener removes itself before opening, so a later login event
                        // does not open the browser a second time.
                        VellezoSdk.setLoginListener(null)
                        VellezoSdk.openInAppBrowser()
                      }
                    })
                    listener.requestUid(requireActivity())
                }
            }
        })
    disposables.add(subscription)
  }

  open fun observeAdClicks() {
    val subscription = adClickSubject
        .throttleFirst(1, TimeUnit.SECONDS, io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(io.reactivex.functions.Consumer<Ad> { ad ->
            openDetail(ad.viewUrl, ad.titleBar)
        })
    disposables.add(subscription)
  }

  open fun openDetail(viewUrl: String?, titleBar: String?) {
    context?.let {
      // Records the current tab and tag slugs with the tracker before the detail screen is
      // launched.
      VellezoSdk.tracker.setTab(presenter.tabSlug, presenter.tagSlug)
      var intent = DeepLinkRouter.createIntent(it, Uri.parse(viewUrl))
      // When DeepLinkRouter returns no intent, a generic ACTION_VIEW intent on the same URI is
      // used instead, so the system picks the handler.
      if (intent == null) {
        intent = Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl))
      }
      intent.putExtra("title", titleBar)
      try {
        startActivity(intent)
      } catch (e: ActivityNotFoundException) {
        VellezoLog.error("Failed to open detail page")
        e.printStackTrace()
      }
    }
  }

  override fun onPause() {
    super.onPause()
    if (::presenter.isInitialized) {
      // The presenter is destroyed here but not recreated; onResume only calls refresh on the same
      // instance.
      presenter.destroy()
    }
    disposables.clear()
  }

  override fun onDestroyView() {
    // Detaching the adapter lets the RecyclerView release its holders before the fragment's view
    // hierarchy is torn down.
    adListView.adapter = null
    super.onDestroyView()
  }

  /**
   * Walks from the first to the last visible position and passes each non-null ad to
   * presenter.onAdClicked. getAd subtracts headerCount, so the header position (index −1) and
   * footer positions yield null and are skipped. Example: visible 0..3 with one header reports ads
   * 0, 1 and 2.
   */
  open fun reportVisibleAds() {
    // Any exception is swallowed, including access to adListView or presenter before they are
    // initialized.
    try {
      if (adListView.childCount > 0) {
        val manager = adListView.layoutManager as LinearLayoutManager?
        var first = manager!!.findFirstVisibleItemPosition()
        val end = manager.findLastVisibleItemPosition()
        while (first <= end) {
          val ad = adapter?.getAd(first)
          if (ad != null) {
            presenter.onAdClicked(ad)
          }
          first++
        }
      }
    } catch (ignored: Exception) {
    }
  }

  override fun setUserVisibleHint(value: Boolean) {
    super.setUserVisibleHint(value)
    // Reports only when the fragment becomes visible while already resumed; showAds covers the
    // case where data arrives while it is visible.
    if (value && isResumed) {
      reportVisibleAds()
    }
  }

  /**
   * Only created when footerCount > 0, because getItemViewType needs position >= itemCount -
   * footerCount to pick the footer type.
   */
  private inner class FooterViewHolder internal constructor(view: View) :
      RecyclerView.ViewHolder(view) {

    init {
      val description = itemView.findViewById<TextView>(R.id.tv_description)
      // The footer shows VellezoSdk.supportLabel and is bound once, at creation.
      description.text = VellezoSdk.supportLabel
    }
  }

  private inner class HeaderViewHolder internal constructor(view: View) :
      RecyclerView.ViewHolder(view) {

    fun bindHeader() {
      // The holder's constructor parameter is not a property, so this is the fragment's root view.
      // The lookups therefore search the whole fragment hierarchy, which contains the header once
      // it is attached to the list.
      val view = view
      if (view != null) {
        val tagList = view.findViewById<ANTagListView?>(R.id.tagListView)
        // Tabs are cleared and rebuilt from presenter.tags; the tab whose slug equals
        // presenter.tagSlug becomes the selected one.
        tagList?.clearItems()
        if (presenter.tags != null) {
          for (tag in presenter.tags!!) {
            val tab = TabBarItem(tag.name, tag.slug)
            if (presenter.tagSlug == tag.slug) {
              tagList?.selectedItem = tab
            }
            tagList?.addItem(tab)
          }
        }
        val toggleButton = tagList?.toggleButton
        // The tag list's toggle mirrors presenter.isLoaded.
        toggleButton?.isChecked = presenter.isLoaded
        val btnSort = view.findViewById<Spinner?>(R.id.btn_sort)
        // Spinner positions come from SortType.values() in onCreateViewHolder, and onItemSelected
        // maps a position back with fromValue, so value is used as the position in both
        // directions.
        btnSort?.setSelection(presenter.sortType.value)
      }
    }
  }

  /**
   * One ad row. It keeps the bound ad and a per-row countdown subscription so that recycling can
   * stop the ticking.
   */
  private inner class ItemViewHolder internal constructor(view: View) :
      RecyclerView.ViewHolder(view) {

    private var countdown: io.reactivex.disposables.Disposable? = null
    private var ad: Ad? = null

    fun bind(ad: Ad?) {
      // reset runs first so a recycled row drops its previous text, image, new-mark and running
      // countdown; a null ad leaves the row blank.
      reset()
      if (ad != null) {
        this.ad = ad
        itemView.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View) {
            adClickSubject.onNext(ad)
          }
        })

        itemView.findViewById<TextView?>(R.id.lbl_title)?.let{
          // Html.fromHtml renders markup in the title; the new-mark is shown only when the title
          // view exists.
          it.text = Html.fromHtml(ad.title)
          if (ad.isNew) {
            showNewMark()
          } else {
            hideNewMark()
          }
        }
        // The subtitle is written only when non-null, because reset has already blanked it.
        ad.subtitle?.let{ subtitle ->
          itemView.findViewById<TextView?>(R.id.lbl_subtitle)?.let{
            it.text = Html.fromHtml(subtitle)
          }
        }

        // The reward type is looked up but not shown
        val type = RewardTypes.findById(ad.rewardTypeId)
        type?.let {
          type.name
        }

        itemView.findViewById<Button?>(R.id.btn_call_to_action)?.let {
          it.text = ad.callToAction
          // Only the button's background and text color change with callToActionEnabled.
          if (!ad.callToActionEnabled) {
              it.setBackgroundResource(R.drawable.vellezo_ofw_default_base_button_disable)
              it.setTextColor(resources.getColor(R.color.colorVellezoButtonDisableText))
          } else {
            it.setBackgroundResource(R.drawable.vellezo_ofw_default_base_button_enable)
            it.setTextColor(resources.getColor(R.color.colorVellezoButtonEnableText))
          }
          it.setTypeface(Typeface.DEFAULT_BOLD)
          // A countdown starts only when the timestamp is non-zero and the text holds the matching
          // placeholder; the next-participate case is checked first. bindCta fills the text
          // immediately, and startCountdown refreshes it each second.
          if (ad.nextParticipateAt != 0L && ad.callToAction!!.contains("{NEXT_PARTICIPATE_TIME}")) {
            it.setTypeface(Typeface.DEFAULT)
            bindCta(ad)
            startCountdown()
          } else if (ad.delayCompleteAt != 0L && ad.callToAction!!.contains("{DELAY_COMPLETE_TIME}")) {
            it.setTypeface(Typeface.DEFAULT)
            bindCta(ad)
            startCountdown()
          }
        }

        itemView.findViewById<ImageView?>(R.id.thumbnail)?.let{
          val context = context!!
          ImageLoader.loadImage(context, ad.thumbImage, it)
        }
      }
    }

    /**
     * Clears the row's visible state and stops its countdown; bind calls it before every rebind.
     */
    fun reset() {
      stopCountdown()
      itemView.findViewById<TextView?>(R.id.lbl_title)?.text = ""
      itemView.findViewById<TextView?>(R.id.lbl_subtitle)?.text = ""
      itemView.findViewById<ImageView?>(R.id.thumbnail)?.setImageResource(android.R.color.transparent)
      hideNewMark()
    }

    private fun showNewMark() {
      itemView.findViewById<ImageView>(R.id.iv_mark_new).visibility = View.VISIBLE
    }

    private fun hideNewMark() {
      itemView.findViewById<ImageView>(R.id.iv_mark_new).visibility = View.GONE
    }


    /**
     * Replaces each placeholder with HH:MM:SS computed from the remaining seconds. Example: 3725 s
     * gives 01:02:05. If both placeholders apply, both are replaced, and countdown holds the
     * second value, which then receives the spans.
     */
    private fun bindCta(ad: Ad) {
      val button = itemView.findViewById<Button>(R.id.btn_call_to_action)
      if (button != null) {
        var callToAction = ad.callToAction!!
        var countdown: String? = null

        if (ad.nextParticipateAt != 0L && callToAction.contains("{NEXT_PARTICIPATE_TIME}")) {
          // Integer division truncates milliseconds to whole seconds; a past deadline is clamped
          // to 0 and shows 00:00:00.
          var remain = ((ad.nextParticipateAt - VellezoSdk.now()) / 1000)
          if (remain < 0) {
            remain = 0
          }

          countdown = String.format("%02d:%02d:%02d", remain / 3600, remain % 3600 / 60,
              remain % 60)
          callToAction = callToAction.replace("{NEXT_PARTICIPATE_TIME}", countdown)
        }

        if (ad.delayCompleteAt != 0L && callToAction.contains("{DELAY_COMPLETE_TIME}")) {
          var remain = (ad.delayCompleteAt - VellezoSdk.now()) / 1000
          if (remain < 0) {
            remain = 0
          }

          countdown = String.format("%02d:%02d:%02d", remain / 3600, remain % 3600 / 60,
              remain % 60)
          callToAction = callToAction.replace("{DELAY_COMPLETE_TIME}", countdown)
        }

        // The text before the countdown is set to 14sp bold, and the countdown itself to 12sp
        // normal. indexOf finds the first occurrence, so with "Wait 00:10:00" the span boundaries
        // are 0–5 and 5–13. Text after the countdown gets no size span.
        if (countdown != null) {
          val spannable = SpannableString(callToAction)

          val typefaceBold = StyleSpan(android.graphics.Typeface.BOLD)
          val typefaceNormal = StyleSpan(android.graphics.Typeface.NORMAL)
          spannable.setSpan(AbsoluteSizeSpan(14, true), 0, spannable.indexOf(countdown)
              , Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
          spannable.setSpan(typefaceBold, 0, spannable.indexOf(countdown)
              , Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
          spannable.setSpan(AbsoluteSizeSpan(12, true)
              , spannable.indexOf(countdown), spannable.indexOf(countdown) + countdown.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
          spannable.setSpan(typefaceNormal, spannable.indexOf(countdown),
              spannable.indexOf(countdown) + countdown.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
          button.text = spannable
        }
      }
    }

    fun startCountdown() {
      // Any previous interval is disposed, so a row never runs two tickers.
      if (countdown != null && !countdown!!.isDisposed) {
        countdown!!.dispose()
      }
      val item = ad
      // Requires bind to have set ad first; without it no ticker starts.
      if (item != null) {
        // Each tick re-renders with the ad captured at start, recomputing the remaining time from
        // VellezoSdk.now().
        countdown = io.reactivex.Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
            .subscribe(object : io.reactivex.functions.Consumer<Long> {
              override fun accept(tick: Long?) {
                bindCta(item)
              }
            })
      }
    }

    /**
     * Called from reset and from onViewRecycled, so rows scrolled off screen stop rebinding their
     * button.
     */
    fun stopCountdown() {
      if (countdown != null) {
        countdown!!.dispose()
      }
      countdown = null
    }

  }

  /**
   * An empty list shows the error view. A null list does not, because null?.isEmpty() == true is
   * false, so removeErrorView runs instead.
   */
  public override fun showAds(ads: List<Ad>?, tags: List<Tag>?) {
    adapter?.update(ads,tags)
    if (adapter?.ads?.isEmpty() == true) {
      showErrorView()
    } else {
      removeErrorView()
    }
    if (userVisibleHint) {
      reportVisibleAds()
    }
  }

  open fun removeErrorView() {
    if (errorView != null) {
      (errorView!!.parent as ViewGroup).removeView(errorView)
    }
    errorView = null
  }

  private var errorView: BaseErrorView? = null

  open fun onAdsEmpty() {
  }

  /**
   * Builds the error view reflectively through a (Context) constructor of
   * VellezoSdk.errorViewClass; Retry calls presenter.loadAds. Any previous error view is removed
   * first, so at most one is attached.
   */
  open fun showErrorView() {
    try {
      removeErrorView()

      val context = context
      if (context != null) {
        errorView =
            (VellezoSdk.errorViewClass.getDeclaredConstructor(Context::class.java).newInstance(context) as BaseErrorView).apply {
              setOnRetryListener(object : BaseErrorView.OnRetryListener {
                override fun onRetry() {
                  presenter.loadAds()
                }
              })
            }

        mainView.findViewById<ViewGroup>(R.id.backgroundView)?.addView(errorView!!)
      }
    }
    catch (t: Throwable) {
      throw t
    }
  }

  /**
   * Position layout: headerCount header rows, then one row per ad, then footerCount footer rows.
   */
  open inner class AdAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    open var ads: List<Ad>? = null
    open var tags: List<Tag>? = null
    /**
     * View-type ids that getItemViewType returns and onCreateViewHolder switches on.
     */
    protected var headerType = 0
    protected val footerType = 1
    private val itemType = 2

    /**
     * Defaults give one header and no footer; subclasses may override either count.
     */
    open var headerCount = 1
    open var footerCount = 0


    private var headerView: View? = null

    open fun update(ads: List<Ad>?, tags: List<Tag>?) {
      this.ads = ads
      this.tags = tags
      notifyDataSetChanged()
    }

    /**
     * Converts a list position to an ad index. With one header, position 1 gives ad 0; positions
     * outside the list give null.
     */
    fun getAd(position: Int): Ad? {
      val i = position - headerCount

      if (ads == null) return null
      val ad = ads?.getOrNull(i) ?: return null

      return ad
    }

    /**
     * With 5 ads the count is 5 + 1 + 0 = 6. With no ads but non-empty tags, only the header
     * shows, so a different tag can still be chosen. With neither, the count is 0.
     */
    override fun getItemCount(): Int {
      var count = ads?.count() ?: 0
      if (count > 0) {
        count += headerCount + footerCount
      } else if (tags.isNullOrEmpty() == false) {
        count = headerCount
      }
      return count
    }

    override fun getItemViewType(position: Int): Int {
      return when {
        // With 6 items and no footer, position 0 is the header and positions 1 to 5 are items; the
        // footer branch never matches when footerCount is 0.
        position < headerCount -> headerType
        position >= itemCount - footerCount -> footerType
        else -> itemType
      }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
      super.onViewRecycled(holder)
      if (holder is ItemViewHolder) {
        // Stops the ticker when a row leaves the screen, so it no longer updates a reused view.
        holder.stopCountdown()
      }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      if (holder is HeaderViewHolder) {
        holder.bindHeader()
      } else if (holder is ItemViewHolder) {
        // Item rows read the ad at position - 1, which matches the single default header row.
        val item = ads?.getOrNull(position - 1)
        holder.bind(item)
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return when(viewType) {
        headerType -> {
          // Each header holder inflates a fresh layout and wires the tag and sort listeners once;
          // later rebinds go through bindHeader.
          val headerView = this@DefaultOfwListFragment.layoutInflater.inflate(R.layout.vellezo_ofw_listview_header, parent, false)
          headerView.findViewById<ANTagListView?>(R.id.tagListView)?.let {
            it.clearItems()
            presenter.tags?.forEach { tag ->
              val tab = TabBarItem(tag.name, tag.slug)
              if (presenter.tagSlug == tag.slug) {
                headerView.findViewById<ANTagListView?>(R.id.tagListView)?.selectedItem = tab
              }
              headerView.findViewById<ANTagListView?>(R.id.tagListView)?.addItem(tab)
            }

            it.setTagSelectedListener(object : ANTagListView.TagSelectionListener{
              override fun onTagReselected(tab: TabBarItem) {
              }

              override fun onTagSelected(tab: TabBarItem) {
                // Selecting a tag stores its slug on the presenter and re-filters.
                presenter.tagSlug = tab.slug
                presenter.applyFilters()
              }

              override fun onTagDeselected(tab: TabBarItem) {
              }
            })
          }
          // Spinner entries follow SortType.values() order; onItemSelected turns the chosen
          // position back into a SortType.
          val items = Ad.SortType.values().map { it.parsedName }
          val spinnerAdapter = ArrayAdapter<String>(headerView.context, R.layout.vellezo_spinner, items).apply {
            setDropDownViewResource(R.layout.adsion_spinner_dropdown_item)
          }

          headerView.findViewById<Spinner?>(R.id.btn_sort)?.let{
            it.adapter = spinnerAdapter
            it.setSelection(presenter.sortType.value)
            it.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
              override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.sortType = Ad.SortType.fromValue(position)
                presenter.applyFilters()
              }

              override fun onNothingSelected(adapterView: AdapterView<*>?) {
              }

            }
          }


          // The tags are cleared and filled a second time after the listener is attached, and the
          // spinner selection is set again, so the header starts from the presenter's current tag
          // and sort.
          headerView.findViewById<ANTagListView?>(R.id.tagListView)?.let {
            it.clearItems()
            presenter.tags?.forEach { tag ->
              val tab = TabBarItem(tag.name, tag.slug)
              if (presenter.tagSlug == tag.slug) {
                headerView.findViewById<ANTagListView?>(R.id.tagListView)?.selectedItem = tab
              }
              headerView.findViewById<ANTagListView?>(R.id.tagListView)?.addItem(tab)
            }
          }
          headerView.findViewById<Spinner?>(R.id.btn_sort)?.setSelection(presenter.sortType.value)
          // Keeps the most recently created header view in the adapter.
          this.headerView = headerView
          HeaderViewHolder(this.headerView!!)
        }
        footerType -> {
          val view: View =
              LayoutInflater.from(parent.context).inflate(R.layout.offerwall_listview_footer, parent, false)
          FooterViewHolder(view)
        }
        else -> {
          val view: View = LayoutInflater.from(parent.context).inflate(R.layout.offerwall_list_item, parent, false)
          ItemViewHolder(view)
        }
      }
    }
  }

}

/*
 * Hosts a ViewPager of per-tab pages and a tab bar that follow each other both ways: a swipe
 * selects the tab, and a tab tap jumps the pager without animation. showTabs fills the bar and
 * sets the adapter's tab list, but the page fragments themselves come from the presenter by
 * position. Errors and prepare screens are drawn as overlays in parent views instead of inside the
 * pager. Each resume refreshes the presenter and resubscribes to timerSubject, whose emissions
 * open the in-app browser or first ask for a uid. onCreateView must run before showTabs or
 * showTab, since both use its lateinit views.
 */
package co.vellezo.offerwall.ui.adlist

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import vellezo.sdk.SdkEventListener
import vellezo.sdk.VellezoSdk
import sk.com.talsavia.R
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tab
import co.vellezo.offerwall.ui.BasePrepareView
import co.vellezo.offerwall.ui.DefaultPrepareView
import co.vellezo.offerwall.ui.ErrorView
import co.vellezo.offerwall.utils.VellezoLog
import co.vellezo.offerwall.utils.RewardTypes
import com.braroto.oss.barista.tabs.ANTabBar
import com.braroto.oss.barista.tabs.TagData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

open class TabPagerFragment: AdListFragment() {
    override lateinit var presenter: AdListPresenter

    protected lateinit var pagerAdapter: TabPagerAdapter

    protected lateinit var viewPager: ViewPager
    protected lateinit var tabBar: ANTabBar

    /**
     * Only setLoading writes this flag, and showTab ignores calls while it is true.
     */
    private var preparing: Boolean = false
    private var errorView: ErrorView? = null
    /**
     * Every emission here goes through the throttled handler built in startTimer, so at most one
     * emission per second acts.
     */
    protected val timerSubject: PublishSubject<Long> = PublishSubject.create()
    /**
     * startTimer clears this container, and onDestroy disposes it.
     */
    private val disposables = CompositeDisposable()

    override fun setLoading(loading: Boolean) {
        preparing = loading
    }

    open fun isPreparing(): Boolean {
        return preparing
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  {
        val view = inflater.inflate(R.layout.vellezo_fragment_ofw_list_pager, container, false) as ViewGroup

        // Set up tabs adapter and view pager
        viewPager = view.findViewById(R.id.pager)
        // childFragmentManager makes this fragment own the page fragments.
        pagerAdapter = TabPagerAdapter(childFragmentManager)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            override fun onPageScrollStateChanged(p0: Int) {

            }

            // Keeps the tab bar's selection on the page the user swiped to.
            override fun onPageSelected(position: Int) {
                tabBar.selectedItem = tabBar.getTab(position)
            }

        })

        // tabs config
        tabBar = view.findViewById(R.id.tabBar)
        tabBar.setTabListener(object : ANTabBar.TabSelectionListener {
            override fun onTabReselected(tagData: TagData) {
            }

            override fun onTabSelected(tab: TagData) {
                val index = tabBar.indexOfTab(tab)
                // Passing false jumps straight to the tapped page with no scroll animation.
                viewPager.setCurrentItem(index, false)
            }

            override fun onTabUnselected(tab: TagData) {
            }
        })
        tabBar.bindViewPager(viewPager)

        return view
    }

    override fun showAds(ads: List<Ad>) {
    }

    /**
     * Only the error overlay is removed; showAds does nothing, so no ad views are tracked here.
     */
    override fun clearAds() {
        errorView?.apply {
            val parent: ViewGroup = parent as ViewGroup
            parent.removeView(this)
        }

        errorView = null
    }

    override fun showError() {
        // Clearing first keeps at most one error overlay attached.
        clearAds()

        context?.apply {
            // The class is built by reflection, so it needs a constructor taking only a Context
            // and must be an ErrorView, or this line throws.
            errorView = VellezoSdk.itemViewClass.getDeclaredConstructor(Context::class.java).newInstance(this) as ErrorView
            errorView?.setOnRetryListener(object: ErrorView.ErrorRetryListener {
                override fun onRetry() {
                    VellezoLog.d("retry ")

                    presenter.loadAds()
                }
            })

            // The overlay goes into the parent of this fragment's view, beside the pager rather
            // than inside it.
            val group = view?.parent as ViewGroup
            group.addView(errorView)
        }

    }

    /**
     * For example, tabs a, b, c with tabSlug "b" select b and move the pager to page 1; with no
     * match it stays on page 0, and with duplicate slugs the last match wins.
     */
    override fun showTabs(tabs: List<Tab>?, tabSlug: String) {
        var tabIndex = 0

        tabs?.apply {
            this.forEachIndexed { index, it ->
                val tagData = TagData(it.name, it.slug)
                if (it.slug == tabSlug) {
                    tabBar.selectedItem = tagData
                    tabIndex = index
                }

                tabBar.addTab(tagData)
            }
        }

        // With null tabs the adapter reports zero pages, and the pager is still set to item 0.
        pagerAdapter.setTabs(tabs)
        viewPager.setCurrentItem(tabIndex, false)
    }

    /**
     * The point value is shown together with the highest-priority reward type's name and unit,
     * which are null when there is none.
     */
    override fun showTab(point: Int) {
        if (isPreparing())
            return

        setLoading(true)

        context?.apply {
            val prepareViewClass = VellezoSdk.titleProvider.prepareViewClass
            val prepareView = prepareViewClass.getDeclaredConstructor(Context::class.java).newInstance(this) as BasePrepareView
            activityRootView.addView(prepareView)

            val highestRewardType = RewardTypes.getHighestPriority()
            prepareView.bindReward(highestRewardType?.name, highestRewardType?.unit, point)

            // Only DefaultPrepareView has its own animation to start.
            if (prepareView is DefaultPrepareView) {
                prepareView.startAnimation()
            }

            // Alpha starts at 0, then rises to 1 over 400 ms after a 50 ms delay, with an
            // accelerate curve.
            prepareView.alpha = 0.0f
            prepareView.animate()
                .setInterpolator(AccelerateInterpolator())
                .alpha(1.0f)
                .setStartDelay(50)
                .setDuration(400)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        presenter.destroy()
        // Once disposed, the container cannot be reused; it disposes anything added to it later.
        disposables.dispose()
    }

    /**
     * Every resume refreshes the presenter and replaces the timer subscription. It is disposed in
     * onDestroy.
     */
    override fun onResume() {
        super.onResume()

        presenter.refresh()

        startTimer()
    }

    private fun startTimer() {
        // Clearing rather than disposing keeps the container usable, so repeated resumes hold one
        // subscription.
        disposables.clear()
        // throttleFirst passes the first emission in each one-second window, so emissions at 0,
        // 300 and 1200 ms let through only 0 and 1200.
        val disposable = timerSubject.throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (VellezoSdk.getUid() != null) {
                        VellezoSdk.openInAppBrowser()
                    } else {
                        val listener = VellezoSdk.listener
                        if (listener != null) {
                            // This one-shot listener removes itself before opening the browser, so
                            // later login events don't reopen it; with no SDK listener the
                            // emission does nothing.
                            VellezoSdk.setLoginListener(object: SdkEventListener {
                                override fun onEvent() {
                                    VellezoSdk.setLoginListener(null)

                                    VellezoSdk.openInAppBrowser()
                                }

                            })

                            // requireActivity throws if the fragment is not attached when the
                            // throttled emission arrives.
                            listener.requestUid(requireActivity())
                        }
                    }
                }
            )

        disposables.add(disposable)
    }

    /**
     * An inner class, so getItem can reach the fragment's presenter; the state adapter destroys
     * off-screen page fragments and keeps their saved state.
     */
    open inner class TabPagerAdapter(fm: androidx.fragment.app.FragmentManager)
        : androidx.fragment.app.FragmentStatePagerAdapter(fm) {

        private var tabs: List<Tab>? = null

        override fun getItem(position: Int): Fragment {
            return presenter.getFragment(position)
        }

        override fun getCount(): Int {
            return tabs?.size ?: 0
        }

        fun setTabs(tabs: List<Tab>?) {
            this.tabs = tabs

            // Makes the pager ask for the new count.
            notifyDataSetChanged()
        }
    }
}

/*
 * Drives the tabbed ad list. loadAds fetches ads and tabs from the repository, updates the view,
 * and then reloads every child tab presenter created so far. getFragment builds one list fragment
 * and presenter per tab position on first request and caches both, so tabs must be loaded before
 * it is called. Visible ads are gathered into a deduplicated map and sent as one impression batch
 * on destroy. refresh reloads unless the last load failed, and it registers a receiver that
 * reloads on each postback broadcast.
 */
package co.vellezo.offerwall.ui.adlist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import vellezo.sdk.VellezoSdk
import co.vellezo.offerwall.api.AdRepository as VellezoApi

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tab
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.AdRepository
import co.vellezo.offerwall.ui.base.list.BaseAdListFragment as ListFragment
import co.vellezo.offerwall.ui.base.list.AdListPresenterImpl as ListPresenterImpl
import co.vellezo.offerwall.utils.VellezoLog

import org.json.JSONObject

class AdListPresenterImpl(
        private val repository: AdRepository,
        val adListView: AdListFragment,
        private val context: Context
) : AdListPresenter {

    /**
     * Child presenters by tab position, filled only by getFragment; a successful loadAds reloads
     * each of them.
     */
    val fragmentPresenters = hashMapOf<Int, ListPresenterImpl>()
    private val fragmentCache = hashMapOf<Int, ListFragment>()
    /**
     * Every assignment, including null, redraws the tabs at once with the current selectedTabSlug.
     */
    var tabs: List<Tab>? = null
        set(value) {
            field = value
            adListView.showTabs(value, selectedTabSlug)
        }
    /**
     * Keyed by tab, tag and ad id, so the same ad seen again under the same tab and tag is
     * recorded only once.
     */
    private var visibleItems = hashMapOf<String, JSONObject>()

    private val postbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadAds()
        }
    }

    var selectedTabSlug = "all"

    var pendingSlug: String? = null
    private var rewardShown = false

    /**
     * Binds itself as the view's presenter at construction.
     */
    init {
        adListView.presenter = this
    }

    fun flushVisibleItems() {
        // The map is copied and then cleared before sending, so items added after this call go
        // into the next batch. An empty map sends nothing, and the send's result and errors are
        // ignored.
        val list = visibleItems.values.toList()
        visibleItems.clear()

        if (list.isNotEmpty()) {
            VellezoApi.sendImpressions(list).subscribe(NoOpConsumer, NoOpErrorConsumer, NoOpAction)
        }
    }

    override fun loadAds() {
        adListView.showLoading(true)

        repository.getAdList("ad_list", object : AdDataSource.LoadAdListCallback {
            override fun onAdListLoaded(adList: List<Ad>, tabList: List<Tab>) {
                try {
                    // Skips all updates once the fragment is no longer added.
                    if (!adListView.isAdded) return
                    adListView.clearAds()
                    adListView.showLoading(false)
                    hasError = false

                    // Only the first tab list is kept; later loads never replace it.
                    if (tabs == null) {
                        tabs = tabList
                    }
                    adListView.showAds(adList)

                    // This runs at most once per presenter. For example, rewards of 100 (NORMAL,
                    // enabled), 50 (completed) and 30 (another status) sum to 100, which is passed
                    // to showTab.
                    if (!VellezoSdk.instance.titleProvider.hasTabTitle && !rewardShown) {
                        val accumulatedReward = adList.filterNot {
                            it.isCompleted
                                    || (it.adStatus != Ad.AdStatus.NONE && it.adStatus != Ad.AdStatus.NORMAL)
                                    || !it.isCallToActionEnabled
                        }.sumBy {
                            it.accumulableReward
                        }
                        adListView.showTab(accumulatedReward)
                        rewardShown = true
                    }

                    for ((k, v) in fragmentPresenters) {
                        v.loadAds()
                    }
                } catch (e: Exception) {
                    VellezoLog.error(e.message)
                }
            }

            override fun onDataNotAvailable(throwable: Throwable) {
                try {
                    if (!adListView.isAdded) return
                    adListView.showLoading(false)
                    hasError = true

                    val listener = VellezoSdk.instance.listener
                    listener?.onError(throwable)

                    adListView.showError()
                } catch (e: Exception) {
                    VellezoLog.error(e.message)
                }
            }
        })

    }

    override fun getFragment(position: Int): Fragment {
        var fragment = fragmentCache[position]
        if (fragment == null) {
            // ad list fragment not created
            val sdk = VellezoSdk.instance
            fragment = sdk.listClass!!.getDeclaredConstructor().newInstance()
            val adRepository = sdk.repository
            val presenter = ListPresenterImpl(adRepository, fragment, context)
            // Throws if tabs is still null or the position is out of range.
            presenter.tabSlug = tabs?.get(position)?.slug!!

            // The pending tag slug goes only to the presenter of the selected tab and is then
            // cleared; otherwise it waits for that tab to be created.
            pendingSlug?.let {
                if (presenter.tabSlug == selectedTabSlug) {
                    presenter.tagSlug = it
                    pendingSlug = null
                }
            }

            presenter.pagerView = adListView

            fragmentPresenters[position] = presenter
            fragmentCache[position] = fragment
        }
        return fragment
    }

    override fun addVisibleItem(ad: Ad, tabSlug: String, tagSlug: String) {
        val key = "tab_slug:$tabSlug;tag_slug:$tagSlug;id:${ad.id}"
        if (!visibleItems.containsKey(key)) {
            val item = JSONObject()
            item.put("id", ad.id)
            item.put("tab_slug", tabSlug)
            item.put("tag_slug", tagSlug)
            visibleItems[key] = item
        }
    }

    private var hasError = false
    /**
     * A failed last load blocks the reload here. Unregistering first keeps a single registration
     * across repeated refresh calls.
     */
    override fun refresh() {
        if (!hasError) {
            loadAds()
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(postbackReceiver)
        LocalBroadcastManager.getInstance(context).registerReceiver(postbackReceiver,
                IntentFilter("postback_complete"))

        val sdk = VellezoSdk.getInitializedInstance() ?: return
        sdk.params?.fetchAdId(context)
    }

    override fun destroy() {
        // Pending impressions are sent before the postback receiver is dropped.
        flushVisibleItems()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(postbackReceiver)
    }

}

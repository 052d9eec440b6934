/*
 * Keeps ads in memory keyed by ad id, in insertion order, together with the most recently saved
 * tab list. saveAdList copies each already-cached ad's priority onto the matching new ad, empties
 * the cache, and then stores only the ads visible for the SDK's current gender and birth year. The
 * read methods return copies of the cached values. getCachedAdList depends on saveTabList having
 * stored tabs; clear() removes ads but keeps the tabs.
 */
package co.vellezo.offerwall.data.source.local

import vellezo.sdk.VellezoSdk
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tab
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.LocalAdDataSource

class MemoryCacheAdDataSource: LocalAdDataSource {

    private var cachedTabList: List<Tab> = ArrayList()
    /**
     * Saving an ad whose id is already present replaces the value but keeps the entry's original
     * position in iteration order.
     */
    var cachedAdList: LinkedHashMap<Int, Ad> = LinkedHashMap()

    // 이미 캐시된 광고의 priority를 새 목록에 이어 받는다
    private fun adjustPriority(list: List<Ad>): List<Ad> {
        // Changes the priority on the incoming Ad objects themselves; ads with no cached
        // counterpart keep their own priority.
        val responseAdList = ArrayList<Ad>(list.size)
        list.forEach {
            val ad = cachedAdList[it.id]
            if (ad != null) {
                it.priority = ad.priority
            }
            responseAdList.add(it)
        }

        return responseAdList
    }

    /**
     * Stores the ad under its id before handing the same object to perform.
     */
    fun cachedAndPerform(ad: Ad, perform: (Ad) -> Unit) {
        cachedAdList[ad.id] = ad
        perform(ad)
    }

    override fun clear() {
        cachedAdList.clear()
    }

    override fun getAdList(from: String, callback: AdDataSource.LoadAdListCallback) {
        callback.onAdListLoaded(cachedAdList.values.toList(), cachedTabList)
    }

    override fun getAdListWithSync(): List<Ad> {
        return cachedAdList.values.toList()
    }

    override fun isEmpty(): Boolean {
        return cachedAdList.isEmpty()
    }

    override fun getAd(id: Int, from: String, callback: AdDataSource.GetAdCallback) {
    }

    override fun saveAd(ad: Ad) {
        cachedAndPerform(ad) { _ -> }
    }

    override fun saveAdList(adList: List<Ad>) {
        // adjustPriority reads cachedAdList, so it has to run before the clear below; otherwise no
        // priority would be carried over.
        adjustPriority(adList).let { responseAdList ->
            cachedAdList.clear()
            responseAdList
                .filter { it.isVisible(VellezoSdk.instance.params.gender, VellezoSdk.instance.params.birthYear) }
                .forEach { saveAd(it) }

        }
    }

    /**
     * A null list leaves the stored tabs unchanged and returns "all". If more than one tab is
     * selected, the last one wins: for tabs a (selected) and b (selected), the result is "b".
     */
    override fun saveTabList(cachedTabList: List<Tab>?): String {
        var selectedSlug: String? = null
        cachedTabList?.let {
            this.cachedTabList = it
            it.forEach {
                if (it.selected) selectedSlug = it.slug
            }
        }
        return selectedSlug ?: "all"
    }

    override fun getCachedAdList(tabSlug: String, callback: AdDataSource.LoadAdListCallback2) {
        // "all" 탭은 모든 광고, 그 외에는 해당 탭의 광고만
        cachedTabList
        .firstOrNull { it.slug == tabSlug }
        ?.let { tab ->
            val list = cachedAdList.values
                .filter { tab.slug == "all" || it.tabId == tab.id }
            // When no stored tab has the requested slug, the callback is never called.
            callback.onAdListLoaded(list, tab.tagList)
        }
    }

}

/*
 * Serves the ad list from the local source when the dirty flag is clear, the local source holds
 * data and the remote source reports no expiry; otherwise it fetches remotely, saves ads and tabs
 * locally and answers by reading the local source again. Single ads go to the remote source, and
 * any ad returned is saved locally.
 */
package co.vellezo.offerwall.data.source

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tab

/**
 * Serves the list from the memory cache unless it is dirty, empty or expired; otherwise loads it
 * from the server and caches it. Single ads always come from the server.
 */
class AdRepository(private val local: LocalAdDataSource, private val remote: RemoteAdDataSource) {
    /**
     * Set by clearAll or setCacheIsDirty and reset only after a successful remote load, so a
     * failed load leaves the next request going to the server again.
     */
    private var cacheIsDirty = false

    fun clearAll() {
        local.clear()
        cacheIsDirty = true
    }

    fun setCacheIsDirty(dirty: Boolean) {
        cacheIsDirty = dirty
    }

    fun getAdList(from: String, callback: AdDataSource.LoadAdListCallback) {
        if (!cacheIsDirty && !local.isEmpty() && !remote.isExpired()) {
            local.getAdList(from, callback)
            return
        }
        remote.getAdList(from, object : AdDataSource.LoadAdListCallback {
            override fun onAdListLoaded(ads: List<Ad>, tabs: List<Tab>) {
                local.saveAdList(ads)
                local.saveTabList(tabs)
                cacheIsDirty = false
                // The answer is read back from the local source after saving, so a fresh load
                // reaches the caller the same way a cache hit does.
                local.getAdList(from, callback)
            }

            override fun onDataNotAvailable(t: Throwable) {
                callback.onDataNotAvailable(t)
            }
        })
    }

    fun getCachedAdList(tabSlug: String, callback: AdDataSource.LoadAdListCallback2) {
        local.getCachedAdList(tabSlug, callback)
    }

    fun getAd(id: Int, from: String, callback: AdDataSource.GetAdCallback) {
        remote.getAd(id, from, object : AdDataSource.GetAdCallback {
            override fun onAdLoaded(ad: Ad?) {
                // A null ad is still passed to the caller but nothing is saved.
                ad?.let { local.saveAd(it) }
                callback.onAdLoaded(ad)
            }

            override fun onDataNotAvailable(t: Throwable) {
                callback.onDataNotAvailable(t)
            }
        })
    }
}

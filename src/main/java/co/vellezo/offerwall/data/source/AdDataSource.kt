package co.vellezo.offerwall.data.source

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Tab
import co.vellezo.offerwall.data.Tag

/** Where ads come from, and the callbacks that hand them on. */
interface AdDataSource {
    interface LoadAdListCallback {
        fun onAdListLoaded(ads: List<Ad>, tabs: List<Tab>)
        fun onDataNotAvailable(t: Throwable)
    }

    interface LoadAdListCallback2 {
        fun onAdListLoaded(ads: List<Ad>, tags: List<Tag>)
        fun onDataNotAvailable(t: Throwable)
    }

    interface GetAdCallback {
        fun onAdLoaded(ad: Ad?)
        fun onDataNotAvailable(t: Throwable)
    }

    fun getAdList(from: String, callback: LoadAdListCallback)

    fun getAd(id: Int, from: String, callback: GetAdCallback)

    fun getCachedAdList(tabSlug: String, callback: LoadAdListCallback2)
}

/** The in-memory side: what was last loaded. */
interface LocalAdDataSource : AdDataSource {
    fun clear()
    fun getAdListWithSync(): List<Ad>
    fun isEmpty(): Boolean
    fun saveAd(ad: Ad)
    fun saveAdList(adList: List<Ad>)
    fun saveTabList(cachedTabList: List<Tab>?): String
}

/** The server side; the list it gave expires at the time the server named. */
interface RemoteAdDataSource : AdDataSource {
    fun isExpired(): Boolean
}

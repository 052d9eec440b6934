package co.vellezo.offerwall.data.source.remote

import android.annotation.SuppressLint
import vellezo.sdk.Clock
import vellezo.sdk.Preferences
import vellezo.sdk.api.PolicyMatcher
import vellezo.sdk.api.RequestValidator
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.RemoteAdDataSource
import co.vellezo.offerwall.utils.VellezoLog
import java.text.SimpleDateFormat

internal class CSServerAdDataSource: RemoteAdDataSource {

    @SuppressLint("CheckResult")
    override fun getAd(id: Int, from: String, callback: AdDataSource.GetAdCallback) {
        PolicyMatcher.service.fetchAd(id, from)
            .subscribe({ callback.onAdLoaded(it) }, { callback.onDataNotAvailable(it) })
    }

    @SuppressLint("CheckResult")
    override fun getAdList(from: String, callback: AdDataSource.LoadAdListCallback) {
        VellezoLog.log("Load Ad list from server.")
        RequestValidator.service.fetchAdList(from)
            .subscribe({ response ->
                response.headers().get("X-Expired-At")?.let {
                    // The pattern's Z accepts only offsets like +0900; other forms make parse
                    // throw. Times are stored as epoch millis.
                    var millis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(it).time
                    Preferences.store.putLong(Preferences.Store.Key.AD_LIST_EXPIRED_AT, millis)
                }

                response.headers().get("X-Tooltip-Expired-At")?.let {
                    var millis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(it).time
                    Preferences.store.putLong(Preferences.Store.Key.TOOL_TIP_EXPIRED_AT, millis)
                }

                if (response.isSuccessful) {
                    // A successful response with no body calls neither callback.
                    response.body()?.let {
                        callback.onAdListLoaded(it.ads, it.tabs)
                    }
                } else {
                    callback.onDataNotAvailable(Throwable())
                }
            },
            { callback.onDataNotAvailable(it) })
    }

    override fun getCachedAdList(tabSlug: String, callback: AdDataSource.LoadAdListCallback2) {
    }

    /**
     * With no stored expiry the default of 0 makes the list count as expired, so a fresh fetch
     * happens.
     */
    override fun isExpired() = Clock.now() > Preferences.store.getLong(Preferences.Store.Key.AD_LIST_EXPIRED_AT, 0)
}

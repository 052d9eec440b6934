/*
 * Fetches a single ad or the ad list from the server through Rx streams and forwards the results
 * to the given callbacks. Expiry timestamps from the list response headers are saved in
 * Preferences as epoch milliseconds. isExpired compares the SDK's current time with the saved
 * ad-list expiry. The subscriptions are not kept, so callers cannot cancel a pending request.
 */
package co.vellezo.offerwall.data.source.remote

import android.annotation.SuppressLint
import vellezo.sdk.VellezoSdk
import vellezo.sdk.Preferences
import co.vellezo.offerwall.api.AdListRepository
import co.vellezo.offerwall.api.AdRepository
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.RemoteAdDataSource
import co.vellezo.offerwall.utils.VellezoLog
import java.text.SimpleDateFormat

class CSServerAdDataSource: RemoteAdDataSource {

    @SuppressLint("CheckResult")
    override fun getAd(id: Int, from: String, callback: AdDataSource.GetAdCallback) {
        // Each success or error is passed straight to the callback; the Disposable is discarded.
        AdRepository.loadAd(id, from)
            .subscribe({ callback.onAdLoaded(it) }, { callback.onDataNotAvailable(it) })
    }

    @SuppressLint("CheckResult")
    override fun getAdList(from: String, callback: AdDataSource.LoadAdListCallback) {
        VellezoLog.log("Load Ad list from server.")
        AdListRepository.loadAdList(from)
            .subscribe({ response ->
                response.headers().get("X-Expired-At")?.let {
                    // The pattern expects a numeric zone offset, such as
                    // "2030-01-01T09:00:00+0900". The value is saved before the success check, so
                    // an error response can still update the expiry.
                    var millis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(it).time
                    Preferences.putLong(Preferences.PrefsAccessor.PrefKey.AD_LIST_EXPIRED_AT, millis)
                }

                response.headers().get("X-Tooltip-Expired-At")?.let {
                    var millis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(it).time
                    Preferences.putLong(Preferences.PrefsAccessor.PrefKey.TOOL_TIP_EXPIRED_AT, millis)
                }

                if (response.isSuccessful) {
                    // A successful response with a null body calls neither callback.
                    response.body()?.let {
                        callback.onAdListLoaded(it.ads, it.tabs)
                    }
                } else {
                    // An HTTP error status is reported with a bare Throwable, without the status
                    // code.
                    callback.onDataNotAvailable(Throwable())
                }
            },
            { callback.onDataNotAvailable(it) })
    }

    override fun getCachedAdList(tabSlug: String, callback: AdDataSource.LoadAdListCallback2) {
    }

    /**
     * With no stored expiry the default is 0, so the list counts as expired until a response has
     * supplied the X-Expired-At header.
     */
    override fun isExpired() = VellezoSdk.now() > Preferences.getLong(Preferences.PrefsAccessor.PrefKey.AD_LIST_EXPIRED_AT, 0)
}

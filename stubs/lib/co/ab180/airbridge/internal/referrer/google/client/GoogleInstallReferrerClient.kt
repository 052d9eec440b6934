/*
 * Stand-in (stubs/lib) for the Google Play install-referrer client: the Play Store's referrer service
 * can't be had here; constructing the client fails, so the SDK gets no Google referrer.
 */
package co.ab180.airbridge.internal.referrer.google.client

import android.content.Context
import co.ab180.airbridge.internal.referrer.store.StoreReferrerStandIn

class GoogleInstallReferrerClient(context: Context) {
    val referrerUri: String? = null
    val referrerClickTimestampSeconds: Long = 0
    val installBeginTimestampSeconds: Long = 0
    val referrerClickTimestampServerSeconds: Long = 0
    val installBeginTimestampServerSeconds: Long = 0
    val googlePlayInstantParam: Boolean = false
    val installVersion: String? = null

    init {
        StoreReferrerStandIn.requireStore(context, "com.android.vending")
    }
}

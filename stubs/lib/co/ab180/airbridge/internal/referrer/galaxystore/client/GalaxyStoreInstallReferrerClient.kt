/*
 * Stand-in (stubs/lib) for the Galaxy Store referrer client: the store's service can't be had here;
 * constructing the client fails, so the SDK gets no Galaxy Store referrer.
 */
package co.ab180.airbridge.internal.referrer.galaxystore.client

import android.content.Context
import co.ab180.airbridge.internal.referrer.store.StoreReferrerStandIn

class GalaxyStoreInstallReferrerClient(context: Context) {
    val referrerUri: String? = null
    val referrerClickTimestampSeconds: Long = 0
    val installBeginTimestampSeconds: Long = 0

    init {
        StoreReferrerStandIn.requireStore(context, "com.sec.android.app.samsungapps")
    }
}

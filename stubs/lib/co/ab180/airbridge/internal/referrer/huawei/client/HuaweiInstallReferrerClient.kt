/*
 * Stand-in (stubs/lib) for the Huawei AppGallery referrer (AIDL) client: the service can't be had
 * here; constructing the client fails, so the SDK falls back to the content provider.
 */
package co.ab180.airbridge.internal.referrer.huawei.client

import android.content.Context
import co.ab180.airbridge.internal.referrer.store.StoreReferrerStandIn

class HuaweiInstallReferrerClient(context: Context) {
    val referrerUri: String? = null
    val referrerClickTimestampSeconds: Long? = null
    val installBeginTimestampSeconds: Long? = null

    init {
        StoreReferrerStandIn.requireStore(context, "com.huawei.appmarket")
    }
}

/*
 * Stand-in (stubs/lib) for the ONE store referrer client: the store's service can't be had here; a
 * query fails, so the SDK gets no ONE store referrer.
 */
package co.ab180.airbridge.internal.referrer.onestore.client

import android.content.Context
import co.ab180.airbridge.internal.referrer.store.StoreReferrerStandIn
import java.io.Closeable

class OneStoreInstallReferrerClient(private val context: Context) : Closeable {
    class Details(
        val originStore: String?,
        val referrerUri: String?,
        val referrerClickTimestampSeconds: Long,
        val installBeginTimestampSeconds: Long
    )

    fun getOneStoreInstallReferrerDetails(): Details? {
        StoreReferrerStandIn.requireStore(context, "com.skt.skaf.A000Z00040")
        return null
    }

    override fun close() {
    }
}

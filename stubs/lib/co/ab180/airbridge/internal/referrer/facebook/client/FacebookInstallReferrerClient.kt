/*
 * Stand-in (stubs/lib) for the Facebook install-referrer client: the Facebook app's referrer
 * provider can't be had here; a query fails and the SDK records the error.
 */
package co.ab180.airbridge.internal.referrer.facebook.client

import android.content.Context
import co.ab180.airbridge.internal.referrer.store.StoreReferrerStandIn

class FacebookInstallReferrerClient(private val context: Context, private val className: String) {
    class Details(val gclid: String?, val clickTimestamp: Long?, val referrerUri: String?)

    fun getFacebookInstallReferrerDetails(): Details {
        StoreReferrerStandIn.requireStore(context, "com.facebook.katana")
        throw IllegalStateException("no referrer for $className")
    }
}

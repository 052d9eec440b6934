/*
 * Stand-in (stubs/lib): shared part of the store install-referrer client stand-ins. The store apps'
 * referrer services (Google Play, Huawei AppGallery, ONE store, Galaxy Store, Facebook) can't be had
 * in this build: a client answers only whether its store app is installed, and never has a referrer.
 */
package co.ab180.airbridge.internal.referrer.store

import android.content.Context
import android.content.pm.PackageManager

internal object StoreReferrerStandIn {
    /** Throws when the store app is missing; when present, its referrer service is still not reachable here. */
    fun requireStore(context: Context, storePackage: String) {
        try {
            context.packageManager.getPackageInfo(storePackage, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw IllegalStateException("$storePackage is not installed")
        }
        throw IllegalStateException("the referrer service of $storePackage is not reachable in this build")
    }
}

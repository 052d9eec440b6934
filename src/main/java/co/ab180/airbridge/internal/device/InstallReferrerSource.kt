/*
 * Declares one suspending install-referrer lookup per store, each with its own record type or null
 * when there is none; the source is Closeable.
 */
package co.ab180.airbridge.internal.device

import java.io.Closeable

/** The install referrers of the stores, each null when its store gives none. */
interface InstallReferrerSource : Closeable {
    suspend fun getFacebookInstallReferrer(className: String?): FacebookReferrer?

    suspend fun getGoogleInstallReferrer(): GoogleReferrer?

    suspend fun getOneStoreInstallReferrer(): OneStoreReferrer?

    suspend fun getHuaweiInstallReferrer(): HuaweiReferrer?

    suspend fun getGalaxyStoreInstallReferrer(): GalaxyStoreReferrer?

    data class FacebookReferrer(
        val gclid: String? = null,
        val clickTimestamp: Long? = null,
        val referrerUri: String? = null,
        val error: String? = null
    )

    /**
     * Carries the client and server variants of both timestamps side by side; only installVersion
     * may be null.
     */
    data class GoogleReferrer(
        val referrerUri: String,
        val referrerClickTimestampSeconds: Long,
        val installBeginTimestampSeconds: Long,
        val referrerClickTimestampServerSeconds: Long,
        val installBeginTimestampServerSeconds: Long,
        val googlePlayInstantParam: Boolean,
        val installVersion: String?
    )

    /**
     * The same fields as the Huawei and Galaxy Store records, plus originStore.
     */
    data class OneStoreReferrer(
        val originStore: String,
        val referrerUri: String,
        val referrerClickTimestampSeconds: Long,
        val installBeginTimestampSeconds: Long
    )

    /**
     * The same fields as GalaxyStoreReferrer, but a distinct type, so the two never mix.
     */
    data class HuaweiReferrer(
        val referrerUri: String,
        val referrerClickTimestampSeconds: Long,
        val installBeginTimestampSeconds: Long
    )

    data class GalaxyStoreReferrer(
        val referrerUri: String,
        val referrerClickTimestampSeconds: Long,
        val installBeginTimestampSeconds: Long
    )
}

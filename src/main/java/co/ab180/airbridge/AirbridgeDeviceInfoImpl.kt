/*
 * Exposes device and attribution details by delegating to four injected collaborators: an
 * advertising-ID provider, an install-referrer source, an attribution data provider and an
 * attribution store. Each query comes in two forms. The suspend form returns the value directly.
 * The callback form launches a coroutine on the main dispatcher, calls the suspend form, and
 * reports the result through onSuccess followed by onComplete. Referrers from the four stores are
 * all mapped into the same ReferrerDetails shape, and advertising-ID results get empty or false
 * defaults. The class keeps no state beyond its collaborators.
 */
package co.ab180.airbridge

import co.ab180.airbridge.internal.AttributionDataProvider
import co.ab180.airbridge.internal.storage.attribution.AttributionStore
import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.device.InstallReferrerSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every member forwards to a constructor collaborator, so changing where a value comes from means
 * changing that collaborator rather than this class.
 */
internal class AirbridgeDeviceInfoImpl(
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val installReferrerSource: InstallReferrerSource,
    private val attributionDataProvider: AttributionDataProvider,
    private val attributionStore: AttributionStore
) : AirbridgeDeviceInfo {
    override suspend fun getAttributionResult(): Map<String, String>? {
        // Passes the provider's map through unchanged, including null, with no caching or
        // conversion.
        return attributionDataProvider.getAttributionData()
    }

    override suspend fun getGalaxyStoreInstallReferrerDetails(): ReferrerDetails? {
        // A null referrer from the source yields null here rather than an empty ReferrerDetails;
        // otherwise the uri and both second-based timestamps are copied field for field. The
        // Google, Huawei and OneStore variants below repeat this mapping, so a change to
        // ReferrerDetails must be made in all four.
        return installReferrerSource.getGalaxyStoreInstallReferrer()?.let { referrer ->
            ReferrerDetails(
                referrer = referrer.referrerUri,
                referrerClickTimestamp = referrer.referrerClickTimestampSeconds,
                installBeginTimestamp = referrer.installBeginTimestampSeconds
            )
        }
    }

    override suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdInfo {
        val info = advertisingIdProvider.getGoogleAdvertisingIdResult()
        // Never returns null: when the provider returns null the caller gets AdvertisingIdInfo("",
        // false), so an empty ID string is how a missing result appears to callers.
        return AdvertisingIdInfo(info?.advertisingId ?: "", info?.isLimitAdTrackingEnabled ?: false)
    }

    override suspend fun getGoogleInstallReferrerDetails(): ReferrerDetails? {
        return installReferrerSource.getGoogleInstallReferrer()?.let { referrer ->
            ReferrerDetails(
                referrer = referrer.referrerUri,
                referrerClickTimestamp = referrer.referrerClickTimestampSeconds,
                installBeginTimestamp = referrer.installBeginTimestampSeconds
            )
        }
    }

    override suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdInfo {
        val info = advertisingIdProvider.getHuaweiAdvertisingIdResult()
        // Same fallback as the Google variant: a null Huawei result becomes an empty ID with
        // limit-ad-tracking false.
        return AdvertisingIdInfo(info?.advertisingId ?: "", info?.isLimitAdTrackingEnabled ?: false)
    }

    override suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails? {
        return installReferrerSource.getHuaweiInstallReferrer()?.let { referrer ->
            ReferrerDetails(
                referrer = referrer.referrerUri,
                referrerClickTimestamp = referrer.referrerClickTimestampSeconds,
                installBeginTimestamp = referrer.installBeginTimestampSeconds
            )
        }
    }

    override suspend fun getOneStoreInstallReferrerDetails(): ReferrerDetails? {
        return installReferrerSource.getOneStoreInstallReferrer()?.let { referrer ->
            ReferrerDetails(
                referrer = referrer.referrerUri,
                referrerClickTimestamp = referrer.referrerClickTimestampSeconds,
                installBeginTimestamp = referrer.installBeginTimestampSeconds
            )
        }
    }

    override suspend fun getUUID(): String {
        // The UUID is read from the advertising-ID provider, not from the attribution store.
        return advertisingIdProvider.getUUID()
    }

    override fun setDeviceAlias(key: String, value: String) {
        // The alias methods are plain functions that write to the store on the caller's thread;
        // unlike the callback getters, they launch no coroutine.
        attributionStore.setDeviceAlias(key, value)
    }

    override fun removeDeviceAlias(key: String) {
        attributionStore.removeDeviceAlias(key)
    }

    override fun clearDeviceAlias() {
        attributionStore.clearDeviceAlias()
    }

    // Callback-based variants, delivered on the main dispatcher
    override fun getAttributionResult(callback: AirbridgeCallback<Map<String, String>>) {
        // Returns to the caller at once, and the result arrives later on the main dispatcher. The
        // no-argument call inside resolves to the suspend overload, so this method does not
        // recurse into itself.
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getAttributionResult())
            // onComplete runs only after onSuccess returns; if the suspend call throws, neither
            // callback is reached in this coroutine.
            callback.onComplete()
        }
    }

    override fun getGalaxyStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getGalaxyStoreInstallReferrerDetails())
            callback.onComplete()
        }
    }

    override fun getGoogleAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getGoogleAdvertisingIdInfo())
            callback.onComplete()
        }
    }

    override fun getGoogleInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getGoogleInstallReferrerDetails())
            callback.onComplete()
        }
    }

    override fun getHuaweiAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getHuaweiAdvertisingIdInfo())
            callback.onComplete()
        }
    }

    override fun getHuaweiInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getHuaweiInstallReferrerDetails())
            callback.onComplete()
        }
    }

    override fun getOneStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>) {
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getOneStoreInstallReferrerDetails())
            callback.onComplete()
        }
    }

    override fun getUUID(callback: AirbridgeCallback<String>) {
        // Follows the same pattern as the other callback getters: the suspend lookup runs on the
        // main dispatcher, then onSuccess is called, then onComplete.
        GlobalScope.launch(Dispatchers.Main) {
            callback.onSuccess(getUUID())
            callback.onComplete()
        }
    }
}

/*
 * No-op AirbridgeDeviceInfo that performs no device lookups. The alias setters do nothing, and the
 * callback-style getters never invoke their callback. The Continuation-style getters return a
 * fixed value directly without suspending: an empty UUID, one shared AdvertisingIdInfo, or null
 * for install referrer details and the attribution result.
 */
package co.ab180.airbridge;

import java.util.Map;

import kotlin.coroutines.Continuation;

final public class AirbridgeDeviceInfoNullImpl implements AirbridgeDeviceInfo {

    /**
     * Built once with an empty id and false, and returned by both the Google and Huawei getters,
     * so every caller receives this same instance.
     */
    private final AdvertisingIdInfo advertisingIdInfo = new AdvertisingIdInfo("", false);

    @Override
    public void setDeviceAlias(String key, String value) { }

    @Override
    public void removeDeviceAlias(String key) { }

    @Override
    public void clearDeviceAlias() { }

    /**
     * The callback is never called, so code waiting on it gets no result; the Continuation
     * overload below answers immediately instead.
     */
    @Override
    public void getUUID(AirbridgeCallback<String> callback) { }

    /**
     * Returning a value rather than the coroutine suspension marker completes the suspend call at
     * once with that value, here an empty string.
     */
    @Override
    public Object getUUID(Continuation<? super String> continuation) {
        return "";
    }

    @Override
    public void getGoogleAdvertisingIdInfo(final AirbridgeCallback<AdvertisingIdInfo> callback) { }

    @Override
    public Object getGoogleAdvertisingIdInfo(final Continuation<? super AdvertisingIdInfo> continuation) {
        return advertisingIdInfo;
    }

    @Override
    public void getHuaweiAdvertisingIdInfo(final AirbridgeCallback<AdvertisingIdInfo> callback) { }

    @Override
    public Object getHuaweiAdvertisingIdInfo(final Continuation<? super AdvertisingIdInfo> continuation) {
        return advertisingIdInfo;
    }

    @Override
    public void getGoogleInstallReferrerDetails(final AirbridgeCallback<ReferrerDetails> callback) { }

    /**
     * null becomes the caller's result, meaning no referrer details; the Huawei, One Store and
     * Galaxy Store variants behave the same.
     */
    @Override
    public Object getGoogleInstallReferrerDetails(final Continuation<? super ReferrerDetails> continuation) {
        return null;
    }

    @Override
    public void getHuaweiInstallReferrerDetails(final AirbridgeCallback<ReferrerDetails> callback) { }

    @Override
    public Object getHuaweiInstallReferrerDetails(final Continuation<? super ReferrerDetails> continuation) {
        return null;
    }

    @Override
    public void getOneStoreInstallReferrerDetails(final AirbridgeCallback<ReferrerDetails> callback) { }

    @Override
    public Object getOneStoreInstallReferrerDetails(final Continuation<? super ReferrerDetails> continuation) {
        return null;
    }

    @Override
    public void getGalaxyStoreInstallReferrerDetails(final AirbridgeCallback<ReferrerDetails> callback) { }

    @Override
    public Object getGalaxyStoreInstallReferrerDetails(final Continuation<? super ReferrerDetails> continuation) {
        return null;
    }

    @Override
    public void getAttributionResult(final AirbridgeCallback<Map<String, String>> callback) { }

    @Override
    public Object getAttributionResult(final Continuation<? super Map<String, String>> continuation) {
        // Returns null, not an empty map, so callers of this variant must handle a missing
        // attribution result.
        return null;
    }
}

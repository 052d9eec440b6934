package co.ab180.airbridge;

import java.util.Map;

import u.b0.Continuation;

/**
 * Each device query comes in two forms. One delivers its result through AirbridgeCallback. The
 * other takes a Continuation and returns Object, so an implementation may hand back the value
 * directly, as AirbridgeDeviceInfoNullImpl does. Keep the two overloads of each query in step when
 * adding or changing one. Device aliases are keyed, so setting an existing key replaces its value,
 * while clearDeviceAlias removes every key.
 */
public interface AirbridgeDeviceInfo {

  /**
   * Sets the device alias.
   *
   * @param key The alias key for your device
   * @param value The alias value for your device
   */
  void setDeviceAlias(String key, String value);

  /**
   * Removes the device alias of the given key.
   *
   * @param key Key of the alias to remove
   */
  void removeDeviceAlias(String key);

  /**
   * Clears all device aliases.
   */
  void clearDeviceAlias();

  /**
   * Gets Airbridge UUID of current device.
   */
  void getUUID(final AirbridgeCallback<String> callback);

  /**
   * Gets Airbridge UUID of current device.
   */
  Object getUUID(final Continuation<? super String> continuation);

  /**
   * Get Google Advertising ID Information.
   */
  void getGoogleAdvertisingIdInfo(final AirbridgeCallback<AdvertisingIdInfo> callback);

  /**
   * Get Google Advertising ID Information.
   */
  Object getGoogleAdvertisingIdInfo(final Continuation<? super AdvertisingIdInfo> continuation);

  /**
   * Get Huawei Advertising ID Information.
   */
  void getHuaweiAdvertisingIdInfo(final AirbridgeCallback<AdvertisingIdInfo> callback);

  /**
   * Get Huawei Advertising ID Information.
   */
  Object getHuaweiAdvertisingIdInfo(final Continuation<? super AdvertisingIdInfo> continuation);

  /**
   * Get Google Install Referrer Data.
   */
  void getGoogleInstallReferrerDetails(final AirbridgeCallback<ReferrerDetails> callback);

  /**
   * Get Google Install Referrer Data.
   */
  Object getGoogleInstallReferrerDetails(final Continuation<? super ReferrerDetails> continuation);

  /**
   * Get Huawei Install Referrer Data.
   */
  void getHuaweiInstallReferrerDetails(final AirbridgeCallback<ReferrerDetails> callback);

  /**
   * Get Huawei Install Referrer Data.
   */
  Object getHuaweiInstallReferrerDetails(final Continuation<? super ReferrerDetails> continuation);

  /**
   * Get One Store Referrer Data.
   */
  void getOneStoreInstallReferrerDetails(final AirbridgeCallback<ReferrerDetails> callback);

  /**
   * Get One Store Referrer Data.
   */
  Object getOneStoreInstallReferrerDetails(final Continuation<? super ReferrerDetails> continuation);

  /**
   * Get Galaxy Store Install Referrer.
   */
  void getGalaxyStoreInstallReferrerDetails(final AirbridgeCallback<ReferrerDetails> callback);

  /**
   * Get Galaxy Store Install Referrer.
   */
  Object getGalaxyStoreInstallReferrerDetails(final Continuation<? super ReferrerDetails> continuation);

  /**
   * Get Airbridge attribution result.
   */
  void getAttributionResult(final AirbridgeCallback<Map<String, String>> callback);

  /**
   * Get Airbridge attribution result.
   */
  Object getAttributionResult(final Continuation<? super Map<String, String>> continuation);
}

package co.ab180.airbridge

/**
 * Each device query comes in two forms. One delivers its result through AirbridgeCallback. The
 * other suspends (from Java: takes a Continuation and returns Object), so an implementation may hand
 * back the value directly, as AirbridgeDeviceInfoNullImpl does. Keep the two overloads of each query
 * in step when adding or changing one. Device aliases are keyed, so setting an existing key replaces
 * its value, while clearDeviceAlias removes every key.
 */
interface AirbridgeDeviceInfo {

  /**
   * Sets the device alias.
   *
   * @param key The alias key for your device
   * @param value The alias value for your device
   */
  fun setDeviceAlias(key: String, value: String)

  /**
   * Removes the device alias of the given key.
   *
   * @param key Key of the alias to remove
   */
  fun removeDeviceAlias(key: String)

  /**
   * Clears all device aliases.
   */
  fun clearDeviceAlias()

  /**
   * Gets Airbridge UUID of current device.
   */
  fun getUUID(callback: AirbridgeCallback<String>)

  /**
   * Gets Airbridge UUID of current device.
   */
  suspend fun getUUID(): String

  /**
   * Get Google Advertising ID Information.
   */
  fun getGoogleAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo>)

  /**
   * Get Google Advertising ID Information.
   */
  suspend fun getGoogleAdvertisingIdInfo(): AdvertisingIdInfo

  /**
   * Get Huawei Advertising ID Information.
   */
  fun getHuaweiAdvertisingIdInfo(callback: AirbridgeCallback<AdvertisingIdInfo>)

  /**
   * Get Huawei Advertising ID Information.
   */
  suspend fun getHuaweiAdvertisingIdInfo(): AdvertisingIdInfo

  /**
   * Get Google Install Referrer Data.
   */
  fun getGoogleInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>)

  /**
   * Get Google Install Referrer Data.
   */
  suspend fun getGoogleInstallReferrerDetails(): ReferrerDetails?

  /**
   * Get Huawei Install Referrer Data.
   */
  fun getHuaweiInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>)

  /**
   * Get Huawei Install Referrer Data.
   */
  suspend fun getHuaweiInstallReferrerDetails(): ReferrerDetails?

  /**
   * Get One Store Referrer Data.
   */
  fun getOneStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>)

  /**
   * Get One Store Referrer Data.
   */
  suspend fun getOneStoreInstallReferrerDetails(): ReferrerDetails?

  /**
   * Get Galaxy Store Install Referrer.
   */
  fun getGalaxyStoreInstallReferrerDetails(callback: AirbridgeCallback<ReferrerDetails>)

  /**
   * Get Galaxy Store Install Referrer.
   */
  suspend fun getGalaxyStoreInstallReferrerDetails(): ReferrerDetails?

  /**
   * Get Airbridge attribution result.
   */
  fun getAttributionResult(callback: AirbridgeCallback<Map<String, String>>)

  /**
   * Get Airbridge attribution result.
   */
  suspend fun getAttributionResult(): Map<String, String>?
}

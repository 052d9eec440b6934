/*
 * Collects the app, device and user values that go into requests and URL templates. init checks
 * the app id and package name, stores them trimmed, starts a background lookup of the advertising
 * id, and reads the app version and the device build fields. The lookup thread writes the id and
 * the tracking flag through setGoogleAdId, then sets adIdFetched, so those fields can change after
 * init returns. toRequestParams and toTemplateParams take a snapshot of the current values and use
 * an empty string for any still null.
 */
package vellezo.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import co.vellezo.offerwall.utils.VellezoLog
import java.lang.ref.WeakReference

class VellezoParams {
    var appId: String? = null
    var uid: String? = null
    var birthYear: Int = 1800
    var osVersion: String? = null
        private set
    /**
     * Written by the lookup thread and read elsewhere, hence volatile. It stays empty if the
     * lookup fails.
     */
    @Volatile
    var googleAdId: String = ""
        private set
    var deviceModel: String? = null
        private set
    var packageName: String? = null
        private set
    private var deviceBrand: String? = null
    @Volatile
    var latEnabled: Int = 0
        private set
    private var appVersion: String? = null
    var gender: Gender = Gender.UNKNOWN

    // set once the advertising id lookup has finished, whether it succeeded or not
    @Volatile
    var adIdFetched = false

    /**
     * A null context leaves every field at its default and starts no lookup.
     */
    constructor(context: Context?, appId: String?, packageName: String?) {
        if (context != null) {
            init(context, appId, packageName)
        }
    }

    fun init(context: Context, appId: String?, packageName: String?) {

        // A null or blank id or package name is logged, and the method returns before anything is
        // stored.
        if (appId.isNullOrBlank() || packageName.isNullOrBlank()) {
            VellezoLog.error("Invalid parameters")
            return
        }

        try {
            this.appId = appId?.trim()
            this.packageName = packageName?.trim()

            // Started before the package queries, so the advertising id may arrive during init or
            // after it.
            Thread(AdIdFetcher(context)).start()

            val pm = context.packageManager
            var appName = ""
            try {
                val ai: ApplicationInfo
                ai = pm.getApplicationInfo(packageName, 0)
                appName = pm.getApplicationLabel(ai).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                // ignore
            }

            var installedTime: Long = 0
            var appVersionCode = 0
            try {
                // If the package is not found, appVersion stays null and is sent as an empty
                // string.
                val pi = pm.getPackageInfo(packageName, 0)
                appVersionCode = pi.versionCode
                appVersion = pi.versionName
                installedTime = pi.firstInstallTime
                installedTime /= 1000
            } catch (e: PackageManager.NameNotFoundException) {
                // ignore
            }

            val installerPackageName = pm.getInstallerPackageName(packageName)

            deviceModel = Build.MODEL

            deviceBrand = Build.MANUFACTURER

            val buildNumber = Build.DISPLAY

            val processor = System.getProperty("os.arch")
            osVersion = Build.VERSION.RELEASE

        } catch (e: Exception) {

            // Any other failure is logged and swallowed, and the fields set before it are kept.
            VellezoLog.error("Offerwall params initalization failed")
            e.printStackTrace()
        }

    }

    fun fetchAdId(context: Context) {
        // adIdFetched is not reset here, so once it is true it stays true while this new lookup
        // runs.
        Thread(AdIdFetcher(context)).start()
    }

    fun setGoogleAdId(googleAdId: String, isLatEnabled: Boolean) {
        this.googleAdId = googleAdId
        latEnabled = if (isLatEnabled) 1 else 0
    }

    fun toRequestParams(): HashMap<String, String> {
        val publisherAppKey = appId
        // Both pub_app_key and pub_app_token carry the app id. enable_testing is "1" only while
        // VellezoSdk.isMonitoring is true.
        val params: HashMap<String, String> = hashMapOf(
                "app_ver" to (appVersion ?: ""),
                "package_name" to (packageName ?: ""),
                "os_ver" to (osVersion ?: ""),
                "sdk_ver" to SdkInfo.instance.sdkVersion(),
                "uid" to (uid ?: ""),
                "app_id" to (appId ?: ""),
                "pub_app_key" to (publisherAppKey ?: ""),
                "pub_app_token" to (publisherAppKey ?: ""),
                "device_model" to (deviceModel ?: ""),
                "device_brand" to (deviceBrand ?: ""),
                "google_ad_id" to googleAdId,
                "is_lat" to latEnabled.toString(),
                "enable_testing" to if (VellezoSdk.isMonitoring) "1" else "0",
                "key" to "KEY")
        return params
    }

    fun toTemplateParams(): HashMap<String, String> {
        // Keys are brace-wrapped placeholder names, and {GOOGLE_AD_ID} and {ADVERTISING_ID} get
        // the same value.
        val params = hashMapOf(
                Pair("{SDK_VER}", SdkInfo.instance.sdkVersion()),
                Pair("{UID}", uid ?: ""),
                Pair("{APP_ID}", appId ?: ""),
                Pair("{DEVICE_MODEL}", deviceModel ?: ""),
                Pair("{DEVICE_BRAND}", deviceBrand ?: ""),
                Pair("{OS_VER}", osVersion ?: ""),
                Pair("{GOOGLE_AD_ID}", googleAdId),
                Pair("{ADVERTISING_ID}", googleAdId),
                Pair("{IS_LAT}", latEnabled.toString()),
                Pair("{KEY}", "KEY"))
        return params
    }

    /**
     * Holds the context only weakly, so get() can return null once the context has been collected.
     */
    inner class AdIdFetcher(context: Context) : Runnable {
        private lateinit var adId: String
        private var latEnabled: Boolean = false
        private val contextRef: WeakReference<Context> = WeakReference(context)

        override fun run() {
            try {
                var methodName = "getAdvertisingIdInfo"
                var className = "com.google.android.gms.ads.identifier.AdvertisingIdClient"
                // Reached by reflection, so without Play services on the classpath Class.forName
                // throws ClassNotFoundException. The catch below logs it and leaves the id empty.
                val adClass = Class.forName(className)
                val adInfoMethod = adClass.getDeclaredMethod(methodName, Context::class.java)
                // the method is static, so the receiver passed here is ignored
                val adInfo = adInfoMethod.invoke(Array<Any>(1) { Context::class.java }, contextRef.get())
                methodName = "getId"
                className = "com.google.android.gms.ads.identifier.AdvertisingIdClient\$Info"
                val adInfoClass = Class.forName(className)
                val idMethod = adInfoClass.getDeclaredMethod(methodName)
                adId = idMethod.invoke(adInfo) as String
                methodName = "isLimitAdTrackingEnabled"
                className = "com.google.android.gms.ads.identifier.AdvertisingIdClient\$Info"
                val isEnabledClass = Class.forName(className)
                val limitAdTrackingMethod = isEnabledClass.getDeclaredMethod(methodName)
                val isEnabled = limitAdTrackingMethod.invoke(adInfo) as Boolean
                latEnabled = isEnabled

                // Reached only when every step succeeds. A failure earlier keeps the previous id
                // and flag.
                setGoogleAdId(adId, latEnabled)
            } catch (e: Exception) {
                VellezoLog.error(e.message)
            } finally {
                // Set in finally, so it becomes true after success and failure alike and does not
                // say which.
                adIdFetched = true
            }
        }

    }
}

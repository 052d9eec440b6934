package app.logger.device

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView

/**
 * Device facts written into error reports: app versions and the current network type.
 */
object DeviceUtils {
    @JvmStatic
    fun getAppVersion(context: Context, packageName: String): String {
        return try {
            context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /** Version of the system web view, used when no in-app browser package is known. */
    @JvmStatic
    fun getDefaultVersion(context: Context): String {
        val pkg = WebView.getCurrentWebViewPackage() ?: return ""
        return pkg.versionName ?: ""
    }

    /** The network the device is on: WIFI, MOBILE, ETHERNET, OTHER or NONE. */
    @JvmStatic
    fun getDeviceIdentifier(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "NONE"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "NONE"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }
}

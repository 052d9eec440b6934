/*
 * Keeps one private preferences entry per package name, holding a JSON object with the ad id and
 * click key. insertPackageInfo writes or replaces it, getClickKey reads the key back,
 * deletePackageInfo drops it and getPackages lists the stored names.
 */
package co.vellezo.offerwall.data.source.local

import android.content.Context
import org.json.JSONObject

/** Campaign installs awaiting their postback: package name → (ad id, click key), kept in preferences. */
object InstallPackages {
    private const val PREFS_NAME = "co.vellezo.install_packages"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun insertPackageInfo(context: Context, adId: Int, packageName: String?, clickKey: String) {
        // A null package name stores nothing.
        packageName ?: return
        val info = JSONObject().put("ad_id", adId).put("click_key", clickKey)
        prefs(context).edit().putString(packageName, info.toString()).apply()
    }

    /**
     * Gives null both when the package has no entry and when its stored click key is missing or
     * empty.
     */
    fun getClickKey(context: Context, packageName: String): String? =
        prefs(context).getString(packageName, null)?.let { JSONObject(it).optString("click_key").ifEmpty { null } }

    fun deletePackageInfo(context: Context, packageName: String) {
        prefs(context).edit().remove(packageName).apply()
    }

    /**
     * The keys are the package names written by insertPackageInfo; the result is an empty list
     * when nothing is stored.
     */
    fun getPackages(context: Context): List<String>? = prefs(context).all.keys.toList()
}

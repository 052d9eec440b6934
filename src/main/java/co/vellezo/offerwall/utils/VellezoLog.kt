/*
 * Routes every logging call through one enabled switch into Log.d, Log.e or Log.i. Nothing is
 * written while enabled is false, and null messages are logged as the text null.
 */
package co.vellezo.offerwall.utils

import android.util.Log

/** The SDK's log (tag "VelleZo"), off until VellezoSdk.setLogEnabled(true). */
object VellezoLog {
    private const val TAG = "VelleZo"

    @JvmStatic
    var enabled = false

    /**
     * Builds a per-class tag such as VelleZo/AdRepository. Only info logs under a caller-given
     * tag; the other methods use the fixed tag.
     */
    @JvmStatic
    fun makeTag(cls: Class<*>): String = "$TAG/${cls.simpleName}"

    @JvmStatic
    fun print(message: String?) {
        if (enabled) Log.d(TAG, message ?: "null")
    }

    @JvmStatic
    fun log(message: String?) = print(message)

    @JvmStatic
    fun d(message: String?) = print(message)

    /**
     * String.format runs before print checks enabled, so the formatting work, and any format
     * exception, happen even while logging is off.
     */
    @JvmStatic
    fun printf(format: String, vararg args: Any?) = print(String.format(format, *args))

    @JvmStatic
    fun logFormat(format: String, vararg args: Any?) = printf(format, *args)

    @JvmStatic
    fun debug(format: String, vararg args: Any?) = printf(format, *args)

    @JvmStatic
    fun e(format: String, vararg args: Any?) {
        // Unlike printf, e formats only when logging is on.
        if (enabled) Log.e(TAG, String.format(format, *args))
    }

    @JvmStatic
    fun error(message: String?) {
        if (enabled) Log.e(TAG, message ?: "null")
    }

    @JvmStatic
    fun info(tag: String, message: String?) {
        if (enabled) Log.i(tag, message ?: "null")
    }
}

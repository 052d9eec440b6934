package app.logger

import android.util.Log

/**
 * Log output of the error-report sender. Level 1 is debug (only when debugEnabled), 2 info, 3 error.
 */
object Logger {
    @JvmStatic
    var debugEnabled = false

    @JvmStatic
    fun log(level: Int, tag: String, message: String?) {
        val text = message ?: "null"
        when (level) {
            1 -> if (debugEnabled) Log.d(tag, text)
            2 -> Log.i(tag, text)
            else -> Log.e(tag, text)
        }
    }

    @JvmStatic
    fun logDebug(message: String?) {
        log(1, "_SSOCommon_", message)
    }
}

package co.ab180.airbridge.internal

import android.util.Log

/** The SDK's log, under the tag "Airbridge". */
object Logger {
    private const val TAG = "Airbridge"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }
}

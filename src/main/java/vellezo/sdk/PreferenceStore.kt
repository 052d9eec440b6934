/*
 * Wraps one process-wide SharedPreferences store, keyed by the PrefField enum. init must run
 * before putString, whose !! throws on a null store; getString just returns null then. Reads and
 * writes lock the same companion object.
 */
package vellezo.sdk

import android.content.Context
import android.content.SharedPreferences

class PreferenceStore {

    companion object Accessor {
        private val PREFS_NAME = "co.vellezo.cores"
        @Volatile private var preferences: SharedPreferences? = null

        enum class PrefField(val key: String) {
            FIRST_LAUNCH_TIME("first_launch_time"),
            FIRST_INSTALL_TIME("first_install_time"),
            LAST_UPDATE_TIME("last_update_time"),
        }

        val prefsName: String
            get() = PREFS_NAME

        @Synchronized fun init(context: Context?) {
            // Mode 0 is Context.MODE_PRIVATE. A null context clears the stored reference.
            preferences = context?.getSharedPreferences(PreferenceStore.prefsName, 0)
        }

        @Synchronized fun getString(field: PrefField): String? = preferences?.getString(field.key, null)

        fun putString(field: PrefField, str: String?) {
            synchronized(this) {
                preferences!!.edit().let {
                    it.putString(field.key, str)
                    // apply updates memory at once and writes to disk in the background.
                    it.apply()
                }
            }
        }
    }
}

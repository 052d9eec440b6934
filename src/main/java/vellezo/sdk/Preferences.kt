/*
 * Wraps one private SharedPreferences file behind synchronized, typed getters and setters keyed by
 * PrefKey. init must run first. Before it, or after init with a null context, getters return their
 * defaults and setters throw NullPointerException.
 */
package vellezo.sdk

import android.content.Context
import android.content.SharedPreferences

class Preferences {

    companion object PrefsAccessor {
        private const val PREFS_NAME = "co.vellezo.prefs"

        val prefsName: String
            get() = PREFS_NAME

        @Volatile
        private var preferences: SharedPreferences? = null

        @Synchronized
        fun init(context: Context?) {
            // Calling init again replaces the stored instance, and a null context sets it back to
            // null.
            preferences = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        }

        @Synchronized
        fun putInt(field: PrefKey, value: Int) {
            // apply writes to disk in the background, so the new value can be read at once but may
            // not be saved yet.
            preferences!!.edit().putInt(field.key, value).apply()
        }

        @Synchronized
        fun putLong(field: PrefKey, value: Long) {
            preferences!!.edit().putLong(field.key, value).apply()
        }

        @Synchronized
        fun putString(field: PrefKey, value: String?) {
            preferences!!.edit().putString(field.key, value).apply()
        }

        @Synchronized
        fun getInt(field: PrefKey, defaultValue: Int): Int {
            return preferences?.getInt(field.key, defaultValue) ?: defaultValue
        }

        @Synchronized
        fun getLong(field: PrefKey, defaultValue: Long): Long {
            return preferences?.getLong(field.key, defaultValue) ?: defaultValue
        }

        @Synchronized
        fun getString(field: PrefKey): String? {
            // Returns null both for a missing key and before init.
            return preferences?.getString(field.key, null)
        }

        internal fun clear() {
            // Unlike the other members this is not synchronized, and it does nothing before init.
            preferences?.edit()?.clear()?.apply()
        }

        /**
         * Each key string is the name stored on disk, so renaming one loses values saved under the
         * old name.
         */
        enum class PrefKey(val key: String) {
            SERVER_TIME_GAP("server_time_gap"),
            AD_LIST_EXPIRED_AT("ad_list_expired_at"),
            TOOL_TIP_EXPIRED_AT("tool_tip_expired_at"),
            USER_ID("user_id"),
            GENDER("gender"),
            BIRTH_YEAR("birth_year"),
            TOTAL_VALID_REWARDS("total_valid_rewards")
        }
    }
}

/*
 * Keeps the SDK's persisted state in one private SharedPreferences file: plain strings for user
 * id, email and phone, JSON-object strings for the attribute, alias, device-alias and pending-seed
 * maps, booleans for install and polling, and the raw attribution answer. Every write uses apply,
 * so readers in the process see it at once while the disk write happens later. Each map edit
 * reads, changes and rewrites the whole JSON string.
 */
package co.ab180.airbridge.internal.storage.attribution

import android.content.Context
import org.json.JSONObject

/**
 * The SDK's stored state: the user (id, email, phone, attributes, aliases), the device aliases and
 * where attribution stands. Kept in the SDK's own preferences file.
 */
class AttributionStore(context: Context) {
    private val prefs = context.getSharedPreferences("airbridge-attribution", Context.MODE_PRIVATE)

    fun getId(): String? = prefs.getString(KEY_USER_ID, null)

    /**
     * A null id removes the key, since SharedPreferences treats putString with null as a removal;
     * the same holds for email and phone.
     */
    fun setId(userId: String?) = prefs.edit().putString(KEY_USER_ID, userId).apply()

    fun getEmail(): String? = prefs.getString(KEY_USER_EMAIL, null)

    fun setEmail(email: String?) = prefs.edit().putString(KEY_USER_EMAIL, email).apply()

    fun getPhone(): String? = prefs.getString(KEY_USER_PHONE, null)

    fun setPhone(phone: String?) = prefs.edit().putString(KEY_USER_PHONE, phone).apply()

    /**
     * Values pass through JSON text, so their types can change on reading back: a float 1.5
     * returns as Double 1.5. A NaN or infinite number makes JSONObject.put throw.
     */
    fun setAttribute(key: String, value: Any) = editMap(KEY_USER_ATTRIBUTES) { it.put(key, value) }

    fun getAttributes(): Map<String, Any> = readMap(KEY_USER_ATTRIBUTES)

    fun removeAttribute(key: String) = editMap(KEY_USER_ATTRIBUTES) { it.remove(key) }

    fun clearAttributes() = prefs.edit().remove(KEY_USER_ATTRIBUTES).apply()

    fun setAlias(key: String, value: String) = editMap(KEY_USER_ALIAS) { it.put(key, value) }

    /**
     * Values are turned into strings on reading, whatever JSON type they parsed as.
     */
    fun getAlias(): Map<String, String> = readMap(KEY_USER_ALIAS).mapValues { it.value.toString() }

    fun removeAlias(key: String) = editMap(KEY_USER_ALIAS) { it.remove(key) }

    fun clearAlias() = prefs.edit().remove(KEY_USER_ALIAS).apply()

    fun setDeviceAlias(key: String, value: String) = editMap(KEY_DEVICE_ALIAS) { it.put(key, value) }

    fun getDeviceAlias(): Map<String, String> = readMap(KEY_DEVICE_ALIAS).mapValues { it.value.toString() }

    fun removeDeviceAlias(key: String) = editMap(KEY_DEVICE_ALIAS) { it.remove(key) }

    fun clearDeviceAlias() = prefs.edit().remove(KEY_DEVICE_ALIAS).apply()

    /** Set on the first start after install, until the server gives an attribution result. */
    fun isPollingRequired(): Boolean = prefs.getBoolean(KEY_POLLING_REQUIRED, false)

    fun setPollingRequired(required: Boolean) = prefs.edit().putBoolean(KEY_POLLING_REQUIRED, required).apply()

    /**
     * Completion is not stored on its own; it is the presence of the raw attribution answer.
     */
    fun isAttributionCompleted(): Boolean = prefs.getString(KEY_ATTRIBUTION, null) != null

    fun getAttributionData(): String? = prefs.getString(KEY_ATTRIBUTION, null)

    /** Stores the result; attribution is then complete and no more polling is required. */
    fun saveAttributionData(json: String) =
        prefs.edit().putString(KEY_ATTRIBUTION, json).putBoolean(KEY_POLLING_REQUIRED, false).apply()

    fun isInstalled(): Boolean = prefs.getBoolean(KEY_INSTALLED, false)

    fun setInstalled() = prefs.edit().putBoolean(KEY_INSTALLED, true).apply()

    /** Event bodies the server has not taken yet, by event id. */
    fun getSeeds(): Map<String, String> = readMap(KEY_SEEDS).mapValues { it.value.toString() }

    /**
     * Keyed by event id, so saving the same id again replaces its body.
     */
    fun putSeed(uuid: String, body: String) = editMap(KEY_SEEDS) { it.put(uuid, body) }

    fun removeSeed(uuid: String) = editMap(KEY_SEEDS) { it.remove(uuid) }

    fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    /**
     * These generic long slots share this file with everything else, so clear wipes them too.
     */
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    /**
     * Drops every key, including the install flag, so a later initialize in the repository sends
     * install again.
     */
    fun clear() = prefs.edit().clear().apply()

    private fun readMap(key: String): Map<String, Any> {
        // A missing key gives an empty map without parsing.
        val json = JSONObject(prefs.getString(key, null) ?: return emptyMap())
        return json.keys().asSequence().associateWith { json.get(it) }
    }

    private fun editMap(key: String, change: (JSONObject) -> Unit) {
        // An absent map starts as "{}", so the first edit creates it.
        val json = JSONObject(prefs.getString(key, null) ?: "{}")
        change(json)
        prefs.edit().putString(key, json.toString()).apply()
    }

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_PHONE = "user_phone"
        private const val KEY_USER_ATTRIBUTES = "user_attributes"
        private const val KEY_USER_ALIAS = "user_alias"
        private const val KEY_DEVICE_ALIAS = "device_alias"
        private const val KEY_POLLING_REQUIRED = "polling_required"
        private const val KEY_ATTRIBUTION = "attribution"
        private const val KEY_INSTALLED = "installed"
        private const val KEY_SEEDS = "seeds"
    }
}

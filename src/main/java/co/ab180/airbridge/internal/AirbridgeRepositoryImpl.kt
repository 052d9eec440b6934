/*
 * Sends install, attribution, deep-link, push-token and event requests to one server and keeps the
 * results in the AttributionStore. Every request goes through send, whose null means disabled, a
 * non-200 answer or an exception. trackEvent builds events on a one-thread queue and saveSeed
 * posts each one, storing failures as seeds that flushData resends under the same mutex.
 * getDeviceId hands each resolved deep link to the callbacks added by registerCallbacks.
 */
package co.ab180.airbridge.internal

import android.content.Context
import android.util.Log
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.event.Seed
import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.model.event.EventData
import co.ab180.airbridge.internal.storage.attribution.AttributionStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Talks to the attribution server, whose base URL is the setting [SERVER_URL_PROPERTY] (a system
 * property); without it the repository is disabled and sends nothing.
 */
internal class AirbridgeRepositoryImpl(
    private val context: Context,
    private val config: AirbridgeConfig,
    private val store: AttributionStore,
    private val idProvider: AdvertisingIdProvider
) : AirbridgeRepository {
    /**
     * Read once at construction. Trailing slashes are dropped because every path begins with one,
     * so joining never yields "//".
     */
    private val baseUrl: String? = System.getProperty(SERVER_URL_PROPERTY)?.trimEnd('/')
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // events go out one at a time, in the order they were tracked
    private val eventScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * trackEvent's save and flushData both hold this lock, so writing a new seed and the resend
     * loop's removals never interleave on the seed map.
     */
    private val eventLock = Mutex()
    private val callbacks = CopyOnWriteArrayList<Pair<() -> Boolean, (String) -> Unit>>()

    override fun isEnabled(): Boolean = baseUrl != null

    override fun getAppToken(): String = config.appToken

    override suspend fun initialize() {
        // A failed or disabled send leaves the install flag unset, so the next initialize sends
        // again; success also turns on attribution polling.
        if (store.isInstalled()) return
        val body = baseBody().put("package_name", context.packageName)
        if (send("POST", "/sdk/install", body) != null) {
            store.setInstalled()
            store.setPollingRequired(true)
        }
    }

    override fun startSession() {
        store.putLong(KEY_SESSION_START, System.currentTimeMillis())
    }

    /**
     * value is both the server's timeout parameter and an addition to the read timeout: 5000 gives
     * 15000 ms. Storing the raw answer also clears the polling flag.
     */
    override suspend fun getAttributionResult(value: Int): Map<String, String>? {
        val uuid = idProvider.getUUID()
        val json = send("GET", "/sdk/attribution?device_uuid=${encode(uuid)}&timeout=$value", null, value) ?: return null
        store.saveAttributionData(json)
        val result = JSONObject(json)
        return result.keys().asSequence().associateWith { result.getString(it) }
    }

    override suspend fun getAttributionDataString(): String? = store.getAttributionData()

    /** Resolves a tracking link (the intent's data) to the deep link it stands for. */
    override suspend fun getDeviceId(value: String?): String? {
        value ?: return null
        val uuid = idProvider.getUUID()
        val json = send("GET", "/sdk/deeplink?device_uuid=${encode(uuid)}&url=${encode(value)}", null) ?: return null
        // optString gives "" for a missing key; an empty link counts as none, so no callback
        // fires.
        val deeplink = JSONObject(json).optString("deeplink").takeIf { it.isNotEmpty() } ?: return null
        // Conditions are asked anew on each resolution; only callbacks whose condition is true
        // right now get the link.
        callbacks.filter { it.first() }.forEach { it.second(deeplink) }
        return deeplink
    }

    override fun registerCallbacks(condition: () -> Boolean, callback: (String) -> Unit) {
        callbacks.add(condition to callback)
    }

    /**
     * onRegistered runs on an IO thread only after a 200 answer; a failed registration is not
     * retried.
     */
    override fun registerPushToken(token: String, onRegistered: (() -> Unit)?) {
        scope.launch {
            if (send("POST", "/sdk/push-token", baseBody().put("push_token", token)) != null) {
                onRegistered?.invoke()
            }
        }
    }

    override fun trackEvent(
        eventAction: String?,
        eventCategory: String,
        eventLabel: String?,
        keyValueContext: Map<String, String>?,
        objectContext: Map<String, Any?>?
    ) {
        eventScope.launch {
            // Null contexts count as empty; on a shared key the object context wins: {"a":"1"} +
            // {"a":2} gives a=2.
            val body = baseBody()
                .put("event_category", eventCategory)
                .put("event_action", eventAction)
                .put("event_label", eventLabel)
                .put("context", JSONObject((keyValueContext ?: emptyMap()) + (objectContext ?: emptyMap())))
            // The id and timestamp are taken when this coroutine runs, not when trackEvent was
            // called.
            eventLock.withLock { saveSeed(Seed(UUID.randomUUID().toString(), body.toString(), System.currentTimeMillis())) }
        }
    }

    override suspend fun saveSeed(seed: Seed) {
        // The id and time go into the body, so a stored seed resends exactly what was first
        // posted; a 200 also records the time as the last event's.
        val body = JSONObject(seed.body).put("event_uuid", seed.uuid).put("event_timestamp", seed.timeInMillis)
        // an event the server did not take is kept for flushData; a disabled repository keeps nothing
        if (send("POST", "/sdk/events", body) != null) store.putLong(KEY_LAST_EVENT, seed.timeInMillis)
        else if (isEnabled()) store.putSeed(seed.uuid, body.toString())
    }

    override suspend fun flushData() {
        eventLock.withLock {
            store.getSeeds().forEach { (uuid, body) -> if (send("POST", "/sdk/events", JSONObject(body)) != null) store.removeSeed(uuid) }
        }
        // Stamped after every pass, whatever was sent, even when the repository is disabled.
        updateEventTransmitIntervalTimestamp()
    }

    override suspend fun getLastTimestamp(timestamp: Long): Long = store.getLong(KEY_LAST_EVENT, timestamp)

    /**
     * True for times before the last flush; with no flush yet, the stored 0 expires no
     * non-negative time.
     */
    override suspend fun isEventExpired(timestamp: Long): Boolean =
        timestamp < store.getLong(KEY_TRANSMIT_INTERVAL, 0)

    override suspend fun updateEventTransmitIntervalTimestamp(timestamp: Long): Long {
        store.putLong(KEY_TRANSMIT_INTERVAL, timestamp)
        return timestamp
    }

    /**
     * An explicit value wins over the stored user id: null with a stored "u1" gives userId "u1".
     */
    override suspend fun updateUser(data: EventData, value: String?): EventData = data.copy(userId = value ?: store.getId())

    override suspend fun logMessage(priority: Int, tag: String?, message: String?, throwable: Throwable?) {
        Log.println(priority, tag ?: "Airbridge", message + (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
    }

    /**
     * Wipes every stored key, including the install flag; clear only drops deep-link callbacks.
     */
    override suspend fun clearData() {
        store.clear()
    }

    override fun clear() {
        callbacks.clear()
    }

    private suspend fun baseBody(): JSONObject = JSONObject()
        .put("app_name", config.appName)
        .put("app_token", config.appToken)
        .put("device_uuid", idProvider.getUUID())

    /** One request; the body of a 200 answer, or null (disabled, no result, or a failure). */
    private suspend fun send(method: String, path: String, body: JSONObject?, timeoutMillis: Int = 0): String? {
        val base = baseUrl ?: return null
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL(base + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                // Reading gets the caller's timeout plus 10 s, so a server told to wait that long
                // still fits.
                connection.readTimeout = timeoutMillis + 10_000
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                try {
                    // Only code 200 counts; any other code yields null without reading the body.
                    if (connection.responseCode == 200) connection.inputStream.bufferedReader().readText() else null
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Any exception becomes a debug log line and a null result, never a thrown error.
                Logger.d("request $path failed: $e")
                null
            }
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    companion object {
        /** System property with the attribution server's base URL. */
        const val SERVER_URL_PROPERTY = "airbridge.server.url"
        private const val KEY_SESSION_START = "session_start"
        private const val KEY_LAST_EVENT = "last_event"
        private const val KEY_TRANSMIT_INTERVAL = "transmit_interval"
    }
}

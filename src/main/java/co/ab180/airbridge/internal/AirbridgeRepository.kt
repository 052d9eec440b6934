package co.ab180.airbridge.internal

import co.ab180.airbridge.event.Seed
import co.ab180.airbridge.internal.model.event.EventData

/**
 * Data layer behind the tracker. The suspending methods deliver their result when the call ends.
 */
interface AirbridgeRepository {

    suspend fun clearData()

    fun clear()

    suspend fun flushData()

    fun getAppToken(): String

    suspend fun getAttributionDataString(): String?

    /**
     * Suspending; returns the attribution map. The value defaults to 0, the same default that
     * AttributionDataProvider applies.
     */
    suspend fun getAttributionResult(value: Int = 0): Map<String, String>?

    suspend fun getDeviceId(value: String?): String?

    suspend fun getLastTimestamp(timestamp: Long): Long

    suspend fun initialize()

    suspend fun isEventExpired(timestamp: Long): Boolean

    fun isEnabled(): Boolean

    suspend fun logMessage(priority: Int, tag: String?, message: String?, throwable: Throwable?)

    fun registerCallbacks(condition: () -> Boolean, callback: (String) -> Unit)

    /**
     * onRegistered defaults to null; the token has no default and is always passed through.
     */
    fun registerPushToken(token: String, onRegistered: (() -> Unit)? = null)

    suspend fun saveSeed(seed: Seed)

    fun startSession()

    fun trackEvent(eventAction: String?, eventCategory: String, eventLabel: String?, keyValueContext: Map<String, String>?, objectContext: Map<String, Any?>?)

    /**
     * The timestamp defaults to the current time, read when the call runs, not when it was written.
     */
    suspend fun updateEventTransmitIntervalTimestamp(timestamp: Long = System.currentTimeMillis()): Long

    suspend fun updateUser(data: EventData, value: String?): EventData
}

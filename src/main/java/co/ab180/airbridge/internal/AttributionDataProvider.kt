package co.ab180.airbridge.internal

import java.io.Closeable

import kotlinx.coroutines.Job

/**
 * Closeable provider whose process starts its coroutine Job.
 */
interface AttributionDataProvider : Closeable {
    fun process(): Job

    /**
     * Suspending call: the map arrives when the request ends; the timeout defaults to 0.
     */
    suspend fun getAttributionData(timeoutMillis: Int = 0): Map<String, String>?
}

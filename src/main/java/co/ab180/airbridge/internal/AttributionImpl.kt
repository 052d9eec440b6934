/*
 * Fetches attribution results from the repository on a dedicated coroutine runner and passes them
 * to the listener set on the injected config. process() takes one of three paths based on the
 * attribution store: bounded polling, doing nothing once attribution is completed, or a single
 * fetch. The config, store and repository are resolved lazily through Koin on first access.
 * close() delegates to the runner that every process() job is launched on.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.coroutine.CoroutineRunner
import co.ab180.airbridge.internal.storage.attribution.AttributionStore
import org.koin.java.KoinJavaComponent.inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class AttributionImpl(
    private val pollingConfig: PollingConfig = PollingConfig(70_000)
) : AttributionDataProvider {
    private val airbridgeConfig: AirbridgeConfig by inject(AirbridgeConfig::class.java)
    private val attributionStore: AttributionStore by inject(AttributionStore::class.java)
    private val repository: AirbridgeRepository by inject(AirbridgeRepository::class.java)
    private val coroutineRunner = CoroutineRunner("attribution-runner")

    private fun notifyListener(data: Map<String, String>) {
        airbridgeConfig.onAttributionResultReceiveListener?.onAttributionResultReceived(data)
    }

    private suspend fun pollAttributionData(limit: Int) {
        withContext(Dispatchers.Default) {
            var count = 0
            // The loop stops after limit attempts or on cancellation, and returns early on the
            // first non-null result. With limit 5 and the default 70,000 ms interval, that means
            // at most five requests, each using the interval as its timeout.
            while (isActive && count < limit) {
                val startTime = System.currentTimeMillis()
                getAttributionData(pollingConfig.intervalMillis)?.also {
                    notifyListener(it)
                    return@withContext
                }
                count++
                // Wait out the rest of the polling interval before the next attempt
                val elapsedTime = System.currentTimeMillis() - startTime
                // If a request took 20,000 ms, this waits 50,000 ms so attempts start about one
                // interval apart. When the request used up the whole interval, delay(1) still
                // gives a cancellation point before the next attempt.
                if (isActive && elapsedTime < pollingConfig.intervalMillis) {
                    delay(pollingConfig.intervalMillis - elapsedTime)
                } else {
                    delay(1)
                }
            }
        }
    }

    override suspend fun getAttributionData(timeoutMillis: Int): Map<String, String>? {
        return repository.getAttributionResult(timeoutMillis)
    }

    override fun close() {
        coroutineRunner.close()
    }

    override fun process(): Job {
        return coroutineRunner.launch {
            // Polling is checked before completion, so polling wins when both flags hold.
            if (attributionStore.isPollingRequired()) {
                pollAttributionData(5)
                return@launch
            }
            if (attributionStore.isAttributionCompleted()) {
                return@launch
            }
            // Called without a timeout argument, so the parameter's default declared on the
            // interface applies.
            getAttributionData()?.also {
                notifyListener(it)
            }
        }
    }
}

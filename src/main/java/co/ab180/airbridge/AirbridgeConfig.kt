/*
 * An AirbridgeConfig cannot change once built. The Builder takes appName and appToken up front and
 * the two optional hooks through chained setters.
 */
package co.ab180.airbridge

/** Receives the attribution result once the server has it. */
interface OnAttributionResultReceiveListener {
    fun onAttributionResultReceived(result: Map<String, String>)
}

/** The SDK's settings, made with [Builder]. */
class AirbridgeConfig private constructor(
    val appName: String,
    val appToken: String,
    val onAttributionResultReceiveListener: OnAttributionResultReceiveListener?,
    val lifecycleIntegration: AirbridgeLifecycleIntegration?
) {
    class Builder(private val appName: String, private val appToken: String) {
        private var onAttributionResultReceiveListener: OnAttributionResultReceiveListener? = null
        private var lifecycleIntegration: AirbridgeLifecycleIntegration? = null

        /**
         * Each setter returns the same Builder, and passing null clears a value set earlier.
         */
        fun setOnAttributionResultReceiveListener(listener: OnAttributionResultReceiveListener?): Builder =
            apply { onAttributionResultReceiveListener = listener }

        fun setLifecycleIntegration(integration: AirbridgeLifecycleIntegration?): Builder =
            apply { lifecycleIntegration = integration }

        /**
         * Each call makes a new config from the Builder's current values, so later setter calls
         * leave configs already built unchanged.
         */
        fun build(): AirbridgeConfig =
            AirbridgeConfig(appName, appToken, onAttributionResultReceiveListener, lifecycleIntegration)
    }
}

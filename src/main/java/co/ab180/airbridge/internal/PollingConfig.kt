package co.ab180.airbridge.internal

/** How long one attribution request may take and how long apart requests are. */
data class PollingConfig(val intervalMillis: Int)

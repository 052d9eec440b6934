package co.ab180.airbridge

/** An install referrer as a store reports it. */
data class ReferrerDetails(
    val referrer: String,
    val referrerClickTimestamp: Long,
    val installBeginTimestamp: Long
)

package co.ab180.airbridge.internal.model.event

/** An event as sent: what happened and, once updated, the user it belongs to. */
data class EventData(
    val eventCategory: String,
    val eventAction: String? = null,
    val eventLabel: String? = null,
    val userId: String? = null
)

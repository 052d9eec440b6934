package co.ab180.airbridge.internal.model.event

/** Who caused an event: the app's code or the SDK itself. */
enum class EventSource { USER, SDK }

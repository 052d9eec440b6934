package co.ab180.airbridge.event

/** An event the app tracks: category, action, label, value and custom attributes. */
class Event @JvmOverloads constructor(
    val category: String,
    val action: String? = null,
    val label: String? = null,
    val value: Number? = null,
    val customAttributes: Map<String, Any?>? = null
)

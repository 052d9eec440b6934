package co.ab180.airbridge

/** An advertising id and whether the user limited ad tracking. */
data class AdvertisingIdInfo(val id: String, val limitAdTracking: Boolean)

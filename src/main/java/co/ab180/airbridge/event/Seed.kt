package co.ab180.airbridge.event

/** One event serialized for sending: its id, the JSON body and when it was made. */
class Seed(val uuid: String, val body: String, val timeInMillis: Long)

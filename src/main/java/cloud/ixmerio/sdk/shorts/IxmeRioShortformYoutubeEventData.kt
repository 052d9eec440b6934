/*
 * Pairs a YouTube event name with its optional values map. Either may be null.
 */
package cloud.ixmerio.sdk.shorts

internal data class IxmeRioShortformYoutubeEventData(
    val name: IxmeRioShortformYoutubeEvent?,
    val values: Map<String, Any>?
)

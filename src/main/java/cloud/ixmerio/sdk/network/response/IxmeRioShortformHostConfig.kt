/*
 * Pairs two nullable host strings, one for conversion tracking and one for event traces.
 */
package cloud.ixmerio.sdk.network.response

data class IxmeRioShortformHostConfig(
    val conversionTrackingHost: String?,
    val eventTraceHost: String?
)

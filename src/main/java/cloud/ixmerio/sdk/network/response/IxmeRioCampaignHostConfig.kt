package cloud.ixmerio.sdk.network.response

/**
 * API 응답에 포함된 캠페인(`campaign`) 하위 호스트 구성.
 *
 * - [conversionTrackingHost]: 전환 추적(conversion tracking) 호출용 호스트.
 * - [eventTraceHost]: 이벤트 트레이스(eventTrace) 계열 호출용 호스트.
 *
 * @property conversionTrackingHost 전환 추적용 base host URL, 미제공 시 `null`
 * @property eventTraceHost 이벤트 트레이스용 base host URL, 미제공 시 `null`
 */
data class IxmeRioCampaignHostConfig(
    val conversionTrackingHost: String?,
    val eventTraceHost: String?,
)

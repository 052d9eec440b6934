package cloud.ixmerio.sdk.network.response

/**
 * API 응답에 포함된 호스트 구성.
 *
 * @property campaign 캠페인(conversion tracking, 이벤트 트레이스 등) 호스트 설정, 미제공 시 `null`
 * @property shortform 숏폼 호스트 설정, 미제공 시 `null`
 */
data class IxmeRioHostConfig(
    val campaign: IxmeRioCampaignHostConfig?,
    val shortform: IxmeRioShortformHostConfig?,
)

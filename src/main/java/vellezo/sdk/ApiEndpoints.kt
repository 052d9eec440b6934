/*
 * Holds three fixed sets of server addresses, for the development, staging and production
 * environments, as UrlInfo values in the companion object. Every set has the same five fields: a
 * logic API host, a list API host, a postback host, a points host and a help-request page. Only
 * the help-request address has a path and query; the other four are bare https origins with no
 * trailing slash.
 */
package vellezo.sdk

/**
 * 테스트서버/스테이징서버/운영서버에 따른 api endpoints
 */
interface ApiEndpoints {

    /**
     * 엔드포인트를 나태내는 데이터 클래스
     */
    data class UrlInfo(
            val logicUrl: String,
            val logicListUrl: String,
            val postbackUrl: String,
            val contactUrl: String,
            val pointsUrl: String
    )

    /**
     * 테스트서버/스테이징서버/운영서버
     * 환경(environment)에 따른 api endpoint 객체
     */
    companion object {
        /**
         * Development set; each host carries a dev marker.
         */
        val dev = UrlInfo(
                logicUrl = "https://api-dev.offerwall.example",
                logicListUrl = "https://api-list-dev.offerwall.example",
                postbackUrl = "https://postback-dev.offerwall.example",
                contactUrl = "https://dev.offerwall.example/help_requests/new?headless=true",
                pointsUrl = "https://api-points-dev.offerwall.example")

        val staging = UrlInfo(
                logicUrl = "https://api-stg.offerwall.example",
                logicListUrl = "https://api-list-stg.offerwall.example",
                postbackUrl = "https://postback-stg.offerwall.example",
                contactUrl = "https://stg.offerwall.example/help_requests/new?headless=true",
                pointsUrl = "https://api-points-stg.offerwall.example")

        /**
         * Production set: the same hosts with no environment marker.
         */
        val production = UrlInfo(
                logicUrl = "https://api.offerwall.example",
                logicListUrl = "https://api-list.offerwall.example",
                postbackUrl = "https://postback.offerwall.example",
                contactUrl = "https://offerwall.example/help_requests/new?headless=true",
                pointsUrl = "https://api-points.offerwall.example")
    }

}

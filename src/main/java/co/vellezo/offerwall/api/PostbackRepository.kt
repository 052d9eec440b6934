/*
 * Sends a click key to the postback server as a JSON body, making the request on an IO thread and
 * delivering the result on the main thread.
 */
package co.vellezo.offerwall.api

import vellezo.sdk.VellezoSdk
import app.network.api.ApiClient
import io.reactivex.Observable
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object PostbackRepository : ApiRepository() {

    private lateinit var service: PostbackApi

    init {
        initService()
    }

    /**
     * Re-reads postbackUrl, so a server switch points later postbacks at the new server.
     */
    fun initService() {
        service = ApiClient.createService(
                PostbackApi::class.java,
                VellezoSdk.instance.serverConfig.postbackUrl
            )
    }

    fun postback(clickKey: String): Observable<Unit> {
        val postParam = JSONObject()
        postParam.put("click_key", clickKey)
        // This reuses AdRepository's media type, so the first postback also initializes
        // AdRepository and builds its service.
        val body = postParam.toString().toRequestBody(AdRepository.mediaType)
        return service.sendPostback(body)
            .compose(applyIoSchedulers())
    }
}

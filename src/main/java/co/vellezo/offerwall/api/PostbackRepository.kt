package co.vellezo.offerwall.api

import vellezo.sdk.VellezoSdk
import app.network.api.ApiClient
import b0.c0_2
import org.json.JSONObject
import r.a.e_2

object PostbackRepository : ApiRepository() {

    /**
     * Built on the first postback, so postbackUrl is read once and not re-read later.
     */
    private val service: PostbackApi by lazy {
        ApiClient.instance
            .createService(
                PostbackApi::class.java,
                VellezoSdk.instance.serverConfig.postbackUrl()
            )
    }

    fun postback(clickKey: String): e_2<Unit> {
        val postParam = JSONObject()
        postParam.put("click_key", clickKey)
        // Reading AdRepository.mediaType initializes AdRepository if nothing has yet, which runs
        // its initService.
        val body = c0_2.create(AdRepository.mediaType, postParam.toString())
        return service.sendPostback(body)
            .c(applyIoSchedulers())
    }
}

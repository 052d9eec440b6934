package co.vellezo.offerwall.api

import vellezo.sdk.VellezoSdk
import app.network.api.ApiClient
import b0.c0_2
import b0.x_2
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Participate
import org.json.JSONArray
import org.json.JSONObject
import r.a.e_2

object AdRepository : ApiRepository() {
    private lateinit var service: AdApi
    val mediaType = x_2.g("application/json; charset=utf-8")

    init {
        initService()
    }

    fun loadAd(id: Int, from: String): e_2<Ad> {
        // "1" only for an exact match on "ad_list"; any other value, including an empty one, sends
        // "0".
        val isClick = if (from == "ad_list") "1" else "0"
        return service.getAdDetail(id, from, isClick)
            .c(applyIoSchedulers())
    }

    fun sendImpressions(ads: List<JSONObject>): e_2<Unit> {
        // The body starts from the SDK params; "request_id" and "ads" overwrite any params with
        // the same names. An empty list still sends "ads": [].
        val postParam = JSONObject(VellezoSdk.instance.params.toMap())
        postParam.put("request_id", VellezoSdk.instance.tracker.requestId())
        val jsonArr = JSONArray()
        ads.map { jsonArr.put(it) }
        postParam.put("ads", jsonArr)
        val body = c0_2.create(mediaType, postParam.toString())
        return service.sendImpression(body)
            .c(applyIoSchedulers())
    }

    fun participate(id: Int): e_2<Participate> {
        val postParam = JSONObject(VellezoSdk.instance.params.toMap())
        // Entries with null values are skipped. Non-null ones overwrite same-named SDK params.
        VellezoSdk.instance.tracker.participateParams().forEach {
            if (it.value != null) {
                postParam.put(it.key, it.value)
            }
        }
        val body = c0_2.create(mediaType, postParam.toString())
        return service.participate(id, body)
            .c(applyIoSchedulers())
    }

    /**
     * Runs once from init and re-reads adUrl on every call, so calling it again points later
     * requests at the current value.
     */
    fun initService() {
        service = ApiClient.instance
            .createService(
                AdApi::class.java,
                VellezoSdk.instance.serverConfig.adUrl()
            )
    }

}

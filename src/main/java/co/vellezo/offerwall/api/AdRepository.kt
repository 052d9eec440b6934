/*
 * Loads single ads, reports impressions and registers participation against the logic URL,
 * building JSON request bodies from the SDK's request parameters plus tracker data. Every call
 * runs on an IO thread and delivers its result on the main thread.
 */
package co.vellezo.offerwall.api

import vellezo.sdk.VellezoSdk
import app.network.api.ApiClient
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.Participate
import org.json.JSONArray
import org.json.JSONObject

object AdRepository : ApiRepository() {
    private lateinit var service: AdApi
    /**
     * PostbackRepository also reads this value, so its first read from there initializes this
     * object and its service as well.
     */
    val mediaType = "application/json; charset=utf-8".toMediaType()

    init {
        initService()
    }

    fun loadAd(id: Int, from: String): Observable<Ad> {
        // For example, from = "ad_list" sends is_click=1, while any other source sends is_click=0.
        val isClick = if (from == "ad_list") "1" else "0"
        return service.getAdDetail(id, from, isClick)
            .compose(applyIoSchedulers())
    }

    fun sendImpressions(ads: List<JSONObject>): Observable<Unit> {
        // The request params seed the body; the cast throws ClassCastException if toRequestParams
        // does not return a Map.
        val postParam = JSONObject(VellezoSdk.instance.params.toRequestParams() as Map<*, *>)
        postParam.put("request_id", VellezoSdk.instance.tracker.requestId)
        val jsonArr = JSONArray()
        // Each ad object is appended in list order; an empty list still sends an empty ads array.
        ads.map { jsonArr.put(it) }
        postParam.put("ads", jsonArr)
        val body = postParam.toString().toRequestBody(mediaType)
        return service.sendImpression(body)
            .compose(applyIoSchedulers())
    }

    fun participate(id: Int): Observable<Participate> {
        val postParam = JSONObject(VellezoSdk.instance.params.toRequestParams() as Map<*, *>)
        // Tracker entries are put after the params, so a tracker key that matches a param key
        // replaces its value; entries with null values are left out.
        VellezoSdk.instance.tracker.toMap().forEach {
            if (it.value != null) {
                postParam.put(it.key, it.value)
            }
        }
        val body = postParam.toString().toRequestBody(mediaType)
        return service.participate(id, body)
            .compose(applyIoSchedulers())
    }

    fun initService() {
        service = ApiClient.createService(
                AdApi::class.java,
                VellezoSdk.instance.serverConfig.logicUrl
            )
    }

}

/*
 * Fetches the ad list from the server's list URL, sending the request on an IO thread and
 * delivering the result on the Android main thread.
 */
package co.vellezo.offerwall.api

import vellezo.sdk.VellezoSdk
import app.network.api.ApiClient
import co.vellezo.offerwall.data.AdList
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Response

object AdListRepository : ApiRepository() {
    private lateinit var service: AdApi
    val mediaType = "application/json; charset=utf-8".toMediaType()

    init {
        initService()
    }

    fun loadAdList(from: String): Observable<Response<AdList>> {
        return service.getAdList(from)
            .compose(applyIoSchedulers())
    }

    /**
     * Reads logicListUrl at call time, so calling this again after the server config changes
     * rebuilds the service against the new base URL; init runs it once on first use.
     */
    fun initService() {
        service = ApiClient.createService(
                AdApi::class.java,
                VellezoSdk.instance.serverConfig.logicListUrl
            )
    }
}

package co.vellezo.offerwall.api

import vellezo.sdk.VellezoSdk
import app.network.api.ApiClient
import b0.x_2
import co.vellezo.offerwall.data.AdList
import h0.t_2
import r.a.e_2

/**
 * Uses the same AdApi as AdRepository but binds it to adListUrl, and calls only getAdList.
 */
object AdListRepository : ApiRepository() {
    private lateinit var service: AdApi
    val mediaType = x_2.g("application/json; charset=utf-8")

    init {
        // Runs on first access to this object, so serverConfig must already be usable by then.
        initService()
    }

    fun loadAdList(from: String): e_2<t_2<AdList>> {
        return service.getAdList(from)
            .c(applyIoSchedulers())
    }

    fun initService() {
        service = ApiClient.instance
            .createService(
                AdApi::class.java,
                VellezoSdk.instance.serverConfig.adListUrl()
            )
    }
}

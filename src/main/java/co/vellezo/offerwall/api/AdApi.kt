package co.vellezo.offerwall.api

import b0.c0_2
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.AdList
import co.vellezo.offerwall.data.Participate
import h0.b0.a
import h0.b0.f_2
import h0.b0.o_2
import h0.b0.s_2
import h0.t_2
import r.a.e_2

interface AdApi {
    @f_2("api/ads")
    fun getAdList(
        @h0.b0.t_2("from") from: String
    ): e_2<t_2<AdList>>

    /**
     * is_click is sent as the string "1" or "0", which AdRepository derives from from.
     */
    @f_2("api/ads/{id}")
    fun getAdDetail(
        @s_2("id") id: Int,
        @h0.b0.t_2("from") from: String,
        @h0.b0.t_2("is_click") isClick: String): e_2<Ad>

    /**
     * The bound base URL decides which server receives these calls; each repository supplies its
     * own.
     */
    @o_2("api/ads/impression")
    fun sendImpression(@a body: c0_2): e_2<Unit>

    @o_2("api/ads/{id}/participate")
    fun participate(@s_2("id") adId: Int, @a body: c0_2): e_2<Participate>

}

package co.vellezo.offerwall.api

import b0.c0_2
import h0.b0.a
import h0.b0.o_2
import r.a.e_2

/**
 * The base URL is postbackUrl; the body is JSON carrying only click_key.
 */
interface PostbackApi {
    @o_2("api/postbacks/sdk")
    fun sendPostback(@a body: c0_2): e_2<Unit>
}

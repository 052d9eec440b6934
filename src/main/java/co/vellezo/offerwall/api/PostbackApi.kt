/*
 * Declares the single SDK postback endpoint, which takes a raw JSON body.
 */
package co.vellezo.offerwall.api

import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface PostbackApi {
    @POST("api/postbacks/sdk")
    fun sendPostback(@Body body: RequestBody): Observable<Unit>
}

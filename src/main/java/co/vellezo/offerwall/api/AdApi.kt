/*
 * Declares the Retrofit endpoints for the ad list, a single ad, impression reports and
 * participation. Each returns an RxJava Observable, and the base URL comes from whichever
 * repository builds the service. Only the list call keeps the full Response, so its status and
 * headers stay readable.
 */
package co.vellezo.offerwall.api

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.AdList
import co.vellezo.offerwall.data.Participate
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AdApi {
    @GET("api/ads")
    fun getAdList(
        @Query("from") from: String
    ): Observable<Response<AdList>>

    @GET("api/ads/{id}")
    fun getAdDetail(
        @Path("id") id: Int,
        @Query("from") from: String,
        @Query("is_click") isClick: String): Observable<Ad>

    @POST("api/ads/impression")
    fun sendImpression(@Body body: RequestBody): Observable<Unit>

    @POST("api/ads/{id}/participate")
    fun participate(@Path("id") adId: Int, @Body body: RequestBody): Observable<Participate>

}

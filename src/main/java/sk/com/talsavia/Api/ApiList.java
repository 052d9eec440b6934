/*
 * Declares the shop server's endpoints for Retrofit, which builds the implementation and resolves
 * each path against its base URL. GET calls send their arguments as query parameters. Form POST
 * calls send theirs as a url-encoded body. Each call returns an unexecuted Call, which the caller
 * runs with execute or enqueue, and the reply is converted into the named response class.
 */
package sk.com.talsavia.Api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The shop's app API (Retrofit service). Paths are relative to the API host.
 */
public interface ApiList {
    @GET("app/api/version")
    Call<ApiResponseVersion> getLatestVersion();

    @FormUrlEncoded
    @POST("app/api/initDevice")
    Call<ApiResponseInitDevice> initDevice(@Field("token") String token, @Field("os") String os,
                                           @Field("pushYn") String pushYn, @Field("appVer") String appVer,
                                           @Field("osVer") String osVer, @Field("deviceName") String deviceName,
                                           @Field("deviceId") String deviceId, @Field("nightYn") String nightYn,
                                           @Field("loginYn") String loginYn, @Field("agreeYn") String agreeYn);

    /**
     * Differs from initDevice: it sends one notiYn flag where initDevice sends pushYn and nightYn.
     */
    @FormUrlEncoded
    @POST("app/api/initDevice2")
    Call<ApiResponseInitDevice> initDevice2(@Field("token") String token, @Field("os") String os,
                                            @Field("appVer") String appVer, @Field("osVer") String osVer,
                                            @Field("deviceName") String deviceName, @Field("deviceId") String deviceId,
                                            @Field("notiYn") String notiYn, @Field("loginYn") String loginYn,
                                            @Field("agreeYn") String agreeYn);

    @GET("app/api/loginStatus")
    Call<ApiResponseLoginStatus> getLoginStatus();

    @GET("app/api/zeroconfInfo")
    Call<ApiResponseZeroconfInfo> getZeroconfInfo();

    /**
     * The device ID is appended to the URL as ?deviceId=...
     */
    @GET("app/api/tidClientSecret")
    Call<ApiResponseTIDClientsecret> getTIDClientsecret(@Query("deviceId") String deviceId);

    /**
     * A POST with no body; only the path and any client-level headers are sent.
     */
    @POST("app/api/logout")
    Call<ApiResponse> webLogout();

    @FormUrlEncoded
    @POST("app/api/couponDown")
    Call<ApiResponseCouponDown> couponDown(@Field("couponCode") String couponCode, @Field("os") String os);

    @FormUrlEncoded
    @POST("app/api/pushInfoDevice")
    Call<ApiResponseSavePushInfoDevice> savePushInfoDevice(@Field("agreeYn") String agree, @Field("type") String type);

    @FormUrlEncoded
    @POST("app/api/pushLiveDevice")
    Call<ApiResponseSavePushLiveDevice> savePushLiveDevice(@Field("agreeYn") String agree);

    @GET("app/api/pushInfoDevice")
    Call<ApiResponsePushInfoDevice> getPushInfoDevice(@Query("type") String type);

    /** The splash image file, by its path on the server (image path + name). */
    @GET
    Call<ResponseBody> getSplashImage(@Url String pathAndName);

    /**
     * devType goes in the query string; the reply says which image getSplashImage should then
     * fetch.
     */
    @GET("app/api/splash")
    Call<ApiResponseSplashImage> getSplashImagePath(@Query("devType") String devType);
}

/*
 * Builds one Retrofit service over a shared OkHttp client and wraps each server endpoint in a
 * static method that enqueues the call and passes the parsed body to the caller's Callback. The
 * client's interceptor adds the WebView cookies for the current server and the session user agent
 * to every request, so API calls carry the same session as the web pages. The base URL and the
 * cookie lookup both choose between the alternate server URL and the https form of the server
 * host, based on AppConstants.useAlternateServer. In the Retrofit wrappers, failures and non-2xx
 * replies never reach the callback; they are logged, or in webLogout ignored. Device helpers
 * supply the version, OS, device name and persisted UUID that the registration calls send.
 */
package sk.com.talsavia.Api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import sk.com.talsavia.AppConstants;
import sk.com.talsavia.AppSession;
import sk.com.talsavia.ServerUrls;

public class NetworkUtil {
    public static String TAG = "NetworkUtil";
    /**
     * Key in the default SharedPreferences where the generated device UUID is kept, so the same id
     * survives app restarts.
     */
    private static final String CACHE_DEVICE_ID = "CacheDeviceID";
    /**
     * Created on the first getApiService call and reused after that, so the base URL chosen then
     * stays fixed for the life of the process.
     */
    private static ApiList apiService;
    private static ApiList trackingApiService;
    private static ApiList sslApiService;

    /**
     * Built once by getOkHttpClient and shared by every Retrofit call, so the interceptor,
     * timeouts and pins apply to all of them.
     */
    private static OkHttpClient okHttpClient;
    private static CertificatePinner certificatePinner;

    static {
        // OkHttp accepts a pinned connection if any certificate in the chain matches any pin
        // listed for that host. Two pins for the same pattern therefore let either key be served.
        // A "*." pattern covers exactly one extra label, so "a.shop.example" is pinned but
        // "shop.example" and "a.b.shop.example" are not.
        CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();

        certificatePinnerBuilder.add("*.shop.example", "sha256/mj520iKZ+cLAFaqJO9cukPHVdIcVfsNBNRoyOJT/BPY=");
        certificatePinnerBuilder.add("*.shop.example", "sha256/SDG5orEv8iX6MNenIAxa8nQFNpROB/6+llsZdXHZNqs=");

        certificatePinner = certificatePinnerBuilder.build();
    }

    public static ApiList getApiService() {
        if (apiService == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            // The alternate server URL is used as-is; the default host is forced to https
            builder.baseUrl(
                    AppConstants.useAlternateServer
                            ? ServerUrls.getAlternateServerUrl()
                            : ServerUrls.getServerHost().replace("http://", "https://") + "/"
            );
            builder.client(getOkHttpClient());
            // Replies reach the callbacks on the main thread, as Retrofit does on a device (its callers show dialogs)
            builder.callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post);
            // Gson maps each JSON reply onto the ApiResponse* type declared for that endpoint in
            // ApiList.
            builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            // Retrofit returns a proxy that turns each ApiList method into an HTTP call on the
            // client above.
            apiService = builder.build().create(ApiList.class);
        }

        return apiService;
    }

    /**
     * Lazily builds the shared client on first use. Only getApiService calls it, so it is built
     * together with the service.
     */
    private static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                    // newBuilder copies the outgoing request, so headers are added to the copy
                    // that is sent on.
                    Request.Builder ongoing = chain.request().newBuilder();

                    String cookies = getCookieFromAppCookieManager(
                            AppConstants.useAlternateServer
                                    ? ServerUrls.getAlternateServerUrl()
                                    : ServerUrls.getServerHost().replace("http://", "https://")
                    );
                    // A null result means no cookies are stored or the URL could not be parsed,
                    // and the request then goes out without a Cookie header.
                    if (cookies != null) {
                        try {
                            // OkHttp rejects header values with characters it does not allow by
                            // throwing. The catch drops only the Cookie header and still sends the
                            // request.
                            ongoing.addHeader("Cookie", cookies);
                        } catch (Exception e) {
                        }
                    }


                    ongoing.addHeader("User-Agent", AppSession.userAgent);

                    return chain.proceed(ongoing.build());
                }
            });
            // Each of the connect, read and write phases may take up to three minutes, so a
            // stalled call can hold a Retrofit callback back for a long time.
            builder.connectTimeout(3, TimeUnit.MINUTES);
            builder.followRedirects(true);
            builder.readTimeout(3, TimeUnit.MINUTES);
            // OkHttp retries some connection-level failures on its own before onFailure is
            // reached.
            builder.retryOnConnectionFailure(true);
            builder.writeTimeout(3, TimeUnit.MINUTES);

            // Pins are checked only for hosts that match the pattern; connections to other hosts
            // are not pinned.
            builder.certificatePinner(certificatePinner);
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    /**
     * With no connected active network, the callback gets false at once on the calling thread.
     * Otherwise a new thread probes the server and calls back with the result on that thread, not
     * the main thread. The probe uses a plain HttpURLConnection, not the pinned client, and takes
     * the server host as stored, without switching it to https.
     */
    public static void checkServerConnection(Context context, final Callback resultCallback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            Log.i(TAG, "SERVER_HOST: " + ServerUrls.getServerHost());

            new Thread(new Runnable() {
                public void run() {
                    boolean success = false;
                    HttpURLConnection connection = null;
                    try {
                        // The check path is added directly after the host or alternate URL, so the
                        // two must join into a valid URL. Otherwise MalformedURLException leaves
                        // success false.
                        URL url = new URL((AppConstants.useAlternateServer ? ServerUrls.getAlternateServerUrl() : ServerUrls.getServerHost()) + AppConstants.serverCheckPath);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "Android Application");
                        connection.setRequestProperty("Connection", "close");
                        // Ten-second connect and read limits keep a probe to about twenty seconds
                        // at most, much shorter than the API client's minutes.
                        connection.setConnectTimeout(10 * 1000);
                        connection.setReadTimeout(10 * 1000);
                        connection.connect();

                        // Only exactly 200 counts as reachable. For example, a 204 or a 500 both
                        // report false. Redirects within the same protocol are followed before the
                        // code is read.
                        if (connection.getResponseCode() == 200) {
                            success = true;
                        }

                        Log.i(TAG, "SERVER_HOST: " + success);
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "checkServerConnection failed");
                    } catch (IOException e) {
                        Log.e(TAG, "checkServerConnection failed");
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Called after the finally block, so an IOException or MalformedURLException
                    // still produces a callback with false.
                    resultCallback.callback(success);
                }
            }).start();


        } else {
            resultCallback.callback(false);
        }
    }


    /**
     * Same as the full overload, with an empty info string.
     */
    public static void initDevice(String tokenId, boolean tokenChanged, Callback resultCallback, Context context) {
        initDevice(tokenId, tokenChanged, "", resultCallback, context);
    }

    /**
     * Collects the app version, OS release, device name and stored UUID, then posts them together
     * with the push token. loginYn is "1" only when a login status has been fetched and its
     * loginYn is 1. It is "0" when no status exists yet. tokenChanged is sent as "1" or "0".
     */
    public static void initDevice(String tokenId, boolean tokenChanged, String info, Callback resultCallback, Context context) {
        String apiVer = VersionCheckUtil.getCurrentVersion(context);
        String osVer = Build.VERSION.RELEASE;
        String hpName = getDeviceName();
        String deviceId = getDeviceUUID(context);
        String loginYn = "0";
        if (AppSession.loginStatus != null) {
            if (AppSession.loginStatus.loginYn == 1) {
                loginYn = "1";
            } else {
                loginYn = "0";
            }
        }

        // An empty or null token is only logged. The registration request is still sent with it.
        if (tokenId == null || tokenId.equals("")) {
            Log.e("NetworkUtil", "token null!!");
        }

        Call<ApiResponseInitDevice> call = getApiService().initDevice(tokenId, "android", tokenChanged ? "1" : "0", apiVer, osVer, hpName, deviceId, info, loginYn, "1");
        call.enqueue(new retrofit2.Callback<ApiResponseInitDevice>() {
            @Override
            public void onFailure(Call<ApiResponseInitDevice> call, Throwable t) {
                Log.e(TAG, "FAIL: initDevice: " + t.toString());
            }

            @Override
            public void onResponse(Call<ApiResponseInitDevice> call, Response<ApiResponseInitDevice> response) {
                // isSuccessful covers codes 200–299. For a 204 or 205 Retrofit gives a null body,
                // and the callback then receives null.
                if (response.isSuccessful()) {
                    ApiResponseInitDevice result = response.body();
                    Log.i(TAG, "INIT DEVICE RESULT: " + new Gson().toJson(result));
                    if (resultCallback != null)
                        resultCallback.callback(result);
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: initDevice: " + eresult.toString());
                }

            }
        });
    }

    /**
     * Posts the same device data as initDevice, but without tokenChanged or info. The noti value
     * is fixed at "1", and an empty token is not checked.
     */
    public static void initDevice2(String tokenId, Callback resultCallback, Context context) {
        String apiVer = VersionCheckUtil.getCurrentVersion(context);
        String osVer = Build.VERSION.RELEASE;
        String hpName = getDeviceName();
        String deviceId = getDeviceUUID(context);
        String loginYn = "0";
        String noti = "1";
        if (AppSession.loginStatus != null) {
            if (AppSession.loginStatus.loginYn == 1) {
                loginYn = "1";
            } else {
                loginYn = "0";
            }
        }

        Call<ApiResponseInitDevice> call = getApiService().initDevice2(tokenId, "android", apiVer, osVer, hpName, deviceId, noti, loginYn, "1");
        call.enqueue(new retrofit2.Callback<ApiResponseInitDevice>() {
            @Override
            public void onFailure(Call<ApiResponseInitDevice> call, Throwable t) {
                Log.e(TAG, "FAIL: initDevice: " + t.toString());
            }

            @Override
            public void onResponse(Call<ApiResponseInitDevice> call, Response<ApiResponseInitDevice> response) {
                if (response.isSuccessful()) {
                    ApiResponseInitDevice result = response.body();
                    Log.i(TAG, "INIT DEVICE RESULT: " + new Gson().toJson(result));
                    if (resultCallback != null)
                        resultCallback.callback(result);
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: initDevice: " + eresult.toString());
                }

            }
        });
    }


    /**
     * On success the reply replaces AppSession.loginStatus before the callback runs. Later
     * initDevice calls therefore report the fresh loginYn. On failure the previous status stays in
     * place.
     */
    public static void getLoginStatus(final Callback resultCallback) {
        getApiService().getLoginStatus().enqueue(new retrofit2.Callback<ApiResponseLoginStatus>() {

            @Override
            public void onFailure(Call<ApiResponseLoginStatus> call, Throwable t) {
                Log.e(TAG, "FAIL: getLoginStatus: " + t);
            }

            @Override
            public void onResponse(Call<ApiResponseLoginStatus> call, Response<ApiResponseLoginStatus> response) {
                if (response.isSuccessful()) {
                    ApiResponseLoginStatus result = response.body();
                    AppSession.loginStatus = result;
                    Log.i(TAG, "STATUS: " + new Gson().toJson(result));
                    if (resultCallback != null) {
                        resultCallback.callback(result);
                    }
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: getLoginStatus: " + eresult.toString());
                }
            }
        });
    }

    /**
     * Fetches the zeroconf info and passes it to the callback only on a 2xx reply.
     */
    public static void getZeroconfInfo(final Callback resultCallback) {
        getApiService().getZeroconfInfo().enqueue(new retrofit2.Callback<ApiResponseZeroconfInfo>() {

            @Override
            public void onFailure(Call<ApiResponseZeroconfInfo> call, Throwable t) {
                Log.e(TAG, "FAIL: getLoginStatus: " + t);
            }

            @Override
            public void onResponse(Call<ApiResponseZeroconfInfo> call, Response<ApiResponseZeroconfInfo> response) {
                if (response.isSuccessful()) {
                    ApiResponseZeroconfInfo result = response.body();
                    Log.i(TAG, "STATUS: " + new Gson().toJson(result));
                    if (resultCallback != null) {
                        resultCallback.callback(result);
                    }
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: getTIDClientsecret: " + eresult.toString());
                }
            }
        });
    }

    /**
     * Passes deviceID as given to the endpoint; the reply goes to the callback only on a 2xx
     * reply.
     */
    public static void getTIDClientsecret(String deviceID, final Callback resultCallback) {
        getApiService().getTIDClientsecret(deviceID).enqueue(new retrofit2.Callback<ApiResponseTIDClientsecret>() {

            @Override
            public void onFailure(Call<ApiResponseTIDClientsecret> call, Throwable t) {
                Log.e(TAG, "FAIL: getLoginStatus: " + t);
            }

            @Override
            public void onResponse(Call<ApiResponseTIDClientsecret> call, Response<ApiResponseTIDClientsecret> response) {
                if (response.isSuccessful()) {
                    ApiResponseTIDClientsecret result = response.body();
                    // The response carries a client secret, so its content is not logged
                    Log.i(TAG, "STATUS: client secret received");
                    if (resultCallback != null) {
                        resultCallback.callback(result);
                    }
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: getTIDClientsecret: " + eresult.toString());
                }
            }
        });
    }

    /**
     * A network failure is dropped without logging or callback, so callers get no signal that
     * logout did not reach the server.
     */
    public static void webLogout(final Callback resultCallback) {
        getApiService().webLogout().enqueue(new retrofit2.Callback<ApiResponse>() {
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    ApiResponse result = response.body();
                    Log.i(TAG, "STATUS: " + new Gson().toJson(result));
                    if (resultCallback != null) {
                        resultCallback.callback(result);
                    }
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: getTIDClientsecret: " + eresult.toString());
                }
            }
        });
    }


    /**
     * Reports only that an active network is connected, not that the server answers.
     * checkServerConnection goes on to probe the server.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceUUID(Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String id = prefs.getString(CACHE_DEVICE_ID, "");
        UUID uuid = null;
        if (id != "") {
            uuid = UUID.fromString(id);
        } else {
            uuid = UUID.randomUUID();
        }

        // Written back on every call, even when unchanged. apply() saves asynchronously, so the
        // value is in memory at once but may reach disk later.
        prefs.edit().putString(CACHE_DEVICE_ID, uuid.toString()).apply();

        return uuid.toString();
    }

    /**
     * startsWith is case-sensitive. With manufacturer "acme": model "acme X1" gives "Acme X1",
     * model "X1" gives "Acme X1", but model "Acme X1" gives "Acme Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest as is, e.g. "acme" becomes "Acme".
     * Null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Requests the coupon for the given code with platform "android". Unlike the other wrappers,
     * failures are logged at info level, and a success is not logged.
     */
    public static void couponDown(String couponCode, final Callback resultCallback) {
        Call<ApiResponseCouponDown> call = getApiService().couponDown(couponCode, "android");
        call.enqueue(new retrofit2.Callback<ApiResponseCouponDown>() {
            @Override
            public void onFailure(Call<ApiResponseCouponDown> call, Throwable t) {
                Log.i(TAG, "FAIL: couponDown: " + t);
            }

            @Override
            public void onResponse(Call<ApiResponseCouponDown> call, Response<ApiResponseCouponDown> response) {
                if (response.isSuccessful()) {
                    ApiResponseCouponDown result = response.body();
                    if (resultCallback != null) {
                        resultCallback.callback(result);
                    }
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: couponDown: " + eresult.toString());
                }
            }
        });
    }

    /**
     * Saves the info-push agreement value under the fixed type "cust". The reply goes to the
     * callback only on a 2xx reply.
     */
    public static void saveInfoPushDevice(String agree, final Callback resultCallback, Context context) {
        Call<ApiResponseSavePushInfoDevice> call = getApiService().savePushInfoDevice(agree, "cust");
        call.enqueue(new retrofit2.Callback<ApiResponseSavePushInfoDevice>() {
            @Override
            public void onFailure(Call<ApiResponseSavePushInfoDevice> call, Throwable t) {
                Log.e(TAG, "FAIL: saveInfoPushDevice: " + t.toString());
            }

            @Override
            public void onResponse(Call<ApiResponseSavePushInfoDevice> call, Response<ApiResponseSavePushInfoDevice> response) {
                if (response.isSuccessful()) {
                    ApiResponseSavePushInfoDevice result = response.body();
                    Log.i(TAG, "saveInfoPushDevice RESULT: " + new Gson().toJson(result));
                    if (resultCallback != null)
                        resultCallback.callback(result);
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: saveInfoPushDevice: " + eresult.toString());
                }
            }
        });
    }

    /**
     * Sends only the agreement value; no type argument is passed, unlike saveInfoPushDevice.
     */
    public static void saveLivePushDevice(String agree, final Callback resultCallback, Context context) {
        Call<ApiResponseSavePushLiveDevice> call = getApiService().savePushLiveDevice(agree);
        call.enqueue(new retrofit2.Callback<ApiResponseSavePushLiveDevice>() {
            @Override
            public void onFailure(Call<ApiResponseSavePushLiveDevice> call, Throwable t) {
                Log.e(TAG, "FAIL: savePushLiveDevice: " + t.toString());
            }

            @Override
            public void onResponse(Call<ApiResponseSavePushLiveDevice> call, Response<ApiResponseSavePushLiveDevice> response) {
                if (response.isSuccessful()) {
                    ApiResponseSavePushLiveDevice result = response.body();
                    Log.i(TAG, "savePushLiveDevice RESULT: " + new Gson().toJson(result));
                    if (resultCallback != null)
                        resultCallback.callback(result);
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: savePushLiveDevice: " + eresult.toString());
                }
            }
        });
    }


    /**
     * Reads the info-push setting for the same fixed type "cust" that saveInfoPushDevice writes.
     */
    public static void getInfoPushDevice(final Callback resultCallback, Context context) {
        Call<ApiResponsePushInfoDevice> call = getApiService().getPushInfoDevice("cust");
        call.enqueue(new retrofit2.Callback<ApiResponsePushInfoDevice>() {
            @Override
            public void onFailure(Call<ApiResponsePushInfoDevice> call, Throwable t) {
                Log.e(TAG, "FAIL: getInfoPushDevice: " + t.toString());
            }

            @Override
            public void onResponse(Call<ApiResponsePushInfoDevice> call, Response<ApiResponsePushInfoDevice> response) {
                if (response.isSuccessful()) {
                    ApiResponsePushInfoDevice result = response.body();
                    Log.i(TAG, "getInfoPushDevice RESULT: " + new Gson().toJson(result));
                    if (resultCallback != null)
                        resultCallback.callback(result);
                } else {
                    response.code();
                    ResponseBody eresult = response.errorBody();
                    Log.e(TAG, "FAIL: getInfoPushDevice: " + eresult.toString());
                }
            }
        });
    }

    /**
     * Returns the WebView cookie string for the URL, in the form "name=value; name2=value2", or
     * null when none is stored. The interceptor uses this to share the web session with API calls.
     */
    public static String getCookieFromAppCookieManager(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null) {
            return null;
        }

        // Only well-formed URLs are looked up
        try {
            // new URL rejects a string with no known protocol, such as "host/path". For that input
            // null is returned before CookieManager is asked.
            new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }

        String cookies = cookieManager.getCookie(url);
        if (cookies == null)
            return null;
        return cookies;
    }
}

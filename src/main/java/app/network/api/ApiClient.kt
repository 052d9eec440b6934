/*
 * Builds Retrofit service proxies that all share one OkHttp client, whose interceptors add SDK
 * data to outgoing requests and inspect incoming responses. The client is built once, when the
 * object is first used. Each createService call wraps that client in a new Gson converter and
 * RxJava2 call adapter for the given base URL. On the way out, HeaderInterceptor waits briefly for
 * SDK parameters, then adds them, tracker values and stored install and launch times to GET
 * requests. On the way back, ServerTimeInterceptor records how far the server clock is from the
 * device clock and refreshes reward types whenever a JSON body carries them.
 */
package app.network.api

import vellezo.sdk.VellezoSdk
import vellezo.sdk.PreferenceStore
import vellezo.sdk.Preferences
import co.vellezo.offerwall.utils.RewardTypes
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import co.vellezo.offerwall.utils.VellezoLog
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

object ApiClient {
    private val client: OkHttpClient

    init {
        val logging = HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.BASIC)
        }

        // Application interceptors run in the order they are added, so logging sees each request
        // before HeaderInterceptor changes it, and ServerTimeInterceptor is nearest the network.
        client = OkHttpClient().newBuilder()
            .run {
                // Returning the builder unchanged when logging is off keeps the chain on the same
                // builder.
                if(VellezoLog.enabled) {
                    addInterceptor(logging)
                } else {
                    this
                }
            }
            .run { addInterceptor(HeaderInterceptor()) }
            .run { addInterceptor(ServerTimeInterceptor()) }
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    fun <T> createService(service: Class<T>, url: String): T {

        // Underscore naming maps a field such as rewardTypes to the JSON key reward_types, and
        // serializeNulls writes null fields instead of dropping them.
        val gson = GsonBuilder()
                .enableComplexMapKeySerialization()
                .serializeNulls()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setPrettyPrinting()
                .create()

        // Only the client is shared; Gson and Retrofit are rebuilt on every call.
        val retrofit = Retrofit
                .Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(url)
                .client(client)
                .build()

        return retrofit.create(service)
    }

    private class HeaderInterceptor : Interceptor {

        // Waits at most 100 times 10 ms for the SDK parameters to become ready.
        private fun awaitInitialized() {
            // The loop returns early once adIdFetched is true, and the request goes ahead even if
            // the wait runs out; the sleep blocks the calling thread.
            var maxTry = 100

            while(!VellezoSdk.params.adIdFetched && maxTry-- > 0) Thread.sleep(10)
        }

        override fun intercept(chain: Interceptor.Chain): Response {
            var originalRequest = chain.request()

            val original = originalRequest
            val originalHttpUrl = original.url
            var request: Request? = originalRequest

            val requestBuilder = original.newBuilder()

            // The wait comes before the method check, so requests of every method can pay it.
            awaitInitialized()

            // POST and PUT requests keep the original request unchanged.
            if (original.method == "GET") {
                val urlBuilder = originalHttpUrl.newBuilder()

                // addQueryParameter appends, so a key already in the URL ends up in it twice.
                VellezoSdk.params.toRequestParams().forEach { (k, v) ->
                    urlBuilder.addQueryParameter(k, v)
                }

                // Tracker entries with null values are left out rather than sent empty.
                VellezoSdk.tracker.toMap().forEach { (k, v) ->
                    if(v != null) {
                        urlBuilder.addQueryParameter(k, v)
                    }
                }

                val url = urlBuilder.build()
                requestBuilder.url(url)
                requestBuilder.addHeader("Accept", "application/json")

                val firstInstallTime = PreferenceStore.getString(PreferenceStore.Accessor.PrefField.FIRST_INSTALL_TIME)
                val lastUpdateTime = PreferenceStore.getString(PreferenceStore.Accessor.PrefField.LAST_UPDATE_TIME)
                val lastLaunchTime = PreferenceStore.getString(PreferenceStore.Accessor.PrefField.FIRST_LAUNCH_TIME)
                requestBuilder.addHeader("X-First-Install-Time", firstInstallTime!!)
                requestBuilder.addHeader("X-Last-Update-Time", lastUpdateTime!!)
                requestBuilder.addHeader("X-First-Launch-Time", lastLaunchTime!!)

                request = requestBuilder.build()

            } else if (original.method != "POST" && original.method != "PUT") {
                request = null
            }

            return chain.proceed(request!!)
        }
    }

    private class ServerTimeInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            var response = chain.proceed(chain.request())

            // Any failure while storing the gap is ignored, so the response still reaches the
            // caller.
            try {
                response.headers["X-Server-Time"]?.let { xServerTimeStamp ->
                    val xServerTime = try {
                        // Example: if the parsed server time is 5000 ms ahead of the device clock,
                        // SERVER_TIME_GAP stores 5000; a device clock that runs ahead gives a
                        // negative gap.
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(xServerTimeStamp).time
                    } catch (e: Exception) {
                        0L
                    }
                    val xServerTimeGap = xServerTime - System.currentTimeMillis()
                    Preferences.putLong(Preferences.PrefsAccessor.PrefKey.SERVER_TIME_GAP, xServerTimeGap)
                }
            } catch(e: Exception) {
            }

            var bodyString: String? = null

            // Reading the body consumes its stream, which is why the response is rebuilt further
            // down.
            response.body?.string()?.let {
                bodyString = it
            }

            try {
                // A body that is not a JSON object throws here and is ignored, so RewardTypes
                // changes only for object bodies that have a reward_types key.
                val json = JSONObject(bodyString)
                if (json.has("reward_types")) {
                    val rewardTypes = json.optString("reward_types", "[]")
                    RewardTypes.updateFromJson(rewardTypes)
                }
            } catch (_: Exception) {
            }

            // The body can be read only once, so it is rebuilt from the read string.
            val newResponse = response.newBuilder()
                .body(bodyString!!.toResponseBody(response.body?.contentType()))
                .build()
            response = newResponse

            return response
        }
    }
}

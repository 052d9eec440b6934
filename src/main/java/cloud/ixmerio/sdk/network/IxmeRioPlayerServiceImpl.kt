/*
 * Fetches the live-stream JSON for one liveId over OkHttp and turns it into an
 * IxmeRioPlayerLiveResponse. The URL is built from the access key, the liveId and any UTM values
 * set on IxmeRioCommon, and IxmeRioCommonNetwork.header supplies the headers. The call is enqueued
 * asynchronously and bridged to the suspending caller through a cancellable continuation. The
 * response callback also copies any x-sl-guest-uid header into IxmeRioCommon.auth before it parses
 * the body.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class IxmeRioPlayerServiceImpl: IxmeRioPlayerService {
    /**
     * Fails with IxmeRioCommonError on a network failure, unparsable JSON, a non-2xx status or a
     * missing body.
     */
    override suspend fun live(
        accessKey: String,
        liveId: String
    ): IxmeRioPlayerLiveResponse {
        val requestBody = emptyMap<String, String>()
        val requestType = IxmeRioNetworkModule.Method.GET
        // The access key and liveId are placed directly into the path, and Uri then parses the
        // string so that the query can be appended.
        val urlString = "https://config.service.example/${accessKey}/live/${liveId}.json"

        val builder = Request.Builder()
        // Each UTM value becomes a query parameter only when it is non-null and non-empty; for
        // example, utmSource "app" with the rest unset gives
        // ".../live/<liveId>.json?utm_source=app".
        val url = Uri.parse(urlString).buildUpon().apply {
            if (!IxmeRioCommon.utmSource.isNullOrEmpty()) {
                appendQueryParameter("utm_source", IxmeRioCommon.utmSource.toString())
            }
            if (!IxmeRioCommon.utmMedium.isNullOrEmpty()) {
                appendQueryParameter("utm_medium", IxmeRioCommon.utmMedium.toString())
            }
            if (!IxmeRioCommon.utmCampaign.isNullOrEmpty()) {
                appendQueryParameter("utm_campaign", IxmeRioCommon.utmCampaign.toString())
            }
            if (!IxmeRioCommon.utmContent.isNullOrEmpty()) {
                appendQueryParameter("utm_content", IxmeRioCommon.utmContent.toString())
            }
        }.build().toString()
        builder.url(url)
        // The map starts empty, so the headers sent are exactly IxmeRioCommonNetwork.header
        // converted to OkHttp Headers.
        builder.headers(requestBody.toMutableMap().apply {
            putAll(IxmeRioCommonNetwork.header)
        }.toHeaders())
        builder.method(requestType.name, null)
        val request = builder.build()

        // The client is created and the call is enqueued on the IO dispatcher, and the coroutine
        // stays suspended until one of the callbacks resumes it.
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                // Sets the JSON content type on both the outgoing request and the received response
                val interceptor = object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        // The URL is set to the one built above, so the UTM query parameters are
                        // kept.
                        val newRequest = chain.request().newBuilder()
                            .addHeader("Content-Type", "application/json;charset=UTF-8")
                            .url(request.url)
                            .build()
                        return chain.proceed(newRequest).newBuilder()
                            .addHeader("Content-Type", "application/json;charset=UTF-8")
                            .build()
                    }
                }
                // Each call builds its own client with this interceptor through
                // provideOkHttpClient.
                val client = provideOkHttpClient(interceptor)
                val call = client.newCall(request)

                // Cancelling the waiting coroutine cancels the OkHttp call.
                continuation.invokeOnCancellation {
                    call.cancel()
                }

                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // A guest uid header is trimmed and copied into IxmeRioCommon.auth; when
                        // auth is null it stays null and the uid is dropped.
                        val guestUid = response.header("x-sl-guest-uid")?.trim()
                        if (guestUid != null) {
                            val authModel = IxmeRioCommon.auth
                            IxmeRioCommon.auth = authModel?.copy(guestUid = guestUid)
                        }

                        val body = response.body
                        body?.use {
                            if (response.isSuccessful) {
                                try {
                                    val gson = GsonBuilder()
                                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls()
                                        .create()
                                    val result = gson.fromJson(it.string(), IxmeRioPlayerLiveResponse::class.java)
                                    // A null Gson result, such as from an empty body, throws
                                    // NullPointerException inside the try and is reported as
                                    // FAILED_JSON_PARSING.
                                    continuation.resume(result ?: throw NullPointerException())
                                } catch (e: Exception) {
                                    continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, e))
                                }
                            } else {
                                try {
                                    val gson = GsonBuilder()
                                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls()
                                        .create()
                                    val errorResponse =
                                        gson.fromJson(it.string(), IxmeRioErrorResponse::class.java)
                                    // For a non-2xx status, the error body's message is paired
                                    // with the HTTP code; when that body is not valid error JSON
                                    // or parses to null, the catch uses the status-line message
                                    // instead.
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, errorResponse.message))
                                } catch (e: Exception) {
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, response.message, e))
                                }
                            }
                        }
                        // This runs only when the response has no body, so the caller is still
                        // resumed, with UNEXPECTED_ERROR.
                        body ?: continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException()))
                    }

                })
            }
        }
    }

}

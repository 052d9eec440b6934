/*
 * Sends three kinds of tracking events (a conversion event, a player event trace and a shortform
 * event trace) as JSON POST requests and suspends until the server answers. Each method reads the
 * access key, a host from the network host config and the UTM values from IxmeRioCommon. It builds
 * the URL with UTM query parameters and attaches the shared headers from IxmeRioCommonNetwork. The
 * request is enqueued on an OkHttp client and bridged to the coroutine with
 * suspendCancellableCoroutine, so cancelling the caller cancels the HTTP call. A response carrying
 * an x-sl-guest-uid header writes it into IxmeRioCommon.auth, which is state shared with the rest
 * of the SDK; success resumes normally, and failures surface as IxmeRioCommonError.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.network.request.IxmeRioEventRequest
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Holds no state of its own: every input comes from IxmeRioCommon, IxmeRioNetwork and
 * IxmeRioCommonNetwork at call time, so values changed between calls apply to the next request.
 */
internal class IxmeRioEventServiceImpl : IxmeRioEventService {
    /**
     * The annotation only adds a throws clause for Java callers; Kotlin does not check it, and
     * failures reach the caller as an IxmeRioCommonError thrown from the suspension point.
     */
    @Throws(IxmeRioCommonError::class)
    override suspend fun conversion(request: IxmeRioEventRequest?) {
        // With no access key, or no campaign conversion host, the call returns without sending and
        // without error, so to the caller a skipped event looks the same as a delivered one.
        val accessKey = IxmeRioCommon.accessKey ?: return
        val baseUrl: String = IxmeRioNetwork.getSafeHostConfig().campaign?.conversionTrackingHost ?: return

        val method = IxmeRioNetworkModule.Method.POST
        // The key goes into the path as is: with key K the URL is baseUrl followed by
        // /v2/K/conversion/event, before any UTM parameters are appended.
        val url = "$baseUrl/v2/$accessKey/conversion/event"
        val header: Map<String, String> = mapOf()
        // The request is serialized with a default Gson, so the StringNullToEmptyAdapterFactory
        // used for responses does not apply here and null fields are left out of the JSON.
        val body: RequestBody? =
            request?.let { Gson().toJson(it).toRequestBody("application/json; charset=utf-8".toMediaType()) }
        // The header map starts empty and takes every entry of IxmeRioCommonNetwork.header, so the
        // request carries exactly the shared SDK headers as they are when the request is built.
        val httpRequest = Request.Builder()
            .url(
                Uri.parse(url).buildUpon().apply {
                    // Each UTM value is added only when non-null and non-empty, in the fixed order
                    // source, medium, campaign, content; appendQueryParameter percent-encodes it,
                    // so utmSource "news letter" alone yields ?utm_source=news%20letter.
                    if (!IxmeRioCommon.utmSource.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_source", IxmeRioCommon.utmSource.toString())
                    }
                    if (!IxmeRioCommon.utmMedium.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_medium", IxmeRioCommon.utmMedium.toString())
                    }
                    if (!IxmeRioCommon.utmCampaign.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_campaign", IxmeRioCommon.utmCampaign.toString())
                    }
                    if (!IxmeRioCommon.utmContent.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_content", IxmeRioCommon.utmContent.toString())
                    }
                }.build().toString()
            )
            .headers(header.toMutableMap().apply { putAll(IxmeRioCommonNetwork.header) }.toHeaders())
            .method(method.name, body)
            .build()

        // The exchange is wrapped in Dispatchers.IO, while the callbacks themselves run on OkHttp
        // threads; resuming the continuation hands the outcome back to the caller's coroutine.
        withContext(Dispatchers.IO) {
            // One resume happens per call: either onFailure or one branch of onResponse, and every
            // branch below ends in resume or resumeWithException so the caller is never left
            // suspended.
            suspendCancellableCoroutine<Unit> { continuation ->
                val call = provideOkHttpClient(Interceptor { chain ->
                    val newRequest = chain.request().newBuilder()
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .url(httpRequest.url)
                        .build()
                    // The interceptor rebuilds the outgoing request on httpRequest's URL with an
                    // added Content-Type header, and the response from chain.proceed gets the same
                    // header added before it reaches the callbacks.
                    chain.proceed(newRequest).newBuilder()
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .build()
                }).newCall(httpRequest)
                // Cancelling the coroutine cancels the HTTP call; OkHttp then reports an
                // IOException to onFailure, and that later resume is ignored because the
                // continuation is already cancelled.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Connection, timeout and cancellation failures all arrive here as
                        // IOException and are wrapped as FAILED_NETWORK with the original
                        // exception kept as cause.
                        continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
                    }

                    // The guest uid header is read before the status is checked, so error
                    // responses can update it too. It has no effect while IxmeRioCommon.auth is
                    // null.
                    override fun onResponse(call: Call, response: Response) {
                        // Keep the guest uid issued by the server
                        response.headers["x-sl-guest-uid"]?.trim()?.let { guestUid ->
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUid)
                        }
                        // The null branch still resumes the continuation, so a response without a
                        // body ends the call with an error rather than leaving it suspended.
                        val responseBody = response.body
                        if (responseBody != null) {
                            // use closes the body once the branch finishes, whether parsing
                            // succeeds or throws; string() consumes the whole body, so each branch
                            // reads it only once.
                            responseBody.use {
                                if (response.isSuccessful) {
                                    try {
                                        // A 2xx body is decoded with a Gson that serializes nulls
                                        // and registers StringNullToEmptyAdapterFactory; any
                                        // exception while reading or decoding the body becomes
                                        // FAILED_JSON_PARSING.
                                        val result = GsonBuilder()
                                            .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls()
                                            .create()
                                            .fromJson(it.string(), Unit::class.java)
                                        continuation.resume(result)
                                    } catch (e: Exception) {
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, e)
                                        )
                                    }
                                } else {
                                    try {
                                        // For non-2xx codes the body is read as
                                        // IxmeRioErrorResponse and its message travels with the
                                        // HTTP status: a 400 whose JSON message is "invalid key"
                                        // becomes IxmeRioCommonError(400, "invalid key").
                                        val errorResponse = GsonBuilder()
                                            .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls()
                                            .create()
                                            .fromJson(it.string(), IxmeRioErrorResponse::class.java)
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(response.code, errorResponse.message)
                                        )
                                    } catch (e: Exception) {
                                        // If the error body cannot be used, the HTTP status and
                                        // reason phrase are taken instead, with the parse
                                        // exception as cause; a 404 HTML page yields (404, "Not
                                        // Found", e), and an empty body makes fromJson return null
                                        // so reading message throws and also lands here.
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(response.code, response.message, e)
                                        )
                                    }
                                }
                            }
                        } else {
                            continuation.resumeWithException(
                                IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException())
                            )
                        }
                    }
                })
            }
        }
    }

    /**
     * Sends a live player event trace. The flow is the same as conversion: a silent return on
     * missing key or host, and one IxmeRioCommonError for any failure.
     */
    @Throws(IxmeRioCommonError::class)
    override suspend fun sendPlayerEventTrace(request: IxmeRioPlayerEventTraceRequest?) {
        val accessKey = IxmeRioCommon.accessKey ?: return
        // Uses the campaign eventTraceHost, the same host the shortform trace uses, rather than
        // the conversion host.
        val baseUrl: String = IxmeRioNetwork.getSafeHostConfig().campaign?.eventTraceHost ?: return

        val method = IxmeRioNetworkModule.Method.POST
        // With key K the URL is baseUrl followed by /v2/K/campaign/eventTrace, and UTM parameters
        // follow as query values.
        val url = "$baseUrl/v2/$accessKey/campaign/eventTrace"
        val header: Map<String, String> = mapOf()
        val body: RequestBody? =
            request?.let { Gson().toJson(it).toRequestBody("application/json; charset=utf-8".toMediaType()) }
        val httpRequest = Request.Builder()
            .url(
                Uri.parse(url).buildUpon().apply {
                    if (!IxmeRioCommon.utmSource.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_source", IxmeRioCommon.utmSource.toString())
                    }
                    if (!IxmeRioCommon.utmMedium.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_medium", IxmeRioCommon.utmMedium.toString())
                    }
                    if (!IxmeRioCommon.utmCampaign.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_campaign", IxmeRioCommon.utmCampaign.toString())
                    }
                    if (!IxmeRioCommon.utmContent.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_content", IxmeRioCommon.utmContent.toString())
                    }
                }.build().toString()
            )
            .headers(header.toMutableMap().apply { putAll(IxmeRioCommonNetwork.header) }.toHeaders())
            .method(method.name, body)
            .build()

        withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val call = provideOkHttpClient(Interceptor { chain ->
                    val newRequest = chain.request().newBuilder()
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .url(httpRequest.url)
                        .build()
                    chain.proceed(newRequest).newBuilder()
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .build()
                }).newCall(httpRequest)
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
                    }

                    // The header value is trimmed before it is stored, so " g-1 " is saved as
                    // "g-1"; a header holding only spaces trims to an empty string, which is still
                    // stored.
                    override fun onResponse(call: Call, response: Response) {
                        // Keep the guest uid issued by the server
                        response.headers["x-sl-guest-uid"]?.trim()?.let { guestUid ->
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUid)
                        }
                        val responseBody = response.body
                        if (responseBody != null) {
                            responseBody.use {
                                // isSuccessful covers codes 200 to 299 only, so any 3xx response
                                // OkHttp did not follow goes to the error branch.
                                if (response.isSuccessful) {
                                    try {
                                        val result = GsonBuilder()
                                            .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls()
                                            .create()
                                            .fromJson(it.string(), Unit::class.java)
                                        continuation.resume(result)
                                    } catch (e: Exception) {
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, e)
                                        )
                                    }
                                } else {
                                    try {
                                        val errorResponse = GsonBuilder()
                                            .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls()
                                            .create()
                                            .fromJson(it.string(), IxmeRioErrorResponse::class.java)
                                        // Both error branches keep response.code, so callers can
                                        // branch on the HTTP status whichever message ends up in
                                        // the error.
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(response.code, errorResponse.message)
                                        )
                                    } catch (e: Exception) {
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(response.code, response.message, e)
                                        )
                                    }
                                }
                            }
                        } else {
                            continuation.resumeWithException(
                                IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException())
                            )
                        }
                    }
                })
            }
        }
    }

    @Throws(IxmeRioCommonError::class)
    override suspend fun sendShortformEventTrace(request: IxmeRioShortformEventTraceRequest?) {
        // The same access key and eventTraceHost gate as the player trace applies; if either is
        // null the trace is skipped without error.
        val accessKey = IxmeRioCommon.accessKey ?: return
        val baseUrl: String = IxmeRioNetwork.getSafeHostConfig().campaign?.eventTraceHost ?: return

        val method = IxmeRioNetworkModule.Method.POST
        // Unlike the other two endpoints this one is on the v1 path: with key K the URL is baseUrl
        // followed by /v1/K/shortform/eventTrace.
        val url = "$baseUrl/v1/$accessKey/shortform/eventTrace"
        val header: Map<String, String> = mapOf()
        val body: RequestBody? =
            request?.let { Gson().toJson(it).toRequestBody("application/json; charset=utf-8".toMediaType()) }
        // UTM values and shared headers are copied into the request here, so a UTM value set after
        // this point does not change this trace.
        val httpRequest = Request.Builder()
            .url(
                Uri.parse(url).buildUpon().apply {
                    if (!IxmeRioCommon.utmSource.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_source", IxmeRioCommon.utmSource.toString())
                    }
                    if (!IxmeRioCommon.utmMedium.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_medium", IxmeRioCommon.utmMedium.toString())
                    }
                    if (!IxmeRioCommon.utmCampaign.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_campaign", IxmeRioCommon.utmCampaign.toString())
                    }
                    if (!IxmeRioCommon.utmContent.isNullOrEmpty()) {
                        this.appendQueryParameter("utm_content", IxmeRioCommon.utmContent.toString())
                    }
                }.build().toString()
            )
            .headers(header.toMutableMap().apply { putAll(IxmeRioCommonNetwork.header) }.toHeaders())
            .method(method.name, body)
            .build()

        withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val call = provideOkHttpClient(Interceptor { chain ->
                    val newRequest = chain.request().newBuilder()
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .url(httpRequest.url)
                        .build()
                    chain.proceed(newRequest).newBuilder()
                        .addHeader("Content-Type", "application/json;charset=UTF-8")
                        .build()
                }).newCall(httpRequest)
                // Registered before enqueue; if the coroutine is already cancelled the handler
                // runs at once, so the call is cancelled as soon as it exists.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
                    }

                    // This callback runs on an OkHttp thread, so the write to IxmeRioCommon.auth
                    // happens there rather than in the caller's coroutine.
                    override fun onResponse(call: Call, response: Response) {
                        // Keep the guest uid issued by the server
                        response.headers["x-sl-guest-uid"]?.trim()?.let { guestUid ->
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUid)
                        }
                        val responseBody = response.body
                        if (responseBody != null) {
                            responseBody.use {
                                if (response.isSuccessful) {
                                    try {
                                        val result = GsonBuilder()
                                            .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls()
                                            .create()
                                            .fromJson(it.string(), Unit::class.java)
                                        // The decoded value only ends the suspension;
                                        // sendShortformEventTrace returns nothing to its caller.
                                        continuation.resume(result)
                                    } catch (e: Exception) {
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, e)
                                        )
                                    }
                                } else {
                                    try {
                                        val errorResponse = GsonBuilder()
                                            .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls()
                                            .create()
                                            .fromJson(it.string(), IxmeRioErrorResponse::class.java)
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(response.code, errorResponse.message)
                                        )
                                    } catch (e: Exception) {
                                        continuation.resumeWithException(
                                            IxmeRioCommonError(response.code, response.message, e)
                                        )
                                    }
                                }
                            }
                        } else {
                            // A missing body is reported as UNEXPECTED_ERROR whatever the HTTP
                            // status was, so the status code is not kept in this case.
                            continuation.resumeWithException(
                                IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException())
                            )
                        }
                    }
                })
            }
        }
    }
}

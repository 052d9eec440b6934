/*
 * Implements the shortform service by building a request per call and waiting on an enqueued
 * OkHttp call inside a cancellable coroutine. Every reply goes through the same callback logic. A
 * guest uid header updates IxmeRioCommon.auth, a 2xx body is parsed by Gson into the call's
 * response type, and any other status is parsed as IxmeRioErrorResponse. UTM values and headers
 * are read from IxmeRioCommon and IxmeRioCommonNetwork when each request is built, and the only
 * shared state written back is IxmeRioCommon.auth. An access key must be available before any
 * call, because the base URL is resolved first.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformRelatedRequest
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Each call builds a request under the shortform base URL, adds the shared headers and any UTM
 * tags, and runs it on OkHttp. Every failure reaches the caller as a IxmeRioCommonError thrown
 * from the suspend function.
 */
internal class IxmeRioShortformServiceImpl : IxmeRioShortformService {

    /**
     * Only a null key is rejected here, and the endpoint is read from
     * IxmeRioNetwork.getSafeShortsConfig() on every call, so a changed config applies to the next
     * request. Example: endpoint E and key K give E/sdk/v1/K/. The trailing slash lets each caller
     * append a path directly.
     */
    private suspend fun getBaseShortsUrl(accessKey: String?): String {
        if (accessKey == null) {
            // Thrown from the suspend call before any URL, header or network work happens, so no
            // request is ever sent without a key.
            throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        }
        return "${IxmeRioNetwork.getSafeShortsConfig().shortformApiEndpoint}/sdk/v1/$accessKey/"
    }

    /**
     * POSTs the request as JSON to shortform/collection and parses the reply as
     * IxmeRioShortformCollectionResponse.
     */
    override suspend fun collection(
        accessKey: String?,
        requestBody: IxmeRioShortformCollectionRequest?
    ): IxmeRioShortformCollectionResponse {
        // With base E/sdk/v1/K/ this yields E/sdk/v1/K/shortform/collection. Query parameters are
        // added afterwards through Uri.Builder.
        val url = "${getBaseShortsUrl(accessKey)}shortform/collection"
        // Starts empty, and the shared headers are put in afterwards with putAll, so a shared
        // header with the same name would overwrite an entry placed here.
        val headers = emptyMap<String, String>()
        // A null request leaves body null. Otherwise the object is serialized with a default Gson
        // and sent with a UTF-8 JSON media type.
        val body = requestBody?.let {
            Gson().toJson(it).toRequestBody("application/json; charset=utf-8".toMediaType())
        }

        val requestBuilder = Request.Builder()
        val uriBuilder = Uri.parse(url).buildUpon()
        // Each UTM value is appended only when it is neither null nor empty, always in the order
        // source, medium, campaign, content. appendQueryParameter percent-encodes the value, so
        // spaces or ampersands in a value stay inside that parameter.
        if (!IxmeRioCommon.utmSource.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_source", IxmeRioCommon.utmSource.toString())
        }
        if (!IxmeRioCommon.utmMedium.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_medium", IxmeRioCommon.utmMedium.toString())
        }
        if (!IxmeRioCommon.utmCampaign.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_campaign", IxmeRioCommon.utmCampaign.toString())
        }
        if (!IxmeRioCommon.utmContent.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_content", IxmeRioCommon.utmContent.toString())
        }
        // The Uri is turned back into a string because OkHttp's Request.Builder takes a String or
        // HttpUrl, not an android.net.Uri.
        requestBuilder.url(uriBuilder.build().toString())
        // The shared IxmeRioCommonNetwork headers are copied in when the request is built, so
        // later changes to them do not affect a request already made.
        requestBuilder.headers(headers.toMutableMap().apply { putAll(IxmeRioCommonNetwork.header) }.toHeaders())
        // The verb comes from the name of the IxmeRioNetworkModule.Method entry, which here is the
        // text POST.
        requestBuilder.method(IxmeRioNetworkModule.Method.POST.name, body)
        val request = requestBuilder.build()

        // The caller resumes in its own context once withContext returns. The Callback methods
        // below run on OkHttp's dispatcher threads, not on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val call = provideOkHttpClient(Interceptor { chain ->
                    val builder = chain.request().newBuilder()
                    // addHeader appends a value rather than replacing one, so any Content-Type
                    // already present on the request stays as well.
                    builder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    // Resets the chain's URL to the one assembled above, UTM parameters included.
                    builder.url(request.url)
                    // The response is rebuilt with a JSON Content-Type header added before it
                    // reaches the Callback. Its body is passed on as it came.
                    val responseBuilder = chain.proceed(builder.build()).newBuilder()
                    responseBuilder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    responseBuilder.build()
                }).newCall(request)
                // Registered before enqueue so that cancelling the coroutine also cancels the
                // OkHttp call. OkHttp then reports the cancel through onFailure, but kotlinx
                // ignores a resume on a continuation that is already cancelled, so the caller sees
                // the CancellationException.
                continuation.invokeOnCancellation {
                    call.cancel()
                }

                // enqueue returns at once. OkHttp later runs one of the two methods below, and
                // each path through them resumes the continuation once.
                call.enqueue(object : Callback {
                    // Connection errors, timeouts and cancelled calls arrive here as IOException.
                    // They are wrapped as FAILED_NETWORK with the IOException kept as the cause.
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The server may hand out a guest uid that is kept in the shared auth
                        response.header("x-sl-guest-uid")?.trim()?.let {
                            // copy keeps the other auth fields. While auth is still null, the safe
                            // call leaves it null, so a uid is stored only once auth exists. The
                            // header is read on every response, error statuses included, before
                            // the body is looked at.
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
                        }

                        // use closes the body on every branch once parsing or error mapping
                        // finishes. The block yields Unit, never null, so the elvis branch after
                        // it runs only when the response has no body at all.
                        response.body?.use { bodyValue ->
                            if (response.isSuccessful) {
                                try {
                                    // string() loads the whole body and can be read only once,
                                    // which is why each branch reads it in a single place. Gson
                                    // returns null for an empty body, so requireNotNull then
                                    // throws and the catch below reports it as
                                    // FAILED_JSON_PARSING, the same as malformed JSON.
                                    continuation.resume(requireNotNull(
                                        GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls().create()
                                            .fromJson(bodyValue.string(), IxmeRioShortformCollectionResponse::class.java))
                                    )
                                } catch (exception: Exception) {
                                    // Any Exception while reading or parsing, an IOException
                                    // during string() included, becomes FAILED_JSON_PARSING with
                                    // the original exception as the cause.
                                    continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, exception))
                                }
                            } else {
                                try {
                                    // A non-2xx reply is read as a JSON error object. For example,
                                    // a 403 whose body has message set to denied resumes with
                                    // IxmeRioCommonError(403, "denied").
                                    val errorResponse = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls().create()
                                        .fromJson(bodyValue.string(), IxmeRioErrorResponse::class.java)
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, errorResponse.message))
                                } catch (exception: Exception) {
                                    // This path is taken when the error body is not valid JSON, or
                                    // when it is empty so that Gson yields null and reading
                                    // message throws. The HTTP status code and reason phrase are
                                    // used instead, with the parse failure as the cause.
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, response.message, exception))
                                }
                            }
                        } ?: continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException()))
                    }
                })
            }
        }
    }

    /**
     * Fetches the filter list with a GET to video/edit/filters under the shortform base. It
     * follows the same steps as collection, except that there is no body and the reply is parsed
     * as IxmeRioShortformFilterResponse.
     */
    override suspend fun filters(accessKey: String?): IxmeRioShortformFilterResponse {
        val url = "${getBaseShortsUrl(accessKey)}video/edit/filters"
        val headers = emptyMap<String, String>()

        val requestBuilder = Request.Builder()
        val uriBuilder = Uri.parse(url).buildUpon()
        if (!IxmeRioCommon.utmSource.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_source", IxmeRioCommon.utmSource.toString())
        }
        if (!IxmeRioCommon.utmMedium.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_medium", IxmeRioCommon.utmMedium.toString())
        }
        if (!IxmeRioCommon.utmCampaign.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_campaign", IxmeRioCommon.utmCampaign.toString())
        }
        if (!IxmeRioCommon.utmContent.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_content", IxmeRioCommon.utmContent.toString())
        }
        requestBuilder.url(uriBuilder.build().toString())
        // As in collection, the shared headers are copied into a fresh map at build time and
        // override same-named entries from the empty per-call map.
        requestBuilder.headers(headers.toMutableMap().apply { putAll(IxmeRioCommonNetwork.header) }.toHeaders())
        // GET is given a null body. OkHttp's method() throws for a GET that has a body.
        requestBuilder.method(IxmeRioNetworkModule.Method.GET.name, null)
        val request = requestBuilder.build()

        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val call = provideOkHttpClient(Interceptor { chain ->
                    val builder = chain.request().newBuilder()
                    builder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    builder.url(request.url)
                    val responseBuilder = chain.proceed(builder.build()).newBuilder()
                    responseBuilder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    responseBuilder.build()
                }).newCall(request)
                // Cancelling the coroutine cancels this call. The later onFailure resume is then
                // ignored, as in collection.
                continuation.invokeOnCancellation {
                    call.cancel()
                }

                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The server may hand out a guest uid that is kept in the shared auth
                        response.header("x-sl-guest-uid")?.trim()?.let {
                            // The guest uid is taken from filter replies too, so any shortform
                            // call can set it.
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
                        }

                        response.body?.use { bodyValue ->
                            if (response.isSuccessful) {
                                try {
                                    // The parse target is IxmeRioShortformFilterResponse. An empty
                                    // or malformed 2xx body again ends as FAILED_JSON_PARSING.
                                    continuation.resume(requireNotNull(
                                        GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls().create()
                                            .fromJson(bodyValue.string(), IxmeRioShortformFilterResponse::class.java))
                                    )
                                } catch (exception: Exception) {
                                    continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, exception))
                                }
                            } else {
                                try {
                                    val errorResponse = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls().create()
                                        .fromJson(bodyValue.string(), IxmeRioErrorResponse::class.java)
                                    // A status code with a parsed message, or the reason phrase
                                    // below if parsing fails, mirrors the error mapping in
                                    // collection.
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, errorResponse.message))
                                } catch (exception: Exception) {
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, response.message, exception))
                                }
                            }
                        } ?: continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException()))
                    }
                })
            }
        }
    }

    /**
     * Looks up shortforms by id with a GET to shortform/ids. The reply is parsed as
     * IxmeRioShortformCollectionResponse, the same type collection returns.
     */
    override suspend fun get(
        accessKey: String?,
        ids: List<String>
    ): IxmeRioShortformCollectionResponse {
        val url = "${getBaseShortsUrl(accessKey)}shortform/ids"
        // The ids are sent as one comma-joined value. listOf("a", "b") becomes ids=a,b, which
        // appendQueryParameter encodes as a%2Cb. An empty list still sends ids with an empty
        // value. keepEmpty is always sent as the text true.
        val query = mapOf<String, Any?>(
            "ids" to ids.joinToString(","),
            "keepEmpty" to true,
        )
        val headers = emptyMap<String, String>()

        val requestBuilder = Request.Builder()
        val uriBuilder = Uri.parse(url).buildUpon()
        if (!IxmeRioCommon.utmSource.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_source", IxmeRioCommon.utmSource.toString())
        }
        if (!IxmeRioCommon.utmMedium.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_medium", IxmeRioCommon.utmMedium.toString())
        }
        if (!IxmeRioCommon.utmCampaign.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_campaign", IxmeRioCommon.utmCampaign.toString())
        }
        if (!IxmeRioCommon.utmContent.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_content", IxmeRioCommon.utmContent.toString())
        }
        // These go after the UTM values, so a full query reads utm values first, then ids, then
        // keepEmpty. mapOf keeps insertion order, which holds ids before keepEmpty.
        for ((key, value) in query) {
            // Null values are skipped rather than sent as the text null. Neither entry above is
            // null, so both are sent every time.
            if (value != null) {
                uriBuilder.appendQueryParameter(key, value.toString())
            }
        }
        requestBuilder.url(uriBuilder.build().toString())
        // The headers are the same as in collection: only the IxmeRioCommonNetwork entries, copied
        // when the request is built.
        requestBuilder.headers(headers.toMutableMap().apply { putAll(IxmeRioCommonNetwork.header) }.toHeaders())
        requestBuilder.method(IxmeRioNetworkModule.Method.GET.name, null)
        val request = requestBuilder.build()

        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val call = provideOkHttpClient(Interceptor { chain ->
                    val builder = chain.request().newBuilder()
                    builder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    builder.url(request.url)
                    val responseBuilder = chain.proceed(builder.build()).newBuilder()
                    responseBuilder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    responseBuilder.build()
                }).newCall(request)
                continuation.invokeOnCancellation {
                    call.cancel()
                }

                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The server may hand out a guest uid that is kept in the shared auth
                        response.header("x-sl-guest-uid")?.trim()?.let {
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
                        }

                        response.body?.use { bodyValue ->
                            if (response.isSuccessful) {
                                try {
                                    // Parsed into IxmeRioShortformCollectionResponse. Every
                                    // failure path below maps errors exactly as collection does.
                                    continuation.resume(requireNotNull(
                                        GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls().create()
                                            .fromJson(bodyValue.string(), IxmeRioShortformCollectionResponse::class.java))
                                    )
                                } catch (exception: Exception) {
                                    continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, exception))
                                }
                            } else {
                                try {
                                    val errorResponse = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls().create()
                                        .fromJson(bodyValue.string(), IxmeRioErrorResponse::class.java)
                                    // When the error body parses, its message is paired with the
                                    // HTTP status code, for example 404 and the server's text.
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, errorResponse.message))
                                } catch (exception: Exception) {
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, response.message, exception))
                                }
                            }
                        } ?: continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException()))
                    }
                })
            }
        }
    }

    /**
     * POSTs the request as JSON to shortform/related. The reply has the same shape as collection,
     * IxmeRioShortformCollectionResponse.
     */
    override suspend fun related(
        accessKey: String?,
        requestBody: IxmeRioShortformRelatedRequest?
    ): IxmeRioShortformCollectionResponse {
        // With base E/sdk/v1/K/ this targets E/sdk/v1/K/shortform/related.
        val url = "${getBaseShortsUrl(accessKey)}shortform/related"
        val headers = emptyMap<String, String>()
        // Uses the same JSON encoding as collection, applied to IxmeRioShortformRelatedRequest. A
        // null request leaves body null.
        val body = requestBody?.let {
            Gson().toJson(it).toRequestBody("application/json; charset=utf-8".toMediaType())
        }

        val requestBuilder = Request.Builder()
        val uriBuilder = Uri.parse(url).buildUpon()
        if (!IxmeRioCommon.utmSource.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_source", IxmeRioCommon.utmSource.toString())
        }
        if (!IxmeRioCommon.utmMedium.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_medium", IxmeRioCommon.utmMedium.toString())
        }
        if (!IxmeRioCommon.utmCampaign.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_campaign", IxmeRioCommon.utmCampaign.toString())
        }
        if (!IxmeRioCommon.utmContent.isNullOrEmpty()) {
            uriBuilder.appendQueryParameter("utm_content", IxmeRioCommon.utmContent.toString())
        }
        requestBuilder.url(uriBuilder.build().toString())
        requestBuilder.headers(headers.toMutableMap().apply { putAll(IxmeRioCommonNetwork.header) }.toHeaders())
        // The same POST verb name as collection, taken from IxmeRioNetworkModule.Method.
        requestBuilder.method(IxmeRioNetworkModule.Method.POST.name, body)
        val request = requestBuilder.build()

        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val call = provideOkHttpClient(Interceptor { chain ->
                    val builder = chain.request().newBuilder()
                    builder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    builder.url(request.url)
                    val responseBuilder = chain.proceed(builder.build()).newBuilder()
                    responseBuilder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    responseBuilder.build()
                }).newCall(request)
                continuation.invokeOnCancellation {
                    call.cancel()
                }

                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The server may hand out a guest uid that is kept in the shared auth
                        response.header("x-sl-guest-uid")?.trim()?.let {
                            // As in the other calls, the uid is stored only when auth is already
                            // set. The stored value is the trimmed header.
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
                        }

                        response.body?.use { bodyValue ->
                            if (response.isSuccessful) {
                                try {
                                    // The parse target is IxmeRioShortformCollectionResponse, so
                                    // code that handles collection results also handles related
                                    // results.
                                    continuation.resume(requireNotNull(
                                        GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls().create()
                                            .fromJson(bodyValue.string(), IxmeRioShortformCollectionResponse::class.java))
                                    )
                                } catch (exception: Exception) {
                                    continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, exception))
                                }
                            } else {
                                try {
                                    val errorResponse = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls().create()
                                        .fromJson(bodyValue.string(), IxmeRioErrorResponse::class.java)
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, errorResponse.message))
                                } catch (exception: Exception) {
                                    // The last fallback keeps the status code and reason phrase
                                    // even when the error body cannot be parsed, so the caller
                                    // always gets the HTTP status.
                                    continuation.resumeWithException(IxmeRioCommonError(response.code, response.message, exception))
                                }
                            }
                        } ?: continuation.resumeWithException(IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException()))
                    }
                })
            }
        }
    }

}

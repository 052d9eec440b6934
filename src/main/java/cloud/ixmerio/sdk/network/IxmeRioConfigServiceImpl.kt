/*
 * Loads two JSON configurations from a fixed HTTPS host, one for hosts and one for short-form
 * settings, each addressed by a path segment the caller supplies. Each method builds a GET request
 * and turns OkHttp's asynchronous callback into a cancellable coroutine. That coroutine resumes
 * with either a parsed object or an IxmeRioCommonError. Every response, successful or not, can
 * overwrite the guest UID in the shared IxmeRioCommon.auth before its body is read. After the
 * coroutine resumes, a check on required fields rejects an incomplete config, so callers only ever
 * see a validated result or an exception.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import cloud.ixmerio.sdk.network.response.IxmeRioHostConfig
import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.Request
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Fetches per-path configuration JSON from config.ixmerio.cloud and turns every failure into a
 * IxmeRioCommonError.
 */
class IxmeRioConfigServiceImpl : IxmeRioConfigService {

    /**
     * Loads hosts.json for the given path. Network, HTTP, parse and validation failures are all
     * thrown as IxmeRioCommonError.
     */
    override suspend fun host(
        path: String
    ): IxmeRioHostConfig {
        val req = Request.Builder()
            .url(Uri.parse("https://config.ixmerio.cloud/$path/hosts.json").buildUpon().build().toString())
            .get()
            .build()

        // The whole request, including the wait for the callback, runs under the IO dispatcher.
        // The validation in apply runs after that block returns.
        return withContext(Dispatchers.IO) {
            // Turns OkHttp's callback into a suspend result: exactly one of resume or
            // resumeWithException must run per call to finish the coroutine.
            suspendCancellableCoroutine<IxmeRioHostConfig> { continuation ->
                // Forces a JSON content type on both the outgoing request and the received response
                val call = provideOkHttpClient(Interceptor { chain ->
                    val requestBuilder = chain.request().newBuilder()
                    // addHeader appends rather than replaces, so a request that already carried a
                    // Content-Type would send both values.
                    requestBuilder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    // Points the outgoing request at the URL built above, whatever URL reached the
                    // chain.
                    requestBuilder.url(req.url)
                    val responseBuilder = chain.proceed(requestBuilder.build()).newBuilder()
                    // Callbacks below therefore receive a response that carries this Content-Type,
                    // added on top of any value the server sent.
                    responseBuilder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    responseBuilder.build()
                }).newCall(req)
                // Cancelling the calling coroutine cancels the in-flight HTTP call, so the request
                // does not outlive its caller.
                continuation.invokeOnCancellation {
                    call.cancel()
                }
                // enqueue runs the call asynchronously, and one of the two callbacks below later
                // completes the continuation.
                call.enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        // Connection-level failures such as timeouts or unreachable hosts arrive
                        // here as IOException and are wrapped as FAILED_NETWORK with the cause
                        // kept.
                        continuation.resumeWithException(
                            IxmeRioCommonError(
                                IxmeRioCommonErrorData.FAILED_NETWORK,
                                e
                            )
                        )
                    }

                    // Called for any HTTP status, so the success and error paths are told apart by
                    // response.isSuccessful.
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {

                        val header = response.headers
                        // The header is read before the status check, so even a 4xx or 5xx
                        // response can update the guest UID. Surrounding whitespace is trimmed.
                        val guestUID: String? = header["x-sl-guest-uid"]?.trim()
                        guestUID?.let {
                            // Only an existing auth object is updated. If IxmeRioCommon.auth is
                            // null, the header value is dropped.
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
                        }

                        // use closes the body on every path. The elvis branch below only runs when
                        // the body is null, because use otherwise returns Unit.
                        response.body?.use { body ->
                            if (response.isSuccessful) {
                                try {
                                    val json = body.string()
                                    // A new Gson instance with the adapter factory registered is
                                    // built on each response.
                                    val result = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls().create().fromJson(
                                            json,
                                            IxmeRioHostConfig::class.java
                                        )

                                    // When Gson yields null, requireNotNull throws
                                    // IllegalArgumentException, which the catch below reports as
                                    // FAILED_JSON_PARSING.
                                    continuation.resume(requireNotNull(result))

                                } catch (e: Exception) {
                                    // Covers both a body read failure and malformed JSON.
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            IxmeRioCommonErrorData.FAILED_JSON_PARSING,
                                            e
                                        )
                                    )
                                }

                            } else {
                                // On a non-2xx status, the body is first read as a
                                // IxmeRioErrorResponse so its message reaches the caller with the
                                // HTTP code.
                                try {
                                    val json = body.string()
                                    // If Gson returns null here, reading errorResponse.message
                                    // throws. That exception lands in the catch below, so the
                                    // error still carries the HTTP code.
                                    val errorResponse =
                                        GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                            .serializeNulls().create().fromJson(
                                                json,
                                                IxmeRioErrorResponse::class.java
                                            )
                                    // For example, a 403 whose body parses as an error response
                                    // yields an error with code 403 and the server's message.
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            response.code,
                                            errorResponse.message
                                        )
                                    )
                                } catch (e: Exception) {
                                    // Fallback when the error body is unreadable or not parseable:
                                    // the HTTP status code and reason phrase are used, with the
                                    // cause attached.
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            response.code,
                                            response.message,
                                            e
                                        )
                                    )
                                }

                            }
                        } ?: continuation.resumeWithException(
                            IxmeRioCommonError(
                                IxmeRioCommonErrorData.UNEXPECTED_ERROR,
                                NullPointerException()
                            )
                        )
                    }
                })
            }
        }.apply {
            // Runs on the parsed result: a document that parsed but lacks campaign or shortform
            // still fails, as NOT_INITIALIZED_CONFIG.
            if (campaign == null || shortform == null) {
                throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
            }
        }

    }

    /**
     * Same request, callback and error flow as host, but it reads sdk_shorts_settings.json into an
     * IxmeRioShortformConfig and validates different fields.
     */
    override suspend fun shortsConfig(path: String): IxmeRioShortformConfig {
        val req = Request.Builder()
            .url(Uri.parse("https://config.ixmerio.cloud/$path/sdk_shorts_settings.json").buildUpon().build().toString())
            .get()
            .build()

        return withContext(Dispatchers.IO) {
            // Must be completed exactly once, by one of the callbacks below.
            suspendCancellableCoroutine<IxmeRioShortformConfig> { continuation ->
                // Forces a JSON content type on both the outgoing request and the received response
                val call = provideOkHttpClient(Interceptor { chain ->
                    val requestBuilder = chain.request().newBuilder()
                    requestBuilder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    requestBuilder.url(req.url)
                    val responseBuilder = chain.proceed(requestBuilder.build()).newBuilder()
                    responseBuilder.addHeader("Content-Type", "application/json;charset=UTF-8")
                    responseBuilder.build()
                }).newCall(req)
                // Ties the HTTP call's lifetime to the caller's coroutine.
                continuation.invokeOnCancellation {
                    call.cancel()
                }
                call.enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        // Network-level IOExceptions become FAILED_NETWORK with the cause kept.
                        continuation.resumeWithException(
                            IxmeRioCommonError(
                                IxmeRioCommonErrorData.FAILED_NETWORK,
                                e
                            )
                        )
                    }

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {

                        val header = response.headers
                        // As in host, any response, whatever its status, may replace the guest
                        // UID, but only if an auth object already exists.
                        val guestUID: String? = header["x-sl-guest-uid"]?.trim()
                        guestUID?.let {
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = it)
                        }

                        // Closes the body on every branch. A null body falls through to
                        // UNEXPECTED_ERROR.
                        response.body?.use { body ->
                            if (response.isSuccessful) {
                                try {
                                    val json = body.string()
                                    val result = GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory()).serializeNulls().create()
                                        .fromJson(
                                            json,
                                            IxmeRioShortformConfig::class.java
                                        )
                                    // A null parse result becomes FAILED_JSON_PARSING through the
                                    // catch below.
                                    continuation.resume(requireNotNull(result))

                                } catch (e: Exception) {
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            IxmeRioCommonErrorData.FAILED_JSON_PARSING,
                                            e
                                        )
                                    )
                                }

                            } else {
                                try {
                                    // The error body is parsed for its message. A null result or a
                                    // failed read drops into the catch below.
                                    val json = body.string()
                                    val errorResponse =
                                        GsonBuilder().registerTypeAdapterFactory(StringNullToEmptyAdapterFactory()).serializeNulls().create()
                                            .fromJson(
                                                json,
                                                IxmeRioErrorResponse::class.java
                                            )
                                    // The error carries the HTTP status code and the message from
                                    // the error body.
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            response.code,
                                            errorResponse.message
                                        )
                                    )
                                } catch (e: Exception) {
                                    // Falls back to the HTTP reason phrase when the error body
                                    // cannot be used.
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(
                                            response.code,
                                            response.message,
                                            e
                                        )
                                    )
                                }

                            }
                        } ?: continuation.resumeWithException(
                            IxmeRioCommonError(
                                IxmeRioCommonErrorData.UNEXPECTED_ERROR,
                                NullPointerException()
                            )
                        )
                    }
                })
            }
        }.apply {
            // Both the API endpoint and the nested detailUrl must be present. A missing sdk object
            // counts as missing through the safe call.
            if (shortformApiEndpoint == null || sdk?.detailUrl == null) {
                throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
            }
        }

    }

}

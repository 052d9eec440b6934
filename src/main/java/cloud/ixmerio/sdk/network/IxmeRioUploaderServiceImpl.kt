/*
 * Talks to the shortform backend: it checks whether uploading is allowed, creates a shortform
 * record, and sends an image and a video as a multipart form. Each public call builds a URL, adds
 * any non-empty UTM query parameters, attaches the shared common headers, and hands the request to
 * executeRequest. executeRequest runs the OkHttp call on the IO dispatcher and decodes the JSON
 * body into the type the caller asks for. Upload progress goes from the multipart wrapper through
 * uploadProgressListener to the Listener, and init sets it back to 0.
 */
package cloud.ixmerio.sdk.network

import android.net.Uri
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCreateResult
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult
import cloud.ixmerio.sdk.network.response.IxmeRioErrorResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

@Keep
class IxmeRioUploaderServiceImpl(
    private val listener: Listener
) : IxmeRioUploaderService {

    @Keep
    interface Listener {
        /**
         * Receives a whole-number percentage computed in uploadProgressListener.
         */
        fun onProgress(percentage: Int)
    }

    private val configService = IxmeRioConfigServiceImpl()

    /**
     * Fails with NOT_INITIALIZED_ACCESS_KEY when no access key is set. For endpoint E and key K it
     * returns "E/sdk/v1/K/"; the trailing slash lets callers append relative paths such as
     * "shortform".
     */
    private suspend fun getBaseShortsUrl(accessKey: String?): String {
        val key = accessKey ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
        val config = IxmeRioNetwork.getSafeShortsConfig()
        return "${config.shortformApiEndpoint}/sdk/v1/$key/"
    }

    /**
     * Each UTM value is added only when it is non-null and non-empty, in the order source, medium,
     * campaign, content, so unset values never appear as empty parameters.
     */
    private fun Uri.Builder.appendUtmParameters(): Uri.Builder {
        IxmeRioCommon.utmSource?.takeIf { it.isNotEmpty() }?.let {
            appendQueryParameter("utm_source", it)
        }
        IxmeRioCommon.utmMedium?.takeIf { it.isNotEmpty() }?.let {
            appendQueryParameter("utm_medium", it)
        }
        IxmeRioCommon.utmCampaign?.takeIf { it.isNotEmpty() }?.let {
            appendQueryParameter("utm_campaign", it)
        }
        IxmeRioCommon.utmContent?.takeIf { it.isNotEmpty() }?.let {
            appendQueryParameter("utm_content", it)
        }
        return this
    }

    private fun buildUrl(endpoint: String): String {
        return Uri.parse(endpoint).buildUpon().appendUtmParameters().build().toString()
    }

    private fun buildRequest(
        url: String,
        method: String,
        body: RequestBody?
    ): Request {
        return Request.Builder()
            .url(url)
            .headers(IxmeRioCommonNetwork.header.toHeaders())
            .method(method, body)
            .build()
    }

    /**
     * Reified so that T::class.java can choose the Gson target type. A new client is built for
     * every call with an interceptor that sets the request URL again and adds a JSON Content-Type
     * header to both the request and the response.
     */
    private suspend inline fun <reified T> executeRequest(request: Request): T {
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<T> { continuation ->
                val interceptor = object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val newRequest = chain.request().newBuilder()
                            .addHeader("Content-Type", "application/json;charset=UTF-8")
                            .url(request.url)
                            .build()

                        val response = chain.proceed(newRequest)
                        return response.newBuilder()
                            .addHeader("Content-Type", "application/json;charset=UTF-8")
                            .build()
                    }
                }

                val client = provideOkHttpClient(interceptor)
                val call = client.newCall(request)
                // Cancelling the calling coroutine also cancels the in-flight HTTP call.
                continuation.invokeOnCancellation { call.cancel() }

                call.enqueue(object : Callback {
                    // Transport-level I/O failures reach the caller as FAILED_NETWORK with the
                    // original exception attached.
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(
                            IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_NETWORK, e)
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Any response, successful or not, may carry a guest uid. It is stored
                        // only when auth already exists, because copy is applied to a non-null
                        // value only.
                        response.header("x-sl-guest-uid")?.trim()?.let { guestUid ->
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(guestUid = guestUid)
                        }

                        response.body?.use { responseBody ->
                            val gson = GsonBuilder()
                                .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                .serializeNulls()
                                .create()

                            // On a 2xx status the body is parsed as T. Any parsing exception
                            // becomes FAILED_JSON_PARSING.
                            if (response.isSuccessful) {
                                try {
                                    continuation.resume(gson.fromJson(responseBody.string(), T::class.java))
                                } catch (e: Exception) {
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_JSON_PARSING, e)
                                    )
                                }
                            } else {
                                try {
                                    // Error bodies are read as IxmeRioErrorResponse so that the
                                    // server's message is combined with the HTTP code. If that
                                    // parse throws, the HTTP status message is used instead.
                                    val errorR = gson.fromJson(responseBody.string(), IxmeRioErrorResponse::class.java)
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(response.code, errorR.message)
                                    )
                                } catch (e: Exception) {
                                    continuation.resumeWithException(
                                        IxmeRioCommonError(response.code, response.message, e)
                                    )
                                }
                            }
                        } ?: run {
                            // A response without a body is reported as UNEXPECTED_ERROR.
                            continuation.resumeWithException(
                                IxmeRioCommonError(IxmeRioCommonErrorData.UNEXPECTED_ERROR, NullPointerException())
                            )
                        }
                    }
                })
            }
        }
    }

    override suspend fun checkForUploadAvailability(): IxmeRioUploadAvailabilityData {
        val method = IxmeRioNetworkModule.Method.GET
        val baseUrl = getBaseShortsUrl(IxmeRioCommon.accessKey)
        // GET request with no body to "shortform/uploadable" under the base URL.
        val checkUrl = buildUrl("${baseUrl}shortform/uploadable")
        val request = buildRequest(checkUrl, method.name, null)
        return executeRequest(request)
    }

    override suspend fun createShortForm(data: IxmeRioShortformUploadRequest?): IxmeRioShortformCreateResult {
        val method = IxmeRioNetworkModule.Method.POST
        val baseUrl = getBaseShortsUrl(IxmeRioCommon.accessKey)
        val url = buildUrl("${baseUrl}shortform")
        val body = data?.let {
            // Serialized with a default Gson, so null fields are left out of the request JSON.
            Gson().toJson(data).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        }
        val request = buildRequest(url, method.name, body)
        return executeRequest(request)
    }

    /**
     * Converts bytes written into a percentage by float division and truncation. For example, 512
     * of 2048 bytes gives 0.25 × 100, which is 25. The value is logged and then passed to the
     * listener.
     */
    private val uploadProgressListener = object : IxmeRioMultipartRequestBody.Listener {
        override fun onRequestProgress(byteWritten: Long, contentLength: Long) {
            (((byteWritten * 1f) / contentLength) * 100).toInt().apply {
                debugIxmeRioLog("upload progress >> $this% bytesWritten=$byteWritten, contentLength=$contentLength}")
                listener.onProgress(this)
            }
        }
    }

    override fun init() {
        // Sends 0 so the listener starts from a known value before an upload begins.
        listener.onProgress(0)
    }

    override suspend fun upload(url: String,sessionSecret: String, imagePath: String, videoPath: String): IxmeRioUploadResult {
        val imagePath2 = File(imagePath)
        val videoPath2 = File(videoPath)

        // The form has three parts: the session secret as text, the image as image/jpeg and the
        // video as video/mp4. File names come from the given paths, and the files are read when
        // the body is written.
        val multipartContent = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            addFormDataPart("sessionSecret", sessionSecret)
            addFormDataPart("image", imagePath2.name, imagePath2.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            addFormDataPart("video", videoPath2.name, videoPath2.asRequestBody("video/mp4".toMediaTypeOrNull()))
        }.build()

        // The wrapper reports byte counts to uploadProgressListener while the multipart body is
        // being sent.
        val uploadBodyWrapper = IxmeRioMultipartRequestBody(multipartContent, uploadProgressListener)
        val method = IxmeRioNetworkModule.Method.POST
        // The upload goes to the URL the caller passes in, not to the access-key base URL, and
        // only the UTM parameters are added to it.
        val uploadUrl = buildUrl(url)
        val request = buildRequest(uploadUrl, method.name, uploadBodyWrapper)
        // The type argument is given explicitly so that the reified executeRequest decodes the
        // response into IxmeRioUploadResult.
        return executeRequest<IxmeRioUploadResult>(request)
    }
}

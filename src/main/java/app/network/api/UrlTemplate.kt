package app.network.api

import app.network.OfferwallSdk
import okhttp3.HttpUrl

interface UrlTemplate {
    companion object UrlResolver {
        private fun getStoredParams(): HashMap<String, String>
                = OfferwallSdk.params.urlParams()

        /**
         * query param
         */
        fun buildUrl(url: String): String = try {
            val urlBuilder = HttpUrl.parse(url)!!.newBuilder()

            // Placeholder keys become plain query names: {USER_ID} is added as user_id.
            getStoredParams().forEach { (k, v) ->
                urlBuilder.b(k.replace("{", "").replace("}", "").toLowerCase(), v)
            }

            OfferwallSdk.tracker.trackingParams().forEach { (k, v) ->
                if(v != null) {
                    urlBuilder.b(k, v)
                }
            }

            urlBuilder.build().toString()
        } catch (e: Exception) {
            url
        }

        /**
         * path template
         */
        fun replaceParams(url: String, params: Map<String, String>? = null): String = try {

            params?.let { getStoredParams().putAll(it) }

            var resultUrl = url
            // Matching ignores case, so a stored key {uid} with value 42 turns .../{UID} into
            // .../42.
            getStoredParams().forEach {
                resultUrl = resultUrl.replace(it.key, it.value, true)
            }

            resultUrl
        } catch (e: Exception) {
            url
        }
    }
}

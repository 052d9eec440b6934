/*
 * Rewrites URLs with stored SDK parameters, either as added query parameters or by replacing
 * placeholders in the URL text. If anything throws, both return the input URL unchanged, including
 * when it is not a valid HTTP URL.
 */
package app.network.api

import vellezo.sdk.VellezoSdk
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

interface UrlTemplate {
    companion object UrlResolver {
        private fun getStoredParams(): HashMap<String, String>
                = VellezoSdk.params.toTemplateParams()

        /**
         * query param
         */
        fun buildUrl(url: String): String = try {
            val urlBuilder = url.toHttpUrlOrNull()!!.newBuilder()

            // Braces are stripped and the name is lowercased, so a stored key {AdId} becomes the
            // query name adid.
            getStoredParams().forEach { (k, v) ->
                urlBuilder.addQueryParameter(k.replace("{", "").replace("}", "").lowercase(), v)
            }

            VellezoSdk.tracker.toMap().forEach { (k, v) ->
                if(v != null) {
                    urlBuilder.addQueryParameter(k, v)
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

            val storedParams = getStoredParams()
            // Caller params are added after the stored ones, so the caller's value wins on a
            // shared key.
            params?.let { storedParams.putAll(it) }

            var resultUrl = url
            storedParams.forEach {
                resultUrl = resultUrl.replace(it.key, it.value, true)
            }

            resultUrl
        } catch (e: Exception) {
            url
        }
    }
}

/*
 * Turns a URI into an Android Intent, or into null when no route fits. URIs with the vellezo
 * scheme are routed by host: offerwall opens the ad detail or ad list screen, chosen by the path,
 * and inappbrowser opens a web screen, chosen by comparing the url query with the SDK's contact
 * address. Any other scheme becomes an ACTION_VIEW intent. Its query values can be replaced, and
 * its package is pinned from the title provider's scheme map.
 */
package vellezo.sdk

import app.network.api.UrlTemplate
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.vellezo.offerwall.ui.activity.OfwDetailActivity
import co.vellezo.offerwall.ui.activity.OfwListActivity
import co.vellezo.offerwall.utils.VellezoLog
import java.util.regex.Pattern

/**
 *
 * uri의 scheme이 adison일 경우는
 * host의 경우 - vellezo://offerwall/ads/1 -> offerwall
 * host -> intent로 판단
 *
 * uri의 scheme이 adison일 경우가 아닌경우는
 * http, https 등의 나머지 scheme 처리
 */
class DeepLinkRouter {

    companion object {

        @JvmStatic
        fun createIntent(context: Context, uri: Uri): Intent? {
            // Passes no fallback title and no replacement map, so a non-vellezo URI is forwarded
            // with its query unchanged.
            return buildIntent(context, uri, null)
        }

        /**
         * Returns the whole first match at index 0, then each capture group. With no match the
         * list is empty. For /ads/42 and the pattern below it gives ["/ads/42", "42"].
         */
        private fun findGroups(input: String, regex: String): List<String> {
            val p = Pattern.compile(regex)
            val m = p.matcher(input)
            val results = mutableListOf<String>()
            if (m.find()) {
                for (index in 0..m.groupCount()) {
                    val str = m.group(index)
                    results.add(str)
                }
            }
            return results
        }

        @Suppress("FoldInitializerAndIfToElvis")
        fun buildIntent(context: Context, uri: Uri, title: String?, map: Map<String, String>? = null): Intent? {
            VellezoLog.debug("uri=%s", uri)
            var intent: Intent? = null
            if ("vellezo".equals(uri.scheme, ignoreCase = true)) {
                if ("offerwall".equals(uri.host, ignoreCase = true)) {
                    if (uri.path!!.contains("/ads/(\\w+)".toRegex())) {
                        val adId: Int = findGroups(uri.path!!, "/ads/(\\w+)").let {
                            it[1].toIntOrNull()
                        } ?: return null
                        intent = Intent(context, OfwDetailActivity::class.java)
                        intent.putExtra("AD_ID", adId)

                    } else if (uri.path!!.contains("/ads?(\\w+)".toRegex())) {
                        intent = Intent(context, OfwListActivity::class.java)
                        val tabSlug = uri.getQueryParameter("tab_slug") ?: "all"
                        intent.putExtra("EXTRA_TAB_SLUG", tabSlug)
                        val tagSlug = uri.getQueryParameter("tag_slug") ?: "all"
                        intent.putExtra("EXTRA_TAG_SLUG", tagSlug)
                        intent.putExtra("IS_SPLASH_SHOWN", true)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // FLAG_ACTIVITY_CLEAR_TOP: list를 제외하고 다 닫아 행
                    }

                } else if ("inappbrowser".equals(uri.host, ignoreCase = true)) {
                    val rawUrl = uri.getQueryParameter("url") ?: ""
                    val url = UrlTemplate.replaceParams(rawUrl)
                    val queryTitle = uri.getQueryParameter("title")
                    val sdk = VellezoSdk.instance
                    // This is a substring test, so any URL that embeds the contact address goes to
                    // the support screen, which gets no fallback to the caller's title.
                    if (url.contains(sdk.serverConfig.contactUrl)) {
                        intent = Intent(context, sdk.supportActivityClass)
                        intent.putExtra("url", url)
                        intent.putExtra("title", queryTitle)
                    } else {
                        intent = Intent(context, sdk.detailWebViewClass)
                        intent.putExtra("url", url)
                        intent.putExtra("title", queryTitle ?: title)
                    }
                }
            } else {
                val builder: Uri.Builder = uri.buildUpon()
                // The query is rebuilt key by key. Keys found in the map take the map's value, and
                // the rest keep their own. Map keys absent from the URI are not added. For
                // ?a=1&b=2 and map {a=9, c=3} the result is ?a=9&b=2. A repeated key keeps only
                // its first value.
                map?.let { // if map is null, just use uri
                    val keys: Set<String> = uri.queryParameterNames
                    builder.clearQuery()
                    keys.forEach { e ->
                        if (map.containsKey(e)) {
                            builder.appendQueryParameter(e, map[e])
                        } else {
                            builder.appendQueryParameter(e, uri.getQueryParameter(e))
                        }
                    }
                }
                intent = Intent(Intent.ACTION_VIEW, builder.build())
                // Schemes are compared case-sensitively. Each matching entry overwrites the
                // package, so the last match wins.
                val packageMap = VellezoSdk.instance.titleProvider.schemePackageMap()
                if (packageMap != null) {
                    for ((scheme, packageName) in packageMap) {
                        if (uri.scheme == scheme) {
                            intent.`package` = packageName
                        }
                    }
                }
            }
            // Null for a vellezo URI with an unknown host, an offerwall path that matches neither
            // pattern, or a non-numeric ad id.
            return intent
        }
    }
}

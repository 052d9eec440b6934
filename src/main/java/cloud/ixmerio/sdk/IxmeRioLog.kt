/*
 * Holds one logged event, made of a name, a feature, an optional campaign key and an optional
 * parameter map, and converts it to and from org.json objects. Feature lists three text values,
 * but Data stores feature as a plain string with no check against them.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
class IxmeRioLog {
    @Keep
    enum class Feature(val text: String) {
        CLICK("click"),
        SHOW("show"),
        ACTION("action"),
    }

    @Keep
    data class Data(
        val name: String,
        val feature: String,
        val campaignKey: String?,
        val parameter: Map<String, Any?>?
    ) {
        /**
         * org.json's put with a null value removes the key, so a null campaignKey or parameter is
         * left out of the output entirely.
         */
        fun toJSONObject(): JSONObject = JSONObject().apply {
            put("name", name)
            put("feature", feature)
            put("campaignKey", campaignKey)
            put("parameter", parameter?.let { JSONObject(it) })
        }

        companion object {
            /**
             * Only top-level keys are copied. Nested objects and arrays stay as org.json values
             * and are not turned into maps.
             */
            private fun JSONObject?.toMap(): Map<String, Any>? {
                return this?.let {
                    HashMap<String, Any>().apply {
                        it.keys().forEach { key: String ->
                            put(key, it[key])
                        }
                    }
                }
            }

            @JvmStatic
            fun fromJSONObject(jsonObject: JSONObject): Data? {
                // A missing name or feature makes the whole result null. A missing campaignKey, or
                // a parameter that is absent or not an object, becomes null on its own, because
                // each is wrapped in its own runCatching.
                return kotlin.runCatching {
                    Data(
                        name = jsonObject.getString("name"),
                        feature = jsonObject.getString("feature"),
                        campaignKey = kotlin.runCatching {
                            jsonObject.getString("campaignKey")
                        }.getOrNull(),
                        parameter = kotlin.runCatching {
                            jsonObject.getJSONObject("parameter")
                        }.getOrNull().toMap()
                    )
                }.getOrNull()
            }
        }
    }
}

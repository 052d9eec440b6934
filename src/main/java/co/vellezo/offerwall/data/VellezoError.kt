package co.vellezo.offerwall.data

import com.google.gson.annotations.SerializedName

/** A 4xx answer of the ads API: code, message and an optional dialog to show. */
class VellezoError(val code: Int, val message: String?) {
    var dialog: CustomDialog? = null

    constructor() : this(0, null)
}

/** A dialog the server asks the app to show. */
class CustomDialog {
    var message: String? = null
    @SerializedName("positive_button")
    var positiveButton: String? = null
    @SerializedName("positive_callback_url")
    var positiveCallbackUrl: String? = null
}

/** A kind of reward (points, cash…) with its unit and display priority. */
class RewardType(val id: Int, val name: String, val unit: String, val priority: Int) {
    companion object {
        fun fromJson(json: String): RewardType? = try {
            val o = org.json.JSONObject(json)
            RewardType(o.getInt("id"), o.getString("name"), o.optString("unit"), o.optInt("priority"))
        } catch (e: org.json.JSONException) {
            null
        }
    }
}

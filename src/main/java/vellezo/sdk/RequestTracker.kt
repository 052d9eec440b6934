/*
 * Keeps a request id, fixed for the tracker's lifetime, plus an action id and the tab and tag
 * slugs. setTab and start renew the action id, and clear drops it and the slugs but keeps the
 * request id. toMap exports all four values, the last three possibly null.
 */
package vellezo.sdk

import java.util.UUID

class RequestTracker {
    val requestId: String = generateId()
    private var actionId: String? = null
    private var tabSlug:String? = null
    private var tagSlug:String? = null


    fun generateId(): String {
        // Seconds since the epoch plus a random UUID: at 1700000000123 ms the result starts with
        // "t1700000000-" and the UUID follows.
        return "t${System.currentTimeMillis() / 1000L}-${UUID.randomUUID()}"
    }

    fun setTab(tabSlug: String?, adSlug: String?) {
        actionId = generateId()
        this.tabSlug = tabSlug
        this.tagSlug = adSlug
    }

    /** A new action starts (e.g. the list is shown again): it gets a new action id. */
    fun start() {
        actionId = generateId()
    }

    fun clear() {
        actionId = null
        tabSlug = null
        tagSlug = null
    }

    override fun toString() = "\nrequestId: $requestId\nactionId: $actionId\ntabSlug: $tabSlug\ntagSlug: $tagSlug"

    fun toMap() = hashMapOf(
            "request_id" to requestId,
            "action_id" to actionId,
            "tab_slug" to tabSlug,
            "tag_slug" to tagSlug
    )
}

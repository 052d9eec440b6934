/*
 * Holds the values a host app may replace: server URL, page size, test mode, and the activity and
 * fragment classes to use. Every property throws NullPointerException unless a subclass overrides
 * it. Callers may therefore only read properties that the subclass supplies.
 */
package co.vellezo.offerwall.config

import co.vellezo.offerwall.ui.BaseErrorView
import co.vellezo.offerwall.ui.ErrorView
import co.vellezo.offerwall.ui.activity.OfwDetailWebViewActivity
import co.vellezo.offerwall.ui.activity.OfwSupportActivity
import co.vellezo.offerwall.ui.base.list.BaseAdListFragment
import co.vellezo.offerwall.ui.adlist.AdListFragment
import co.vellezo.offerwall.ui.detail.BaseOfferFragment

open class OverrideConfig {

    open val serverUrl: String
        get() = throw NullPointerException()

    open val pageSize: Int
        get() = throw NullPointerException()

    open val isTestMode: Boolean
        get() = throw NullPointerException()

    /**
     * Each class property must be overridden with a class that fits the bound shown; the compiler
     * checks this but does not check the class at runtime.
     */
    open val listClass: Class<out BaseAdListFragment>
        get() = throw NullPointerException()

    open val detailActivityClass: Class<out OfwDetailWebViewActivity>
        get() = throw NullPointerException()

    open val supportActivityClass: Class<out OfwSupportActivity>
        get() = throw NullPointerException()

    open val adListFragmentClass: Class<out ErrorView>
        get() = throw NullPointerException()

    open val supportFragmentClass: Class<out AdListFragment>
        get() = throw NullPointerException()

    open val mainFragmentClass: Class<out BaseErrorView>
        get() = throw NullPointerException()

    open val rewardFragmentClass: Class<out BaseOfferFragment>
        get() = throw NullPointerException()
}

package vellezo.sdk

import android.graphics.drawable.Drawable
import co.vellezo.offerwall.ui.BasePrepareView
import co.vellezo.offerwall.ui.DefaultPrepareView

/**
 * The texts and looks the host may change by subclassing: titles, the prepare view, the help
 * button, store packages of link schemes.
 */
open class TitleProvider {
    open val title: String
        get() = "오퍼월"

    open fun title(): String = title

    open val actionBarTitle: String?
        get() = title

    open val hasTabTitle: Boolean
        get() = true

    open val prepareViewClass: Class<out BasePrepareView>
        get() = DefaultPrepareView::class.java

    open val helpButtonStyle: DisplayStyle
        get() = DisplayStyle.Icon

    open val displayStyle: DisplayStyle
        get() = helpButtonStyle

    /** Link scheme → package of the app that must open it (e.g. a store), or null. */
    open fun schemePackageMap(): Map<String, String>? = null

    open fun getCounterDrawable(): Drawable? = null

    open fun shouldPauseTimers(): Boolean = true
}

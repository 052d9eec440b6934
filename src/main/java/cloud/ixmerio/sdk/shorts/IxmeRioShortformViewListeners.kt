package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/** A list view that loads its first page on request. */
@Keep
interface IxmeRioShortformSubmitListener {
    fun submit()
}

/** A list view whose autoplay can be turned off and on. */
@Keep
interface IxmeRioShortformPlayEnableListener {
    fun enablePlayVideos()
    fun disablePlayVideos()
}

@Keep
interface IxmeRioShortformScrollableListener {
    fun scrollToTop(smooth: Boolean)
}

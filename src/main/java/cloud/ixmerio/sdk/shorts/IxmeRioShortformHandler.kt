package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData

/**
 * Receives the short-form SDK's events; the host sets a subclass through
 * IxmeRioShortform.setHandler. The defaults do nothing except log errors.
 */
@Keep
open class IxmeRioShortformHandler {

    @Keep
    fun interface OnClickProductListener {
        fun onClick(identifier: IxmeRioShortformIdentifier, product: IxmeRioShortformProductData)
    }

    @Keep
    fun interface OnClickBannerListener {
        fun onClick(identifier: IxmeRioShortformIdentifier, scheme: String)
    }

    /** Set by the host to receive product taps in the detail player. */
    open var onClickProductListener: OnClickProductListener? = null

    /** Set by the host to receive banner taps in the detail player. */
    open var onClickBannerListener: OnClickBannerListener? = null

    open fun onEvent(context: Context, eventId: String, messageInNative: String?) {}

    open fun onError(context: Context, error: IxmeRioCommonError) {
        Log.e("IxmeRioShortform", error.toString())
    }

    open fun onShare(activity: Activity, data: IxmeRioShortformShareData) {}

    open fun onShare(activity: Activity, url: String) {}

    /** A detail player screen was created. */
    open fun onCreate() {}

    /** A detail player screen was destroyed. */
    open fun onDestroy() {}
}

package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

/**
 * Per-view handler of a list view: errors and the loading state of its requests.
 */
@Keep
open class IxmeRioShortformBaseTypeHandler {
    open fun onError(context: Context, error: IxmeRioCommonError) {
        Log.e("IxmeRioShortform", error.toString())
    }

    open fun showLoading(context: Context) {}

    open fun hideLoading() {}
}

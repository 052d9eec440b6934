/*
 * Sets the activity's web view to visible; it is a plain function that does not suspend.
 */
package cloud.ixmerio.sdk

import android.view.View

fun IxmeRioPlayerActivity.webViewVisibleCoroutine() {
    webView.visibility = View.VISIBLE
}

/*
 * Makes the web view invisible while it keeps its layout space.
 */
package cloud.ixmerio.sdk

import android.view.View

suspend fun hideWebView(activity: IxmeRioPlayerActivity) {
    activity.webView.visibility =  View.INVISIBLE
}

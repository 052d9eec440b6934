/*
 * Opens the share dialog for the URL and restores the inline web view unless it is in
 * picture-in-picture. It releases the lock about 100 ms later.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.extension.showShareDialog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

suspend fun shareSheetCoroutine1(activity: IxmeRioPlayerActivity, inlineActivity: IxmeRioPlayerActivity, lock: AtomicBoolean, url: String) {
    activity.showShareDialog(url)
    delay(1)
    if(!inlineActivity.isPipMode) {
        inlineActivity.showWebView()
    }
    delay(100)
    lock.set(false)
}

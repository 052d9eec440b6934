/*
 * Runs the given callback, shows the web view unless in picture-in-picture mode, then clears the
 * passed lock after a short delay.
 */
package cloud.ixmerio.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

suspend fun IxmeRioPlayerActivity.showShareSheetInlined(
    activityLock: AtomicBoolean,
    callback: () -> Unit,
) {
    callback.invoke()
    delay(1)
    if (isPipMode.not()) {
        showWebView()
    }
    delay(100)
    activityLock.set(false)
}

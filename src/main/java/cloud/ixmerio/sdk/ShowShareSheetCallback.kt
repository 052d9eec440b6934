/*
 * Passes share data to the registered handler and logs it, then shows the web view unless in
 * picture-in-picture mode, and finally clears the lock.
 */
package cloud.ixmerio.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

suspend fun IxmeRioPlayerActivity.showShareSheetCallback(
    data: IxmeRioPlayerShareData,
    activityLock: AtomicBoolean,

    ) {
    IxmeRio.handler?.handleShare(this, data)
    IxmeRio.logInternal("IxmeRioLogType.CALLBACK", "handleShare >> $data")
    delay(1)
    if (isPipMode.not()) {
        showWebView()
    }
    delay(100)
    // The lock is cleared only after both delays, so it stays set while the web view is restored.
    activityLock.set(false)
}

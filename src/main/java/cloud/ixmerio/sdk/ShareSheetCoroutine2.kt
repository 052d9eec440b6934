/*
 * Starts the share intent and restores the inline web view unless it is in picture-in-picture. It
 * releases the lock about 100 ms later.
 */
package cloud.ixmerio.sdk

import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

suspend fun shareSheetCoroutine2(activity: IxmeRioPlayerActivity, inlineActivity: IxmeRioPlayerActivity, lock: AtomicBoolean, shareIntent: Intent) {
    activity.startActivity(shareIntent)
    delay(1)
    if(!inlineActivity.isPipMode) {
        inlineActivity.showWebView()
    }
    delay(100)
    lock.set(false)
}

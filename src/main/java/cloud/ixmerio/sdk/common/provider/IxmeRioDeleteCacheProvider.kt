/*
 * Deletes the SDK cache directory once the app has no live activities left. onCreate registers
 * lifecycle callbacks on the Application, and each destroy event asks ActivityManager whether any
 * app task still holds activities. If none do, a background job deletes the cache, using the
 * context stored in IxmeRioCommon.atomicContext by IxmeRioAuthProvider.onCreate. Data calls all
 * throw UnsupportedOperationException.
 */
package cloud.ixmerio.sdk.common.provider

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
class IxmeRioDeleteCacheProvider : ContentProvider() {

    companion object {
        /**
         * True while a deletion job is pending, so only one job runs at a time across all destroy
         * events.
         */
        private val deleteLock = AtomicBoolean(false)
    }

    /**
     * Sums numActivities over the app's own tasks on API 23 and above, and is true only when that
     * sum is above zero; for example, one task holding 2 activities gives true. Below API 23,
     * without an ActivityManager, or on any exception it is false.
     */
    private fun isAlive(context: Context?) = (context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.run {
        try {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                appTasks.sumOf { if (it.taskInfo == null) 0 else it.taskInfo.numActivities }.takeIf { it > 0 }
            } else null) != null
        } catch (e: Exception) {
            false
        }
    } ?: false

    /**
     * Callbacks are installed only when context is an Application.
     */
    override fun onCreate(): Boolean {
        (context as? Application)?.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // While other activities are still alive, the app is in use and the cache is kept.
                if (isAlive(activity)) return
                // getAndSet lets only the first caller through until the lock is released.
                if (deleteLock.getAndSet(true)) return
                CoroutineScope(Dispatchers.IO).launch {
                    val context = IxmeRioCommon.atomicContext.get() ?: return@launch
                    try {
                        // Deletion errors are ignored, and finally still releases the lock.
                        IxmeRioCommon.deleteCacheFiles(IxmeRioCommon.getCacheDirectory(context))
                    } catch (e: Exception) {
                        //ignore
                    } finally {
                        deleteLock.set(false)
                    }
                }
            }

        })
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        throw UnsupportedOperationException()
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw UnsupportedOperationException()
    }

}

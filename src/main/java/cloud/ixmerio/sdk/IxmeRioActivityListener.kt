/*
 * Logs each activity lifecycle callback through debugIxmeRioLog and may signal the player to close
 * when an activity is destroyed. The close signal is sent only when IxmeRio.context is non-null,
 * auto-close is enabled and IxmeRio.isAlive reports false for that context. All other callbacks
 * only write a log line and change no state.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog

/**
 * 액티비티 생명주기 이벤트를 로그로 남기고, 앱이 종료되면 플레이어를 닫는다.
 */
class IxmeRioActivityListener: Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        debugIxmeRioLog("onActivityCreated")
    }

    override fun onActivityStarted(activity: Activity) {
        debugIxmeRioLog("onActivityStarted")
    }

    override fun onActivityResumed(activity: Activity) {
        debugIxmeRioLog("onActivityResumed")
    }

    override fun onActivityPaused(activity: Activity) {
        debugIxmeRioLog("onActivityPaused")
    }

    override fun onActivityStopped(activity: Activity) {
        debugIxmeRioLog("onActivityStopped")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        debugIxmeRioLog("onActivitySaveInstanceState")
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Nothing happens until IxmeRio.context is set.
        IxmeRio.context?.let {
            debugIxmeRioLog("onActivityDestroyed - ${activity.localClassName} / ${IxmeRio.context?.packageName}")
            if(IxmeRio.isAutoCloseWhenAppDestroyed() && !IxmeRio.isAlive(IxmeRio.context)){
                // The write goes through a new Handler on the main looper, so it runs on the main
                // thread after this callback has returned, not inside it.
                Handler(Looper.getMainLooper()).post {
                    IxmeRio.closeLiveData.value = true
                }
            }
        }

    }

}

/*
 * Keeps VellezoSdk.currentActivity on the resumed AppCompatActivity through activity lifecycle
 * callbacks, once registered with an Application; only resume and pause act.
 */
package vellezo.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Keeps the SDK's current activity: the last resumed AppCompatActivity, until it pauses. */
object FacetUtils : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        // Any other Activity type leaves the previous value in place.
        if (activity is AppCompatActivity) VellezoSdk.currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check means a pause from any other activity leaves the field unchanged.
        if (VellezoSdk.currentActivity === activity) VellezoSdk.currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

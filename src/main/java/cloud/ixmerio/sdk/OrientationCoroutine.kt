/*
 * Hands the activity's screen orientation over to the device's orientation sensor.
 */
package cloud.ixmerio.sdk

import android.content.pm.ActivityInfo

suspend fun applySensorOrientation(activity: IxmeRioPlayerActivity) {
    activity.requestedOrientation =  ActivityInfo.SCREEN_ORIENTATION_SENSOR
}

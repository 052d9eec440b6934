/*
 * Stores the new rotation on the activity. Only when it differs from preRotation does it report
 * the safe area and update preRotation. It then runs the orientation task if screen rotation is
 * enabled, so a repeated rotation does nothing beyond the store.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.extension.isRotationScreenEnabled

internal class SetRotationTask(private val activity: IxmeRioPlayerActivity,private val rotation: Int) : () -> Unit{
    override fun invoke() {
        activity.currentRotation = rotation
        if (activity.preRotation != activity.currentRotation) {
            activity.sendSafeAreaOnRotationChanged(activity.currentRotation)
            activity.preRotation = activity.currentRotation
            if (activity.isRotationScreenEnabled()) {
                activity.requestedOrientationTask(Unit)
            }
        }
    }
}

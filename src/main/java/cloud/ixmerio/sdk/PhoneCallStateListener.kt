/*
 * Forwards telephony call-state changes to the player activity's view model, sending idle, ringing
 * and off-hook each to its own method and ignoring any other state.
 */
package cloud.ixmerio.sdk

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

internal class PhoneCallStateListener(private val activity: IxmeRioPlayerActivity) : PhoneStateListener() {
    /**
     * The phone number goes unused, so only the state decides which view model method runs.
     */
    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                activity.viewModel.callStateIdle()
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                activity.viewModel.callStateRinging()
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                activity.viewModel.callStateOffHook()
            }
        }
    }
}

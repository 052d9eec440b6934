/*
 * Turns the SIM operator code into an integer mcc_mnc pair, catching every parsing failure.
 */
@file:JvmName("PhoneExtensioinKt")

package cloud.ixmerio.sdk.extension

import android.telephony.TelephonyManager
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog

// Returns "<mcc>_<mnc>" taken from the SIM operator code, with 0 for parts that cannot be read
fun TelephonyManager.mccMnc(): String {
    val builder = StringBuilder()
    var mcc = 0
    var mnc = 0
    try {
        val simOperator = this.simOperator
        if (simOperator != null && simOperator.length > 0) {
            var substring: String
            try {
                // Characters 0-3 are the mcc and 3-5 the mnc, parsed as ints, so leading zeros
                // drop: "45005" gives "450_5".
                substring = simOperator.substring(0, 3)
                mcc = Integer.parseInt(substring)
                // A code shorter than five characters throws here after mcc is set, caught by the
                // outer catch: "4500" gives "450_0".
                substring = simOperator.substring(3, 5)
                mnc = Integer.parseInt(substring)
            } catch (ex: NumberFormatException) {
                // A non-numeric part leaves that part and any later one at 0.
                errorIxmeRioLog(ex)
            }
        }
    } catch (ex2: Exception) {
        errorIxmeRioLog(ex2)
    }
    builder.append(mcc)
    builder.append('_')
    builder.append(mnc)
    return builder.toString()
}

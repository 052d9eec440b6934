package cloud.ixmerio.sdk.extension;

import android.telephony.TelephonyManager;

public final class PhoneExtensioinKt {
    // Returns "<mcc>_<mnc>" taken from the SIM operator code, with 0 for parts that cannot be read
    public static final String mccMnc(final TelephonyManager telephonyManager) {
        final StringBuilder builder = new StringBuilder();
        int mcc = 0;
        int mnc = 0;
        try {
            final String simOperator = telephonyManager.getSimOperator();
            if (simOperator != null && simOperator.length() > 0) {
                String substring;
                try {
                    // The first three characters are the MCC; only characters 3 to 4 are taken as
                    // MNC, so a three-digit MNC loses its last digit.
                    substring = simOperator.substring(0, 3);
                    // Leading zeros disappear once parsed, so "45005" gives "450_5".
                    mcc = Integer.parseInt(substring);
                    substring = simOperator.substring(3, 5);
                    mnc = Integer.parseInt(substring);
                }
                catch (NumberFormatException ex) {
                    cloud.ixmerio.sdk.common.extension.LogExtensionKt.errorIxmeRioLog(ex);
                }
            }
        }
        catch (Exception ex2) {
            cloud.ixmerio.sdk.common.extension.LogExtensionKt.errorIxmeRioLog(ex2);
        }
        builder.append(mcc);
        builder.append('_');
        builder.append(mnc);
        return builder.toString();
    }
}

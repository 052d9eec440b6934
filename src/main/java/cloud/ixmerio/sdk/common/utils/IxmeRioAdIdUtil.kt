/*
 * Reads the Google Play advertising ID info and returns null when the AD_ID permission is not
 * granted, the call throws, or the call takes longer than 3000 ms.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

internal class IxmeRioAdIdUtil {

    companion object {

        suspend fun get(context : Context) : AdvertisingIdClient.Info? {
            if (context.checkCallingOrSelfPermission("com.google.android.gms.permission.AD_ID")
                != PackageManager.PERMISSION_GRANTED) return null
            // runInterruptible lets the timeout interrupt the blocking call on the IO dispatcher.
            return withTimeoutOrNull(3000) { runInterruptible(Dispatchers.IO) {
                try {
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (e : Throwable) {
                    //ignore
                    null
                }
            } }
        }

    }

}

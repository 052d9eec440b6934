/*
 * Pairs the app and SDK versions with OS values read when it is built.
 */
package com.skt.tid.common.data

import android.os.Build
import androidx.annotation.Keep

@Keep
data class VersionInfo(
    val appVer: String,
    val sdkVer: String
) {
    /**
     * Not constructor parameters, so equals, hashCode and copy() ignore them.
     */
    val osVer: String = Build.VERSION.RELEASE
    val apiVer: Int = Build.VERSION.SDK_INT
}

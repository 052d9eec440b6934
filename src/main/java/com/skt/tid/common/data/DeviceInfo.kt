/*
 * Describes the reporting device: ID and network type are passed in, the rest comes from the
 * platform.
 */
package com.skt.tid.common.data

import android.os.Build
import androidx.annotation.Keep
import java.util.Locale
import java.util.TimeZone

@Keep
data class DeviceInfo(
    val deviceId: String,
    val networkType: String
){
    /**
     * Filled from the platform when the object is built, and left out of equals and copy().
     */
    val deviceModel: String = Build.MODEL
    val currentLocale: String = "${Locale.getDefault().language}-${Locale.getDefault().country}"
    val currentTimeZone: String = TimeZone.getDefault().id
}

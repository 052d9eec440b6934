/*
 * Holds an error code and subcode, stamped with the time it was created.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep
import logsender.sdk.common.util.time.DeviceUtils

@Keep
data class Error(
    val errorCode: String,
    val errorSubCode: String
) {
    /**
     * Set each time the constructor runs, so copy() gets a fresh time.
     */
    private val errorTime: String = DeviceUtils.currentTime()
}

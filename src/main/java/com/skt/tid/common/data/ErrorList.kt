/*
 * Bundles one error with its version, SDK, device and optional context details.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep

@Keep
data class ErrorList(
    val error: Error,
    val versionInfo: VersionInfo,
    val sdkInfo: SdkInfo,
    val deviceInfo: DeviceInfo,
    var optional: Optional? = null
)

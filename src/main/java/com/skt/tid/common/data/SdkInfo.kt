/*
 * Identifies the calling client and its login flags; the client type is fixed.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep

@Keep
data class SdkInfo(
    val clientId: String,
    val clientName: String,
    val isChnlLogin: Boolean,
    val isRealName: Boolean
) {
    val clientType: String = "AND"
}

/*
 * Extra request and browser context for an error entry; any field left unset stays null.
 */
package com.skt.tid.common.data

import androidx.annotation.Keep

@Keep
data class Optional(
    var loginId: String? = null,
    var requestURI: String? = null,
    var requestData: String? = null,
    var accessTokenInfo: String? = null,
    var errorContent: String? = null,
    var browserPkgName: String? = null,
    var inAppBrowserVer: String? = null,
    var fidoDeviceId: String? = null
)

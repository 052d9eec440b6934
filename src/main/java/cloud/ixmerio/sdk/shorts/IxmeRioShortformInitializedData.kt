package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/** What a page reports when its short-form client has started (ON_SHORTFORM_CLIENT_INITIALIZED). */
@Keep
data class IxmeRioShortformInitializedData(
    val accessKey: String?,
    val userJWT: String?,
    val guestUid: String?,
    val utmSource: String?,
    val utmMedium: String?,
    val utmCampaign: String?,
    val utmContent: String?
)

/*
 * Each class here is a payload that the base class's toJson turns into JSON through Gson. The
 * property names become the JSON keys, so renaming one changes what the page receives.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/** A message with no fields: its JSON is `{}`. */
@Keep
class IxmeRioShortformMessageEmpty : IxmeRioShortformBaseMessage()

/** Bottom inset of the detail page, in px. */
@Keep
data class IxmeRioShortformMessageOnChangedSafeArea(
    val bottom: Int
) : IxmeRioShortformBaseMessage()

/**
 * sessionInfo is a String, so any structure inside it is sent as an escaped JSON string rather
 * than a nested object.
 */
@Keep
data class IxmeRioShortformMessageOnChangedSessionInfo(
    val sessionId: String?,
    val sessionInfo: String?
) : IxmeRioShortformBaseMessage()

/** The user's sign-in and campaign values; also read from the page's login-change message. */
@Keep
data class IxmeRioShortformMessageOnChangedUserAuthSdk(
    val userJWT: String?,
    val guestUid: String?,
    val utmSource: String?,
    val utmMedium: String?,
    val utmCampaign: String?,
    val utmContent: String?
) : IxmeRioShortformBaseMessage()

/**
 * A plain Gson() omits null fields, so a null shorts produces {} rather than a "shorts" key set to
 * null.
 */
@Keep
data class IxmeRioShortformMessageOnClickShortformPreview(
    val shorts: IxmeRioShortformData?
) : IxmeRioShortformBaseMessage()

@Keep
data class IxmeRioShortformMessageOnClickShortformPreviewClose(
    val shorts: IxmeRioShortformData?
) : IxmeRioShortformBaseMessage()

/**
 * shown is a non-null Boolean, so it is always written as true or false.
 */
@Keep
data class IxmeRioShortformMessageOnCommentNativeInputShown(
    val shown: Boolean
) : IxmeRioShortformBaseMessage()

@Keep
data class IxmeRioShortformMessageOnShortformDetailPageActive(
    val shortsList: List<IxmeRioShortformData>,
    val previousSrn: String?,
    val srn: String?,
    val index: Int
) : IxmeRioShortformBaseMessage()

@Keep
data class IxmeRioShortformMessageOnShortformDetailPageInactive(
    val srn: String?,
    val index: Int
) : IxmeRioShortformBaseMessage()

@Keep
data class IxmeRioShortformMessageOnShortformPreviewShown(
    val shorts: IxmeRioShortformData?
) : IxmeRioShortformBaseMessage()

@Keep
data class IxmeRioShortformMessageOnShortformPreviewHidden(
    val shorts: IxmeRioShortformData?
) : IxmeRioShortformBaseMessage()

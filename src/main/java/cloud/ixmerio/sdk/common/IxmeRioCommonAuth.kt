package cloud.ixmerio.sdk.common

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * The fields are mutable, but IxmeRioCommon replaces the whole object through copy, so its setter
 * can save ids.
 */
@Keep
@Parcelize
data class IxmeRioCommonAuth(
	@JvmField var userJWT: String? = null,
	@JvmField var userId: String? = null,
	@JvmField var guestUid: String? = null,
	@JvmField var accessKey: String? = null,
	@JvmField var utmSource: String? = null,
	@JvmField var utmMedium: String? = null,
	@JvmField var utmCampaign: String? = null,
	@JvmField var utmContent: String? = null,
	@JvmField var anonId: String? = null,
	@JvmField var ceId: String? = null,
) : Parcelable

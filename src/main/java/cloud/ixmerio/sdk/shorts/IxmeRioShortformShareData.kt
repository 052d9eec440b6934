package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * @exclude
 * @suppress
 */
@Keep
data class IxmeRioShortformShareData(
    val shortsId: String?,
    val srn: String?,
    val title: String?,
    val description: String?,
    val thumbnail: String?
)

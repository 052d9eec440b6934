package cloud.ixmerio.sdk.shorts

import android.os.Parcelable
import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import kotlinx.parcelize.Parcelize

/**
 * @exclude
 * @suppress
 */
@Keep
@Parcelize
data class IxmeRioShortformRequiredLandingData(
    val ixmerioSessionId: String?,
    val shortsId: String?,
    override val shortsCollectionId: String?,
    override val tags: List<String>?,
    override val tagSearchOperator: IxmeRioShortformTagSearchOperator?,
    override val brands: List<String>?,
    override val skus: List<String>?
) : IxmeRioShortformRequiredSettingData(shortsCollectionId, tags, tagSearchOperator, brands, skus),
    Parcelable

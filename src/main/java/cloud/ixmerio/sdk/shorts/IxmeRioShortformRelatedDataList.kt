package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * @exclude
 * @suppress
 */
@Keep
data class IxmeRioShortformRelatedDataList(
    val shortsList: List<IxmeRioShortformData>?,
    val relatedQuery: IxmeRioShortformRelatedData?
)

/*
 * Groups an optional shortform item, a list of items, a collection response and its query.
 */
package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Every field may be null, and so may each element of the list.
 */
@Keep
data class IxmeRioShortformMetaDataList(
    val shorts: IxmeRioShortformData?,
    val shortsList: List<IxmeRioShortformData?>?,
    val shortsCollection: IxmeRioShortformCollectionResponse?,
    val collectionQuery: IxmeRioShortformCollectionData?
)

package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/** What a host page asks the detail player to open with (PLAY_SHORTFORM_DETAIL). */
internal data class IxmeRioShortformLandingData(
    val collection: IxmeRioShortformCollectionResponse?,
    val shorts: IxmeRioShortformData?,
    val shortsCollectionId: String?,
    val tags: List<String>?,
    val tagSearchOperator: IxmeRioShortformTagSearchOperator?,
    val brands: List<String>?,
    val skus: List<String>?,
    val sessionId: String
)

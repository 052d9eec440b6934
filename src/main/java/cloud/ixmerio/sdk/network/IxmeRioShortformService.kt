/*
 * Declares the suspending shortform operations: fetching a collection, fetching items by a list of
 * ids, fetching related items and fetching the filter list. Each takes a nullable access key, and
 * collection and related default their request to a newly constructed request object.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.request.IxmeRioShortformCollectionRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformRelatedRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterResponse

internal interface IxmeRioShortformService {
    suspend fun collection(
        accessKey: String?,
        request: IxmeRioShortformCollectionRequest? = IxmeRioShortformCollectionRequest()
    ): IxmeRioShortformCollectionResponse

    suspend fun get(
        accessKey: String?,
        ids: List<String>
    ): IxmeRioShortformCollectionResponse

    suspend fun related(
        accessKey: String?, request: IxmeRioShortformRelatedRequest? = IxmeRioShortformRelatedRequest()
    ): IxmeRioShortformCollectionResponse

    suspend fun filters(accessKey: String?): IxmeRioShortformFilterResponse
}

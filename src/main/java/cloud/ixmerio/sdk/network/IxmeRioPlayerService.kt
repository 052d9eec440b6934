/*
 * Declares the one suspend call that fetches a live stream's player data from an access key and a
 * live id.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse

internal interface IxmeRioPlayerService {
    suspend fun live(accessKey: String, liveId: String): IxmeRioPlayerLiveResponse
}

/*
 * Declares suspend calls that fetch host and short-form configuration by path, both declaring
 * IxmeRioCommonError on failure.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioHostConfig
import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig

interface IxmeRioConfigService {
    @Throws(IxmeRioCommonError::class)
    suspend fun host(path: String): IxmeRioHostConfig
    @Throws(IxmeRioCommonError::class)
    suspend fun shortsConfig(path: String): IxmeRioShortformConfig
}

/*
 * Caches the host and shortform configurations fetched with the access key, so the config service
 * is only called while the matching cache field is null. Both getters need IxmeRioCommon.accessKey
 * to be set and throw NOT_INITIALIZED_ACCESS_KEY when it is null. clearShortsConfig makes the next
 * shortform lookup fetch again.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioHostConfig
import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig

internal class IxmeRioNetwork {

    companion object {
        @Volatile var hostConfig: IxmeRioHostConfig? = null
        @Volatile var shortsConfig: IxmeRioShortformConfig? = null

        @JvmStatic
        fun clearShortsConfig() {
            shortsConfig = null
        }

        suspend fun getSafeHostConfig(): IxmeRioHostConfig {
            val accessKey = IxmeRioCommon.accessKey
                ?: throw (IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY))

            // The volatile field is read once into a local, so the null check and the return use
            // the same value.
            val currentConfig = hostConfig

            if (currentConfig != null) {
                return currentConfig
            }

            lateinit var result: IxmeRioHostConfig
            // IxmeRio 서비스 도메인 셋팅
            result = IxmeRioConfigServiceImpl()
                .host(accessKey)

            hostConfig = result
            return result
        }

        suspend fun getSafeShortsConfig(): IxmeRioShortformConfig {

            val accessKey = IxmeRioCommon.accessKey
                ?: throw (IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY))

            val currentConfig = shortsConfig
            if (currentConfig != null) {
                return currentConfig
            }
            var result: IxmeRioShortformConfig
            result = IxmeRioConfigServiceImpl()
                .shortsConfig(accessKey)

            // The fetched value is stored only after the call returns, so a failed fetch leaves
            // the cache null and the next call tries again.
            shortsConfig = result
            return result
        }
    }
}

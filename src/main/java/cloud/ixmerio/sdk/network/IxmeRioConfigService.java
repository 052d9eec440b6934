package cloud.ixmerio.sdk.network;

import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import cloud.ixmerio.sdk.network.response.IxmeRioHostConfig;
import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style calls: the result is either the value itself or Kotlin's suspended marker.
 */
public interface IxmeRioConfigService {
    public Object host(String shopId, Continuation<? super IxmeRioHostConfig> callback) throws IxmeRioCommonError;
    public Object shortsConfig(String shopId, Continuation<? super IxmeRioShortformConfig> callback) throws IxmeRioCommonError;
}

package cloud.ixmerio.sdk.network;

import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style call: returns the response or Kotlin's suspended marker.
 */
public interface IxmeRioPlayerService {
    public Object live(String shopId, String language, Continuation<? super IxmeRioPlayerLiveResponse> callback);
}

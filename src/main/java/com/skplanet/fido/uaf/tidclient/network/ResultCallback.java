package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

/** Result of one ServerConnection request, delivered on the main looper. */
public interface ResultCallback {
    void onFailure(RpNetworkError error);

    void onResponse(RpNetworkResponse response);
}

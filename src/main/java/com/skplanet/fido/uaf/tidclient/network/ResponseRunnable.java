/*
 * Keeps the status code, headers and body of one answer for a request until run is called. run
 * then wraps them, together with the request's tag, in an RpNetworkResponse.
 */
package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

import java.util.List;
import java.util.Map;

/** Hands a server answer to the request's callback (posted to the main looper). */
class ResponseRunnable implements Runnable {
    private final RequestRunnable request;
    private final int code;
    private final Map<String, List<String>> headers;
    private final String response;

    ResponseRunnable(RequestRunnable request, int code, Map<String, List<String>> headers, String response) {
        this.request = request;
        this.code = code;
        this.headers = headers;
        this.response = response;
    }

    @Override
    public void run() {
        // If there is no callback, the answer is discarded. The callback field is read when run
        // executes, not at construction, so a callback cleared in between receives nothing.
        if (request.callback != null) {
            request.callback.onResponse(new RpNetworkResponse(code, headers, response, request.tag));
        }
    }
}

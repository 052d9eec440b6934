/*
 * Wraps a request and its IOException so the failure can be delivered later as a Runnable. run
 * reads the request's callback, URL and tag at that moment, not when the object is built.
 */
package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;

import java.io.IOException;

/** Reports a connection failure (posted to the main looper). */
class IoErrorRunnable implements Runnable {
    private final RequestRunnable request;
    private final IOException exception;

    IoErrorRunnable(RequestRunnable request, IOException exception) {
        this.request = request;
        this.exception = exception;
    }

    @Override
    public void run() {
        // If the request has no callback, the failure is dropped with no other report.
        if (request.callback != null) {
            request.callback.onFailure(new RpNetworkError(request.requestUrl, exception, request.tag));
        }
    }
}

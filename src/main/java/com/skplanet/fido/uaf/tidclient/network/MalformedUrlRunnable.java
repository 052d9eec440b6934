package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;

import java.net.MalformedURLException;

/** Reports a request URL that could not be parsed (posted to the main looper). */
class MalformedUrlRunnable implements Runnable {
    private final RequestRunnable request;
    private final MalformedURLException exception;

    MalformedUrlRunnable(RequestRunnable request, MalformedURLException exception) {
        this.request = request;
        this.exception = exception;
    }

    @Override
    public void run() {
        if (request.callback != null) {
            request.callback.onFailure(new RpNetworkError(request.requestUrl, exception, request.tag));
        }
    }
}

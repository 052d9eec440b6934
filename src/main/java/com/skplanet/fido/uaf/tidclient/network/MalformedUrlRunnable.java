package com.skplanet.fido.uaf.tidclient.network;

import java.net.MalformedURLException;

/** Reports a request URL that could not be parsed (posted to the main looper), as a connection failure. */
class MalformedUrlRunnable extends IoErrorRunnable {
    MalformedUrlRunnable(RequestRunnable request, MalformedURLException exception) {
        super(request, exception);
    }
}

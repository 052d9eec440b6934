package com.skplanet.fido.uaf.tidclient.network.data;

/** A request that got no answer: its URL, the cause and the caller's tag. */
public class RpNetworkError {
    public final String url;
    public final Exception exception;
    public final Object tag;

    public RpNetworkError(String url, Exception exception, Object tag) {
        this.url = url;
        this.exception = exception;
        this.tag = tag;
    }

    public String getMessage() {
        return exception == null ? null : exception.getMessage();
    }

    @Override
    public String toString() {
        return "RpNetworkError{url=" + url + ", cause=" + exception + "}";
    }
}

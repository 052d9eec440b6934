package com.skplanet.fido.uaf.tidclient.data;

import android.text.TextUtils;

/** uri_type of an authenticator entry: "consumer" apps use a provider's keys. */
public final class UriType {
    public static final String CONSUMER = "consumer";

    private UriType() {
    }

    public static boolean isConsumer(String uriType) {
        return TextUtils.equals(CONSUMER, uriType == null ? null : uriType.toLowerCase());
    }
}

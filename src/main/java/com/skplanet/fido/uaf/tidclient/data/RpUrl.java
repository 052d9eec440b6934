package com.skplanet.fido.uaf.tidclient.data;

/** The FIDO RP server's base URL (set by RpClient.setHost). */
public final class RpUrl {
    public static String HOST_NAME = "";

    private RpUrl() {
    }
}

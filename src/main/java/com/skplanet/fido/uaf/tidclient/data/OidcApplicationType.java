package com.skplanet.fido.uaf.tidclient.data;

/** Which authenticator applications the prepare call lists. */
public enum OidcApplicationType {
    ALL, SCHEME
}

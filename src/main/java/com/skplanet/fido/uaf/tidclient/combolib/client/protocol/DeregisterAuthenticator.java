/*
 * Names one key to remove as an aaid and keyID pair, readable only through getters and filled by
 * deserialization.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** UAF DeregisterAuthenticator {aaid, keyID}. */
public class DeregisterAuthenticator {
    private String aaid;
    private String keyID;

    public String getAaid() { return aaid; }

    public String getKeyID() { return keyID; }
}

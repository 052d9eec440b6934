/*
 * Holds the arguments of an ASM deregister call, one appID and one keyID, set by the client and
 * read only through reflection.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/** ASM Deregister args. */
public class DeregisterIn {
    private String appID;
    private String keyID;

    public void setAppID(String appID) { this.appID = appID; }

    public void setKeyID(String keyID) { this.keyID = keyID; }
}

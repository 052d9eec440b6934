/*
 * Holds one appID and the keyIDs registered for it. The no-argument constructor lets a
 * deserializer create the object, while the two-argument constructor stores the given list
 * reference without copying it.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import java.util.List;

/** ASM AppRegistration {appID, keyIDs}. */
public class AppRegistration {
    private String appID;
    private List<String> keyIDs;

    public AppRegistration() {
    }

    public AppRegistration(String appID, List<String> keyIDs) {
        this.appID = appID;
        this.keyIDs = keyIDs;
    }

    public String getAppID() { return appID; }

    public List<String> getKeyIDs() { return keyIDs; }
}

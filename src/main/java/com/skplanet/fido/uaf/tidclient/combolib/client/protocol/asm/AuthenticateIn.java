/*
 * Collects the arguments of an ASM authenticate call: the appID, the keyIDs that may sign, the
 * final challenge and optional transaction content. It has setters only, so a serializer reads the
 * fields.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import app.tcf.DisplayContent;

import java.util.List;

/** ASM Authenticate args. */
public class AuthenticateIn {
    private String appID;
    private List<String> keyIDs;
    private String finalChallenge;
    private List<DisplayContent> transaction;

    public void setAppID(String appID) { this.appID = appID; }

    public void setKeyIDs(List<String> keyIDs) { this.keyIDs = keyIDs; }

    public void setFinalChallenge(String finalChallenge) { this.finalChallenge = finalChallenge; }

    public void setTransaction(List<DisplayContent> transaction) { this.transaction = transaction; }
}

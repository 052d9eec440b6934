/*
 * Holds the arguments of an ASM register call, filled through setters and read only through
 * reflection.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/** ASM Register args. */
public class RegisterIn {
    private String appID;
    private String username;
    private String finalChallenge;
    /**
     * The attestation type is boxed so that, if left unset, it stays null instead of reading as 0.
     */
    private Short attestationType;

    public void setAppID(String appID) { this.appID = appID; }

    public void setUsername(String username) { this.username = username; }

    public void setFinalChallenge(String finalChallenge) { this.finalChallenge = finalChallenge; }

    public void setAttestationType(Short attestationType) { this.attestationType = attestationType; }
}

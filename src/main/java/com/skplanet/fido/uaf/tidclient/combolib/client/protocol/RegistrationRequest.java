/*
 * Holds a registration request read from the server: header, challenge, username and policy. The
 * class has getters only, so deserialization fills the fields.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

/** UAF RegistrationRequest. */
public class RegistrationRequest {
    private OperationHeader header;
    private String challenge;
    private String username;
    private Policy policy;

    public OperationHeader getHeader() { return header; }

    public String getChallenge() { return challenge; }

    public String getUsername() { return username; }

    public Policy getPolicy() { return policy; }
}

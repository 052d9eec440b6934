/*
 * Collects an authentication response that the client builds through setters. There are no
 * getters, so only reflection reads the fields back, as a JSON serializer does.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import java.util.List;

/** UAF AuthenticationResponse. */
public class AuthenticationResponse {
    private OperationHeader header;
    private String fcParams;
    private List<AuthenticatorSignAssertion> assertions;

    public void setHeader(OperationHeader header) { this.header = header; }

    public void setFcParams(String fcParams) { this.fcParams = fcParams; }

    public void setAssertions(List<AuthenticatorSignAssertion> assertions) { this.assertions = assertions; }
}

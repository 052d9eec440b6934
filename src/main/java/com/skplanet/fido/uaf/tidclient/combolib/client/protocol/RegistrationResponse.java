/*
 * Built by the client through setters to answer a registration: the header, the encoded fcParams
 * string and the registration assertions. Nothing reads the fields back except through reflection.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import java.util.List;

/** UAF RegistrationResponse. */
public class RegistrationResponse {
    private OperationHeader header;
    private String fcParams;
    private List<AuthenticatorRegistrationAssertion> assertions;

    public void setHeader(OperationHeader header) { this.header = header; }

    public void setFcParams(String fcParams) { this.fcParams = fcParams; }

    public void setAssertions(List<AuthenticatorRegistrationAssertion> assertions) { this.assertions = assertions; }
}

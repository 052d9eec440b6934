/*
 * Holds a deregistration request: a header plus the aaid and keyID pairs to remove, exposed only
 * through getters and filled by deserialization.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import java.util.List;

/** UAF DeregistrationRequest. */
public class DeregistrationRequest {
    private OperationHeader header;
    private List<DeregisterAuthenticator> authenticators;

    public OperationHeader getHeader() { return header; }

    public List<DeregisterAuthenticator> getAuthenticators() { return authenticators; }
}

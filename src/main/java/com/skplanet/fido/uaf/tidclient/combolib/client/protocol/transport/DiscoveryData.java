/*
 * Assembles the client's discovery answer through setters: supported UAF versions, the vendor
 * name, the client version and the available authenticators. It has no getters, so a serializer
 * reads it. Each list setter keeps the caller's list reference rather than a copy.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

import app.tcf.Version2;

import java.util.List;

/** DiscoveryData of the FIDO client: versions, vendor, version and available authenticators. */
public class DiscoveryData {
    private List<Version2> supportedUAFVersions;
    private String clientVendor;
    private Version2 clientVersion;
    private List<Authenticator> availableAuthenticators;

    public void setSupportedUAFVersions(List<Version2> supportedUAFVersions) { this.supportedUAFVersions = supportedUAFVersions; }

    public void setClientVendor(String clientVendor) { this.clientVendor = clientVendor; }

    public void setClientVersion(Version2 clientVersion) { this.clientVersion = clientVersion; }

    public void setAvailableAuthenticators(List<Authenticator> availableAuthenticators) { this.availableAuthenticators = availableAuthenticators; }
}

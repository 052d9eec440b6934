/*
 * Holds the options of a prepare call in a chainable builder. Nothing is checked or sent here; the
 * getters just hand the values to whatever makes the call.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;

/** The prepare call (list of authenticators the RP server offers this device). */
public class PrepareRequestBuilder {
    /**
     * Defaults to ALL, while the path and target id stay null and the provider-only flag stays
     * false until they are set.
     */
    private OidcApplicationType applicationType = OidcApplicationType.ALL;
    private String preparePath;
    private String targetId;
    private boolean onlyProviderAuthenticator;

    /**
     * A null argument is stored as is and replaces the ALL default.
     */
    public PrepareRequestBuilder setOIDCApplicationType(OidcApplicationType applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public PrepareRequestBuilder setPreparePath(String preparePath) {
        this.preparePath = preparePath;
        return this;
    }

    public PrepareRequestBuilder setTargetId(String targetId) {
        this.targetId = targetId;
        return this;
    }

    public PrepareRequestBuilder setOnlyProviderAuthenticator(boolean onlyProviderAuthenticator) {
        this.onlyProviderAuthenticator = onlyProviderAuthenticator;
        return this;
    }

    public OidcApplicationType getApplicationType() { return applicationType; }

    public String getPreparePath() { return preparePath; }

    public String getTargetId() { return targetId; }

    public boolean isOnlyProviderAuthenticator() { return onlyProviderAuthenticator; }
}

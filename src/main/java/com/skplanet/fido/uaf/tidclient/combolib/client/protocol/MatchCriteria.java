/*
 * Describes one set of authenticator properties that a policy matches on, exposed only through
 * getters. Every field has a boxed or list type, so a criterion missing from the input stays null
 * instead of taking a default such as 0.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import app.tcf.Extension2;

import java.util.List;

/** UAF policy MatchCriteria; absent fields match anything. */
public class MatchCriteria {
    /**
     * Each list holds alternatives for one property; a null list and an empty list are different
     * states, and callers must handle them separately.
     */
    private List<String> aaid;
    private List<String> vendorID;
    private List<String> keyIDs;
    /**
     * userVerification and attachmentHint are Long while the protection and tcDisplay fields are
     * Integer, the same types AuthenticatorInfo uses, so values can be compared with equals
     * without conversion.
     */
    private Long userVerification;
    private Integer keyProtection;
    private Integer matcherProtection;
    private Long attachmentHint;
    private Integer tcDisplay;
    private List<Integer> authenticationAlgorithms;
    private List<String> assertionSchemes;
    private List<Integer> attestationTypes;
    private Integer authenticatorVersion;
    private List<Extension2> exts;

    public List<String> getAaid() { return aaid; }

    public List<String> getVendorID() { return vendorID; }

    public List<String> getKeyIDs() { return keyIDs; }

    public Long getUserVerification() { return userVerification; }

    public Integer getKeyProtection() { return keyProtection; }

    public Integer getMatcherProtection() { return matcherProtection; }

    public Long getAttachmentHint() { return attachmentHint; }

    public Integer getTcDisplay() { return tcDisplay; }

    public List<Integer> getAuthenticationAlgorithms() { return authenticationAlgorithms; }

    public List<String> getAssertionSchemes() { return assertionSchemes; }

    public List<Integer> getAttestationTypes() { return attestationTypes; }

    public List<Extension2> getExts() { return exts; }
}

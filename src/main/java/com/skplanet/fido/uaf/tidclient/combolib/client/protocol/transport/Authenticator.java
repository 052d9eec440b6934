/*
 * Describes one authenticator for the discovery answer, filled through setters only and read back
 * by a serializer. Its fields match those of the ASM AuthenticatorInfo, with supportedUAFVersions
 * in place of asmVersions. It leaves out the index, enrollment, settings, roaming flag and keyIDs.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

import app.tcf.Version2;

import app.tcf.PngCharacteristics;

import java.util.List;

/** Authenticator entry of DiscoveryData (FIDO UAF client API). */
public class Authenticator {
    private String title;
    private String aaid;
    private String description;
    /**
     * These are the UAF protocol versions for this authenticator; there is no asmVersions field
     * here, so ASM versions must be mapped into this list.
     */
    private List<Version2> supportedUAFVersions;
    private String assertionScheme;
    private Integer authenticationAlgorithm;
    /**
     * The elements are Short, the same type AuthenticatorInfo.getAttestationTypes returns, so that
     * list can be passed to setAttestationTypes without conversion.
     */
    private List<Short> attestationTypes;
    /**
     * This field and the three after it have the same boxed types as in AuthenticatorInfo (Long,
     * Integer, Integer, Long), so each getter result, null included, can go to the matching setter
     * unchanged.
     */
    private Long userVerification;
    private Integer keyProtection;
    private Integer matcherProtection;
    private Long attachmentHint;
    private Boolean isSecondFactorOnly;
    private Integer tcDisplay;
    private String tcDisplayContentType;
    private List<PngCharacteristics> tcDisplayPNGCharacteristics;
    private String icon;
    private List<String> supportedExtensionIDs;

    public void setTitle(String title) { this.title = title; }

    public void setAaid(String aaid) { this.aaid = aaid; }

    public void setDescription(String description) { this.description = description; }

    public void setSupportedUAFVersions(List<Version2> supportedUAFVersions) { this.supportedUAFVersions = supportedUAFVersions; }

    public void setAssertionScheme(String assertionScheme) { this.assertionScheme = assertionScheme; }

    public void setAuthenticationAlgorithm(Integer authenticationAlgorithm) { this.authenticationAlgorithm = authenticationAlgorithm; }

    public void setAttestationTypes(List<Short> attestationTypes) { this.attestationTypes = attestationTypes; }

    public void setUserVerification(Long userVerification) { this.userVerification = userVerification; }

    public void setKeyProtection(Integer keyProtection) { this.keyProtection = keyProtection; }

    public void setMatcherProtection(Integer matcherProtection) { this.matcherProtection = matcherProtection; }

    public void setAttachmentHint(Long attachmentHint) { this.attachmentHint = attachmentHint; }

    public void setIsSecondFactorOnly(Boolean isSecondFactorOnly) { this.isSecondFactorOnly = isSecondFactorOnly; }

    public void setTcDisplay(Integer tcDisplay) { this.tcDisplay = tcDisplay; }

    public void setTcDisplayContentType(String tcDisplayContentType) { this.tcDisplayContentType = tcDisplayContentType; }

    /**
     * The given list reference is kept, not copied; if it is shared with an AuthenticatorInfo, a
     * change to the list shows in both objects.
     */
    public void setTcDisplayPNGCharacteristics(List<PngCharacteristics> tcDisplayPNGCharacteristics) { this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics; }

    public void setIcon(String icon) { this.icon = icon; }

    public void setSupportedExtensionIDs(List<String> supportedExtensionIDs) { this.supportedExtensionIDs = supportedExtensionIDs; }
}

/*
 * Describes one authenticator as the ASM reports it. Most fields have boxed or list types, so an
 * absent value stays null; getAuthenticatorIndex is the exception and reads a missing index as 0.
 * Most fields have a getter and a setter, while isUserEnrolled, hasSettings and
 * isRoamingAuthenticator have setters only.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import app.tcf.Version2;

import app.tcf.PngCharacteristics;

import java.util.List;

/**
 * ASM AuthenticatorInfo (GetInfo response data). keyIDs is filled by the client from the ASM's
 * GetRegistrations answer for the caller's appID.
 */
public class AuthenticatorInfo {
    /**
     * The index is boxed so that an absent index stays null in the field. The getter turns null
     * into 0, and the setter boxes its primitive argument, so after setAuthenticatorIndex the
     * field is never null.
     */
    private Short authenticatorIndex;
    private List<Version2> asmVersions;
    private Boolean isUserEnrolled;
    private Boolean hasSettings;
    private String aaid;
    private String assertionScheme;
    private Integer authenticationAlgorithm;
    /**
     * The elements are Short, while MatchCriteria keeps attestation types as Integer. Comparing
     * the two needs a conversion, because Short.valueOf(1).equals(Integer.valueOf(1)) is false.
     */
    private List<Short> attestationTypes;
    /**
     * These four fields have the same boxed types as their MatchCriteria counterparts (Long,
     * Integer, Integer, Long), so an unboxed or equals comparison between them needs no cast.
     */
    private Long userVerification;
    private Integer keyProtection;
    private Integer matcherProtection;
    private Long attachmentHint;
    private Boolean isSecondFactorOnly;
    private Boolean isRoamingAuthenticator;
    private List<String> supportedExtensionIDs;
    private Integer tcDisplay;
    private String tcDisplayContentType;
    private List<PngCharacteristics> tcDisplayPNGCharacteristics;
    private String title;
    private String description;
    private String icon;
    private List<String> keyIDs;

    /**
     * Example: if the ASM answer has no authenticatorIndex, this returns 0, the same as an
     * authenticator that really is at index 0, so callers cannot tell the two cases apart.
     */
    public short getAuthenticatorIndex() { return authenticatorIndex == null ? 0 : authenticatorIndex; }

    public void setAuthenticatorIndex(short authenticatorIndex) { this.authenticatorIndex = authenticatorIndex; }

    public List<Version2> getAsmVersions() { return asmVersions; }

    public void setAsmVersions(List<Version2> asmVersions) { this.asmVersions = asmVersions; }

    /**
     * isUserEnrolled, hasSettings and isRoamingAuthenticator have no getter, so their values leave
     * this object only through reflection, such as serialization.
     */
    public void setIsUserEnrolled(Boolean isUserEnrolled) { this.isUserEnrolled = isUserEnrolled; }

    public void setHasSettings(Boolean hasSettings) { this.hasSettings = hasSettings; }

    public String getAaid() { return aaid; }

    public void setAaid(String aaid) { this.aaid = aaid; }

    public String getAssertionScheme() { return assertionScheme; }

    public void setAssertionScheme(String assertionScheme) { this.assertionScheme = assertionScheme; }

    public Integer getAuthenticationAlgorithm() { return authenticationAlgorithm; }

    public void setAuthenticationAlgorithm(Integer authenticationAlgorithm) { this.authenticationAlgorithm = authenticationAlgorithm; }

    public List<Short> getAttestationTypes() { return attestationTypes; }

    public void setAttestationTypes(List<Short> attestationTypes) { this.attestationTypes = attestationTypes; }

    public Long getUserVerification() { return userVerification; }

    public void setUserVerification(Long userVerification) { this.userVerification = userVerification; }

    public Integer getKeyProtection() { return keyProtection; }

    public void setKeyProtection(Integer keyProtection) { this.keyProtection = keyProtection; }

    public Integer getMatcherProtection() { return matcherProtection; }

    public void setMatcherProtection(Integer matcherProtection) { this.matcherProtection = matcherProtection; }

    public Long getAttachmentHint() { return attachmentHint; }

    public void setAttachmentHint(Long attachmentHint) { this.attachmentHint = attachmentHint; }

    /**
     * This returns the boxed Boolean, which is null when unset. Using the result directly in an if
     * statement unboxes it and throws NullPointerException in that case.
     */
    public Boolean isSecondFactorOnly() { return isSecondFactorOnly; }

    public void setIsSecondFactorOnly(Boolean isSecondFactorOnly) { this.isSecondFactorOnly = isSecondFactorOnly; }

    public void setIsRoamingAuthenticator(Boolean isRoamingAuthenticator) { this.isRoamingAuthenticator = isRoamingAuthenticator; }

    public List<String> getSupportedExtensionIDs() { return supportedExtensionIDs; }

    public void setSupportedExtensionIDs(List<String> supportedExtensionIDs) { this.supportedExtensionIDs = supportedExtensionIDs; }

    public Integer getTcDisplay() { return tcDisplay; }

    public void setTcDisplay(Integer tcDisplay) { this.tcDisplay = tcDisplay; }

    public String getTcDisplayContentType() { return tcDisplayContentType; }

    public void setTcDisplayContentType(String tcDisplayContentType) { this.tcDisplayContentType = tcDisplayContentType; }

    /**
     * Like the other list getters, this returns the stored list itself, so a caller that changes
     * the list changes this object.
     */
    public List<PngCharacteristics> getTcDisplayPNGCharacteristics() { return tcDisplayPNGCharacteristics; }

    public void setTcDisplayPNGCharacteristics(List<PngCharacteristics> tcDisplayPNGCharacteristics) { this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getIcon() { return icon; }

    public void setIcon(String icon) { this.icon = icon; }

    public List<String> getKeyIDs() { return keyIDs; }

    /**
     * The given list is stored as is, without a copy, so later changes to the caller's list show
     * up here too.
     */
    public void setKeyIDs(List<String> keyIDs) { this.keyIDs = keyIDs; }
}

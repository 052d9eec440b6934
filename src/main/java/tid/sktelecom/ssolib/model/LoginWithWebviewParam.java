/*
 * Carries the inputs of a page-based login or a code exchange as one mutable holder that
 * SSORequestBuilder reads from. Each builder step copies one value from here into the request body
 * at the moment it is called, so the param must be filled before the matching step runs. Later
 * changes do not reach a request already built. It also holds login, merge, link and terms values
 * that the builder's steps do not read.
 */
package tid.sktelecom.ssolib.model;

/** Parameters of a login through the login page (web view, custom tab) or a code exchange. */
public class LoginWithWebviewParam {
    private String serviceType;
    /**
     * This is the one field whose start value is not null or false: it stays true until
     * setServiceTypeChangeAble(false) is called.
     */
    private boolean serviceTypeChangeAble = true;
    private String loginID;
    private String ssoLoginID;
    private String mergeLoginID;
    private boolean localAutoLogin;
    private String linkChannelName;
    private String linkChannelID;
    private boolean linkIsRealName;
    private boolean linkIsAgreeProcess;
    private String multiAppLinkCode;
    /**
     * When true, SSORequestBuilder.ssoSessions() writes null into sso_sessions whatever
     * ssoSessions holds; its setter is named setDontNeeedSessions.
     */
    private boolean dontNeedSessions;
    /**
     * code, codeVerifier and codeChallenge reach the body unchanged, as code, code_verifier and
     * code_challenge, through setCode(), addCodeVerifier() and addCodeChallenge(); null is copied
     * too.
     */
    private String code;
    private String codeVerifier;
    private String codeChallenge;
    private String oidcCode;
    private String ssoToken;
    /**
     * sessionId and ssoToken go to sso_session_id and sso_token through the builder's
     * setSessionId() and setSsoToken().
     */
    private String sessionId;
    /**
     * Copied by SSORequestBuilder.unifiedDeviceId() only when non-null, so leaving it null keeps
     * any encrypted device id the builder constructor already placed in the body.
     */
    private String unifiedDeviceId;
    private String accessToken;
    private String encryptedCi;
    private String sessionToken;
    /**
     * Separate from linkChannelID: the builder's channelId() step copies linkChannelID into
     * link_channel_id and never reads this field.
     */
    private String channelId;
    private String termsOfferId;
    /**
     * Sent as sso_sessions only while dontNeedSessions is false; the text is passed through as is,
     * with no parsing here.
     */
    private String ssoSessions;

    public String getServiceType() { return serviceType; }
    public void setServiceType(String serviceType) { this.serviceType = serviceType; }
    public boolean getServiceTypeChangeAble() { return serviceTypeChangeAble; }
    public void setServiceTypeChangeAble(boolean serviceTypeChangeAble) { this.serviceTypeChangeAble = serviceTypeChangeAble; }
    public String getLoginID() { return loginID; }
    public void setLoginID(String loginID) { this.loginID = loginID; }
    public String getSsoLoginID() { return ssoLoginID; }
    public void setSsoLoginID(String ssoLoginID) { this.ssoLoginID = ssoLoginID; }
    public String getMergeLoginID() { return mergeLoginID; }
    public void setMergeLoginID(String mergeLoginID) { this.mergeLoginID = mergeLoginID; }
    public boolean getLocalAutoLogin() { return localAutoLogin; }
    public void setLocalAutoLogin(boolean localAutoLogin) { this.localAutoLogin = localAutoLogin; }
    public String getLinkChannelName() { return linkChannelName; }
    public void setLinkChannelName(String linkChannelName) { this.linkChannelName = linkChannelName; }
    public String getLinkChannelID() { return linkChannelID; }
    public void setLinkChannelID(String linkChannelID) { this.linkChannelID = linkChannelID; }
    public boolean getLinkIsRealName() { return linkIsRealName; }
    public void setLinkIsRealName(boolean linkIsRealName) { this.linkIsRealName = linkIsRealName; }
    public boolean getLinkIsAgreeProcess() { return linkIsAgreeProcess; }
    public void setLinkIsAgreeProcess(boolean linkIsAgreeProcess) { this.linkIsAgreeProcess = linkIsAgreeProcess; }
    public String getMultiAppLinkCode() { return multiAppLinkCode; }
    public void setMultiAppLinkCode(String multiAppLinkCode) { this.multiAppLinkCode = multiAppLinkCode; }
    public boolean getDontNeedSessions() { return dontNeedSessions; }
    public void setDontNeeedSessions(boolean dontNeedSessions) { this.dontNeedSessions = dontNeedSessions; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getCodeVerifier() { return codeVerifier; }
    public void setCodeVerifier(String codeVerifier) { this.codeVerifier = codeVerifier; }
    public String getCodeChallenge() { return codeChallenge; }
    public void setCodeChallenge(String codeChallenge) { this.codeChallenge = codeChallenge; }
    public String getOidcCode() { return oidcCode; }
    public void setOidcCode(String oidcCode) { this.oidcCode = oidcCode; }
    public String getSsoToken() { return ssoToken; }
    public void setSsoToken(String ssoToken) { this.ssoToken = ssoToken; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getUnifiedDeviceId() { return unifiedDeviceId; }
    public void setUnifiedDeviceId(String unifiedDeviceId) { this.unifiedDeviceId = unifiedDeviceId; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getEncryptedCi() { return encryptedCi; }
    public void setEncryptedCi(String encryptedCi) { this.encryptedCi = encryptedCi; }
    public String getSessionToken() { return sessionToken; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }
    public String getTermsOfferId() { return termsOfferId; }
    public void setTermsOfferId(String termsOfferId) { this.termsOfferId = termsOfferId; }
    public String getSsoSessions() { return ssoSessions; }
    public void setSsoSessions(String ssoSessions) { this.ssoSessions = ssoSessions; }
}

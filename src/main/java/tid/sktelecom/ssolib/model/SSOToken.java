/*
 * Holds one account's stored sign-in token fields as plain text, set and read one by one with no
 * checks or conversion; every field starts null until its setter is called.
 */
package tid.sktelecom.ssolib.model;

/**
 * One stored sign-in token of an account: login id, session id, the token, the real-name flag and
 * its creation time (epoch millis as text).
 */
public class SSOToken {
    private String loginID;
    private String sessionID;
    private String ssoToken;
    /**
     * This and the later yes/no fields stay as text, so callers compare the value themselves
     * rather than test a boolean.
     */
    private String realYN;
    private String createDate;
    private String localAutoLoginYn;
    /**
     * The mobile-number id and the two verified flags below are independent fields; setting one
     * does not touch the others or the token.
     */
    private String ssoMdnId;
    private String mdnVerifiedYn;
    private String emailVerifiedYn;

    public String getLoginID() { return loginID; }
    public void setLoginID(String loginID) { this.loginID = loginID; }
    public String getSessionID() { return sessionID; }
    public void setSessionID(String sessionID) { this.sessionID = sessionID; }
    public String getSSOToken() { return ssoToken; }
    public void setSSOToken(String ssoToken) { this.ssoToken = ssoToken; }
    public String getRealYN() { return realYN; }
    public void setRealYN(String realYN) { this.realYN = realYN; }
    public String getCreateDate() { return createDate; }
    public void setCreateDate(String createDate) { this.createDate = createDate; }
    public String getLocalAutoLoginYn() { return localAutoLoginYn; }
    public void setLocalAutoLoginYn(String localAutoLoginYn) { this.localAutoLoginYn = localAutoLoginYn; }
    public String getSsoMdnId() { return ssoMdnId; }
    public void setSsoMdnId(String ssoMdnId) { this.ssoMdnId = ssoMdnId; }
    public String getMdnVerifiedYn() { return mdnVerifiedYn; }
    public void setMdnVerifiedYn(String mdnVerifiedYn) { this.mdnVerifiedYn = mdnVerifiedYn; }
    public String getEmailVerifiedYn() { return emailVerifiedYn; }
    public void setEmailVerifiedYn(String emailVerifiedYn) { this.emailVerifiedYn = emailVerifiedYn; }
}

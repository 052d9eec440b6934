/*
 * Passes one choice from the account picker or login page to whatever handles it; the strings
 * start null and linkIsRealName false until set.
 */
package tid.sktelecom.ssolib.model;

/** What the account picker or the login page chose: SELECTID / NEWID and the login id. */
public class SelectUserIdParam {
    private String resultCode;
    private String loginID;
    /**
     * The linked-channel fields travel with the choice; nothing here checks them against
     * resultCode or loginID.
     */
    private String linkChannelName;
    private String linkChannelID;
    private boolean linkIsRealName;

    public String getResultCode() { return resultCode; }
    public void setResultCode(String resultCode) { this.resultCode = resultCode; }
    public String getLoginID() { return loginID; }
    public void setLoginID(String loginID) { this.loginID = loginID; }
    public String getLinkChannelName() { return linkChannelName; }
    public void setLinkChannelName(String linkChannelName) { this.linkChannelName = linkChannelName; }
    public String getLinkChannelID() { return linkChannelID; }
    public void setLinkChannelID(String linkChannelID) { this.linkChannelID = linkChannelID; }
    public boolean getLinkIsRealName() { return linkIsRealName; }
    public void setLinkIsRealName(boolean linkIsRealName) { this.linkIsRealName = linkIsRealName; }
}

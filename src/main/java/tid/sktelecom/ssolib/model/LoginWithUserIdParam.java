/*
 * Gathers what one stored-token login needs before it is sent: the account id to log in with, a
 * service type, an account to merge, behaviour flags and the link-channel details. It is a plain
 * mutable holder with no validation or defaults, so strings start null and every flag starts false
 * until its setter runs. Callers fill it and then read it back through the getters.
 */
package tid.sktelecom.ssolib.model;

/** Parameters of a login with a stored token of one account (ssologin.do). */
public class LoginWithUserIdParam {
    private String ssoLoginID;
    private String serviceType;
    private String mergeLoginID;
    /**
     * Every boolean here is read through a get-prefixed getter, so the names are getRetry(),
     * getWidget() and so on, not isRetry().
     */
    private boolean retry;
    private boolean widget;
    private boolean showLoadingPopup;
    private boolean localAutoLogin;
    private boolean background;
    /**
     * The link-channel group (id, name, real-name flag, multi-app link code, agree-process flag)
     * is independent of the login ids, and any subset may be left unset.
     */
    private String linkChannelID;
    private String linkChannelName;
    private boolean linkIsRealName;
    private String multiAppLinkCode;
    private boolean linkIsAgreeProcess;

    public String getSsoLoginID() { return ssoLoginID; }
    public void setSsoLoginID(String ssoLoginID) { this.ssoLoginID = ssoLoginID; }
    public String getServiceType() { return serviceType; }
    public void setServiceType(String serviceType) { this.serviceType = serviceType; }
    public String getMergeLoginID() { return mergeLoginID; }
    public void setMergeLoginID(String mergeLoginID) { this.mergeLoginID = mergeLoginID; }
    public boolean getRetry() { return retry; }
    public void setRetry(boolean retry) { this.retry = retry; }
    public boolean getWidget() { return widget; }
    public void setWidget(boolean widget) { this.widget = widget; }
    public boolean getShowLoadingPopup() { return showLoadingPopup; }
    public void setShowLoadingPopup(boolean showLoadingPopup) { this.showLoadingPopup = showLoadingPopup; }
    public boolean getLocalAutoLogin() { return localAutoLogin; }
    public void setLocalAutoLogin(boolean localAutoLogin) { this.localAutoLogin = localAutoLogin; }
    public boolean getBackground() { return background; }
    public void setBackground(boolean background) { this.background = background; }
    public String getLinkChannelID() { return linkChannelID; }
    public void setLinkChannelID(String linkChannelID) { this.linkChannelID = linkChannelID; }
    public String getLinkChannelName() { return linkChannelName; }
    public void setLinkChannelName(String linkChannelName) { this.linkChannelName = linkChannelName; }
    public boolean getLinkIsRealName() { return linkIsRealName; }
    public void setLinkIsRealName(boolean linkIsRealName) { this.linkIsRealName = linkIsRealName; }
    public String getMultiAppLinkCode() { return multiAppLinkCode; }
    public void setMultiAppLinkCode(String multiAppLinkCode) { this.multiAppLinkCode = multiAppLinkCode; }
    public boolean getLinkIsAgreeProcess() { return linkIsAgreeProcess; }
    public void setLinkIsAgreeProcess(boolean linkIsAgreeProcess) { this.linkIsAgreeProcess = linkIsAgreeProcess; }
}

/*
 * Holds one account's stored access token together with its login id and a creation date kept as
 * plain text; setters accept any value, null included, and nothing is checked or derived.
 */
package tid.sktelecom.ssolib.model;

/** The stored access token of one account (unified-token installs). */
public class AccessTokenSet {
    private String accessToken;
    private String loginId;
    private String createDate;

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getLoginId() { return loginId; }
    public void setLoginId(String loginId) { this.loginId = loginId; }
    public String getCreateDate() { return createDate; }
    public void setCreateDate(String createDate) { this.createDate = createDate; }
}

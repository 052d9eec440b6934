package tid.sktelecom.ssolib.model;

import com.google.gson.annotations.SerializedName;

/**
 * What a partner app sends (encrypted) to ask for the shared tokens: its OIDC client, a nonce,
 * the sign-in host it uses and the time it was made.
 */
public class SSOThirdPartyRequest extends SSOBaseModel {
    @SerializedName("client_id") private String clientId;
    @SerializedName("client_secret") private String clientSecret;
    @SerializedName("nonce") private String nonce;
    @SerializedName("server_url") private String serverUrl;
    @SerializedName("timestamp") private String timestamp;

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    public String getNonce() { return nonce; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public String getServerUrl() { return serverUrl; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
}

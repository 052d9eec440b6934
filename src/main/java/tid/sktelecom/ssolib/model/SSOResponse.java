/*
 * Holds one JSON reply of the sign-in server, filled by Gson through the @SerializedName keys. The
 * class has only getters, so its values come solely from deserialization. Any key missing from the
 * reply leaves its field null. The nested SSOTokenSet and AccessTokenSet are read from the
 * "sso_token_set" and "access_token_set" objects, and yes/no flags stay as text rather than
 * booleans.
 */
package tid.sktelecom.ssolib.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A reply of the sign-in server: error code and text, the channel data handed back to the caller,
 * the RSA key (keys.do), the token set, the access token set and the validation flag.
 */
public class SSOResponse extends SSOBaseResult {
    @SerializedName("error") private String errorCode;
    @SerializedName("error_description") private String errorDescription;
    /**
     * Kept as the server sent it; null when the reply has no "channel_data" object.
     */
    @SerializedName("channel_data") private HashMap<String, String> channelData;
    @SerializedName("visible_type") private String visibleType;
    @SerializedName("kid") private String kid;
    /**
     * n and e are the modulus and public exponent of the RSA key named by kid, as in a JSON Web
     * Key; both stay in their transmitted text form.
     */
    @SerializedName("n") private String n;
    @SerializedName("e") private String e;
    @SerializedName("unified_device_id") private String unifiedDeviceId;
    /**
     * Kept as the raw flag text, so callers compare the value themselves instead of getting a
     * boolean.
     */
    @SerializedName("validate_yn") private String validateYN;
    @SerializedName("sso_token_set") private SSOTokenSet ssoTokenSet;
    @SerializedName("access_token_set") private AccessTokenSet accessTokenSet;

    public String getErrorCode() { return errorCode; }
    public String getErrorDescription() { return errorDescription; }
    public HashMap<String, String> getChannelData() { return channelData; }
    public String getVisibleType() { return visibleType; }
    public String getKid() { return kid; }
    public String getN() { return n; }
    public String getE() { return e; }
    public String getUnifiedDeviceId() { return unifiedDeviceId; }
    public String getValidateYN() { return validateYN; }
    public SSOTokenSet getSSOTokenSet() { return ssoTokenSet; }
    public AccessTokenSet getAccessTokenSet() { return accessTokenSet; }

    /**
     * Token fields of a sign-in, read from the nested "sso_token_set" object; a reply without that
     * object leaves getSSOTokenSet returning null.
     */
    public static class SSOTokenSet {
        @SerializedName("sso_token") private String sSOToken;
        @SerializedName("sso_login_id") private String sSOLoginID;
        @SerializedName("sso_session_id") private String sSOSessionID;
        /**
         * This and the other ...YN / ...Yn fields are flag texts copied as sent, with no parsing
         * or defaults.
         */
        @SerializedName("sso_real_yn") private String sSORealYN;
        @SerializedName("sso_create_date") private String sSOCreateDate;
        @SerializedName("create_date") private String createDate;
        @SerializedName("sso_refresh_yn") private String sSORefreshYN;
        @SerializedName("sso_mdn_id") private String ssoMdnId;
        @SerializedName("email_verified_yn") private String emailVerifiedYn;
        @SerializedName("mdn_verified_yn") private String mdnVerifiedYn;
        @SerializedName("local_auto_login_yn") private String localAutoLoginYN;

        public String getSSOToken() { return sSOToken; }
        public String getSSOLoginID() { return sSOLoginID; }
        public String getSSOSessionID() { return sSOSessionID; }
        public String getSSORealYN() { return sSORealYN; }
        public String getSSOCreateDate() { return sSOCreateDate; }
        public String getCreateDate() { return createDate; }
        public String getSSORefreshYN() { return sSORefreshYN; }
        public String getSsoMdnId() { return ssoMdnId; }
        public String getEmailVerifiedYn() { return emailVerifiedYn; }
        public String getMdnVerifiedYn() { return mdnVerifiedYn; }
        public String getLocalAutoLoginYN() { return localAutoLoginYN; }
    }

    /**
     * Wraps only the access token string of the "access_token_set" object.
     */
    public static class AccessTokenSet {
        @SerializedName("access_token") private String accessToken;

        public String getAccessToken() { return accessToken; }
    }
}

package tid.sktelecom.ssolib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A reply carrying a list of token sets (ssotoken.do, clientvalidate.do). */
public class SSOExtendedResponse extends SSOBaseResult {
    @SerializedName("error") private String errorCode;
    @SerializedName("error_description") private String errorDescription;
    @SerializedName("validate_yn") private String validateYn;
    @SerializedName("sso_token_set_list") private List<SSOTokenSet> ssoTokenSetList;

    public String getErrorCode() { return errorCode; }
    public String getErrorDescription() { return errorDescription; }
    public String getValidateYn() { return validateYn; }
    public List<SSOTokenSet> getSsoTokenSetList() { return ssoTokenSetList; }

    public static class SSOTokenSet {
        @SerializedName("sso_token") private String sSOToken;
        @SerializedName("sso_login_id") private String sSOLoginID;
        @SerializedName("sso_session_id") private String sSOSessionID;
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
}

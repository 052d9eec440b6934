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

    /** The same token set as a single-set reply carries. */
    public static class SSOTokenSet extends SSOResponse.SSOTokenSet {
    }
}

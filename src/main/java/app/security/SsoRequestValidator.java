/*
 * Sorts SSO request codes into sets and checks requests before they are handled. validateRequest
 * rejects a null request or client type. For most codes it then requires seven OIDC parameters,
 * and then device and body fields chosen by code group, logging a missing parameter through SsoLog
 * before returning false. The is...Type predicates put two-character codes into overlapping sets;
 * "85", for example, is secondary, mobile, web, known, body and client at once. isMigrated reads
 * stored device ids and tokens through SSOInterface.getDBHandler, and clearLocalData clears them
 * through the same handler.
 */
package app.security;

import android.content.Context;
import android.text.TextUtils;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.model.AccessTokenSet;
import tid.sktelecom.ssolib.model.SSORequest;

/*
 * SSO Request Validator
 */
 
public class SsoRequestValidator {

    /**
     * A device counts as migrated when a unified device id is stored, or when a stored token set
     * has both a login id and an access token; a null token set leaves both null. Example: no
     * device id, login id "a" and an empty access token give false.
     */
    public static boolean isMigrated(Context context) {
        String userKey = SSOInterface.getDBHandler(context).getUnifiedDeviceId();
        AccessTokenSet ats = SSOInterface.getDBHandler(context).getAccessTokenSet();
        String ssoId = null;
        String ssoToken = null;

        if (ats != null) {
            ssoId = ats.getLoginId();
            ssoToken = ats.getAccessToken();
        }

        boolean isMigrated = isNotEmpty(userKey) || (isNotEmpty(ssoId) && isNotEmpty(ssoToken));
        SsoLog.debugWithTag(SsoLog.getTag(), "isMigratedUnified:" + isMigrated);

        return isMigrated;
    }

    /**
     * Matches four codes exactly and with case, so "1b" does not match; a null appCode throws
     * NullPointerException. validateRequest requires the same session id, token and session key
     * for all four.
     */
    public static boolean isLegacyCode(String appCode) {
        return
            appCode.equals("12") ||
                appCode.equals("82") ||
                appCode.equals("31") ||
                appCode.equals("1B");
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so each call logs at most one
     * parameter. A code in no group, such as "23", passes once request and client type exist, and
     * "11" needs only the OIDC parameters. A null code throws NullPointerException in the OIDC
     * condition, because its last three tests call equals on code.
     */
    public static boolean validateRequest(SSORequest req, String code) {
        if (req == null) {
            return false;
        }

        if(req.getClientType() == null) {
            return false;
        }

        // OIDC parameters required by these request codes
        if("10".equals(code) || "11".equals(code) || "80".equals(code) || "81".equals(code) ||
                "12".equals(code) || "82".equals(code) || "20".equals(code) || "21".equals(code) ||
                "40".equals(code) || "24".equals(code) || "70".equals(code) || "30".equals(code) ||
                "31".equals(code) || "13".equals(code) || "42".equals(code) || "22".equals(code) ||
                "55".equals(code) || "56".equals(code) || "26".equals(code) || "59".equals(code) ||
                code.equals("1B") || code.equals("9B") || code.equals("2A")) {
            // A parameter counts as missing only when get returns null, so an empty value passes
            // this check.
            if(req.getOidc().get("client_id") == null) {
                SsoLog.error("invalid parameter [client_id]");
                return false;
            }
            if(req.getOidc().get("client_secret") == null) {
                SsoLog.error("invalid parameter [client_secret]");
                return false;
            }
            if(req.getOidc().get("redirect_uri") == null) {
                SsoLog.error("invalid parameter [redirect_uri]");
                return false;
            }
            if(req.getOidc().get("scope") == null) {
                SsoLog.error("invalid parameter [scope]");
                return false;
            }
            if(req.getOidc().get("response_type") == null) {
                SsoLog.error("invalid parameter [response_type]");
                return false;
            }
            if(req.getOidc().get("state") == null) {
                SsoLog.error("invalid parameter [state]");
                return false;
            }
            if(req.getOidc().get("nonce") == null) {
                SsoLog.error("invalid parameter [nonce]");
                return false;
            }
        }

        // Codes "10" and "80" need a body with a user device name, plus device id and app name;
        // body_data is tested first, so the later getBodyData calls never see null.
        if("10".equals(code) || "80".equals(code)) {
            if(req.getBodyData() == null) {
                SsoLog.error("invalid parameter [body_data]");
                return false;
            }
            if(req.getDeviceInfo().getDeviceId() == null) {
                SsoLog.error("invalid parameter [device_id]");
                return false;
            }
            if(req.getDeviceInfo().getAppName() == null) {
                SsoLog.error("invalid parameter [app_name]");
                return false;
            }
            if(req.getBodyData().getUserDeviceName() == null) {
                SsoLog.error("invalid parameter [user_device_name]");
                return false;
            }
        } else if("12".equals(code) || "82".equals(code) || "1B".equals(code)) {
            if(req.getBodyData() == null) {
                SsoLog.error("invalid parameter [body_data]");
                return false;
            }
            if(req.getDeviceInfo().getDeviceId() == null) {
                SsoLog.error("invalid parameter [device_id]");
                return false;
            }
            if(req.getDeviceInfo().getAppName() == null) {
                SsoLog.error("invalid parameter [app_name]");
                return false;
            }
            if(req.getBodyData().getSSOSessionID() == null) {
                SsoLog.error("invalid parameter [sso_session_id]");
                return false;
            }
            if(req.getBodyData().getSSOToken() == null) {
                SsoLog.error("invalid parameter [sso_token]");
                return false;
            }
            if(req.getBodyData().getSessionKey() == null) {
                SsoLog.error("invalid parameter [session_key]");
                return false;
            }
        } else if("20".equals(code)) {
            if(req.getDeviceInfo().getDeviceId() == null) {
                SsoLog.error("invalid parameter [device_id]");
                return false;
            }
            if(req.getDeviceInfo().getAppName() == null) {
                SsoLog.error("invalid parameter [app_name]");
                return false;
            }
        } else if("30".equals(code)) {
            if(req.getBodyData() == null) {
                SsoLog.error("invalid parameter [body_data]");
                return false;
            }
            if(req.getDeviceInfo().getDeviceId() == null) {
                SsoLog.error("invalid parameter [device_id]");
                return false;
            }
            if(req.getDeviceInfo().getAppName() == null) {
                SsoLog.error("invalid parameter [app_name]");
                return false;
            }
            if(req.getBodyData().getLoginID() == null) {
                SsoLog.error("invalid parameter [sso_login_id]");
                return false;
            }
        } else if("31".equals(code)) {
            if(req.getBodyData() == null) {
                SsoLog.error("invalid parameter [body_data]");
                return false;
            }
            if(req.getDeviceInfo().getDeviceId() == null) {
                SsoLog.error("invalid parameter [device_id]");
                return false;
            }
            if(req.getDeviceInfo().getAppName() == null) {
                SsoLog.error("invalid parameter [app_name]");
                return false;
            }
            if(req.getBodyData().getSSOSessionID() == null) {
                SsoLog.error("invalid parameter [sso_session_id]");
                return false;
            }
            if(req.getBodyData().getSSOToken() == null) {
                SsoLog.error("invalid parameter [sso_token]");
                return false;
            }
            if(req.getBodyData().getSessionKey() == null) {
                SsoLog.error("invalid parameter [session_key]");
                return false;
            }
        } else if("40".equals(code) || "24".equals(code) || "70".equals(code) || "21".equals(code) ||
                "55".equals(code) || "56".equals(code) || "26".equals(code) || "59".equals(code)) {
            if(req.getBodyData() == null) {
                SsoLog.error("invalid parameter [body_data]");
                return false;
            }
            if(req.getDeviceInfo().getDeviceId() == null) {
                SsoLog.error("invalid parameter [device_id]");
                return false;
            }
            if(req.getDeviceInfo().getAppName() == null) {
                SsoLog.error("invalid parameter [app_name]");
                return false;
            }
            if(req.getBodyData().getSessionKey() == null) {
                SsoLog.error("invalid parameter [session_key]");
                return false;
            }
        } else if("13".equals(code)) {
            if(req.getBodyData() == null) {
                SsoLog.error("invalid parameter [body_data]");
                return false;
            }
            if(req.getDeviceInfo().getDeviceId() == null) {
                SsoLog.error("invalid parameter [device_id]");
                return false;
            }
            if(req.getDeviceInfo().getAppName() == null) {
                SsoLog.error("invalid parameter [app_name]");
                return false;
            }
            if (req.getBodyData().getSessionKey() == null)  {
                SsoLog.error("invalid parameter [session_key]");
                return false;
            }
            if (req.getBodyData().getKID() == null) {
                SsoLog.error("invalid parameter [kid]");
                return false;
            }
        }

        // Reached when every check for the code passed, or when the code has no checks beyond the
        // client type.
        return true;
    }

    /**
     * Deletes stored unified device ids and then access tokens through the handler that isMigrated
     * reads from.
     */
    public static void clearLocalData(Context context) {
        SSOInterface.getDBHandler(context).clearUnifiedDeviceIds();
        SSOInterface.getDBHandler(context).clearAccessTokens();
    }

    /**
     * TextUtils.isEmpty is true for null and zero-length strings, so whitespace such as " " counts
     * as not empty.
     */
    public static boolean isNotEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        return true;
    }

    /**
     * This and the predicates below match exactly and with case, and throw NullPointerException on
     * a null code. The secondary codes "92", "85" and "87" get no check in validateRequest beyond
     * the client type.
     */
    public static boolean isSecondaryType(String code) {
        return
            code.equals("21") ||
                code.equals("40") ||
                code.equals("24") ||
                code.equals("70") ||
                code.equals("92") ||
                code.equals("85") ||
                code.equals("87") ||
                code.equals("55") ||
                code.equals("56") ||
                code.equals("26") ||
                code.equals("59") ||
                code.equals("9B") ||
                code.equals("2A");
    }


    /**
     * Every mobile code except "81" and "82" is also a web code.
     */
    public static boolean isMobileType(String code) {
        return
            code.equals("80") ||
                code.equals("81") ||
                code.equals("82") ||
                code.equals("85") ||
                code.equals("87");
    }

    /**
     * The web set includes "10", "30" and "31", but not "11", "12", "13", "20" or "22".
     */
    public static boolean isWebType(String code) {
        return code.equals("10") ||
            code.equals("80") ||
            code.equals("21") ||
            code.equals("40") ||
            code.equals("24") ||
            code.equals("70") ||
            code.equals("30") ||
            code.equals("31") ||
            code.equals("92") ||
            code.equals("85") ||
            code.equals("87") ||
            code.equals("55") ||
            code.equals("56") ||
            code.equals("26") ||
            code.equals("59") ||
            code.equals("1B") ||
            code.equals("9B") ||
            code.equals("2A");
    }

    /**
     * Every code accepted by the other predicates is also known; "23", "35", "42", "90" and "93"
     * are known but belong to no other set.
     */
    public static boolean isKnownType(String code) {
        return code.equals("10") ||
            code.equals("11") ||
            code.equals("80") ||
            code.equals("81") ||
            code.equals("12") ||
            code.equals("82") ||
            code.equals("13") ||
            code.equals("20") ||
            code.equals("21") ||
            code.equals("30") ||
            code.equals("31") ||
            code.equals("40") ||
            code.equals("23") ||
            code.equals("24") ||
            code.equals("70") ||
            code.equals("22") ||
            code.equals("92") ||
            code.equals("85") ||
            code.equals("87") ||
            code.equals("35") ||
            code.equals("55") ||
            code.equals("90") ||
            code.equals("93") ||
            code.equals("42") ||
            code.equals("56") ||
            code.equals("26") ||
            code.equals("59") ||
            code.equals("1B") ||
            code.equals("9B") ||
            code.equals("2A");
    }

    /**
     * Compared with isWebType, this set adds "11", "81", "12", "82" and "22" and leaves out "10",
     * "80" and "30".
     */
    public static boolean isBodyType(String code) {
        return
            code.equals("11") ||
                code.equals("81") ||
                code.equals("12") ||
                code.equals("82") ||
                code.equals("31") ||
                code.equals("21") ||
                code.equals("40") ||
                code.equals("24") ||
                code.equals("70") ||
                code.equals("22") ||
                code.equals("92") ||
                code.equals("85") ||
                code.equals("87") ||
                code.equals("55") ||
                code.equals("56") ||
                code.equals("26") ||
                code.equals("59") ||
                code.equals("1B") ||
                code.equals("9B") ||
                code.equals("2A");
    }

    /**
     * Accepts 25 codes; "13" and "20" are client codes but neither web nor body codes.
     */
    public static boolean isClientType(String code){
        return
            code.equals("10") ||
                code.equals("11") ||
                code.equals("80") ||
                code.equals("81") ||
                code.equals("12") ||
                code.equals("82") ||
                code.equals("13") ||
                code.equals("30") ||
                code.equals("31") ||
                code.equals("21") ||
                code.equals("40") ||
                code.equals("24") ||
                code.equals("70") ||
                code.equals("20") ||
                code.equals("92") ||
                code.equals("22") ||
                code.equals("92") ||
                code.equals("85") ||
                code.equals("87") ||
                code.equals("55") ||
                code.equals("56") ||
                code.equals("26") ||
                code.equals("59") ||
                code.equals("1B") ||
                code.equals("9B") ||
                code.equals("2A");

    }
}

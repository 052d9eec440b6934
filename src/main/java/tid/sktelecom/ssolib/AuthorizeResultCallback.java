/*
 * Handles the outcome of an authorize request made through an AuthorizeCallback, turning the
 * result string and JSON response into SSOInterface.lastResult and SSOInterface.resultParams,
 * static fields shared with the rest of the library and reset at the start of each call. An OK
 * response either hands off to another flow (in-app webview login or the FIDO code exchange) and
 * returns, or has its tokens decrypted with keyString and stored through the DB handler. The final
 * block then picks the next step: user-id selection, a follow-up webview login using the ids left
 * in accountInfo, or reporting through finishAndSendResult. onError only records the error and
 * reports it.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.HashMap;

import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.JsonUtil;
import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SelectUserIdParam;

/**
 * Holds the decryption key and start time of one authorize request; accountInfo is passed in by
 * the caller, needs at least two slots, and is filled with login id and session id here, then read
 * at the end of onResponse to decide on a follow-up webview login.
 */
class AuthorizeResultCallback implements SSOInterface.ResponseCallback {
    final AuthorizeCallback authorizeCallback;
    final String keyString;
    final long startTime;
    final String[] accountInfo;

    AuthorizeResultCallback(AuthorizeCallback authorizeCallback, String keyString, long startTime, String[] accountInfo) {
        this.authorizeCallback = authorizeCallback;
        this.keyString = keyString;
        this.startTime = startTime;
        this.accountInfo = accountInfo;
    }

    @Override
    public void onResponse(String result, String response) {
        HashMap<String, String> resultMap = null;
        // Clearing the shared result fields first keeps a previous call's params or error from
        // carrying into this one; each branch below sets them only when it has something to
        // report.
        SSOInterface.resultParams = null;
        SSOInterface.lastResult = ErrorCode.COMMON_SUCCESS;
        if ("OK".equals(result)) {
            String ciLoginID;
            try {
                // Values are taken from this raw map and cast to String one by one below; a parse
                // failure leaves resultMap null, so the check that follows records the same error
                // code again, this time with no exception attached.
                resultMap = (HashMap) JsonUtil.fromJson2(response, HashMap.class);
            } catch (Exception e) {
                SSOInterface.lastResult = SSOInterface.buildErrorWithParams(ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, e, "/auth/authorize.do", authorizeCallback.loginId, authorizeCallback.ssoRequest.getQueryString());
            }
            if (resultMap == null) {
                SSOInterface.lastResult = SSOInterface.buildErrorWithParams(ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/auth/authorize.do", authorizeCallback.loginId, authorizeCallback.ssoRequest.getQueryString());
            } else if (resultMap.containsKey("error") && !"".equals(resultMap.get("error"))) {
                // error 3899 continues the login in the in-app webview
                if ("3899".equals(resultMap.get("error"))) {
                    ciLoginID = (String) resultMap.get("login_id");
                    LoginWithWebviewParam paramWeb = new LoginWithWebviewParam();
                    paramWeb.setSsoLoginID(ciLoginID);
                    // The service type is passed as the literal "90" and the method returns at
                    // once, so no shared result field is set and no finishAndSendResult call is
                    // made here; the callback is handed on to loginByInApp.
                    paramWeb.setServiceType("90");
                    authorizeCallback.owner.loginByInApp(SSOInterface.context, authorizeCallback.params, paramWeb, authorizeCallback.callback);
                    return;
                }
                // Any other non-empty error code is reported as a server result error, with the
                // whole response map, including its error key, exposed as resultParams.
                SSOInterface.lastResult = ErrorCode.COMMON_ERROR_SERVER_RESULT_ERROR;
                SSOInterface.resultParams = resultMap;
            } else if (resultMap.containsKey("oidc_code")) {
                // a FIDO login on the page ends with its code, exchanged for the tokens at fidologin.do
                authorizeCallback.owner.requestFidoLogin(authorizeCallback.params, (String) resultMap.get("oidc_code"),
                        authorizeCallback.ssoRequest.getBodyData().getServiceType(), authorizeCallback.callback);
                return;
            } else {
                // Each string field is trimmed and a blank value turned into null, so a value of
                // only spaces counts the same as a missing key in the checks at the end.
                ciLoginID = resultMap.containsKey("sso_login_id") ? ((String) resultMap.get("sso_login_id")).trim() : null;
                if (ciLoginID != null && ciLoginID.length() == 0) {
                    ciLoginID = null;
                }
                String sessionID = resultMap.containsKey("sso_session_id") ? ((String) resultMap.get("sso_session_id")).trim() : null;
                if (sessionID != null && sessionID.length() == 0) {
                    sessionID = null;
                }
                String ssoToken = null;
                if (resultMap.containsKey("sso_token")) {
                    try {
                        // A decrypt failure records COMMON_ERROR_DECRYPT_FAIL, which later skips
                        // all storing; the encrypted value is removed from the map either way so
                        // it never reaches resultParams.
                        ssoToken = new AesCrypto(keyString).decrypt((String) resultMap.get("sso_token")).trim();
                    } catch (Exception e2) {
                        SSOInterface.lastResult = SSOInterface.buildErrorWithParams(ErrorCode.COMMON_ERROR_DECRYPT_FAIL, e2, "/auth/authorize.do", authorizeCallback.loginId, authorizeCallback.ssoRequest.getQueryString());
                    }
                    resultMap.remove("sso_token");
                }
                String ssoIsReal = null;
                if (resultMap.containsKey("sso_real_yn")) {
                    ssoIsReal = ((String) resultMap.get("sso_real_yn")).trim();
                    resultMap.remove("sso_real_yn");
                    if (ssoIsReal.length() == 0) {
                        ssoIsReal = null;
                    }
                }
                String ssoCreateDate = null;
                if (resultMap.containsKey("sso_create_date")) {
                    ssoCreateDate = ((String) resultMap.get("sso_create_date")).trim();
                    resultMap.remove("sso_create_date");
                    if (ssoCreateDate.length() == 0) {
                        ssoCreateDate = null;
                    }
                }
                String refreshYn = null;
                if (resultMap.containsKey("sso_refresh_yn")) {
                    refreshYn = ((String) resultMap.get("sso_refresh_yn")).trim();
                    resultMap.remove("sso_refresh_yn");
                    if (refreshYn.length() == 0) {
                        refreshYn = null;
                    }
                }
                // A missing or blank sso_refresh_yn defaults to "Y"; only an explicit "N", in any
                // case, turns refresh off below.
                if (refreshYn == null) {
                    refreshYn = "Y";
                }
                String visible_type = null;
                if (resultMap.containsKey("visible_type")) {
                    visible_type = ((String) resultMap.get("visible_type")).trim();
                    resultMap.remove("visible_type");
                }
                String localAutoLoginYn = null;
                // Unlike most fields here, local_auto_login_yn is read but left in the map, as are
                // sso_login_id and sso_session_id, so they stay visible in resultParams.
                if (resultMap.containsKey("local_auto_login_yn")) {
                    localAutoLoginYn = ((String) resultMap.get("local_auto_login_yn")).trim();
                }
                String accessTokenReceived = null;
                if (resultMap.containsKey("access_token")) {
                    accessTokenReceived = (String) resultMap.get("access_token");
                    try {
                        // Decrypted with the same per-request key as sso_token but, unlike it, not
                        // trimmed afterwards.
                        accessTokenReceived = new AesCrypto(keyString).decrypt(accessTokenReceived);
                    } catch (Exception e22) {
                        SSOInterface.lastResult = SSOInterface.buildErrorWithParams(ErrorCode.COMMON_ERROR_DECRYPT_FAIL, e22, "/auth/authorize.do", authorizeCallback.loginId, authorizeCallback.ssoRequest.getQueryString());
                    }
                    resultMap.remove("access_token");
                }
                // The MDN id and both verification flags default to an empty string rather than
                // null, so they can still be stored and joined into the sync string below when the
                // server omits them.
                String ssoMdnId = "";
                if (resultMap.containsKey("sso_mdn_id")) {
                    ssoMdnId = DeviceUtils.trimOrEmpty((String) resultMap.get("sso_mdn_id"));
                    resultMap.remove("sso_mdn_id");
                }
                String email_verified_yn = "";
                if (resultMap.containsKey("email_verified_yn")) {
                    email_verified_yn = DeviceUtils.trimOrEmpty((String) resultMap.get("email_verified_yn"));
                    resultMap.remove("email_verified_yn");
                }
                String mdn_verified_yn = "";
                if (resultMap.containsKey("mdn_verified_yn")) {
                    mdn_verified_yn = DeviceUtils.trimOrEmpty((String) resultMap.get("mdn_verified_yn"));
                    resultMap.remove("mdn_verified_yn");
                }
                // Storing happens only if no decrypt step failed; a failure leaves its error in
                // lastResult and the method falls through to finishAndSendResult.
                if (SSOInterface.lastResult == ErrorCode.COMMON_SUCCESS) {
                    SsoLog.debugWithFields(DefaultConstants.tagPrefix, "API Call", "success", SSOInterface.getAppPackageName(), "/auth/authorize.do," + (System.currentTimeMillis() - startTime));
                    boolean refreshUpdate = !"N".equalsIgnoreCase(refreshYn);
                    boolean isLocalAutoLogin = "Y".equalsIgnoreCase(localAutoLoginYn);
                    // When both a login id and a decrypted access token are present, only the
                    // access token is saved and the SSO-token branch is skipped entirely.
                    if (TextUtils.isEmpty(ciLoginID) || TextUtils.isEmpty(accessTokenReceived)) {
                        long createDateLong;
                        // Example: sso_refresh_yn "n" with local_auto_login_yn absent gives
                        // refreshUpdate false and isLocalAutoLogin false, so nothing is stored and
                        // the leftover map is returned as a success; a missing sso_token has the
                        // same effect.
                        if (ssoToken == null || !(refreshUpdate || isLocalAutoLogin)) {
                            SSOInterface.resultParams = resultMap;
                        } else if (ciLoginID != null && sessionID != null && ssoIsReal != null && ssoCreateDate != null) {
                            try {
                                // The creation date is expected as 14 digits in the yyyyMMddHHmmss
                                // form; if parsing fails the current time is used so the token is
                                // still saved.
                                createDateLong = DeviceUtils.parseDate("yyyyMMddHHmmss", ssoCreateDate);
                            } catch (ParseException e) {
                                SsoLog.error(e.getMessage());
                                createDateLong = System.currentTimeMillis();
                            }
                            SSOInterface.getDBHandler(SSOInterface.context).saveToken(ciLoginID, sessionID, ssoToken, ssoIsReal, createDateLong, isLocalAutoLogin, ssoMdnId, email_verified_yn, mdn_verified_yn);
                            // Tokens for local auto login are kept only in the local store; others
                            // also go to the sync service after the Integer 1, as eight
                            // colon-joined fields in saveToken's argument order without the
                            // auto-login flag.
                            if (!isLocalAutoLogin) {
                                SSOInterface.getServiceConnectionManager(SSOInterface.context).StartSync(new Object[]{Integer.valueOf(1), ciLoginID + ":" + sessionID + ":" + ssoToken + ":" + ssoIsReal + ":" + String.valueOf(createDateLong) + ":" + ssoMdnId + ":" + email_verified_yn + ":" + mdn_verified_yn});
                            }
                            // Only when the request enabled in-app with "Y" and service type "20"
                            // are the ids kept in accountInfo, which triggers the follow-up
                            // webview login at the end of this method.
                            if ("Y".equals(authorizeCallback.ssoRequest.getBodyData().getEnableInapp()) && "20".equals(authorizeCallback.ssoRequest.getBodyData().getServiceType())) {
                                accountInfo[0] = ciLoginID;
                                accountInfo[1] = sessionID;
                            }
                            SSOInterface.lastResult = ErrorCode.COMMON_SUCCESS;
                            SSOInterface.resultParams = resultMap;
                        } else {
                            SSOInterface.lastResult = SSOInterface.buildErrorWithParams(ErrorCode.COMMON_ERROR_RESULT_NON_STANDARD_WEBVIEW, null, "/auth/authorize.do", authorizeCallback.loginId, authorizeCallback.ssoRequest.getQueryString());
                        }
                    } else {
                        SSOInterface.getDBHandler(SSOInterface.context).saveAccessToken(ciLoginID, accessTokenReceived);
                        SSOInterface.lastResult = ErrorCode.COMMON_SUCCESS;
                        SSOInterface.resultParams = resultMap;
                    }
                }
                // visible_type is saved even when a decrypt step failed, since this check sits
                // outside the success block.
                if (visible_type != null) {
                    authorizeCallback.prefs.putEncrypted("PREF_VISIBLE_TYPE", visible_type);
                }
            }
        } else if ("CANCEL".equals(result)) {
            // Non-OK result strings map straight to error codes; the three id-selection results
            // count as success so they reach the selection branch below, and any unknown string
            // becomes a result type error.
            SSOInterface.lastResult = ErrorCode.COMMON_ERROR_USER_CANCEL;
        } else if ("SSL_VERIFY_FAIL".equals(result)) {
            SSOInterface.lastResult = ErrorCode.COMMON_ERROR_SSL_VERIFY_ERROR;
        } else if ("FAIL".equals(result)) {
            SSOInterface.lastResult = ErrorCode.COMMON_ERROR_NETWORK_ERROR_WEBVIEW;
        } else if ("SELECTID".equals(result) || "SELECTID_LOGOUT".equals(result) || "NEWID".equals(result)) {
            SSOInterface.lastResult = ErrorCode.COMMON_SUCCESS;
        } else {
            SSOInterface.lastResult = SSOInterface.buildErrorWithParams(ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/auth/authorize.do", authorizeCallback.loginId, authorizeCallback.ssoRequest.getQueryString());
        }
        if (SSOInterface.lastResult == ErrorCode.COMMON_SUCCESS) {
            if ("SELECTID".equals(result) || "SELECTID_LOGOUT".equals(result) || "NEWID".equals(result)) {
                // For the selection results, response carries the login id rather than JSON, and
                // the channel details held by the AuthorizeCallback are passed along to
                // selectUserIdLogin.
                SelectUserIdParam param = new SelectUserIdParam();
                param.setResultCode(result);
                param.setLoginID(response);
                param.setLinkChannelName(authorizeCallback.channelName);
                param.setLinkChannelID(authorizeCallback.linkChannelId);
                param.setLinkIsRealName(authorizeCallback.realName);
                authorizeCallback.owner.selectUserIdLogin(authorizeCallback.params, param, authorizeCallback.callback);
            } else if (TextUtils.isEmpty(accountInfo[0]) || TextUtils.isEmpty(accountInfo[1])) {
                SSOInterface.finishAndSendResult(authorizeCallback.callback);
            } else {
                LoginWithWebviewParam paramWeb = new LoginWithWebviewParam();
                // The follow-up login uses service type "93", marked as not changeable, and its
                // return value replaces lastResult.
                paramWeb.setServiceType("93");
                paramWeb.setServiceTypeChangeAble(false);
                paramWeb.setSsoLoginID(accountInfo[0]);
                paramWeb.setSessionId(accountInfo[1]);
                paramWeb.setLocalAutoLogin(authorizeCallback.localAutoLogin);
                SSOInterface.lastResult = authorizeCallback.owner.startWebviewLogin(authorizeCallback.params, paramWeb, authorizeCallback.callback);
            }
        } else {
            SSOInterface.finishAndSendResult(authorizeCallback.callback);
        }
    }

    @Override
    public void onError(ErrorCode error) {
        // Request-level errors skip all parsing and are reported as they are.
        SSOInterface.lastResult = error;
        SSOInterface.finishAndSendResult(authorizeCallback.callback);
    }
}

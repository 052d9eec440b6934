/*
 * Handles the login endpoint's reply for a request built by SsoLoginKeyCallback and reads the
 * whole login context through that object. A parsed reply with an error code does one of two
 * things: it starts a webview login, deleting the local token first for primary codes, or it
 * reports a server error with the code in resultParams. A reply carrying a token set has the token
 * decrypted with the AES key string kept from the request step. The token is then saved to the DB
 * and, unless it is a local-auto-login token, synced. Results go through the static
 * SSOInterface.lastResult and resultParams. onError retries a network failure through
 * requestUserIdLogin.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.HashMap;

import app.callback2.SsoCallback;
import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.JsonUtil;
import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.LoginWithUserIdParam;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSOResponse;

/**
 * SSO 로그인 HTTP 통신 결과를 처리하는 콜백
 *
 * HTTP 응답을 수신하여 토큰 저장, 세션 동기화, 결과 반환을 수행합니다.
 * 파라미터({@link SsoLoginKeyCallback})를 통해 외부 컨텍스트에 접근합니다.
 *
 * @see SsoLoginKeyCallback HTTP 전송 전 RSA 키 교환
 */
class SsoLoginResultCallback extends SsoCallback {
    final SsoLoginKeyCallback keyCallback;
    /**
     * Plain AES key string from SsoLoginKeyCallback; the server's token is encrypted with it, so
     * it must match the key that was RSA-wrapped in the request.
     */
    final String keyString;
    /**
     * Send time in milliseconds, used only for the elapsed-time log.
     */
    final long startTime;

    SsoLoginResultCallback(SsoLoginKeyCallback kc, String keyString, long startTime) {
        this.keyCallback = kc;
        this.keyString = keyString;
        this.startTime = startTime;
    }

    /** HTTP 응답 처리 */
    @Override
    public void onResult(String result, String response) {
        // When the result is not "OK", nothing here changes lastResult, so finishAndSendResult
        // reports whatever it already held.
        if ("OK".equals(result)) {
            if (!TextUtils.isEmpty(response)) {
                SSOResponse ssoResponse = JsonUtil.fromJson2(response, SSOResponse.class);
                if (ssoResponse == null) {
                    SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_JSON_PARSE;
                }
                // Processing goes on only if lastResult was still COMMON_SUCCESS on entry and the
                // body parsed. A null parse keeps COMMON_ERROR_JSON_PARSE.
                if (SSOInterface.lastResult == tid.sktelecom.ssolib.ErrorCode.COMMON_SUCCESS && ssoResponse != null) {
                    // A non-empty error code is checked first against the primary list, then the
                    // secondary list, and otherwise becomes a server error.
                    if (ssoResponse.getErrorCode() != null && !"".equals(ssoResponse.getErrorCode())) {
                        // On the first primary match, the local token for loginId is deleted; for
                        // non-local logins, removal is synced with code 2, the same message logout
                        // and validate send after deleting a token.
                        for (String code : DefaultConstants.resultCodesPrimary) {
                            if (!code.equals(ssoResponse.getErrorCode())) {
                                continue;
                            }
                            SSOInterface.getDBHandler(SSOInterface.context).deleteToken(this.keyCallback.loginId, this.keyCallback.localAutoLogin);
                            if (!this.keyCallback.localAutoLogin) {
                                SSOInterface.getServiceConnectionManager(SSOInterface.context).StartSync(new Object[]{Integer.valueOf(2), this.keyCallback.loginId});
                            }
                            // For service types other than 81, 82 and 1B, login restarts in a
                            // webview with a changeable service type. For those three, the loop
                            // breaks and the secondary list is still checked.
                            if (!"81".equals(this.keyCallback.request.getBodyData().getServiceType())
                                    && !"82".equals(this.keyCallback.request.getBodyData().getServiceType())
                                    && !"1B".equals(this.keyCallback.request.getBodyData().getServiceType())) {
                                // Removing the key from the caller's shared params map means the
                                // webview login receives params without "qr_code".
                                if (this.keyCallback.params.containsKey("qr_code")) {
                                    this.keyCallback.params.remove("qr_code");
                                }
                                LoginWithWebviewParam loginWithWebviewParam = new LoginWithWebviewParam();
                                loginWithWebviewParam.setServiceType(this.keyCallback.request.getBodyData().getServiceType());
                                loginWithWebviewParam.setServiceTypeChangeAble(true);
                                loginWithWebviewParam.setLoginID(this.keyCallback.loginId);
                                loginWithWebviewParam.setMergeLoginID(this.keyCallback.mergeLoginId);
                                loginWithWebviewParam.setLocalAutoLogin(this.keyCallback.localAutoLogin);
                                loginWithWebviewParam.setLinkChannelName(this.keyCallback.linkChannelName);
                                loginWithWebviewParam.setLinkChannelID(this.keyCallback.linkChannelId);
                                loginWithWebviewParam.setLinkIsRealName(this.keyCallback.linkIsRealName);
                                loginWithWebviewParam.setMultiAppLinkCode(this.keyCallback.multiAppLinkCode);
                                loginWithWebviewParam.setLinkIsAgreeProcess(this.keyCallback.linkIsAgreeProcess);
                                // Returns without calling finishAndSendResult; lastResult is
                                // whatever requestWebviewLogin returns.
                                SSOInterface.lastResult = this.keyCallback.ssoInterface.requestWebviewLogin(this.keyCallback.params, loginWithWebviewParam, this.keyCallback.callback);
                                return;
                            }
                            // Stops after the first primary match, so a code is handled once even
                            // if listed twice.
                            break;
                        }
                        // Reached for codes not in the primary list, or for primary codes under
                        // 81, 82 or 1B after their token was deleted. A match here starts a
                        // webview login with the service type fixed, and no token is deleted in
                        // this loop.
                        for (String code : DefaultConstants.resultCodesSecondary) {
                            if (code.equals(ssoResponse.getErrorCode())) {
                                LoginWithWebviewParam loginWithWebviewParam2 = new LoginWithWebviewParam();
                                loginWithWebviewParam2.setServiceType(this.keyCallback.request.getBodyData().getServiceType());
                                loginWithWebviewParam2.setServiceTypeChangeAble(false);
                                loginWithWebviewParam2.setLoginID(this.keyCallback.loginId);
                                loginWithWebviewParam2.setMergeLoginID(this.keyCallback.mergeLoginId);
                                loginWithWebviewParam2.setLocalAutoLogin(this.keyCallback.localAutoLogin);
                                loginWithWebviewParam2.setLinkChannelName(this.keyCallback.linkChannelName);
                                loginWithWebviewParam2.setLinkChannelID(this.keyCallback.linkChannelId);
                                loginWithWebviewParam2.setLinkIsRealName(this.keyCallback.linkIsRealName);
                                loginWithWebviewParam2.setMultiAppLinkCode(this.keyCallback.multiAppLinkCode);
                                loginWithWebviewParam2.setLinkIsAgreeProcess(this.keyCallback.linkIsAgreeProcess);
                                // The flag is only set when true; otherwise the param keeps its
                                // default.
                                if (this.keyCallback.dontNeedSessions) {
                                    loginWithWebviewParam2.setDontNeeedSessions(true);
                                }
                                // As with the primary branch, this returns without calling
                                // finishAndSendResult.
                                SSOInterface.lastResult = this.keyCallback.ssoInterface.requestWebviewLogin(this.keyCallback.params, loginWithWebviewParam2, this.keyCallback.callback);
                                return;
                            }
                        }
                        SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_SERVER_RESULT_ERROR;
                        // A new map replaces missing channel data so the two put calls below have
                        // a target; the caller sees the error code under "error" and the text
                        // under "error_description".
                        SSOInterface.resultParams = ssoResponse.getChannelData() != null ? ssoResponse.getChannelData() : new HashMap<String, String>();
                        SSOInterface.resultParams.put("error", ssoResponse.getErrorCode());
                        SSOInterface.resultParams.put("error_description", ssoResponse.getErrorDescription());
                    } else if (ssoResponse.getSSOTokenSet() == null) {
                        SSOInterface.lastResult = SSOInterface.buildErrorWithParams(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RESULT_NON_STANDARD, null, "/sso/api/v1/ssologin.do", this.keyCallback.loginId, this.keyCallback.request.getQueryString());
                    } else {
                        String _keyString = null;
                        // A decryption failure sets COMMON_ERROR_DECRYPT_FAIL but does not return.
                        // The success check below then skips saving, while the visible type is
                        // still stored.
                        try {
                            _keyString = new AesCrypto(this.keyString).decrypt(ssoResponse.getSSOTokenSet().getSSOToken());
                        } catch (Exception e) {
                            SSOInterface.lastResult = SSOInterface.buildErrorWithParams(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_DECRYPT_FAIL, e, "/sso/api/v1/ssologin.do", this.keyCallback.loginId, this.keyCallback.request.getQueryString());
                        }
                        String _loginId = ssoResponse.getSSOTokenSet().getSSOLoginID();
                        String _sessionId = ssoResponse.getSSOTokenSet().getSSOSessionID();
                        String _realYn = ssoResponse.getSSOTokenSet().getSSORealYN();
                        String _createDate = ssoResponse.getSSOTokenSet().getSSOCreateDate();
                        // The creation date falls back to the second field when the SSO-prefixed
                        // one is absent.
                        if (_createDate == null) {
                            _createDate = ssoResponse.getSSOTokenSet().getCreateDate();
                        }
                        String _refreshYn = ssoResponse.getSSOTokenSet().getSSORefreshYN();
                        // A missing refresh flag counts as "Y", so the token is treated as
                        // refreshable.
                        if (_refreshYn == null) {
                            _refreshYn = "Y";
                        }
                        String _ssoMdnId = DeviceUtils.trimOrEmpty(ssoResponse.getSSOTokenSet().getSsoMdnId());
                        String _emailVerifiedYn = DeviceUtils.trimOrEmpty(ssoResponse.getSSOTokenSet().getEmailVerifiedYn());
                        String _mdnVerifiedYn = DeviceUtils.trimOrEmpty(ssoResponse.getSSOTokenSet().getMdnVerifiedYn());
                        if (SSOInterface.lastResult == tid.sktelecom.ssolib.ErrorCode.COMMON_SUCCESS) {
                            SsoLog.debugWithFields(DefaultConstants.tagPrefix, "API Call", "success", SSOInterface.getAppPackageName(), "/sso/api/v1/ssologin.do," + (System.currentTimeMillis() - this.startTime));
                            // Any value but "N" in any case counts as refreshable, e.g. "y" gives
                            // true and "n" gives false.
                            boolean isRefreshToken = !"N".equalsIgnoreCase(_refreshYn);
                            boolean isLocalAutoLoginToken = "Y".equalsIgnoreCase(ssoResponse.getSSOTokenSet().getLocalAutoLoginYN());
                            // The token is saved only if it decrypted and is refreshable or
                            // local-auto-login. Otherwise, e.g. with refresh "N" and local "N",
                            // only channel data is returned and lastResult stays COMMON_SUCCESS.
                            if (_keyString != null && (isRefreshToken || isLocalAutoLoginToken)) {
                                // All four values are required to save; any null yields
                                // COMMON_ERROR_RESULT_NON_STANDARD.
                                if (_loginId != null && _sessionId != null && _realYn != null && _createDate != null) {
                                    long lCreateDate;
                                    try {
                                        // The server date uses the pattern yyyyMMddHHmmss; if
                                        // parsing fails, the current time is stored as the
                                        // creation time.
                                        lCreateDate = DeviceUtils.parseDate("yyyyMMddHHmmss", _createDate);
                                    } catch (ParseException e2) {
                                        SsoLog.error(e2.getMessage());
                                        lCreateDate = System.currentTimeMillis();
                                    }
                                    SSOInterface.getDBHandler(SSOInterface.context).saveToken(_loginId, _sessionId, _keyString, _realYn, lCreateDate, isLocalAutoLoginToken, _ssoMdnId, _emailVerifiedYn, _mdnVerifiedYn);
                                    if (!isLocalAutoLoginToken) {
                                        // Non-local tokens are synced with code 1 and a
                                        // colon-joined string of login id, session id, token,
                                        // realYn and creation milliseconds, in that order.
                                        SSOInterface.getServiceConnectionManager(SSOInterface.context).StartSync(new Object[]{Integer.valueOf(1), _loginId + ":" + _sessionId + ":" + _keyString + ":" + _realYn + ":" + String.valueOf(lCreateDate)});
                                    }
                                    SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_SUCCESS;
                                    SSOInterface.resultParams = ssoResponse.getChannelData();
                                } else {
                                    SSOInterface.lastResult = SSOInterface.buildErrorWithParams(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RESULT_NON_STANDARD, null, "/sso/api/v1/ssologin.do", this.keyCallback.loginId, this.keyCallback.request.getQueryString());
                                }
                            } else {
                                SSOInterface.resultParams = ssoResponse.getChannelData();
                            }
                        }
                        // Stored whenever the token set was handled, even after a decryption
                        // failure.
                        if (ssoResponse.getVisibleType() != null) {
                            this.keyCallback.prefs.putEncrypted("PREF_VISIBLE_TYPE", ssoResponse.getVisibleType());
                        }
                    }
                } else if (ssoResponse != null) {
                    // The body parsed but lastResult was not COMMON_SUCCESS on entry, so it is
                    // overwritten with COMMON_ERROR_RESULT_TYPE_ERROR.
                    SSOInterface.lastResult = SSOInterface.buildErrorWithParams(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/sso/api/v1/ssologin.do", this.keyCallback.loginId, this.keyCallback.request.getQueryString());
                }
            } else {
                // An "OK" result with an empty body is a result-type error.
                SSOInterface.lastResult = SSOInterface.buildErrorWithParams(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/sso/api/v1/ssologin.do", this.keyCallback.loginId, this.keyCallback.request.getQueryString());
            }
        }

        // Reached on every path except the two webview returns.
        SSOInterface.finishAndSendResult(this.keyCallback.callback);
    }

    /** HTTP 에러 처리 — 네트워크 오류 시 한 번 재시도 */
    @Override
    public void onError(tid.sktelecom.ssolib.ErrorCode error) {
        // Errors other than a network error, or any error once retried is true, are reported as
        // they are.
        if (error != tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_NETWORK_ERROR || this.keyCallback.retried) {
            SSOInterface.lastResult = error;
            SSOInterface.finishAndSendResult(this.keyCallback.callback);
            return;
        }
        // Only the listed fields are carried into the retry; the built SSORequest and
        // dontNeedSessions are not passed, and setRetry(true) marks the new request.
        LoginWithUserIdParam loginWithUserIdParam = new LoginWithUserIdParam();
        loginWithUserIdParam.setSsoLoginID(this.keyCallback.loginId);
        loginWithUserIdParam.setServiceType(this.keyCallback.serviceType);
        loginWithUserIdParam.setMergeLoginID(this.keyCallback.mergeLoginId);
        loginWithUserIdParam.setRetry(true);
        loginWithUserIdParam.setWidget(this.keyCallback.widget);
        loginWithUserIdParam.setShowLoadingPopup(this.keyCallback.showLoadingPopup);
        loginWithUserIdParam.setLocalAutoLogin(this.keyCallback.localAutoLogin);
        loginWithUserIdParam.setBackground(this.keyCallback.background);
        loginWithUserIdParam.setLinkChannelID(this.keyCallback.linkChannelId);
        loginWithUserIdParam.setLinkChannelName(this.keyCallback.linkChannelName);
        loginWithUserIdParam.setLinkIsRealName(this.keyCallback.linkIsRealName);
        loginWithUserIdParam.setMultiAppLinkCode(this.keyCallback.multiAppLinkCode);
        loginWithUserIdParam.setLinkIsAgreeProcess(this.keyCallback.linkIsAgreeProcess);
        // The retry does not call finishAndSendResult here; lastResult is whatever
        // requestUserIdLogin returns.
        SSOInterface.lastResult = this.keyCallback.ssoInterface.requestUserIdLogin(this.keyCallback.params, loginWithUserIdParam, this.keyCallback.callback);
    }
}

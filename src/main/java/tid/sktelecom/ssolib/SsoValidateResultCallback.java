/*
 * Handles the validation endpoint's reply for a request sent by SsoValidateCallback, reading login
 * id, request, start time, prefs and result callback from it. A reply with no error code has
 * validate_yn copied into its channel data and is reported as success. When that flag is N, either
 * the local SSO token is deleted and its removal synced, or the access token is deleted and
 * BlockStore data cleared. A reply with an error code is reported as a server error with the code
 * in resultParams. Every onResult path ends in finishAndSendResult.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

import java.util.HashMap;

import app.callback2.SsoCallback;
import app.security.JsonUtil;
import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.SSOResponse;

/**
 * 검증 HTTP 결과 처리 콜백
 *
 * 검증 HTTP 응답을 처리하고, validate_yn=N 시 토큰 삭제 + 동기화를 수행합니다.
 * 파라미터({@link SsoValidateCallback})를 통해 외부 컨텍스트에 접근합니다.
 *
 * @see SsoValidateCallback HTTP 전송 전 RSA 키 교환
 */
class SsoValidateResultCallback extends SsoCallback {

    final SsoValidateCallback validateCallback;
    final String accessToken;

    SsoValidateResultCallback(SsoValidateCallback vc, String accessToken) {
        this.validateCallback = vc;
        this.accessToken = accessToken;
    }

    /** 검증 HTTP 응답 처리 */
    @Override
    public void onResult(String statusCode, String body) {
        // On a non-"OK" status, lastResult is left as it was and still reported below.
        if ("OK".equals(statusCode)) {
            // Elapsed time is logged as success before the body is checked.
            long nowTime = System.currentTimeMillis() - this.validateCallback.startTime;
            SsoLog.debugWithFields(DefaultConstants.tagPrefix, "API Call", "success", SSOInterface.getAppPackageName(), "/sso/api/v1/ssovalidate.do," + nowTime);
            if (TextUtils.isEmpty(body)) {
                SSOInterface.lastResult = SSOInterface.buildErrorWithParams(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/sso/api/v1/ssovalidate.do", this.validateCallback.loginId, this.validateCallback.request.getQueryString());
            } else {
                // Any exception in this block, not only from parsing, is reported as
                // COMMON_ERROR_JSON_PARSE with the endpoint and query string.
                try {
                    SSOResponse ssoResponse = JsonUtil.fromJson2(body, SSOResponse.class);
                    if (ssoResponse == null) {
                        SsoLog.error("response is null.");
                        SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_JSON_PARSE;
                    } else if (ssoResponse.getErrorCode() == null || "".equals(ssoResponse.getErrorCode())) {
                        // The flag is copied before the check, so the caller always finds
                        // validate_yn in resultParams on success.
                        ssoResponse.getChannelData().put("validate_yn", ssoResponse.getValidateYN());
                        if ("N".equalsIgnoreCase(ssoResponse.getValidateYN())) {
                            // The delete uses the local-auto-login flag from the reply, not the
                            // caller's.
                            boolean isLocalAutoLoginToken = "Y".equalsIgnoreCase(ssoResponse.getSSOTokenSet().getLocalAutoLoginYN());
                            // The branch follows which token was validated: an empty access token
                            // means an SSO token was used.
                            if (TextUtils.isEmpty(this.accessToken)) {
                                SSOInterface.getDBHandler(SSOInterface.context).deleteToken(this.validateCallback.loginId, isLocalAutoLoginToken);
                                if (!isLocalAutoLoginToken) {
                                    // Code 2 is the same sync message login and logout send after
                                    // deleting a token.
                                    SSOInterface.getServiceConnectionManager(SSOInterface.context).StartSync(new Object[]{Integer.valueOf(2), this.validateCallback.loginId});
                                }
                            } else {
                                SsoLog.debugWithTag(SsoLog.getTag(), "deleteAccessTokenById : " + this.validateCallback.loginId);
                                SSOInterface.getDBHandler(SSOInterface.context).deleteAccessToken(this.validateCallback.loginId);
                                BlockStoreHandler.clearTidSdkData(SSOInterface.context);
                            }
                        }
                        SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_SUCCESS;
                        SSOInterface.resultParams = ssoResponse.getChannelData();
                        if (ssoResponse.getVisibleType() != null) {
                            this.validateCallback.prefs.putEncrypted("PREF_VISIBLE_TYPE", ssoResponse.getVisibleType());
                        }
                    } else {
                        SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_SERVER_RESULT_ERROR;
                        // A new map replaces missing channel data so the error code and
                        // description have a place to go.
                        SSOInterface.resultParams = ssoResponse.getChannelData() != null ? ssoResponse.getChannelData() : new HashMap<String, String>();
                        SSOInterface.resultParams.put("error", ssoResponse.getErrorCode());
                        SSOInterface.resultParams.put("error_description", ssoResponse.getErrorDescription());
                    }
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                    SSOInterface.lastResult = SSOInterface.buildErrorWithParams(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_JSON_PARSE, e, "/sso/api/v1/ssovalidate.do", this.validateCallback.loginId, this.validateCallback.request.getQueryString());
                }
            }

        }

        SSOInterface.finishAndSendResult(this.validateCallback.callback);
    }

    /** 에러 정보를 만들어 결과 반환 */
    @Override
    public void onError(tid.sktelecom.ssolib.ErrorCode error) {
        // Transport errors are wrapped with the login id but no endpoint.
        SSOInterface.lastResult = SSOInterface.buildError(error, null, null, this.validateCallback.loginId);
        SSOInterface.finishAndSendResult(this.validateCallback.callback);
    }
}

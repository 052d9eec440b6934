/*
 * Finishes a logout started by SsoLogoutKeyCallback and reports COMMON_SUCCESS whatever the server
 * answered. onResult ignores status and body, and onError also reports success. onResult clears
 * pendingRequest, deletes the stored access token if one was sent, and deletes the SSO token
 * passed in, syncing its removal for non-local logins. Both methods report via finishAndSendResult
 * when isClose is set, otherwise via sendLogoutResult.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

import app.callback2.SsoCallback;
import app.security.SsoLog;

import tid.sktelecom.ssolib.model.SSOToken;

/**
 * 로그아웃 HTTP 결과 처리 콜백
 *
 * 로그아웃 HTTP 응답을 처리하고, 토큰 삭제 + 동기화 + 결과 반환을 수행합니다.
 * 파라미터({@link SsoLogoutKeyCallback})를 통해 외부 컨텍스트에 접근합니다.
 *
 * @see SsoLogoutKeyCallback HTTP 전송 전 RSA 키 교환
 */
class SsoLogoutResultCallback extends SsoCallback {

    final SsoLogoutKeyCallback keyCallback;
    /**
     * The SSO token actually sent, or null when the access token was used.
     */
    final SSOToken token;

    SsoLogoutResultCallback(SsoLogoutKeyCallback kc, SSOToken token) {
        this.keyCallback = kc;
        this.token = token;
    }

    /** 로그아웃 HTTP 응답 처리 */
    @Override
    public void onResult(String statusCode, String body) {
        SSOInterface.pendingRequest = null;

        SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_SUCCESS;
        if (!TextUtils.isEmpty(this.keyCallback.accessToken)) {
            SSOInterface.getDBHandler(SSOInterface.context).deleteAccessToken(this.keyCallback.loginId);
        }

        if (this.token != null) {
            SSOInterface.getDBHandler(SSOInterface.context).deleteToken(this.keyCallback.loginId, this.keyCallback.localAutoLogin);
            if (!this.keyCallback.localAutoLogin) {
                // The sync uses the token's own login id, while the delete above uses the caller's
                // loginId.
                SSOInterface.getServiceConnectionManager(SSOInterface.context).StartSync(new Object[]{Integer.valueOf(2), this.token.getLoginID()});
            }
        }

        SsoLog.debug("logout isClose : " + this.keyCallback.isClose);
        if (this.keyCallback.isClose) {
            SSOInterface.finishAndSendResult(this.keyCallback.callback);

        } else {
            SSOInterface.sendLogoutResult(this.keyCallback.context, this.keyCallback.callback, SSOInterface.lastResult);
        }
    }

    /** 로그아웃 에러 시에도 성공으로 처리 */
    @Override
    public void onError(tid.sktelecom.ssolib.ErrorCode error) {
        SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_SUCCESS;

        if (this.keyCallback.isClose) {
            SSOInterface.finishAndSendResult(this.keyCallback.callback);
        } else {
            SSOInterface.sendLogoutResult(this.keyCallback.context, this.keyCallback.callback, SSOInterface.lastResult);
        }
    }
}

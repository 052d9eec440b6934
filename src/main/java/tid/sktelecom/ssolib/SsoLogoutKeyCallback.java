/*
 * Runs when the RSA public-key step reports back for a logout. It encrypts either the access token
 * or an SSO token with an AesCrypto, RSA-wraps that key string, fills device and body fields and
 * sends the request to the logout endpoint. A non-empty access token takes precedence; otherwise
 * the token given at construction is used, or one looked up in the DB. The HttpRequester is stored
 * in SSOInterface.pendingRequest, and SsoLogoutResultCallback gets the SSO token actually used so
 * it can delete and sync it. For a key-step failure and onError, isClose chooses
 * finishAndSendResult over sendLogoutResult; encryption and validation failures always use
 * finishAndSendResult.
 */
package tid.sktelecom.ssolib;

import android.content.Context;
import android.text.TextUtils;

import java.security.PublicKey;

import app.callback2.HttpRequester;
import app.callback2.ResultHandler;
import app.prefs.PrefsStore;
import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.RsaUtil;
import app.security.SsoLog;
import app.security.SsoRequestValidator;

import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * 로그아웃 RSA 키 전달 콜백
 *
 * RSA 공개키를 수신하여 AES 암호화 후 토큰과 함께 로그아웃 HTTP 전송합니다.
 * AccessToken 또는 SSO Token 두 가지 경로를 처리합니다.
 * 파라미터({@link SSOInterface})를 통해 외부 컨텍스트에 접근합니다.
 *
 * @see SsoLogoutResultCallback 다음 단계 — HTTP 응답 처리
 */
class SsoLogoutKeyCallback implements SSOInterface.ResponseCallback {

    final Context context;
    final String accessToken;
    /**
     * When true, results are reported with finishAndSendResult; when false, with sendLogoutResult,
     * which also receives the context.
     */
    final boolean isClose;
    final boolean localAutoLogin;
    final String loginId;
    final SSOInterface.ResultCallback callback;
    final PrefsStore prefs;
    final SSORequest request;
    final SSOToken token;

    SsoLogoutKeyCallback(boolean isClose, SSOInterface.ResultCallback callback,
                         Context context, PrefsStore prefs,
                         String accessToken, SSORequest request, SSOToken token,
                         String loginId, boolean localAutoLogin) {
        this.context = context;
        this.isClose = isClose;
        this.accessToken = accessToken;
        this.request = request;
        this.localAutoLogin = localAutoLogin;
        this.loginId = loginId;
        this.callback = callback;
        this.prefs = prefs;
        this.token = token;
    }

    /** RSA 키 응답 수신 → 암호화 → HTTP 전송 */
    @Override
    public void onResponse2(String result, String response) {
        String encodeRsaKeyString = null;
        if ("OK".equals(result)) {
            AesCrypto defCrypto;
            // Shadows the field and stays null on the access-token path, so the result callback
            // then deletes no SSO token.
            SSOToken token = null;
            try {
                defCrypto = new AesCrypto(null);
                PublicKey buildPublicKey = RsaUtil.buildPublicKey(this.prefs.getDecrypted("PREF_RSA_MODULUS", ""), this.prefs.getDecrypted("PREF_RSA_EXPONENT", ""));
                String encryptString;

                if (!TextUtils.isEmpty(accessToken)) {
                    // AccessToken 로그아웃
                    encryptString = defCrypto.encryptString(this.accessToken);
                    this.request.getBodyData().setAccessToken(encryptString);

                } else {
                    token = this.token;
                    // Without a token from the caller, the stored token for loginId and the
                    // local-auto-login flag is used.
                    if (this.token == null) {
                        token = SSOInterface.getDBHandler(SSOInterface.context).getToken(this.loginId, this.localAutoLogin);
                    }
                    // If no token is found, the body carries no SSO token or session id, and the
                    // request still goes to validation.
                    if (token != null) {
                        encryptString = defCrypto.encryptString(token.getSSOToken());
                        this.request.getBodyData().setSSOSessionID(token.getSessionID());
                        this.request.getBodyData().setSSOToken(encryptString);
                    }
                }

                // The key string is wrapped on both paths, since the server needs it to read
                // either encrypted token.
                encodeRsaKeyString = RsaUtil.encryptRsa(defCrypto.getKeyString(), buildPublicKey);

            } catch (Exception e) {
                SsoLog.error(e.getMessage());
                SSOInterface.lastResult = SSOInterface.buildError(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, e, "/sso/api/v1/ssologout.do", this.loginId);
                SSOInterface.finishAndSendResult(this.callback);
                return;
            }

            this.request.setClientType("ANDROID");
            this.request.getDeviceInfo().setImei(DeviceUtils.getPlaceholder(SSOInterface.context));
            this.request.getDeviceInfo().setDeviceId(DeviceUtils.getDeviceId(SSOInterface.context, true));
            this.request.getDeviceInfo().setAppName(SSOInterface.getAppPackageName());
            this.request.getBodyData().setSessionKey(encodeRsaKeyString);
            this.request.getBodyData().setKID(this.prefs.getDecrypted("PREF_RSA_KID", null));
            this.request.getBodyData().setLocalAutoLoginYN(this.localAutoLogin ? "Y" : "N");

            // Validated against the fixed code "2005" rather than a caller service type.
            if (SsoRequestValidator.validateRequest(this.request, "2005")) {
                HttpRequester httpRequester = new HttpRequester(SSOInterface.context);
                httpRequester.addParams(this.request.getJsonString());
                long currentTimeMillis = System.currentTimeMillis();

                // 로그아웃 요청 전송, 진행 중인 요청으로 보관
                httpRequester.sendAsync("/sso/api/v1/ssologout.do", HttpRequester.SendType.SEND_TYPE_JSON, new ResultHandler(new SsoLogoutResultCallback(this, token)));
                // Set after sendAsync returns; SsoLogoutResultCallback clears it in onResult but
                // not in onError.
                SSOInterface.pendingRequest = httpRequester;
            } else {
                SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_INVAILD_PARAM;
                SSOInterface.finishAndSendResult(this.callback);
            }
        } else {
            // The key step failed, so nothing is encrypted or sent.
            SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RSA_KEY_FAIL;
            if (this.isClose) {
                SSOInterface.finishAndSendResult(this.callback);
                return;
            } else {
                SSOInterface.sendLogoutResult(this.context, this.callback, SSOInterface.lastResult);
                return;
            }
        }
    }

    @Override
    public void onError(tid.sktelecom.ssolib.ErrorCode error) {
        SSOInterface.lastResult = error;
        if (this.isClose) {
            SSOInterface.finishAndSendResult(this.callback);
        } else {
            SSOInterface.sendLogoutResult(this.context, this.callback, error);
        }
    }
}

/*
 * Runs when the RSA public-key step reports back for a login. It creates an AesCrypto, encrypts
 * the caller's SSO token with it and wraps its key string with the RSA public key rebuilt from
 * prefs. It then fills the SSORequest with device and body fields, validates it and posts it
 * asynchronously to the login endpoint. Each failure sets the static SSOInterface.lastResult and
 * calls SSOInterface.finishAndSendResult, so the outcome travels through that shared state. On
 * send, control passes to SsoLoginResultCallback, which gets this object, the plain AES key string
 * and the send time.
 */
package tid.sktelecom.ssolib;

import java.security.PublicKey;
import java.util.HashMap;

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
 * SSO 로그인 RSA 키 전달 콜백
 *
 * RSA 공개키를 수신하여 AES 암호화 후 토큰과 함께 HTTP 전송합니다.
 * 파라미터({@link SSOInterface})를 통해 외부 컨텍스트에 접근합니다.
 *
 * @see SsoLoginResultCallback 다음 단계 — HTTP 응답 처리
 * @see AesCrypto AES 암호화
 */
class SsoLoginKeyCallback implements SSOInterface.ResponseCallback {
    /**
     * SsoLoginResultCallback reads all of these fields through this object to restart a webview or
     * user-id login, so they must stay in step with what that class expects.
     */
    final SSOInterface ssoInterface;
    final SSOInterface.ResultCallback callback;
    final PrefsStore prefs;
    final SSOToken token;
    final boolean background;
    final boolean dontNeedSessions;
    final boolean localAutoLogin;
    /**
     * Passed on to the webview and user-id logins; SsoLoginResultCallback removes "qr_code" from
     * this same map, so the caller's map is changed.
     */
    final HashMap params;
    /**
     * Checked by SsoLoginResultCallback.onError: a network error is retried through
     * requestUserIdLogin only while this is false.
     */
    final boolean retried;
    final SSORequest request;
    final String linkChannelId;
    final String linkChannelName;
    final String loginId;
    final String mergeLoginId;
    final String multiAppLinkCode;
    final String serviceType;
    final boolean showLoadingPopup;
    final boolean widget;
    final boolean linkIsRealName;
    final boolean linkIsAgreeProcess;

    /**
     * Parameter order differs from field order, so callers must match arguments by name; nothing
     * runs until onResponse2.
     */
    SsoLoginKeyCallback(SSOInterface ssoInterface, SSOInterface.ResultCallback resultCallback, PrefsStore prefsStore, SSOToken ssoToken, String loginId, SSORequest ssoRequest, boolean localAutoLogin, boolean widget, boolean background, String serviceType, String mergeLoginId, String linkChannelId, String multiAppLinkCode, boolean linkIsAgreeProcess, boolean showLoadingPopup, HashMap params, String linkChannelName, boolean linkIsRealName, boolean dontNeedSessions, boolean retried) {
        this.ssoInterface = ssoInterface;
        this.callback = resultCallback;
        this.prefs = prefsStore;
        this.token = ssoToken;
        this.loginId = loginId;
        this.request = ssoRequest;
        this.localAutoLogin = localAutoLogin;
        this.widget = widget;
        this.background = background;
        this.serviceType = serviceType;
        this.mergeLoginId = mergeLoginId;
        this.linkChannelId = linkChannelId;
        this.multiAppLinkCode = multiAppLinkCode;
        this.linkIsAgreeProcess = linkIsAgreeProcess;
        this.showLoadingPopup = showLoadingPopup;
        this.params = params;
        this.linkChannelName = linkChannelName;
        this.linkIsRealName = linkIsRealName;
        this.dontNeedSessions = dontNeedSessions;
        this.retried = retried;
    }

    @Override
    public void onResponse2(String result, String response) {
        // Any result other than "OK" means the key step failed, and the response is not read.
        if (!"OK".equals(result)) {
            SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RSA_KEY_FAIL;
            SSOInterface.finishAndSendResult(this.callback);
            return;
        }
        String encodeRsaKeyString = null;
        String ssoToken = null;
        AesCrypto defCrypto;
        try {
            // The key string of this same instance is RSA-wrapped for the server and handed to
            // SsoLoginResultCallback, which rebuilds AesCrypto from it to decrypt the returned
            // token.
            defCrypto = new AesCrypto(null);
            // Missing prefs fall back to empty strings; any exception from building the key or
            // encrypting lands in the catch and is reported as COMMON_ERROR_ENCRYPT_FAIL.
            PublicKey buildPublicKey = RsaUtil.buildPublicKey(this.prefs.getDecrypted("PREF_RSA_MODULUS", ""), this.prefs.getDecrypted("PREF_RSA_EXPONENT", ""));
            // With no token, the body carries null for both the SSO token and the session id.
            if (this.token != null) {
                ssoToken = defCrypto.encryptString(this.token.getSSOToken());
            }
            encodeRsaKeyString = RsaUtil.encryptRsa(defCrypto.getKeyString(), buildPublicKey);
        } catch (Exception e) {
            SsoLog.error(e.getMessage());
            SSOInterface.lastResult = SSOInterface.buildError(tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, this.loginId);
            SSOInterface.finishAndSendResult(this.callback);
            return;
        }

        String keyString = defCrypto.getKeyString();
        this.request.setClientType("ANDROID");
        this.request.getDeviceInfo().setImei(DeviceUtils.getPlaceholder(SSOInterface.context));
        this.request.getDeviceInfo().setDeviceId(DeviceUtils.getDeviceId(SSOInterface.context, true));
        this.request.getDeviceInfo().setAppName(SSOInterface.getAppPackageName());
        this.request.getBodyData().setSSOSessionID(this.token != null ? this.token.getSessionID() : null);
        this.request.getBodyData().setSSOToken(ssoToken);
        this.request.getBodyData().setSessionKey(encodeRsaKeyString);
        // KID defaults to null when the pref is absent.
        this.request.getBodyData().setKID(this.prefs.getDecrypted("PREF_RSA_KID", null));
        this.request.getBodyData().setLocalAutoLoginYN(this.localAutoLogin ? "Y" : "N");
        // The widget and background flags are set only when true; otherwise the request keeps its
        // existing value.
        if (this.widget) {
            this.request.getBodyData().setIsWidget("Y");
        }
        if (this.background) {
            this.request.getBodyData().setIsBackground("Y");
        }
        // serviceType must be non-null because equals is called on it. Only the seven listed codes
        // are forwarded; any other code sends a null service type, while the validator below still
        // gets the raw field.
        if (this.serviceType.equals("11") || this.serviceType.equals("12") || this.serviceType.equals("13") || this.serviceType.equals("31") || this.serviceType.equals("81") || this.serviceType.equals("82") || this.serviceType.equals("1B")) {
            this.request.getBodyData().setServiceType(this.serviceType);
        } else {
            this.request.getBodyData().setServiceType(null);
        }

        // Reads back the filtered value, so the merge login id replaces the login id only when
        // "31" passed the list above.
        if ("31".equals(this.request.getBodyData().getServiceType())) {
            this.request.getBodyData().setLoginID(this.mergeLoginId);
        }

        if ("81".equals(this.request.getBodyData().getServiceType()) || "82".equals(this.request.getBodyData().getServiceType())) {
            this.request.getBodyData().setLinkChannelID(this.linkChannelId);
            this.request.getBodyData().setMultiAppLinkCode(this.multiAppLinkCode);
            this.request.getBodyData().setChannelAgreeProcess(this.linkIsAgreeProcess ? "Y" : "N");
        }

        // Validation runs after every field is set, so any field change must happen above this
        // line.
        if (!SsoRequestValidator.validateRequest(this.request, this.serviceType)) {
            SSOInterface.lastResult = tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_INVAILD_PARAM;
            SSOInterface.finishAndSendResult(this.callback);
            return;
        }

        HttpRequester httpRequester = new HttpRequester(SSOInterface.context);
        httpRequester.setShowLoading(this.showLoadingPopup);
        httpRequester.addParams(this.request.getJsonString());
        // Taken just before sending; SsoLoginResultCallback logs the elapsed milliseconds on
        // success.
        long currentTimeMillis = System.currentTimeMillis();
        httpRequester.sendAsync("/sso/api/v1/ssologin.do", HttpRequester.SendType.SEND_TYPE_JSON, new ResultHandler(new SsoLoginResultCallback(this, keyString, currentTimeMillis)));
    }

    @Override
    public void onError(tid.sktelecom.ssolib.ErrorCode error) {
        SSOInterface.lastResult = error;
        SSOInterface.finishAndSendResult(this.callback);
    }
}

/*
 * Continues an SSO validation once a prior step answers: on OK it loads the stored credentials,
 * encrypts them with an AesCrypto instance whose key string is RSA-encrypted with the public key
 * kept in prefs, fills the request's device and body data, and posts it to ssovalidate.do with a
 * SsoValidateResultCallback. Any non-OK result is reported as an RSA key failure, and every early
 * exit sets SSOInterface.lastResult before calling finishAndSendResult.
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

class SsoValidateCallback implements SSOInterface.ResponseCallback {
    final SSOInterface ssoInterface;
    final SSOInterface.ResultCallback callback;
    final Context context;
    final String loginId;
    final boolean localAutoLogin;
    final PrefsStore prefs;
    final SSORequest request;
    final long startTime;

    SsoValidateCallback(SSOInterface ssoi, SSOInterface.ResultCallback callback, Context context, String loginId, boolean localAutoLogin, PrefsStore prefs, SSORequest request, long startTime) {
        this.ssoInterface = ssoi;
        this.callback = callback;
        this.context = context;
        this.loginId = loginId;
        this.localAutoLogin = localAutoLogin;
        this.prefs = prefs;
        this.request = request;
        this.startTime = startTime;
    }

    @Override
    public void onResponse(String result, String response) {
        String at = null;
        SSOToken st = null;
        String token;
        if ("OK".equals(result)) {
            // The access token is read on both paths, so before migration it can still be sent
            // alongside the SSO token when one is stored.
            at = SSOInterface.getDBHandler(context).getAccessToken(loginId);
            // After migration only the access token is required; before it, the SSO token record
            // for this login id and auto-login mode must exist, and either one missing ends the
            // call with COMMON_ERROR_NO_TOKENS.
            if (SsoRequestValidator.isMigrated(SSOInterface.context)) {
                if (TextUtils.isEmpty(at)) {
                    SSOInterface.lastResult = ErrorCode.COMMON_ERROR_NO_TOKENS;
                    SSOInterface.finishAndSendResult(callback);
                    return;
                }
            } else {
                st = SSOInterface.getDBHandler(SSOInterface.context).getToken(loginId, localAutoLogin);
                if (st == null) {
                    SSOInterface.lastResult = ErrorCode.COMMON_ERROR_NO_TOKENS;
                    SSOInterface.finishAndSendResult(callback);
                    return;
                }
            }
            try {
                AesCrypto ac = new AesCrypto(null);
                // Any exception while building the public key or encrypting ends the call as
                // COMMON_ERROR_ENCRYPT_FAIL.
                PublicKey pk = RsaUtil.buildPublicKey(prefs.getDecrypted("PREF_RSA_MODULUS", ""), prefs.getDecrypted("PREF_RSA_EXPONENT", ""));
                if (!TextUtils.isEmpty(at)) {
                    String accessToken = ac.encryptString(at);
                    request.getBodyData().setAccessToken(accessToken);
                }
                if (st != null) {
                    String ssoToken = ac.encryptString(st.getSSOToken());
                    // The session id is sent as stored; only the token itself is encrypted.
                    request.getBodyData().setSSOSessionID(st.getSessionID());
                    request.getBodyData().setSSOToken(ssoToken);
                }
                // the AES session key is sent RSA-encrypted with the server's public key
                token = RsaUtil.encryptRsa(ac.getKeyString(), pk);
            } catch (Exception e3) {
                SsoLog.error(e3.getMessage());
                SSOInterface.lastResult = SSOInterface.buildError(ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, e3, null, loginId);
                SSOInterface.finishAndSendResult(callback);
                return;
            }
            request.setClientType("ANDROID");
            request.getDeviceInfo().setImei(DeviceUtils.getPlaceholder(SSOInterface.context));
            request.getDeviceInfo().setDeviceId(DeviceUtils.getDeviceId(SSOInterface.context, true));
            request.getDeviceInfo().setAppName(SSOInterface.getAppPackageName());
            request.getBodyData().setSessionKey(token);
            // The key id falls back to null when none was stored.
            request.getBodyData().setKID(prefs.getDecrypted("PREF_RSA_KID", null));
            request.getBodyData().setLocalAutoLoginYN(localAutoLogin ? "Y" : "N");
            // The request is checked by validateRequest with code "2004" before sending; if the
            // check fails no request is made and the result is an invalid-param error.
            if (SsoRequestValidator.validateRequest(request, "2004")) {
                HttpRequester sender = new HttpRequester(SSOInterface.context);
                sender.addParams(request.getJsonString());
                // The access token read above, possibly null, is handed to the result callback
                // together with this instance.
                sender.sendAsync("/sso/api/v1/ssovalidate.do", HttpRequester.SendType.SEND_TYPE_JSON, new ResultHandler(new SsoValidateResultCallback(this, at)));
                return;
            }
            SSOInterface.lastResult = ErrorCode.COMMON_ERROR_INVAILD_PARAM;
            SSOInterface.finishAndSendResult(callback);
            return;
        }
        SSOInterface.lastResult = ErrorCode.COMMON_ERROR_RSA_KEY_FAIL;
        SSOInterface.finishAndSendResult(callback);
    }

    @Override
    public void onError(ErrorCode ecode) {
        // Errors from the previous step are forwarded unchanged.
        SSOInterface.lastResult = ecode;
        SSOInterface.finishAndSendResult(callback);
    }
}

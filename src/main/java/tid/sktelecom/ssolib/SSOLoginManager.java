/*
 * Runs the client side of the SSO login exchanges. Each request makes a fresh AES key, encrypts it
 * with an RSA public key whose kid, modulus and exponent are cached encrypted in PrefsStore,
 * AES-encrypts the token, code or id it sends, and posts JSON asynchronously through
 * HttpRequester. Callbacks parse the reply, decrypt returned tokens with the same raw AES key,
 * store them through SSOInterface's DB handler and report to LoginListener. The two public entry
 * points fetch the RSA key first when no kid is cached, and the requestType field tells
 * RsaKeyCallback which request to send once the key is stored. The package-private request methods
 * read the cached key without fetching it and throw SsoException unchecked through SneakyThrows.
 */
package tid.sktelecom.ssolib;

import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_DECRYPT_FAIL;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_ENCRYPT_FAIL;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_INVAILD_PARAM;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_JSON_PARSE;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_NO_TOKENS;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RESULT_NON_STANDARD;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_RSA_KEY_FAIL;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_SERVER_RESULT_ERROR;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_ERROR_UNKNOWN;
import static tid.sktelecom.ssolib.ErrorCode.COMMON_SUCCESS;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sso.exception.SsoException;
import lombok.SneakyThrows;
import app.callback2.HttpRequester;
import app.callback2.HttpRequester.SendType;
import app.callback2.ResultHandler;
import app.callback2.SsoCallback;
import app.prefs.PrefsStore;
import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.JsonUtil;
import app.security.RsaUtil;
import app.security.SsoLog;
import app.security.SsoRequestValidator;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSOBaseModel;
import tid.sktelecom.ssolib.model.SSOExtendedResponse;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSORequest.SSORequestBuilder;
import tid.sktelecom.ssolib.model.SSOResponse;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * One instance holds a single listener and oidcParam map that every request it sends reuses;
 * several requests may be in flight at once, and all of them report to the same listener.
 */
public class SSOLoginManager {
    /**
     * Needed by HttpRequester, DeviceUtils, the DB handler and every PrefsStore built here.
     */
    private Context context;
    /**
     * May be null; every notification path checks it before calling.
     */
    private LoginListener listener;
    /**
     * Copied into every request built by createSsoRequest or buildSsoRequest; buildSsoRequest
     * rejects null with COMMON_ERROR_INVAILD_PARAM.
     */
    private HashMap<String, String> oidcParam;
    /**
     * Sent as the app name in each request's device info.
     */
    private String appName;
    /**
     * Encrypted preference store holding PREF_RSA_KID, PREF_RSA_MODULUS, PREF_RSA_EXPONENT and
     * PREF_VISIBLE_TYPE; an empty cached kid is what makes the public entry points fetch keys
     * first.
     */
    private PrefsStore prefs;

    /**
     * Results are split across four methods by request: onLoginResultWithLoginId is called only by
     * requestUnifiedToken, onSsoLoginIdListResult only by TokenListCallback for a parsed reply,
     * onRetryRequired only by requestFidoLogin and WebviewLoginCallback, and onLoginResult by
     * everything else, including TokenListCallback failures.
     */
    public interface LoginListener {
        /**
         * result is null when the transport hands onResult something other than "OK" in every
         * callback except RsaKeyCallback; channelData is null on most failures.
         */
        void onLoginResult(ErrorCode result, HashMap<String, String> channelData);

        void onLoginResultWithLoginId(ErrorCode result, HashMap<String, String> channelData, String loginId);

        /**
         * On success channelData holds "sso_login_id_list"; on a server error code it holds
         * "error" and "error_description", and loginIdList is then null.
         */
        void onSsoLoginIdListResult(ErrorCode result, HashMap<String, Object> channelData, List<SSOToken> loginIdList);

        /**
         * Called instead of onLoginResult; loginParam is the same object the request was built
         * from, possibly with its service type already changed.
         */
        void onRetryRequired(LoginWithWebviewParam loginParam, String retryCode);
    }

    /**
     * Stores the arguments as given, without checks, and builds the PrefsStore from context.
     */
    public SSOLoginManager(Context context, HashMap<String, String> oidcParam, String appName, LoginListener listener) {
        this.context = context;
        this.oidcParam = oidcParam;
        this.appName = appName;
        this.listener = listener;
        this.prefs = new PrefsStore(context);
    }

    /**
     * Used for the login id list: a fresh AES key string is RSA-encrypted with the cached public
     * key and sent as the session key, and requestLoginId is AES-encrypted under that key and sent
     * in the unified device id field. Unlike the paths through buildSsoRequest, the RSA output is
     * not passed through Uri.encode here. Any failure while building the key or encrypting records
     * COMMON_ERROR_ENCRYPT_FAIL details and returns without sending.
     */
    private void sendEncryptedSsoToken(HashMap<String, String> oidcParam, String requestLoginId, boolean serverAutoLogin) {
        String encodedSessionKey;
        String encryptedDeviceId;
        AesCrypto encryptor;
        try {
            // Built with null; this instance's own key string is what gets RSA-encrypted below and
            // later handed to the callback for decryption.
            encryptor = new AesCrypto(null);
            // The "" defaults for modulus and exponent apply only when nothing is cached;
            // requestSsoLoginIdList calls here only once a kid is stored.
            PublicKey publicKey = RsaUtil.buildPublicKey(prefs.getDecrypted("PREF_RSA_MODULUS", ""), prefs.getDecrypted("PREF_RSA_EXPONENT", ""));
            encodedSessionKey = RsaUtil.encryptRsa(encryptor.getKeyString(), publicKey);
            encryptedDeviceId = encryptor.encryptString(requestLoginId);
        } catch (Exception excp) {
            SsoLog.error(excp.getMessage());
            applyError(COMMON_ERROR_ENCRYPT_FAIL, excp, null, null);
            return;
        }
        // The raw key stays on the device; TokenListCallback decrypts every returned SSO token
        // with it.
        String rawSessionKey = encryptor.getKeyString();
        SSORequest tokenRequest = createSsoRequest(oidcParam);
        tokenRequest.getBodyData().setSessionKey(encodedSessionKey);
        // The kid names the RSA key the session key was encrypted with; it is null when none is
        // cached.
        tokenRequest.getBodyData().setKID(prefs.getDecrypted("PREF_RSA_KID", null));
        tokenRequest.getBodyData().setUnifiedDeviceId(encryptedDeviceId);
        HttpRequester requester = new HttpRequester(context);

        requester.addParams(tokenRequest.getJsonString());
        // The query string goes to the callback only for error details.
        requester.sendAsync("/sso/api/v1/ssotoken.do",
                SendType.SEND_TYPE_JSON, new ResultHandler(new TokenListCallback(rawSessionKey, serverAutoLogin, tokenRequest.getQueryString())));
    }

    /**
     * Sends a FIDO login whose oidc code is AES-encrypted. Setup failures surface synchronously as
     * SsoException with COMMON_ERROR_DECRYPT_FAIL, while server outcomes arrive later through the
     * listener.
     */
    @SneakyThrows
    void requestFidoLogin(final LoginWithWebviewParam loginParam) {
        final String kid = prefs.getDecrypted("PREF_RSA_KID", null);
        String rawSessionKey;
        String encodedSessionKey;
        try {
            AesCrypto encryptor = new AesCrypto(null);
            String modulus = prefs.getDecrypted("PREF_RSA_MODULUS", "");
            String exponent = prefs.getDecrypted("PREF_RSA_EXPONENT", "");
            PublicKey publicKey = RsaUtil.buildPublicKey(modulus, exponent);

            rawSessionKey = encryptor.getKeyString();
            encodedSessionKey = Uri.encode(RsaUtil.encryptRsa(rawSessionKey, publicKey));
            // loginParam is changed in place: its oidc code becomes ciphertext, and this same
            // object is what onRetryRequired hands back.
            loginParam.setOidcCode(encryptor.encryptString(loginParam.getOidcCode()));
        } catch (Exception e) {
            throw new SsoException(COMMON_ERROR_DECRYPT_FAIL);
        }

        // Throws COMMON_ERROR_INVAILD_PARAM here if oidcParam is null.
        final SSORequest fidoLoginRequest = buildSsoRequest(context, oidcParam, loginParam, appName, encodedSessionKey, kid);
        HttpRequester requester = new HttpRequester(context);
        requester.addParams(fidoLoginRequest.getJsonString());
        requester.sendAsync("/sso/api/v1/fidologin.do",
                SendType.SEND_TYPE_JSON, new ResultHandler(new SsoCallback() {
                    @Override
                    public void onResult(String result, String resultString) {
                        // Both stay null when result is not "OK", so the listener then receives
                        // null for both.
                        ErrorCode errorCode = null;
                        HashMap<String, String> channelData = null;
                        if ("OK".equals(result)) {
                            if(!TextUtils.isEmpty(resultString)) {
                                // A null parse result gives COMMON_ERROR_JSON_PARSE without
                                // failure details.
                                SSOResponse response = JsonUtil.fromJson2(resultString, SSOResponse.class);
                                if (response == null) {
                                    errorCode = COMMON_ERROR_JSON_PARSE;
                                } else {
                                    channelData = response.getChannelData();

                                    if (response.getErrorCode() != null && !"".equals(response.getErrorCode())) {
                                        // Error codes "5111" and "3301" end the callback with
                                        // onRetryRequired alone; onLoginResult is not called for
                                        // them.
                                        if (response.getErrorCode().equals("5111") || response.getErrorCode().equals("3301")) {
                                            if (listener != null) {
                                                listener.onRetryRequired(loginParam, response.getErrorCode());
                                            }
                                            return;
                                        }
                                        // Any other server code is reported with the server's code
                                        // and description added to channelData, which is created
                                        // when the reply has none.
                                        errorCode = COMMON_ERROR_SERVER_RESULT_ERROR;
                                        if (channelData == null) {
                                            channelData = new HashMap<String, String>();
                                        }
                                        channelData.put("error", response.getErrorCode());
                                        channelData.put("error_description", response.getErrorDescription());
                                    } else if (channelData == null) {
                                        errorCode = applyErrorDetail(COMMON_ERROR_RESULT_NON_STANDARD, new Exception("channelData is null"), "/sso/api/v1/fidologin.do", null, fidoLoginRequest.getQueryString());
                                    } else {
                                        errorCode = COMMON_SUCCESS;
                                        try {
                                            // Migrated installs keep only the access token through
                                            // saveAccessToken; others store the whole SSO token
                                            // set through storeSsoTokens. Both decrypt with the
                                            // raw key made above.
                                            if (SsoRequestValidator.isMigrated(context)) {
                                                saveAccessToken(response, rawSessionKey);
                                            } else {
                                                storeSsoTokens(response, rawSessionKey);
                                            }
                                        } catch (SsoException excp) {
                                            // A storage failure replaces COMMON_SUCCESS, but
                                            // channelData is still delivered below.
                                            errorCode = applyErrorDetail(excp.getResult(), excp, "/sso/api/v1/fidologin.do", null, fidoLoginRequest.getQueryString());
                                        } catch (Exception e) {
                                            errorCode = applyErrorDetail(COMMON_ERROR_UNKNOWN, e, "/sso/api/v1/fidologin.do", null, fidoLoginRequest.getQueryString());
                                        }
                                        // Removed before the listener sees channelData, whether or
                                        // not storage succeeded.
                                        channelData.remove("access_token");
                                        // The visible type is persisted even when storing failed.
                                        if (response.getVisibleType() != null) {
                                            PrefsStore pref = new PrefsStore(context);
                                            String visibleType = response.getVisibleType();
                                            pref.putEncrypted("PREF_VISIBLE_TYPE", visibleType);
                                        }
                                    }
                                }
                            }else{
                                // An "OK" result with an empty body.
                                errorCode = applyErrorDetail(COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("response result is null"), "/sso/api/v1/fidologin.do", null, fidoLoginRequest.getQueryString());
                            }
                        }

                        // Every path that does not ask for a retry ends here, including the
                        // non-"OK" case.
                        if (listener != null) {
                            listener.onLoginResult(errorCode, channelData);
                        }
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        if (listener != null) {
                            listener.onLoginResult(errorCode, null);
                        }
                    }
                }));
	}

    /**
     * Exchanges a stored SSO token for a unified token. A null param throws COMMON_ERROR_NO_TOKENS
     * before anything is read; setup failures throw COMMON_ERROR_DECRYPT_FAIL with the endpoint
     * recorded. Every later outcome goes through onLoginResultWithLoginId carrying param's login
     * id.
     */
    @SneakyThrows
    void requestUnifiedToken(String strUnifiedDeviceId, final SSOToken param) {
        if (param == null) {
            throw new SsoException(COMMON_ERROR_NO_TOKENS);
        }
        final String kid = prefs.getDecrypted("PREF_RSA_KID", null);
        String rawSessionKey;
        String encodedSessionKey;
        String encodedSsoToken;
        String encodedUnifiedDeviceId;
        try {
            AesCrypto encryptor = new AesCrypto(null);
            String modulus = prefs.getDecrypted("PREF_RSA_MODULUS", "");
            String exponent = prefs.getDecrypted("PREF_RSA_EXPONENT", "");
            PublicKey publicKey = RsaUtil.buildPublicKey(modulus, exponent);

            rawSessionKey = encryptor.getKeyString();
            encodedSessionKey = Uri.encode(RsaUtil.encryptRsa(rawSessionKey, publicKey));
            // Both values are encrypted under the one AES key whose RSA-encrypted form travels as
            // the session key.
            encodedSsoToken = encryptor.encryptString(param.getSSOToken());
            encodedUnifiedDeviceId = encryptor.encryptString(strUnifiedDeviceId);
        } catch (Exception excp) {
            throw new SsoException(COMMON_ERROR_DECRYPT_FAIL, excp, "/sso/api/v1/unifiedToken.do", null, null);
        }
        // A new parameter object carries the encrypted token, the plain session id and service
        // type "12" into buildSsoRequest.
        LoginWithWebviewParam param2 = new LoginWithWebviewParam();
        param2.setSsoToken(encodedSsoToken);
        param2.setSessionId(param.getSessionID());
        param2.setServiceType("12");
        param2.setUnifiedDeviceId(encodedUnifiedDeviceId);
        final SSORequest ssoRequest = buildSsoRequest(context, oidcParam, param2, appName, encodedSessionKey, kid);
        HttpRequester requester = new HttpRequester(context);
        requester.addParams(ssoRequest.getJsonString());
        requester.sendAsync("/sso/api/v1/unifiedToken.do", SendType.SEND_TYPE_JSON, new ResultHandler(new SsoCallback() {

            @Override
            public void onResult(String result, String resultString) {
                ErrorCode errorCode = null;
                HashMap<String, String> channelData = null;
                if ("OK".equals(result)) {
                    if (!TextUtils.isEmpty(resultString)) {
                        SSOResponse response = JsonUtil.fromJson2(resultString, SSOResponse.class);

                        if (response == null) {
                            // Unlike the FIDO path, a parse failure here records details with the
                            // endpoint and login id.
                            errorCode = applyErrorDetail(COMMON_ERROR_JSON_PARSE, new Exception("SSOResponse is null"), "/sso/api/v1/unifiedToken.do", param.getLoginID(), ssoRequest.getQueryString());
                        } else {
                            channelData = response.getChannelData();
                            if (response.getErrorCode() != null && !"".equals(response.getErrorCode())) {
                                errorCode = COMMON_ERROR_SERVER_RESULT_ERROR;
                                if (channelData == null) {
                                    channelData = new HashMap<String, String>();
                                }
                                channelData.put("error", response.getErrorCode());
                                channelData.put("error_description", response.getErrorDescription());
                            } else if (channelData == null) {
                                errorCode = applyErrorDetail(COMMON_ERROR_RESULT_NON_STANDARD, new Exception("channelData is null"), "/sso/api/v1/unifiedToken.do", param.getLoginID(), ssoRequest.getQueryString());
                            } else {
                                // Success always stores through saveAccessToken, with no migration
                                // check; any storage exception becomes COMMON_ERROR_UNKNOWN, and
                                // channelData is passed on unchanged.
                                errorCode = COMMON_SUCCESS;
                                try {
                                    saveAccessToken(response,rawSessionKey);
                                } catch (Exception e) {
                                    errorCode = applyErrorDetail(COMMON_ERROR_UNKNOWN, e, "/sso/api/v1/unifiedToken.do", param.getLoginID(), ssoRequest.getQueryString());
                                }
                            }
                        }
                    } else {
                        // An "OK" result with an empty body.
                        errorCode = applyErrorDetail(COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("result is null"), "/sso/api/v1/unifiedToken.do", param.getLoginID(), ssoRequest.getQueryString());
                    }
                }

                if (listener != null) {
                    listener.onLoginResultWithLoginId(errorCode, channelData, param.getLoginID());
                }
            }

            // Transport errors also carry the login id.
            @Override
            public void onError(ErrorCode errorCode) {
                if (listener != null) {
                    listener.onLoginResultWithLoginId(errorCode, null, param.getLoginID());
                }
            }

        }));
    }

    /**
     * Shared by the two public entry points and RsaKeyCallback; it is read when the key response
     * arrives, so the most recent call decides which follow-up is sent.
     */
    private LoginRequestType requestType;

    private enum LoginRequestType {
        REQUEST_AUTO_LOGIN, SERVER_SSO_LOGIN_ID_LIST
    }

    /**
     * Fetches the login ids and SSO tokens kept for this device. With no kid cached it first
     * fetches the RSA key, passing loginId as the third argument so RsaKeyCallback sends it on as
     * the request login id; otherwise it goes straight to sendEncryptedSsoToken.
     */
    public void requestSsoLoginIdList(String loginId, boolean serverAutoLogin) {
        // Set before the key check so RsaKeyCallback picks sendEncryptedSsoToken as the follow-up.
        requestType = LoginRequestType.SERVER_SSO_LOGIN_ID_LIST;

        String rsaId = prefs.getDecrypted("PREF_RSA_KID", "");
        // An empty or missing kid, read with "" as the default, counts as no key cached.
        if ("".equals(rsaId)) {
            fetchRsaKeys(oidcParam, null, loginId, serverAutoLogin, false);
            return;
        }
        sendEncryptedSsoToken(oidcParam, loginId, serverAutoLogin);
    }

    /**
     * Key fetch for auto login: requestLoginId fills the second argument, the third is null, and
     * keepLogin carries the server auto-login flag.
     */
    private void fetchRsaKeysForLogin(HashMap<String, String> oidcParam, String requestLoginId, boolean keepLogin) {
        fetchRsaKeys(oidcParam, requestLoginId, null, false, keepLogin);
    }

    /**
     * Validates a base request and posts it to the key endpoint; the login ids and flags are not
     * sent but are carried in RsaKeyCallback for the follow-up.
     */
    private void fetchRsaKeys(final HashMap<String, String> oidcParam,
                              final String requestLoginId, final String requestLoginId2,
                              final boolean autoLogin, final boolean keepLogin) {
        SSORequest rsaKeyRequest = createSsoRequest(oidcParam);
        // An invalid request reports COMMON_ERROR_INVAILD_PARAM through onLoginResult, and nothing
        // is sent.
        if (SsoRequestValidator.validateRequest(rsaKeyRequest, "2003")) {
            HttpRequester requester = new HttpRequester(context);
            requester.setShowLoading(false);
            requester.addParams(rsaKeyRequest.getJsonString());
            // Worked trace: requestAutoLogin("a", true) passes ("a", null, false, true), so the
            // callback holds loginId "a" and keepLogin true and later calls
            // requestAutoLoginWithToken(oidcParam, "a", true); requestSsoLoginIdList("b", true)
            // passes (null, "b", true, false) and ends in sendEncryptedSsoToken(oidcParam, "b",
            // true).
            requester.sendAsync("/auth/api/v1/keys.do",
                    SendType.SEND_TYPE_JSON, new ResultHandler(new RsaKeyCallback(oidcParam, requestLoginId, requestLoginId2, autoLogin, keepLogin, rsaKeyRequest.getQueryString())));
        } else {
            if (listener != null) {
                listener.onLoginResult(COMMON_ERROR_INVAILD_PARAM, null);
            }
        }
    }

    /**
     * Logs in with a token already stored for loginId; with no kid cached the RSA key is fetched
     * first, and the login follows from RsaKeyCallback.
     */
    public void requestAutoLogin(String loginId, boolean serverAutoLogin) {
        requestType = LoginRequestType.REQUEST_AUTO_LOGIN;

        String rsaId = prefs.getDecrypted("PREF_RSA_KID","");

        if ("".equals(rsaId)){
            fetchRsaKeysForLogin(oidcParam, loginId, serverAutoLogin);
            return;
        }

        requestAutoLoginWithToken(oidcParam, loginId, serverAutoLogin);
    }

    /**
     * Exactly one source is read: migrated installs use the stored access token, others the
     * SSOToken stored under the login id and auto-login flag. A missing one reports
     * COMMON_ERROR_NO_TOKENS without any network call. Whichever was found is AES-encrypted, the
     * key is RSA-encrypted, and the request goes out with service type "42" after validation.
     */
    private void requestAutoLoginWithToken(HashMap<String, String> oidcParam, String requestLoginId, boolean serverAutoLogin) {
        SSOToken token = null;
        String accessToken = null;
        String encodedSsoToken;
        String encodedAccessToken;
        String encodedSessionKey;
        AesCrypto encryptor;

        // The same migration check decides how requestFidoLogin stores its result.
        if (SsoRequestValidator.isMigrated(context)) {
             accessToken = SSOInterface.getDBHandler(context).getAccessToken(requestLoginId);
            if (TextUtils.isEmpty(accessToken)) {
                notifyListener(COMMON_ERROR_NO_TOKENS, null);
                return;
            }
        } else {
             token = SSOInterface.getDBHandler(context).getToken(requestLoginId, serverAutoLogin);
            if (token == null) {
                notifyListener(COMMON_ERROR_NO_TOKENS, null);
                return;
            }
        }

        try {
            encryptor = new AesCrypto(null);
            PublicKey key = RsaUtil.buildPublicKey(prefs.getDecrypted("PREF_RSA_MODULUS", ""), prefs.getDecrypted("PREF_RSA_EXPONENT", ""));
            // Only one of these two ends up non-null, matching the branch taken above.
            encodedSsoToken = token != null ? encryptor.encryptString(token.getSSOToken()) : null;
            encodedAccessToken = TextUtils.isEmpty(accessToken) ? null : encryptor.encryptString(accessToken);
            encodedSessionKey = RsaUtil.encryptRsa(encryptor.getKeyString(), key);
        } catch (Exception e) {
            SsoLog.error(e.getMessage());
            notifyListener(applyError(COMMON_ERROR_ENCRYPT_FAIL, e, null, null), null);
            return;
        }

        String rawSessionKey = encryptor.getKeyString();
        SSORequest loginRequest = createSsoRequest(oidcParam);
        loginRequest.getBodyData().setServiceType("42");
        // A non-empty encodedSsoToken means token was found above, so reading its session id here
        // is covered.
        if (!TextUtils.isEmpty(encodedSsoToken)) {
            loginRequest.getBodyData().setSSOToken(encodedSsoToken);
            loginRequest.getBodyData().setSSOSessionID(token.getSessionID());
        }
        if (!TextUtils.isEmpty(encodedAccessToken)) {
            loginRequest.getBodyData().setAccessToken(encodedAccessToken);
        }
        loginRequest.getBodyData().setSessionKey(encodedSessionKey);
        loginRequest.getBodyData().setKID(prefs.getDecrypted("PREF_RSA_KID", null));
        // Sent as "Y" or "N" from serverAutoLogin, the same flag used to look up the token.
        loginRequest.getBodyData().setLocalAutoLoginYN(serverAutoLogin ? "Y" : "N");

        // Checked against the "42" rule after every field is set; failure reports
        // COMMON_ERROR_INVAILD_PARAM and nothing is sent.
        if (!SsoRequestValidator.validateRequest(loginRequest, "42")) {
            notifyListener(COMMON_ERROR_INVAILD_PARAM, null);
            return;
        }
        HttpRequester requester = new HttpRequester(context);
        requester.addParams(loginRequest.getJsonString());
        // LoginCallback gets the raw key to decrypt the returned access token, plus the login id
        // and flag used for token deletion on primary error codes.
        requester.sendAsync("/sso/api/v1/ssologin.do",
                SendType.SEND_TYPE_JSON, new ResultHandler(new LoginCallback(rawSessionKey, requestLoginId, serverAutoLogin, loginRequest.getQueryString())));
    }

    /**
     * Base request for the key fetch, token list and auto-login calls; each call builds a new
     * object, so callers can set body fields without affecting other requests.
     */
    private SSORequest createSsoRequest(HashMap<String, String> oidcParam) {
        SSORequest request = new SSORequest();
        request.setOidc(oidcParam);
        request.setClientType("ANDROID");
        // The imei field gets DeviceUtils.getPlaceholder's value.
        request.getDeviceInfo().setImei(DeviceUtils.getPlaceholder(context));
        request.getDeviceInfo().setDeviceId(DeviceUtils.getDeviceId(context, true));
        request.getDeviceInfo().setAppName(appName);
        request.getBodyData().setUseType("API");
        return request;
    }

    /**
     * Used by the FIDO, unified-token, webview login and code paths. A null oidcParam or param
     * records both values in the error message and throws COMMON_ERROR_INVAILD_PARAM; otherwise
     * the device id, device name, kid and encoded session key join param in one SSORequestBuilder
     * chain.
     */
    @SneakyThrows
    private SSORequest buildSsoRequest(final Context context, final HashMap<String, String> oidcParam,
                                       final LoginWithWebviewParam param, final String appName, final String encodedSessionKey, final String kid) {
        if (oidcParam == null || param == null) {
            ErrorCode error = applyError(COMMON_ERROR_INVAILD_PARAM, new Exception("oidcParam:" + oidcParam + ", loginWithWebviewParam:" + param), null, null);
            throw new SsoException(error);
        }

        String strDeviceId = DeviceUtils.getDeviceId(context, true);
        String deviceName = DeviceUtils.getUrlEncodedDeviceName(context);
        String imei = DeviceUtils.getPlaceholder(context);
        // deviceName comes from DeviceUtils already URL-encoded.
        return new SSORequestBuilder(oidcParam, imei, strDeviceId, appName, param)
                .serviceType()
                .deviceName(deviceName)
                .kid(kid)
                .sessionKey(encodedSessionKey)
                .setCode()
                .setAccessToken()
                .addCodeVerifier()
                .setSessionId()
                .setSsoToken()
                .channelId()
                .unifiedDeviceId()
                .oidcCode()
                .build();
    }

    /**
     * Handles the login id list reply. Success and server-error replies go to
     * onSsoLoginIdListResult; empty bodies, parse failures and decryption failures are thrown as
     * SsoException, caught at the end and reported through onLoginResult with no channelData.
     */
    private class TokenListCallback extends SsoCallback {
        /**
         * Raw AES key from sendEncryptedSsoToken, used to decrypt each returned token.
         */
        private String sessionKey;

        public TokenListCallback(String rawSessionKey, boolean serverAutoLogin, String reqQueryString) {
            sessionKey = rawSessionKey;
            queryString = reqQueryString;
        }

        private String queryString;

        @Override
        public void onResult(String result, String resultString) {
            ErrorCode errorCode = null;
            if ("OK".equals(result)) {
                try {
                    if (!TextUtils.isEmpty(resultString)) {
                        SSOExtendedResponse response = null;

                        try {
                            response = JsonUtil.fromJson2(resultString, SSOExtendedResponse.class);
                        } catch (Exception e) {
                            SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
                            throw new SsoException(COMMON_ERROR_JSON_PARSE, e, "/sso/api/v1/ssotoken.do", null, queryString);
                        }

                        if (response == null) {
                            SsoLog.errorWithTag(SsoLog.getTag(), "SSOResponse is null");
                            throw new SsoException(COMMON_ERROR_JSON_PARSE, new Exception("SSOResponse is null."), "/sso/api/v1/ssotoken.do", null, queryString);
                        }
                        HashMap<String, Object> channelData = new HashMap<String, Object>();
                        List<SSOToken> loginIdList = null;

                        // A server error code yields COMMON_ERROR_SERVER_RESULT_ERROR with a null
                        // loginIdList and the code in channelData.
                        if (response.getErrorCode() != null && !"".equals(response.getErrorCode())) {
                            errorCode = COMMON_ERROR_SERVER_RESULT_ERROR;
                            channelData.put("error", response.getErrorCode());
                            channelData.put("error_description", response.getErrorDescription());
                        } else {
                            List<SSOExtendedResponse.SSOTokenSet> responseLoginIdList = null;
                            // The token set list is serialized back to JSON and parsed as an
                            // SSOTokenSet array to get typed entries.
                            responseLoginIdList = JsonUtil.fromJsonArray(JsonUtil.toJson2(response.getSsoTokenSetList()), SSOExtendedResponse.SSOTokenSet[].class);
                            errorCode = COMMON_SUCCESS;

                            // A null list still reports success, with an empty list both in
                            // channelData and as the argument.
                            if (responseLoginIdList != null) {
                                loginIdList = new ArrayList<SSOToken>();

                                try {
                                    // One AES instance built from the raw session key decrypts
                                    // every entry.
                                    AesCrypto encryptor = new AesCrypto(sessionKey);

                                    for (int idx = 0; idx < responseLoginIdList.size(); idx++) {
                                        SSOExtendedResponse.SSOTokenSet set = responseLoginIdList.get(idx);
                                        String rawSsoToken = encryptor.decrypt(set.getSSOToken());
                                        SSOToken token = new SSOToken();
                                        token.setSSOToken(rawSsoToken);
                                        token.setLoginID(set.getSSOLoginID());
                                        token.setSessionID(set.getSSOSessionID());
                                        token.setRealYN(set.getSSORealYN());
                                        token.setCreateDate(set.getCreateDate());
                                        loginIdList.add(token);
                                    }
                                } catch (Exception e) {
                                    // One failing entry abandons the whole list: with three
                                    // entries and the second failing, the listener gets only
                                    // onLoginResult with COMMON_ERROR_DECRYPT_FAIL.
                                    throw new SsoException(COMMON_ERROR_DECRYPT_FAIL, e, "/sso/api/v1/ssotoken.do", null, queryString);
                                }
                                SsoLog.debugWithTag(SsoLog.getTag(), "handleResponseData success");
                            } else {
                                loginIdList = new ArrayList<SSOToken>();
                            }
                            channelData.put("sso_login_id_list", loginIdList);
                        }
                        if (listener != null) {
                            listener.onSsoLoginIdListResult(errorCode, channelData, loginIdList);
                        }
                        // Returning here keeps the fallback notification below from firing after a
                        // delivered result.
                        return;
                    } else {
                        SsoLog.errorWithTag(SsoLog.getTag(), "response string is null");
                        throw new SsoException(COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("response string is null"), "/sso/api/v1/ssotoken.do", null, queryString);
                    }
                } catch (SsoException excp) {
                    errorCode = excp.getResult();
                }
            }
            // Reached on a non-"OK" result, with errorCode null, or after a caught SsoException.
            notifyListener(errorCode, null);
        }

        @Override
        public void onError(ErrorCode errorCode) {
            notifyListener(errorCode, null);
        }
    }

    /**
     * Stores a fetched RSA key, then sends the request that was waiting on it, chosen by
     * requestType.
     */
    private class RsaKeyCallback extends SsoCallback {
        private HashMap<String, String> oidcParam;
        /**
         * Holds the second fetchRsaKeys argument, the auto-login path's login id.
         */
        private String loginId;
        /**
         * Holds the third fetchRsaKeys argument, the login id list path's login id.
         */
        private String requestLoginId;
        /**
         * Used only by the login id list follow-up.
         */
        private boolean autoLogin;
        /**
         * Used only by the auto-login follow-up, as its serverAutoLogin.
         */
        private boolean keepLogin;
        private long startTime;


        public RsaKeyCallback(HashMap<String, String> oidcParam, String requestLoginId, String loginId, boolean autoLogin, boolean keepLogin, String reqQueryString) {
            this.oidcParam = oidcParam;
            this.loginId = requestLoginId;
            this.requestLoginId = loginId;
            this.autoLogin = autoLogin;
            this.keepLogin = keepLogin;
            this.startTime = System.currentTimeMillis();
            this.queryString = reqQueryString;
        }

        private String queryString;
        @Override
        public void onResult(String result, String resultString) {
            // Stays false for a non-"OK" result, a null response or a server error code.
            boolean success = false;
            ErrorCode errorCode = null;
            if ("OK".equals(result)) {
                try {
                    SSOResponse response = JsonUtil.fromJson2(resultString, SSOResponse.class);
                    if (response != null && (response.getErrorCode() == null || "".equals(response.getErrorCode()))) {
                        // All three key fields are overwritten before success is set; the stored
                        // kid is what later lets the entry points skip fetching.
                        prefs.putEncrypted("PREF_RSA_KID", response.getKid());
                        prefs.putEncrypted("PREF_RSA_MODULUS", response.getN());
                        prefs.putEncrypted("PREF_RSA_EXPONENT", response.getE());
                        success = true;
                    }
                } catch (Exception excp) {
                    // A parse or storage exception reports COMMON_ERROR_RSA_KEY_FAIL with its
                    // cause and sends nothing.
                    SsoLog.error(excp.getMessage());
                    errorCode = applyErrorDetail(COMMON_ERROR_RSA_KEY_FAIL, excp, null, null, queryString);
                    notifyListener(errorCode, null);
                    return;
                }
            }
            // The follow-up request is sent only after new key fields were stored. A non-OK
            // result, a null response or a server error code ends with COMMON_ERROR_RSA_KEY_FAIL.
            if (success) {
                SsoLog.debugWithTag(SsoLog.getTag(), "getRSAKey success");
                if (requestType == LoginRequestType.SERVER_SSO_LOGIN_ID_LIST) {
                    sendEncryptedSsoToken(oidcParam, requestLoginId, autoLogin);
                } else {
                    requestAutoLoginWithToken(oidcParam, loginId, keepLogin);
                }
            } else {
                notifyListener(applyErrorDetail(COMMON_ERROR_RSA_KEY_FAIL, null, null, null, queryString), null);
            }
        }

        @Override
        public void onError(ErrorCode errorCode) {
            SsoLog.debugWithTag(SsoLog.getTag(), "getRSAKey fail");
            SsoErrorResult result = errorCode.getErrorResult();
            // Transport errors are reported as COMMON_ERROR_RSA_KEY_FAIL, carrying over the cause
            // and message from the original SsoErrorResult.
            errorCode = applyErrorDetail(COMMON_ERROR_RSA_KEY_FAIL, result.getCause(), result.getErrorMessage(), null, queryString);
            notifyListener(errorCode, null);
        }
    }

    /**
     * Records failure details on the given constant and returns that same object, so the result
     * can go straight to notifyListener or SsoException.
     */
    private ErrorCode applyError(ErrorCode errorCode, Throwable cause, String apiUrl, String loginId) {
        errorCode.setFailureDetails(cause, apiUrl, loginId, null);
        return errorCode;
    }

    /**
     * Same as applyError, but also records the request's query string.
     */
    private ErrorCode applyErrorDetail(ErrorCode errorCode, Throwable cause, String apiUrl, String loginId, String reqQueryString) {
        errorCode.setFailureDetails(cause, apiUrl, loginId, reqQueryString);
        return errorCode;
    }

    /**
     * Sends to onLoginResult only; callbacks that need another listener method call it directly.
     */
    private void notifyListener(ErrorCode errorCode, HashMap<String, String> channelData) {
        if (listener != null) {
            listener.onLoginResult(errorCode, channelData);
        }
    }

    /**
     * Stores the access token only when the reply has both an access token and channelData's
     * "sso_login_id"; with either missing it returns without storing and without error. The token
     * is decrypted with the request's raw session key, and any decryption or save exception
     * becomes COMMON_ERROR_DECRYPT_FAIL.
     */
    @SneakyThrows
    private void saveAccessToken(SSOResponse response, String rawSessionKey) {
        SSOResponse.AccessTokenSet accessTokenSet = response.getAccessTokenSet();
        String loginId = null;
        String accessToken;
        if (accessTokenSet != null) {
            accessToken = accessTokenSet.getAccessToken();
        } else {
            accessToken = null;
        }
        HashMap<String, String> channelData = response.getChannelData();
        if (channelData != null) {
            loginId = channelData.get("sso_login_id");
        }
        if (!TextUtils.isEmpty(loginId) && !TextUtils.isEmpty(accessToken)) {
            try {
                String rawAccessToken = new AesCrypto(rawSessionKey).decrypt(accessToken);
                SSOInterface.getDBHandler(context).saveAccessToken(loginId, rawAccessToken);
                // Logs only whether the token reads back non-empty, not its value.
                SsoLog.debugWithTag(SsoLog.getTag(), "getAccessToken:" + !TextUtils.isEmpty(SSOInterface.getDBHandler(context).getAccessToken(loginId)));
            } catch (Exception e) {
                throw new SsoException(COMMON_ERROR_DECRYPT_FAIL);
            }
        }
    }

    /**
     * Handles the reply to requestAutoLoginWithToken.
     */
    private class LoginCallback extends SsoCallback {
        private String sessionKey;
        /**
         * Login id and flag used to look up the stored token; reused to delete it on a primary
         * error code.
         */
        private String loginId;
        private boolean autoLogin;
        private long startTime;

        public LoginCallback(String rawSessionKey, String requestLoginId, boolean serverAutoLogin, String reqQueryString) {
            sessionKey = rawSessionKey;
            loginId = requestLoginId;
            autoLogin = serverAutoLogin;
            startTime = System.currentTimeMillis();
            queryString = reqQueryString;
        }

        private String queryString;

        /**
         * Turns an empty body, a parse exception or a null parse result into SsoException with the
         * endpoint and login id, so onResult handles all three in one catch.
         */
        @SneakyThrows
        private SSOResponse parseResponse(String resultString) {
            if (TextUtils.isEmpty(resultString)) {
                SsoLog.errorWithTag(SsoLog.getTag(), "response string is null");
                throw new SsoException(COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("response string is null"), "/sso/api/v1/ssologin.do", loginId, queryString);
            }

            SSOResponse response = null;
            try {
                response = JsonUtil.fromJson2(resultString, SSOResponse.class);
            } catch (Exception e) {
                SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
                throw new SsoException(COMMON_ERROR_JSON_PARSE, e, "/sso/api/v1/ssologin.do", loginId, queryString);
            }

            if (response == null) {
                SsoLog.errorWithTag(SsoLog.getTag(), "SSOResponse is null");
                throw new SsoException(COMMON_ERROR_JSON_PARSE, new Exception("SSOResponse is null."), "/sso/api/v1/ssologin.do", loginId, queryString);
            }

            return response;
        }

        /**
         * A code listed in resultCodesPrimary deletes the SSO token stored under this login id and
         * auto-login flag. For non-auto-login tokens, a sync is started as well. Either way the
         * listener then gets COMMON_ERROR_SERVER_RESULT_ERROR.
         */
        private void handleResponse(SSOResponse response) {
            ErrorCode errorCode = null;
            HashMap<String, String> channelData = response.getChannelData();
            if (response.getErrorCode() != null && !"".equals(response.getErrorCode())) {
                for (String code : DefaultConstants.resultCodesPrimary) {
                    if (code.equals(response.getErrorCode())) {
                        SSOInterface.getDBHandler(context).deleteToken(loginId, autoLogin);
                        if (!autoLogin) {
                            // The sync argument array is passed as built here, with this login id.
                            SSOInterface.getServiceConnectionManager(context).StartSync(new Object[]{2, loginId});
                        }
                        break;
                    }
                }

                SsoLog.debugWithTag(SsoLog.getTag(), "handleResponseData fail:" + response.getErrorCode() + ", " + response.getErrorDescription());
                // After any deletion, the reply is reported with the server code and description
                // added to channelData, created when absent.
                errorCode = COMMON_ERROR_SERVER_RESULT_ERROR;
                if (channelData == null) {
                    channelData = new HashMap<String, String>();
                }
                channelData.put("error", response.getErrorCode());
                channelData.put("error_description", response.getErrorDescription());
            } else {
                SsoLog.debugWithTag(SsoLog.getTag(), "handleResponseData success");
                errorCode = COMMON_SUCCESS;
                try{
                // On success the access token is stored with no migration check; any exception
                // turns the result into COMMON_ERROR_UNKNOWN without a cause, yet channelData is
                // still delivered as received.
                saveAccessToken(response,sessionKey);
                } catch (Exception e) {
                    errorCode = applyErrorDetail(COMMON_ERROR_UNKNOWN, null, "/sso/api/v1/ssologin.do", loginId, queryString);
                }
                // The visible type is persisted whether or not storing succeeded.
                if (response.getVisibleType() != null) {
                    String visibleType = response.getVisibleType();
                    prefs.putEncrypted("PREF_VISIBLE_TYPE", visibleType);
                }
            }
            notifyListener(errorCode, channelData);
        }


        @Override
        public void onResult(String result, String resultString) {
            ErrorCode errorCode = null;
            if ("OK".equals(result)) {
                try {
                    SSOResponse response = parseResponse(resultString);
                    handleResponse(response);
                    // handleResponse notifies the listener itself, so returning avoids a second
                    // notification.
                    return;
                } catch (SsoException excp) {
                    errorCode = excp.getResult();
                }
            }
            notifyListener(errorCode, null);
        }

        @Override
        public void onError(ErrorCode errorCode) {
            notifyListener(errorCode, null);
        }
    }

    /**
     * Handles replies to requestSsoLogin and requestUnifiedTokenWithCode. Server error codes may
     * change param's service type and ask for a retry; success stores the access token, the
     * unified device id and data through BlockStoreHandler.
     */
    private class WebviewLoginCallback extends SsoCallback {
        private LoginWithWebviewParam param;
        private String sessionKey;

        public WebviewLoginCallback(LoginWithWebviewParam param, String rawSessionKey, String reqQueryString) {
            this.param = param;
            sessionKey = rawSessionKey;
            queryString = reqQueryString;
        }

        private String queryString;
        @Override
        public void onResult(String result, String resultString) {
            ErrorCode errorCode = null;
            HashMap<String, String> channelData = null;
            // A param carrying a code came from requestUnifiedTokenWithCode, so errors are
            // labelled with the unified token endpoint; otherwise with the login endpoint.
            String apiUrl = !TextUtils.isEmpty(param.getCode()) ? "/sso/api/v1/unifiedToken.do" : "/sso/api/v1/ssologin.do";
            if ("OK".equals(result)) {
                if(!TextUtils.isEmpty(resultString)) {
                    SSOResponse response = JsonUtil.fromJson2(resultString, SSOResponse.class);
                    if (response == null) {
                        errorCode = applyErrorDetail(COMMON_ERROR_JSON_PARSE, new Exception("Response String isEmpty"), apiUrl, param.getLoginID(), queryString);
                    } else {
                        channelData = response.getChannelData();
                        if (response.getErrorCode() != null && !"".equals(response.getErrorCode())) {
                            String loginId = param.getLoginID();
                            String serviceType = param.getServiceType();
                            // A code in resultCodesSecondary maps service type 12 to 92 and 1B
                            // to 9B. Any other type is retried unchanged.
                            for (final String code : DefaultConstants.resultCodesSecondary) {
                                if (code.equals(response.getErrorCode())) {
                                    // Example: service type "1B" with a secondary code becomes
                                    // "9B" before onRetryRequired, and onLoginResult is not
                                    // called.
                                    if ("12".equals(serviceType)) {
                                        param.setServiceType("92");
                                    } else if ("1B".equals(serviceType)) {
                                        param.setServiceType("9B");
                                    }
                                    if (listener != null) {
                                        listener.onRetryRequired(param, code);
                                    }
                                    return;
                                }
                            }

                            // A code in resultCodesPrimary always removes the login id and the
                            // Block Store data. Service types 81, 82, 87 and 1B then fall through
                            // to a server error. Any other type is retried, with 12 becoming 90.
                            for (final String code : DefaultConstants.resultCodesPrimary) {
                                if (code.equals(response.getErrorCode())) {
                                    // Worked case: with service type "82" the login id's access
                                    // token and the BlockStoreHandler data are removed, then the
                                    // loop breaks and the reply is reported as a server error.
                                    SSOInterface.getDBHandler(context).deleteAccessToken(loginId);
                                    BlockStoreHandler.clearTidSdkData(context);
                                    if (!"81".equals(serviceType) && !"82".equals(serviceType) && !"87".equals(serviceType)
                                            && !"1B".equals(serviceType)) {
                                        if ("87".equals(serviceType)) {
                                            param.setServiceType("85");
                                        }
                                        if ("12".equals(serviceType) || "1B".equals(serviceType)) {
                                            param.setServiceType("90");
                                        }
                                        if (listener != null) {
                                            listener.onRetryRequired(param, code);
                                        }
                                        return;
                                    }
                                    break;
                                }
                            }

                            // Also reached for codes in neither list, with no stored data removed.
                            errorCode = COMMON_ERROR_SERVER_RESULT_ERROR;
                            if (channelData == null) {
                                channelData = new HashMap<String, String>();
                            }
                            channelData.put("error", response.getErrorCode());
                            channelData.put("error_description", response.getErrorDescription());
                        } else if (channelData == null) {
                            // No error code and no channelData.
                            errorCode = applyErrorDetail(COMMON_ERROR_RESULT_NON_STANDARD, new Exception("channelData is null"), apiUrl, param.getLoginID(), queryString);
                        } else {
                            String unifiedDeviceId = response.getUnifiedDeviceId();
                            errorCode = COMMON_SUCCESS;

                            try {
                                saveAccessToken(response,sessionKey);

                                String loginId = channelData.get("sso_login_id");
                                String deviceId = null;
                                // A unified device id in the reply is decrypted with the request's
                                // raw key and saved; without one, the previously saved id is read
                                // and passed to BlockStoreHandler instead.
                                if (!TextUtils.isEmpty(unifiedDeviceId)) {
                                    AesCrypto encryptor = new AesCrypto(sessionKey);
                                    unifiedDeviceId = encryptor.decrypt(unifiedDeviceId);
                                    SSOInterface.getDBHandler(context).saveUnifiedDeviceId(unifiedDeviceId);
                                    deviceId = unifiedDeviceId;
                                } else {
                                    deviceId = SSOInterface.getDBHandler(context).getUnifiedDeviceId();
                                }
                                BlockStoreHandler.putSdkData(context, deviceId, loginId);
                                // For service type "93" the stored SSO token for this login id is
                                // deleted after success; the flag comes from channelData's
                                // "local_auto_login_yn" compared ignoring case, so "y" also
                                // selects the auto-login token.
                                if ("93".equals(param.getServiceType())) {
                                    boolean autoLogin = "Y".equalsIgnoreCase(channelData.get("local_auto_login_yn"));
                                    SSOInterface.getDBHandler(context).deleteToken(loginId, autoLogin);
                                    SsoLog.debugWithTag(SsoLog.getTag(), "webView 토큰 삭제 : loginId:" + loginId + ", local_auto_login_yn:" + autoLogin);
                                }
                            } catch (SsoException excp) {
                                // A failure in any step above keeps the result from being success
                                // and skips the steps after it; channelData is still delivered.
                                errorCode = applyErrorDetail(excp.getResult(), excp, apiUrl, param.getLoginID(), queryString);
                            } catch (Exception e) {
                                errorCode = applyErrorDetail(COMMON_ERROR_UNKNOWN, e, apiUrl, param.getLoginID(), queryString);
                            }


                            // Stripped whether or not storing succeeded.
                            channelData.remove("access_token");
                            if (response.getVisibleType() != null) {
                                PrefsStore pref = new PrefsStore(context);
                                String visibleType = response.getVisibleType();
                                pref.putEncrypted("PREF_VISIBLE_TYPE", visibleType);
                            }
                        }
                    }
                } else {
                    // An "OK" result with an empty body, reported with no cause.
                    errorCode = applyErrorDetail(COMMON_ERROR_RESULT_TYPE_ERROR, null, apiUrl, param.getLoginID(), queryString);
                }
            }

            if (listener != null) {
                listener.onLoginResult(errorCode, channelData);
            }
        }

        @Override
        public void onError(ErrorCode errorCode) {
            if (listener != null) {
                listener.onLoginResult(errorCode, null);
            }
        }
    }

    /**
     * Stores a full SSO token set for non-migrated installs, with the token decrypted by the raw
     * session key. A missing token set also ends as COMMON_ERROR_DECRYPT_FAIL, because its first
     * read is inside the try.
     */
    @SneakyThrows
    private void storeSsoTokens(SSOResponse response, String rawSessionKey){
        String accessToken;
        try {
            AesCrypto encryptor = new AesCrypto(rawSessionKey);
            accessToken = encryptor.decrypt(response.getSSOTokenSet().getSSOToken());
        } catch (Exception e) {
            throw new SsoException(COMMON_ERROR_DECRYPT_FAIL);
        }

        String _loginId = response.getSSOTokenSet().getSSOLoginID();
        String _sessionId = response.getSSOTokenSet().getSSOSessionID();
        String _realYn = response.getSSOTokenSet().getSSORealYN();
        // Falls back to the token set's other create date field when the SSO one is null.
        String createDate = response.getSSOTokenSet().getSSOCreateDate();
        if (createDate == null) {
            createDate = response.getSSOTokenSet().getCreateDate();
        }
        String refreshYn = response.getSSOTokenSet().getSSORefreshYN();
        if (refreshYn == null) {
            // refresh token 이 없으면 default 가 Y
            refreshYn = "Y";
        }
        String ssoMdnId = DeviceUtils.trimOrEmpty(response.getSSOTokenSet().getSsoMdnId());
        String emailVerifiedYn = DeviceUtils.trimOrEmpty(response.getSSOTokenSet().getEmailVerifiedYn());
        String mdnVerifiedYn = DeviceUtils.trimOrEmpty(response.getSSOTokenSet().getMdnVerifiedYn());
        // Only an explicit "N", in any case, turns refresh off. Example: refresh "N" with local
        // auto-login "N" stores nothing and raises no error; refresh missing with local auto-login
        // "N" still stores.
        boolean isRefreshNeeded = !"N".equalsIgnoreCase(refreshYn);
        boolean autoLogin = "Y".equalsIgnoreCase(response.getSSOTokenSet().getLocalAutoLoginYN());
        if (accessToken != null && (isRefreshNeeded || autoLogin)) {
            // When storing, all four fields are required; any null throws
            // COMMON_ERROR_RESULT_NON_STANDARD.
            if (_loginId == null || _sessionId == null || _realYn == null || createDate == null) {
                throw new SsoException(COMMON_ERROR_RESULT_NON_STANDARD);
            }

            long createTime;
            try {
                // An unparsable date is logged and replaced by the current time rather than
                // failing the store.
                createTime = DeviceUtils.parseDate("yyyyMMddHHmmss", createDate);
            } catch (ParseException e) {
                SsoLog.error(e.getMessage());
                createTime = System.currentTimeMillis();
            }
            SSOInterface.getDBHandler(context).saveToken(_loginId, _sessionId, accessToken, _realYn, createTime, autoLogin, ssoMdnId, emailVerifiedYn, mdnVerifiedYn);
        }
    }

    /**
     * Logs in with the access token stored for param's login id, through WebviewLoginCallback. An
     * empty token throws COMMON_ERROR_NO_TOKENS; setup failures throw COMMON_ERROR_ENCRYPT_FAIL
     * with the endpoint recorded.
     */
    @SneakyThrows
    void requestSsoLogin(final LoginWithWebviewParam param) {
        // Read by login id from the DB handler, with no migration check.
        String ssoToken = SSOInterface.getDBHandler(context).getAccessToken(param.getLoginID());

        if (TextUtils.isEmpty(ssoToken)) {
            throw new SsoException(COMMON_ERROR_NO_TOKENS);
        }

        final String kid = prefs.getDecrypted("PREF_RSA_KID", null);
        String rawSessionKey;
        String encodedSessionKey;
        String encodedSsoToken;
        try {
            AesCrypto encryptor = new AesCrypto(null);
            String modulus = prefs.getDecrypted("PREF_RSA_MODULUS", "");
            String exponent = prefs.getDecrypted("PREF_RSA_EXPONENT", "");
            PublicKey publicKey = RsaUtil.buildPublicKey(modulus, exponent);

            rawSessionKey = encryptor.getKeyString();
            encodedSessionKey = Uri.encode(RsaUtil.encryptRsa(rawSessionKey, publicKey));
            encodedSsoToken = encryptor.encryptString(ssoToken);
        } catch (Exception excp) {
            throw new SsoException(COMMON_ERROR_ENCRYPT_FAIL, excp, "/sso/api/v1/ssologin.do", null,null);
        }

        // param is changed in place, so a retry through onRetryRequired carries this ciphertext.
        param.setAccessToken(encodedSsoToken);
        // Throws COMMON_ERROR_INVAILD_PARAM when oidcParam is null.
        final SSOBaseModel loginRequest = buildSsoRequest(context, oidcParam, param, appName, encodedSessionKey, kid);

        HttpRequester requester = new HttpRequester(context);
        requester.addParams(loginRequest.getJsonString());
        requester.sendAsync("/sso/api/v1/ssologin.do", SendType.SEND_TYPE_JSON, new ResultHandler(new WebviewLoginCallback(param, rawSessionKey, loginRequest.getQueryString())));
    }


    /**
     * Exchanges a code for a unified token: the code is AES-encrypted, the verifier is set as
     * given, and both are written into param before the request is built. Setup failures throw
     * COMMON_ERROR_DECRYPT_FAIL with no endpoint recorded.
     */
    @SneakyThrows
    void requestUnifiedTokenWithCode(String code, LoginWithWebviewParam param, String codeVerifier) {
        final String kid = prefs.getDecrypted("PREF_RSA_KID", null);
        String rawSessionKey;
        String encodedSessionKey;
        String encodedCode;
        try {
            AesCrypto encryptor = new AesCrypto(null);
            String modulus = prefs.getDecrypted("PREF_RSA_MODULUS", "");
            String exponent = prefs.getDecrypted("PREF_RSA_EXPONENT", "");
            PublicKey publicKey = RsaUtil.buildPublicKey(modulus, exponent);

            rawSessionKey = encryptor.getKeyString();
            encodedSessionKey = Uri.encode(RsaUtil.encryptRsa(encryptor.getKeyString(), publicKey));
            encodedCode = encryptor.encryptString(code);
        } catch (Exception excp) {
            throw new SsoException(COMMON_ERROR_DECRYPT_FAIL, excp, null,null,null);
        }

        // Setting the code also makes WebviewLoginCallback label errors with the unified token
        // endpoint.
        param.setCode(encodedCode);
        param.setCodeVerifier(codeVerifier);
        final SSOBaseModel tokenRequest = buildSsoRequest(context, oidcParam, param, appName, encodedSessionKey, kid);
        HttpRequester requester = new HttpRequester(context);
        requester.addParams(tokenRequest.getJsonString());
        requester.sendAsync("/sso/api/v1/unifiedToken.do", SendType.SEND_TYPE_JSON, new ResultHandler(new WebviewLoginCallback(param, rawSessionKey, tokenRequest.getQueryString())));
    }

}

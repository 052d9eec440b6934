package tid.sktelecom.ssolib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback2.HttpRequester;
import app.callback2.ResultHandler;
import app.callback2.SsoCallback;
import app.callback2.SyncHttpClient;
import app.prefs.PrefsStore;
import app.prefs.SsoTokenStore;
import app.security.DeviceUtils;
import app.security.JsonUtil;
import app.security.SsoLog;
import appinfo.AppInfoUtil;

import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.model.HttpSyncResponse;
import tid.sktelecom.ssolib.model.LoginWithUserIdParam;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOResponse;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.model.SelectUserIdParam;
import tid.sktelecom.ssolib.service.SyncDelegate;

/**
 * The sign-in library's front door. It holds the state shared by one running flow (context,
 * result, result data, pending request and screen callback), the token database, the RSA-key step
 * that starts every server call, and the entry points: login, password re-auth, login with a
 * stored token, logout and token validation. Results reach the caller's ResultCallback on the
 * main thread as a map whose "error" is "0" on success.
 */
public class SSOInterface {
    public static Context context;
    public static ErrorCode lastResult = ErrorCode.COMMON_SUCCESS;
    public static HashMap<String, String> resultParams;
    public static HttpRequester pendingRequest;
    public static ResponseCallback pendingCallback;
    public static String clientId;
    public static String appName;
    public static boolean isChannelLogin;
    public static boolean isRealName;

    static final String PATH_KEYS = "/auth/api/v1/keys.do";
    static final String PATH_AUTHORIZE = "/auth/authorize.do";

    private static SsoTokenStore dbHandler;
    private static Context dbContext;
    private static ServiceConnectionManager serviceConnectionManager;
    /** Action of the Custom Tabs service a login in the in-app browser looks for. */
    private static String customTabsAction = AppInfoUtil.ACTION_CUSTOM_TABS_CONNECTION;

    /** The caller's result: a map with "error" ("0" = success) and the channel data. */
    public interface ResultCallback {
        void onResult(HashMap<String, String> result);
    }

    /**
     * Reply of one step (key fetch, login screen, server call). onResponse and onResponse2 are the
     * same call under two names: an implementer overrides one, the other forwards to it.
     */
    public interface ResponseCallback {
        default void onResponse(String result, String response) {
            onResponse2(result, response);
        }

        default void onResponse2(String result, String response) {
            onResponse(result, response);
        }

        void onError(ErrorCode error);
    }

    // ---------------------------------------------------------------- shared state

    public static Context getContext() {
        return context;
    }

    /** The token database of the application the context belongs to. */
    public static synchronized SsoTokenStore getDBHandler(Context ctx) {
        Context c = ctx != null ? ctx : context;
        Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (dbHandler == null || dbContext != app) {
            dbHandler = new SsoTokenStore(app);
            dbContext = app;
            serviceConnectionManager = null;
        }
        return dbHandler;
    }

    public static synchronized ServiceConnectionManager getServiceConnectionManager(Context ctx) {
        getDBHandler(ctx);
        if (serviceConnectionManager == null) {
            serviceConnectionManager = new ServiceConnectionManager(ctx, new SyncDelegate() {
                @Override
                public void syncStatus(int syncType, boolean status, String[] values) {
                    SsoLog.debug("sync type=" + syncType + ", status=" + status);
                }
            });
            // the partner apps to sync with come from the (native) partner list
            serviceConnectionManager.loadPackageName();
        }
        return serviceConnectionManager;
    }

    public static String getAppPackageName() {
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        }
        return context != null ? context.getPackageName() : null;
    }

    /** An app outside the partner list gets no shared device id and syncs nothing. */
    public static boolean isThirdPartyApp() {
        if (context == null) {
            return true;
        }
        String list = JNIModule.getPackageList();
        if (TextUtils.isEmpty(list)) {
            return true;
        }
        for (String name : list.split("\\|")) {
            if (context.getPackageName().equals(name.trim())) {
                return false;
            }
        }
        return true;
    }

    static ErrorCode buildError(ErrorCode code, Throwable cause, String apiUrl, String loginId) {
        code.setFailureDetails(cause, apiUrl, loginId, null);
        return code;
    }

    static ErrorCode buildErrorWithParams(ErrorCode code, Throwable cause, String apiUrl, String loginId, String queryString) {
        code.setFailureDetails(cause, apiUrl, loginId, queryString);
        return code;
    }

    /**
     * Ends the running flow: "error" is the result's code (a server error keeps the server's code
     * and description from resultParams), then every entry of resultParams.
     */
    public static void finishAndSendResult(final ResultCallback callback) {
        final HashMap<String, String> result = new HashMap<String, String>();
        ErrorCode code = lastResult != null ? lastResult : ErrorCode.COMMON_ERROR_UNKNOWN;
        result.put("error", code.getErrorCode());
        if (code != ErrorCode.COMMON_SUCCESS) {
            result.put("error_description", code.getErrorDescription());
        }
        if (resultParams != null) {
            for (Map.Entry<String, String> e : resultParams.entrySet()) {
                if (e.getValue() != null) {
                    result.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        resultParams = null;
        pendingCallback = null;
        deliver(callback, result);
    }

    /** Result of a logout started from the account screen: just its code. */
    static void sendLogoutResult(Context ctx, ResultCallback callback, ErrorCode code) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("error", (code != null ? code : ErrorCode.COMMON_ERROR_UNKNOWN).getErrorCode());
        deliver(callback, result);
    }

    private static void deliver(final ResultCallback callback, final HashMap<String, String> result) {
        if (callback == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    static void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.requestStop();
            pendingRequest = null;
        }
    }

    private static void begin(Context ctx, HashMap<String, String> params) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        lastResult = ErrorCode.COMMON_SUCCESS;
        resultParams = null;
        if (params != null && params.get("client_id") != null) {
            clientId = params.get("client_id");
        }
        if (appName == null) {
            appName = context.getPackageName();
        }
    }

    private static SSORequest newRequest(HashMap<String, String> oidc) {
        SSORequest request = new SSORequest();
        request.setClientType("ANDROID");
        request.setOidc(oidc);
        request.getBodyData().setUseType("API");
        return request;
    }

    // ---------------------------------------------------------------- RSA-key step

    /**
     * Fetches the server's RSA key (keys.do), stores kid/n/e encrypted, then answers the step
     * callback with "OK" (or "FAIL" when the reply holds no key).
     */
    static void requestRsaKeys(final ResponseCallback next) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                SSORequest request = newRequest(null);
                request.getDeviceInfo().setImei(DeviceUtils.getPlaceholder(context));
                request.getDeviceInfo().setDeviceId(DeviceUtils.getDeviceId(context, true));
                request.getDeviceInfo().setAppName(getAppPackageName());
                HttpRequester requester = new HttpRequester(context);
                requester.addParams(request.getJsonString());
                requester.sendAsync(PATH_KEYS, HttpRequester.SendType.SEND_TYPE_JSON, new ResultHandler(new SsoCallback() {
                    @Override
                    public void onResult(String jobId, String result) {
                        next.onResponse2(storeRsaKey(result) ? "OK" : "FAIL", null);
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        next.onError(error);
                    }
                }));
            }
        });
    }

    private static boolean storeRsaKey(String reply) {
        SSOResponse response = JsonUtil.fromJson2(reply, SSOResponse.class);
        if (response == null || !TextUtils.isEmpty(response.getErrorCode())
                || TextUtils.isEmpty(response.getKid()) || TextUtils.isEmpty(response.getN())
                || TextUtils.isEmpty(response.getE())) {
            return false;
        }
        PrefsStore prefs = new PrefsStore(context);
        prefs.putEncrypted("PREF_RSA_KID", response.getKid());
        prefs.putEncrypted("PREF_RSA_MODULUS", response.getN());
        prefs.putEncrypted("PREF_RSA_EXPONENT", response.getE());
        return true;
    }

    /** The key step, blocking (for calls made off the main thread, e.g. from a binder call). */
    public static ErrorCode requestRsaKeysSync(SSORequest request) {
        request.setClientType("ANDROID");
        request.getBodyData().setUseType("API");
        request.getDeviceInfo().setImei(DeviceUtils.getPlaceholder(context));
        request.getDeviceInfo().setDeviceId(DeviceUtils.getDeviceId(context, true));
        request.getDeviceInfo().setAppName(getAppPackageName());
        SyncHttpClient client = new SyncHttpClient(context);
        client.setUrl(PATH_KEYS);
        client.setParams(request.getJsonString());
        HttpSyncResponse response = client.send();
        if (response == null || response.getResult() == null) {
            return ErrorCode.COMMON_ERROR_NETWORK_ERROR_SYNC;
        }
        return storeRsaKey(response.getResult()) ? ErrorCode.COMMON_SUCCESS : ErrorCode.COMMON_ERROR_RSA_KEY_FAIL;
    }

    // ---------------------------------------------------------------- the login screen

    /** Opens the login page (SSOActivity, web layout) on path?query; its outcome goes to callback. */
    static ErrorCode showLoginPage(SSOInterface owner, SSORequest request, String path, HashMap params,
                                 ResponseCallback callback) {
        if (context == null) {
            return ErrorCode.COMMON_ERROR_NOT_INITAILIZE;
        }
        pendingCallback = callback;
        Intent intent = new Intent(context, SSOActivity.class);
        intent.putExtra("layout", 1);
        intent.putExtra("url", path);
        intent.putExtra("parameter", request.getQueryString());
        intent.putExtra("param", params);
        intent.putExtra("app_name", getAppPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return ErrorCode.COMMON_SUCCESS;
    }

    /** Opens the account picker (SSOActivity, account layout) over the stored tokens. */
    private void showAccountList(final HashMap<String, String> params, final ResultCallback callback) {
        pendingCallback = new ResponseCallback() {
            @Override
            public void onResponse2(String result, String response) {
                if ("SELECTID".equals(result)) {
                    SelectUserIdParam param = new SelectUserIdParam();
                    param.setResultCode(result);
                    param.setLoginID(response);
                    selectUserIdLogin(params, param, callback);
                } else if ("NEWID".equals(result) || "ID_PW_LOGIN".equals(result) || "NO TOKENS".equals(result)) {
                    LoginWithWebviewParam param = new LoginWithWebviewParam();
                    param.setServiceType("10");
                    openLoginPage(params, param, callback);
                } else if ("CHANNEL_ID_LOGIN".equals(result)) {
                    lastResult = ErrorCode.COMMON_ERROR_CHANNEL_ID_LOGIN;
                    finishAndSendResult(callback);
                } else {
                    lastResult = ErrorCode.COMMON_ERROR_USER_CANCEL;
                    finishAndSendResult(callback);
                }
            }

            @Override
            public void onError(ErrorCode error) {
                lastResult = error;
                finishAndSendResult(callback);
            }
        };
        Intent intent = new Intent(context, SSOActivity.class);
        intent.putExtra("layout", 0);
        intent.putExtra("param", params);
        intent.putExtra("isRealName", isRealName);
        intent.putExtra("isChannelLogin", isChannelLogin);
        intent.putExtra("visibleType", new PrefsStore(context).getDecrypted("PREF_VISIBLE_TYPE", ""));
        intent.putExtra("app_name", getAppPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Stored sessions as "loginId:sessionId" lines joined by '|', sent (encrypted) as sso_sessions. */
    String getTokenInfoString() {
        StringBuilder sb = new StringBuilder();
        for (SSOToken token : getDBHandler(context).getTokens()) {
            if (sb.length() > 0) sb.append('|');
            sb.append(token.getLoginID()).append(':').append(token.getSessionID());
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- entry points

    /** Login for the app: the login page in the in-app web view (with the stored accounts offered). */
    public void loginForceInApp(Activity activity, HashMap<String, String> params, String customTabsAction,
                                ResultCallback callback) {
        begin(activity, params);
        if (!TextUtils.isEmpty(customTabsAction)) {
            SSOInterface.customTabsAction = customTabsAction;
        }
        LoginWithWebviewParam param = new LoginWithWebviewParam();
        param.setServiceType(getDBHandler(context).getTokenCount() > 0 ? "11" : "10");
        openLoginPage(params, param, callback);
    }

    /**
     * Password re-authentication of the account params["login_id"] on the login page. authMode is
     * the user-id service type to use ("30" by default, "31" to re-auth with the stored token).
     */
    public void authPassword(Activity activity, HashMap<String, String> params, String authMode,
                             ResultCallback callback) {
        begin(activity, params);
        String userId = params != null ? params.remove("login_id") : null;
        if (TextUtils.isEmpty(userId)) {
            lastResult = buildError(ErrorCode.COMMON_ERROR_INVAILD_PARAM, new Exception("login_id is empty"), null, null);
            finishAndSendResult(callback);
            return;
        }
        LoginWithWebviewParam param = new LoginWithWebviewParam();
        param.setServiceType("31".equals(authMode) ? "31" : "30");
        param.setLoginID(userId);
        param.setSsoLoginID(userId);
        openLoginPage(params, param, callback);
    }

    /** Login page flow: key step, then the authorize request (AuthorizeCallback) on the page. */
    ErrorCode requestWebviewLogin(HashMap<String, String> params, LoginWithWebviewParam param, ResultCallback callback) {
        if (context == null) {
            return ErrorCode.COMMON_ERROR_NOT_INITAILIZE;
        }
        if (params == null || param == null || TextUtils.isEmpty(param.getServiceType())) {
            return buildError(ErrorCode.COMMON_ERROR_INVAILD_PARAM, new Exception("params:" + params), null, null);
        }
        lastResult = ErrorCode.COMMON_SUCCESS;
        String loginId = !TextUtils.isEmpty(param.getSsoLoginID()) ? param.getSsoLoginID() : param.getLoginID();
        String userId = !TextUtils.isEmpty(param.getLoginID()) ? param.getLoginID() : param.getMergeLoginID();
        requestRsaKeys(new AuthorizeCallback(this, callback, param.getServiceType(), loginId, param.getLocalAutoLogin(),
                new PrefsStore(context), params, newRequest(params), isChannelLogin, isRealName, userId,
                param.getLinkChannelID(), param.getMultiAppLinkCode(), param, param.getDontNeedSessions(),
                param.getLinkChannelName(), param.getLinkIsRealName()));
        return ErrorCode.COMMON_SUCCESS;
    }

    /** The login page for param; when it can't be opened, the flow ends with that result. */
    private ErrorCode openLoginPage(HashMap<String, String> params, LoginWithWebviewParam param, ResultCallback callback) {
        lastResult = requestWebviewLogin(params, param, callback);
        if (lastResult != ErrorCode.COMMON_SUCCESS) {
            finishAndSendResult(callback);
        }
        return lastResult;
    }

    ErrorCode startWebviewLogin(HashMap<String, String> params, LoginWithWebviewParam param, ResultCallback callback) {
        return requestWebviewLogin(params, param, callback);
    }

    /**
     * Login in the in-app browser (custom tab) when one offers the Custom Tabs service, else on the
     * login page. Retry codes from the browser restart the page flow with the type they name.
     */
    ErrorCode loginByInApp(Context ctx, final HashMap<String, String> params, final LoginWithWebviewParam param,
                           final ResultCallback callback) {
        String browser = AppInfoUtil.getInAppPackageName(ctx);
        if (browser == null || !AppInfoUtil.ACTION_CUSTOM_TABS_CONNECTION.equals(customTabsAction)) {
            return openLoginPage(params, param, callback);
        }
        CustomTabAuthResultActivity.setAuthCallback(new CustomTabAuthResultActivity.AuthResultCallback() {
            @Override
            public void onAuthSucceeded(LoginWithWebviewParam retryParam) {
                if (retryParam.getSsoLoginID() == null) retryParam.setSsoLoginID(param.getSsoLoginID());
                openLoginPage(params, retryParam, callback);
            }

            @Override
            public void onAuthFailed(ErrorCode result, HashMap<String, String> resultMap) {
                lastResult = result;
                resultParams = resultMap;
                finishAndSendResult(callback);
            }
        });
        try {
            app.security.AesCrypto crypto = new app.security.AesCrypto(null);
            PrefsStore prefs = new PrefsStore(context);
            java.security.PublicKey key = app.security.RsaUtil.buildPublicKey(
                    prefs.getDecrypted("PREF_RSA_MODULUS", ""), prefs.getDecrypted("PREF_RSA_EXPONENT", ""));
            String sessionKey = android.net.Uri.encode(app.security.RsaUtil.encryptRsa(crypto.getKeyString(), key));
            // PKCE: the page gets the S256 challenge, the code exchange the verifier
            byte[] random = new byte[32];
            new java.security.SecureRandom().nextBytes(random);
            String verifier = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            param.setCodeChallenge(Base64.encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes("US-ASCII")), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            SSORequest request = CustomTabAuthResultActivity.buildSSORequest(context, params, param,
                    getAppPackageName(), sessionKey, crypto.getKeyString());
            Intent intent = CustomTabAuthResultActivity.createLoginIntent(context, request, params,
                    getAppPackageName(), param.getCode(), verifier, param.getServiceType());
            context.startActivity(intent);
            return ErrorCode.COMMON_SUCCESS;
        } catch (sso.exception.SsoException e) {
            lastResult = e.getResult();
        } catch (Exception e) {
            lastResult = buildError(ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, param.getSsoLoginID());
        }
        finishAndSendResult(callback);
        return lastResult;
    }

    /** What the picker or page chose: log in with that account's stored token, or a new login. */
    void selectUserIdLogin(HashMap<String, String> params, SelectUserIdParam param, ResultCallback callback) {
        if ("NEWID".equals(param.getResultCode()) || TextUtils.isEmpty(param.getLoginID())) {
            LoginWithWebviewParam webParam = new LoginWithWebviewParam();
            webParam.setServiceType("10");
            lastResult = requestWebviewLogin(params, webParam, callback);
        } else {
            LoginWithUserIdParam idParam = new LoginWithUserIdParam();
            idParam.setSsoLoginID(param.getLoginID());
            idParam.setServiceType("11");
            idParam.setLinkChannelID(param.getLinkChannelID());
            idParam.setLinkChannelName(param.getLinkChannelName());
            idParam.setLinkIsRealName(param.getLinkIsRealName());
            lastResult = requestUserIdLogin(params, idParam, callback);
        }
        if (lastResult != ErrorCode.COMMON_SUCCESS) {
            finishAndSendResult(callback);
        }
    }

    /** Login with the stored token of one account: key step, then ssologin.do. */
    ErrorCode requestUserIdLogin(HashMap<String, String> params, LoginWithUserIdParam param, ResultCallback callback) {
        if (context == null) {
            return ErrorCode.COMMON_ERROR_NOT_INITAILIZE;
        }
        SSOToken token = getDBHandler(context).getToken(param.getSsoLoginID(), param.getLocalAutoLogin());
        boolean withAccessToken = !TextUtils.isEmpty(getDBHandler(context).getAccessToken(param.getSsoLoginID()));
        if (token == null && !withAccessToken) {
            return ErrorCode.COMMON_ERROR_NO_TOKENS;
        }
        lastResult = ErrorCode.COMMON_SUCCESS;
        if (withAccessToken || !TextUtils.isEmpty(getDBHandler(context).getUnifiedDeviceId())) {
            requestUnifiedLogin(params, param.getSsoLoginID(), withAccessToken ? null : token, callback);
            return ErrorCode.COMMON_SUCCESS;
        }
        requestRsaKeys(new SsoLoginKeyCallback(this, callback, new PrefsStore(context), token, param.getSsoLoginID(),
                newRequest(params), param.getLocalAutoLogin(), param.getWidget(), param.getBackground(),
                param.getServiceType(), param.getMergeLoginID(), param.getLinkChannelID(), param.getMultiAppLinkCode(),
                param.getLinkIsAgreeProcess(), param.getShowLoadingPopup(), params, param.getLinkChannelName(),
                param.getLinkIsRealName(), false, param.getRetry()));
        return ErrorCode.COMMON_SUCCESS;
    }

    /**
     * Login of an account of a unified (access-token) install, after the key step: with its access
     * token (ssologin.do), or with its SSO token exchanged for one (unifiedToken.do, type 12).
     */
    private void requestUnifiedLogin(HashMap<String, String> params, final String loginId, final SSOToken token,
                                     final ResultCallback callback) {
        final SSOLoginManager manager = newLoginManager(params, callback);
        requestRsaKeys(new ResponseCallback() {
            @Override
            public void onResponse2(String result, String response) {
                if (!"OK".equals(result)) {
                    onError(ErrorCode.COMMON_ERROR_RSA_KEY_FAIL);
                    return;
                }
                try {
                    if (token != null) {
                        manager.requestUnifiedToken(getDBHandler(context).getUnifiedDeviceId(), token);
                    } else {
                        LoginWithWebviewParam param = new LoginWithWebviewParam();
                        param.setServiceType("12");
                        param.setLoginID(loginId);
                        manager.requestSsoLogin(param);
                    }
                } catch (sso.exception.SsoException e) {
                    onError(e.getResult());
                }
            }

            @Override
            public void onError(ErrorCode error) {
                lastResult = error;
                finishAndSendResult(callback);
            }
        });
    }

    /** FIDO login on the page: the code it ends with is exchanged for the account's tokens (fidologin.do). */
    void requestFidoLogin(HashMap<String, String> params, String oidcCode, String serviceType, ResultCallback callback) {
        LoginWithWebviewParam param = new LoginWithWebviewParam();
        param.setServiceType(serviceType);
        param.setOidcCode(oidcCode);
        try {
            newLoginManager(params, callback).requestFidoLogin(param);
        } catch (sso.exception.SsoException e) {
            lastResult = e.getResult();
            finishAndSendResult(callback);
        }
    }

    /** Server calls of SSOLoginManager ending the running flow; retry codes restart the login (90: in-app browser). */
    private SSOLoginManager newLoginManager(final HashMap<String, String> params, final ResultCallback callback) {
        return new SSOLoginManager(context, params, getAppPackageName(), new SSOLoginManager.LoginListener() {
            @Override
            public void onLoginResult(ErrorCode result, HashMap<String, String> channelData) {
                lastResult = result;
                resultParams = channelData;
                finishAndSendResult(callback);
            }

            @Override
            public void onLoginResultWithLoginId(ErrorCode result, HashMap<String, String> channelData, String loginId) {
                onLoginResult(result, channelData);
            }

            @Override
            public void onSsoLoginIdListResult(ErrorCode result, HashMap<String, Object> channelData, List<SSOToken> list) {
            }

            @Override
            public void onRetryRequired(LoginWithWebviewParam param, String retryCode) {
                if ("90".equals(param.getServiceType())) {
                    loginByInApp(context, params, param, callback);
                    return;
                }
                openLoginPage(params, param, callback);
            }
        });
    }

    /**
     * Login with a stored token: one account logs in directly, several open the account picker,
     * none opens the login page.
     */
    public ErrorCode loginWithTokenList(Context ctx, HashMap<String, String> params, ArrayList<SSOToken> tokens,
                                        ResultCallback callback) {
        if (context == null) {
            begin(ctx, params);
        }
        if (tokens == null || tokens.isEmpty()) {
            LoginWithWebviewParam param = new LoginWithWebviewParam();
            param.setServiceType("10");
            return requestWebviewLogin(params, param, callback);
        }
        if (tokens.size() == 1) {
            LoginWithUserIdParam param = new LoginWithUserIdParam();
            param.setSsoLoginID(tokens.get(0).getLoginID());
            param.setServiceType("11");
            return requestUserIdLogin(params, param, callback);
        }
        final HashMap<String, String> p = params;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                showAccountList(p, callback);
            }
        });
        return ErrorCode.COMMON_SUCCESS;
    }

    /** Login with the stored token of loginId (public form of requestUserIdLogin). */
    public void loginWithLoginId(Context ctx, HashMap<String, String> params, String loginId, ResultCallback callback) {
        begin(ctx, params);
        LoginWithUserIdParam param = new LoginWithUserIdParam();
        param.setSsoLoginID(loginId);
        param.setServiceType("11");
        lastResult = requestUserIdLogin(params, param, callback);
        if (lastResult != ErrorCode.COMMON_SUCCESS) {
            finishAndSendResult(callback);
        }
    }

    /** Account picker over the stored tokens, then the chosen login. */
    public void selectAccount(Context ctx, HashMap<String, String> params, ResultCallback callback) {
        begin(ctx, params);
        showAccountList(params, callback);
    }

    /**
     * Logout of loginId (ssologout.do): its access token when one is stored, else its SSO token.
     * isClose ends the running flow with the result; otherwise only the logout result is sent.
     */
    public static void startSsoLogin(Context ctx, HashMap<String, String> params, String loginId, boolean isClose,
                                     boolean localAutoLogin, ResultCallback callback) {
        if (context == null) {
            begin(ctx, params);
        }
        String accessToken = getDBHandler(context).getAccessToken(loginId);
        requestRsaKeys(new SsoLogoutKeyCallback(isClose, callback, ctx, new PrefsStore(context), accessToken,
                newRequest(params), null, loginId, localAutoLogin));
    }

    /** Token check of loginId (ssovalidate.do); validate_yn=N removes the token. */
    public void validateToken(Context ctx, HashMap<String, String> params, String loginId, boolean localAutoLogin,
                              ResultCallback callback) {
        begin(ctx, params);
        requestRsaKeys(new SsoValidateCallback(this, callback, context, loginId, localAutoLogin, new PrefsStore(context),
                newRequest(params), System.currentTimeMillis()));
    }
}

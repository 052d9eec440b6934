/*
 * Runs a custom-tab login for the SSO library and turns the redirect that comes back into a token
 * request or an error for the static AuthResultCallback. A caller sets the callback and starts the
 * activity with createLoginIntent. On the first resume, SslVerifyTask checks the host URL. If that
 * passes, startAuthSession hands control to WebviewAuthManager, and openCustomTab implements its
 * AuthCallback to load the request URL. The redirect returns as a createResultIntent Uri through
 * onNewIntent, and the next onResume sees STARTED and either exchanges the code via
 * SSOLoginManager or reports the error or cancel. AuthState and the request fields survive
 * recreation through onSaveInstanceState and restoreState.
 */
package tid.sktelecom.ssolib;

import sk.com.talsavia.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.JsonUtil;
import app.security.SsoLog;
import app.security.SsoRequestValidator;
import app.prefs.PrefsStore;
import app.trust.TrustAllManager;
import app.customtab.WebviewAuthManager;
import sso.exception.SsoException;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOToken;

public class CustomTabAuthResultActivity extends Activity implements WebviewAuthManager.AuthCallback {
    /**
     * Static, so it is shared by every instance and outlives any single activity; callers set it
     * before launching, clear it with clearAuthCallback, and the report paths skip it when it is
     * null.
     */
    private static AuthResultCallback authCallback;
    private WebviewAuthManager customTabHelper;
    /**
     * Drives onResume: NOT_STARTED runs the SSL check, STARTED means the tab was launched and the
     * next resume handles its result, and FINISHED keeps onDestroy from reporting a cancel.
     */
    private AuthState authState = AuthState.NOT_STARTED;
    private String authRequestUrl;
    private String appName;
    private Context context;
    /**
     * Passed unchanged to requestUnifiedTokenWithCode together with the code parsed from the
     * redirect.
     */
    private String verifier;
    private HashMap<String,String> oidcParams;
    /**
     * Caller-supplied value copied into LoginWithWebviewParam; it is distinct from the
     * authorization code that extractAuthCode parses out of the redirect query.
     */
    private String code;
    private String serviceType;
    /**
     * Set only for service types 85 and 87, from the request body; multiAppLink below follows the
     * same rule.
     */
    private String linkChannelId;
    private String multiAppLink;


    private enum AuthState {
        NOT_STARTED,
        STARTED,
        FINISHED
    }

    /**
     * Receives the outcome of a run; onAuthSucceeded also carries retry service types (10, 11, 20,
     * 22, 23), not only completed logins.
     */
    static protected interface AuthResultCallback {
        void onAuthSucceeded(LoginWithWebviewParam loginWithWebviewParam);
        void onAuthFailed(ErrorCode result, HashMap<String,String> resultMap);
    }

    protected static AuthResultCallback getAuthCallback() {
        return authCallback;
    }

    static protected  void setAuthCallback(AuthResultCallback authCallback) {
        CustomTabAuthResultActivity.authCallback = authCallback;
    }
    static protected  void clearAuthCallback() {
        CustomTabAuthResultActivity.authCallback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssolib_activity_sso_request);
        context = this;

        // A fresh start reads the launch intent's extras, which use the same keys as
        // onSaveInstanceState, so restoreState handles both sources; a recreated activity reads
        // its saved bundle instead.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle extra = intent.getExtras();

            restoreState(extra);
        } else {
            restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unhooks this activity from the helper before it goes away.
        if (customTabHelper != null) {
            customTabHelper.detach(this);
            customTabHelper.attach(null);
        }
        Intent intent = getIntent();
        // A destroy with no result Uri and no outcome reported yet counts as the user backing out,
        // so the caller still gets an answer; setting FINISHED first keeps it from repeating.
        if (intent.getData() == null) {
            if (authState != AuthState.FINISHED && authCallback != null) {
                authState = AuthState.FINISHED;
                authCallback.onAuthFailed(ErrorCode.COMMON_ERROR_USER_CANCEL, null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the onResume that follows reads the redirect Uri rather
        // than the original login intent; SINGLE_TOP routes the result here instead of to a new
        // instance.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SsoLog.debug("mAuthState:"+authState);
        // The custom tab is launched only after SslVerifyTask succeeds, from its onPostExecute.
        if (authState == AuthState.NOT_STARTED) {
            new SslVerifyTask().execute(DefaultConstants.getHostUrl());
        } else {
            // Any later resume ends the run: a data Uri means the tab redirected back, and no Uri
            // means the user returned to this activity without a redirect.
            Intent intent = getIntent();
            if (intent.getData() != null) {
                handleUnifiedAuthorization();
            } else {
                handleAuthorizationCanceled();
            }

            // FINISHED is set before finish() so onDestroy does not report a second, cancel
            // outcome.
            authState = AuthState.FINISHED;
            finish();
        }
    }

    /**
     * Creates a new helper each time and marks STARTED even when launch fails; the boolean tells
     * onPostExecute whether custom tabs could be used.
     */
    private boolean startAuthSession() {
        customTabHelper = new WebviewAuthManager();
        customTabHelper.attach(this);

        boolean isCustomTabsEnabled = customTabHelper.launch(this);
        authState = AuthState.STARTED;
        return isCustomTabsEnabled;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saves everything restoreState reads, under the same keys, so a recreated activity comes
        // back in STARTED and handles the redirect instead of rerunning the SSL check and login.
        super.onSaveInstanceState(state);
        state.putSerializable("authStarted", authState);
        state.putString("authRequest", authRequestUrl);
        state.putSerializable("authOidcParams", oidcParams);
        state.putString("authAppName", appName);
        state.putString("authVerifier", verifier);
        state.putString("code", code);
        state.putString("authServiceType", serviceType);
        state.putString("authLinkChannelId", linkChannelId);
        state.putString("authMultiAppLink", multiAppLink);
    }

    @Override
    public void openCustomTab() {
        SsoLog.debugWithTag(SsoLog.getTag(), "[chrome]request url:" + authRequestUrl);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabHelper.getCustomTabPackage()).build();
        customTabsIntent.intent.setData(Uri.parse(authRequestUrl));
        startActivity(customTabsIntent.intent);
    }

    @Override
    public void onAuthDismissed() {
    }

    private void restoreState(Bundle state) {

        // No extras and no saved bundle leaves nothing to continue. This happens, for example,
        // when a createResultIntent without extras creates a new instance. The run then fails with
        // COMMON_ERROR_UNKNOWN.
        if (state == null) {
            SsoLog.debugWithTag(SsoLog.getTag(), "No stored state - unable to handle response");
            if (authCallback != null) {
                ErrorCode errorCode =     ErrorCode.COMMON_ERROR_UNKNOWN;
                errorCode.setCause(new Exception("No stored state - unable to handle response"));
                authCallback.onAuthFailed(errorCode, null);
            }
            finish();
            return;
        }

        // A missing saved state falls back to NOT_STARTED
        AuthState pAuthState = (AuthState) state.getSerializable("authStarted");
        if (pAuthState == null) {
            authState = AuthState.NOT_STARTED;
        } else {
            authState = pAuthState;
        }

        // A key absent from the bundle reads as null; the two multi-app fields are present only
        // for service types 85 and 87.
        authRequestUrl = state.getString("authRequest");
        // Unchecked cast; the value was stored as a Serializable HashMap by createLoginIntent or
        // onSaveInstanceState.
        oidcParams = (HashMap<String, String>) state.getSerializable("authOidcParams");
        appName = state.getString("authAppName");
        verifier = state.getString("authVerifier");
        code = state.getString("code");
        serviceType = state.getString("authServiceType");
        linkChannelId = state.getString("authLinkChannelId");
        multiAppLink = state.getString("authMultiAppLink");
    }

    /**
     * Sets cause, extra and message on the given ErrorCode and returns that same object, so
     * callers report the constant with these details attached.
     */
    private static ErrorCode buildError(ErrorCode result, Throwable cause, String extra, String message) {
        result.setFailureDetails(cause, extra, message, null);
        return result;
    }


    /**
     * Extras use the keys restoreState reads, and no authStarted key is set, so a new instance
     * begins at NOT_STARTED; the URL is the host URL, /auth/authorize.do? and the request's query
     * string.
     */
    public static Intent createLoginIntent(Context context, SSORequest ssoRequest, HashMap<String,String> oidcParams, String appName, String code, String verifier, String service) {
        String url = DefaultConstants.getHostUrl() + "/auth/authorize.do?" + ssoRequest.getQueryString();
        Intent intent = new Intent(context, CustomTabAuthResultActivity.class);
        intent.setAction("tid.sktelecom.ssolib.REQUEST_LOGIN");
        intent.putExtra("authRequest", url);
        intent.putExtra("authOidcParams", oidcParams);
        intent.putExtra("authAppName", appName);
        intent.putExtra("authVerifier", verifier);
        intent.putExtra("code", code);
        intent.putExtra("authServiceType", service);

        // Service types 85 and 87 also carry the multi-app link data
        if("85".equals(service) || "87".equals(service)) {
            intent.putExtra("authLinkChannelId", ssoRequest.getBodyData().getLinkChannelID());
            intent.putExtra("authMultiAppLink", ssoRequest.getBodyData().getMultiAppLinkCode());
        }

        // NEW_TASK allows a start from a non-activity Context; CLEAR_TOP with SINGLE_TOP reuses a
        // running instance rather than stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Carries the redirect Uri back; CLEAR_TOP with SINGLE_TOP makes a running instance receive it
     * in onNewIntent.
     */
    public static Intent createResultIntent(Context context, Uri responseData) {
        Intent intent = new Intent(context, CustomTabAuthResultActivity.class);
        intent.setData(responseData);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private void handleAuthorizationCanceled() {
        SsoLog.debugWithTag(SsoLog.getTag(),"handleAuthorizationCanceled");
        if (authCallback != null) {
            authCallback.onAuthFailed(ErrorCode.COMMON_ERROR_USER_CANCEL, null);
        }
    }

    /**
     * Tests the encoded query for "code" before "error" as plain substrings. A query holding both
     * therefore takes the code branch, where extractAuthCode turns a non-empty error into
     * COMMON_ERROR_SERVER_RESULT_ERROR.
     */
    private void handleUnifiedAuthorization() {
        SsoLog.debugWithTag(SsoLog.getTag(),"handleUnifiedAuthorization");
        Uri responseData = getIntent().getData();
        if (responseData != null) {
            try {
                String resultString = responseData.getEncodedQuery();
                SsoLog.debugWithTag(SsoLog.getTag(),"resultString:" + resultString);
                if(TextUtils.isEmpty(resultString)) {
                    // Thrown as an SsoException so the catch below reports it through
                    // onAuthFailed.
                    throw new SsoException(ErrorCode.COMMON_ERROR_RESULT_NON_STANDARD, new Exception("resultString isEmpty"), null, null, null);
                }
                if(resultString.contains("code")) {
                    LoginWithWebviewParam loginWithWebviewParam = new LoginWithWebviewParam();
                    loginWithWebviewParam.setServiceType(serviceType);
                    loginWithWebviewParam.setCode(code);
                    if("85".equals(serviceType) || "87".equals(serviceType)) {
                        loginWithWebviewParam.setLinkChannelID(linkChannelId);
                        loginWithWebviewParam.setMultiAppLinkCode(multiAppLink);
                    }
                    String authCode = extractAuthCode(resultString);
                    // Every onLoginResult is forwarded to onAuthFailed with its code and map,
                    // while onRetryRequired forwards its param to onAuthSucceeded.
                    SSOLoginManager ssoLoginManager = new SSOLoginManager(context, oidcParams, appName, new SSOLoginManager.LoginListener() {
                        @Override
                        public void onLoginResult(ErrorCode result, HashMap<String, String> resultMap) {
                            if (authCallback != null) {
                                authCallback.onAuthFailed(result, resultMap);
                            }
                        }

                        @Override
                        public void onLoginResultWithLoginId(ErrorCode result, HashMap<String, String> resultMap, String ssoLoginId) {

                        }

                        @Override
                        public void onSsoLoginIdListResult(ErrorCode result, HashMap<String, Object> listData, List<SSOToken> ssoTokens) {

                        }


                        @Override
                        public void onRetryRequired(LoginWithWebviewParam loginWithWebviewParam, String loginId) {
                            if (authCallback != null) {
                                authCallback.onAuthSucceeded(loginWithWebviewParam);
                            }
                        }
                    });
                    // Sends the parsed authorization code, the param holding the caller's own
                    // code, and the stored verifier; the result comes back through the listener
                    // above.
                    ssoLoginManager.requestUnifiedTokenWithCode(authCode, loginWithWebviewParam, verifier);
                } else if(resultString.contains("error")) {
                    // finish() only schedules the close, so the steps below still run and the
                    // callback is still reached.
                    finish();
                    if (authCallback == null) {
                        throw new SsoException(ErrorCode.COMMON_ERROR_UNKNOWN, new Exception("ssoAuthResultCallback is null"), null, null, null);
                    }
                    // Converts the query to a map so that the error value and any other fields can
                    // be handed to the caller.
                    String resultJsonString = DeviceUtils.parseQueryToJson(resultString);
                    HashMap<String,String> resultMap = JsonUtil.fromJson2(resultJsonString, HashMap.class);
                    String errorCode = resultMap.get("error");
                    LoginWithWebviewParam loginWithWebviewParam = new LoginWithWebviewParam();
                    if(TextUtils.isEmpty(errorCode)){
                        throw new SsoException(ErrorCode.COMMON_ERROR_RESULT_NON_STANDARD, new Exception("errorCode isEmpty"), null, null, null);
                    }
                    if("3801".equals(errorCode) || "3802".equals(errorCode) || "3803".equals(errorCode)) {
                        // These error codes hand a retry service type back to the client
                        if("3801".equals(errorCode)) {
                            loginWithWebviewParam.setServiceType("22");
                        } else if("3803".equals(errorCode)) {
                            loginWithWebviewParam.setServiceType("20");
                        } else {
                            loginWithWebviewParam.setServiceType("23");
                        }
                        authCallback.onAuthSucceeded(loginWithWebviewParam);
                    } else {
                        // Any other error code is passed on with the whole parsed map.
                        authCallback.onAuthFailed(ErrorCode.COMMON_ERROR_SERVER_RESULT_ERROR, resultMap);
                    }
                }
            } catch (SsoException e) {
                // An SsoException carries its own ErrorCode and params, which are forwarded as
                // they are; any other exception becomes COMMON_ERROR_UNKNOWN with the exception as
                // cause.
                SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
                if (authCallback != null) {
                    authCallback.onAuthFailed(e.getResult(), e.getParams());
                }
            } catch (Exception e) {
                SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
                ErrorCode errorCode = buildError(ErrorCode.COMMON_ERROR_UNKNOWN, e, null, null);
                if (authCallback != null) {
                    authCallback.onAuthFailed(errorCode, null);
                }
            }
        }
    }

    /**
     * Returns the non-empty code value from the parsed query, or throws an SsoException. Text that
     * is not wrapped in braces gives COMMON_ERROR_NETWORK_ERROR. A parse failure, a null map or an
     * empty code gives COMMON_ERROR_RESULT_TYPE_ERROR. A non-empty error gives
     * COMMON_ERROR_SERVER_RESULT_ERROR carrying the map.
     */
    private String extractAuthCode(String resultString) {
        String resultJsonString = DeviceUtils.parseQueryToJson(resultString);
        if (!resultJsonString.trim().startsWith("{") || !resultJsonString.trim().endsWith("}")) {
            throw new SsoException(ErrorCode.COMMON_ERROR_NETWORK_ERROR, new Exception("result:" + resultJsonString), null, null, null);
        }

        HashMap channelData;
        try {
            channelData = JsonUtil.fromJson2(resultJsonString, HashMap.class);
        } catch (Exception e) {
            throw new SsoException(ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, e, null, null, null);
        }

        if (channelData == null) {
            throw new SsoException(ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("channelData is null"), null, null, null);
        } else if (channelData.containsKey("error") && !"".equals(channelData.get("error"))) {
            throw new SsoException(ErrorCode.COMMON_ERROR_SERVER_RESULT_ERROR, channelData);
        } else {
            String authCode = (String)channelData.get("code");
            if (TextUtils.isEmpty(authCode)) {
                throw new SsoException(ErrorCode.COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("KEY_AUTH_CODE is null"), null, null, null);
            }
            return authCode;
        }
    }

    /**
     * Gathers the value stored under PREF_RSA_KID, the device name and the device ids, and builds
     * the request. The request is returned only if SsoRequestValidator accepts it for the body's
     * service type.
     */
    public static SSORequest buildSSORequest(Context context, HashMap<String, String> oidcParam,
                                             LoginWithWebviewParam loginWithWebviewParam, String appName,
                                             String sessionKey, String logKey) {

        // Fails at once with all three values in the cause message.
        if (oidcParam == null || loginWithWebviewParam == null || TextUtils.isEmpty(sessionKey)) {
            throw new SsoException(buildError(ErrorCode.COMMON_ERROR_INVAILD_PARAM, new Exception("oidcParam:" + oidcParam + ", loginWithWebviewParam:" + loginWithWebviewParam + ", sessionKey:" + sessionKey), null, null));
        }

        PrefsStore prefsStore = new PrefsStore(context);
        // Null when nothing is stored; passed to kid as it is.
        String pref_rsa_kid = prefsStore.getDecrypted("PREF_RSA_KID", null);
        String deviceName = DeviceUtils.getUrlEncodedDeviceName(context);
        String serviceType = loginWithWebviewParam.getServiceType();

        String encryptedDeviceId = null;

        // Service types 90, 93 and 85 send the encrypted device id
        if ( "90".equals(serviceType) || "93".equals(serviceType) || "85".equals(serviceType)){
            // An empty id falls back to getDeviceId(context, true) before encryption with an
            // AesCrypto keyed by logKey. Any failure, including in the AesCrypto constructor,
            // becomes COMMON_ERROR_ENCRYPT_FAIL.
            String aos_id = DeviceUtils.getOrCreateDeviceId(context);
            try {
                AesCrypto aesCrypto = new AesCrypto(logKey);
                if(TextUtils.isEmpty(aos_id)) {
                    aos_id = DeviceUtils.getDeviceId(context, true);
                }
                encryptedDeviceId = aesCrypto.encryptString(aos_id);
            } catch (Exception e) {
                throw new SsoException(ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, null, null);
            }
        }

        String deviceId = DeviceUtils.getDeviceId(context, true);

        // encryptedDeviceId is still null here for service types other than 90, 93 and 85.
        SSORequest ssoRequest =
                new SSORequest.SSORequestBuilder(oidcParam, DeviceUtils.getPlaceholder(context), deviceId, encryptedDeviceId, appName, loginWithWebviewParam)
                        .sessionKey(sessionKey)
                        .ssoSessions()
                        .serviceType()
                        .deviceName(deviceName)
                        .addCodeVerifier()
                        .addCodeChallenge()
                        .kid(pref_rsa_kid)
                        .ssoLoginId()
                        .setAccessToken()
                        .channelId()
                        .build();

        if (SsoRequestValidator.validateRequest(ssoRequest, ssoRequest.getBodyData().getServiceType())) {
            return ssoRequest;
        } else {
            throw new SsoException(ErrorCode.COMMON_ERROR_INVAILD_PARAM);
        }
    }

    /**
     * Checks the host's SSL certificate and host name before the custom tab is opened.
     */
    private class SslVerifyTask extends AsyncTask<String, Void, Boolean> {
        private String url;
        private InputStream is;
        private HttpsURLConnection con;
        /**
         * Last caught failure; onPostExecute reports it as the cause of
         * COMMON_ERROR_SSL_VERIFY_ERROR.
         */
        private Throwable tr;

        @Override
        protected Boolean doInBackground(String... args) {
            Boolean bResult = Boolean.TRUE;
            url = args[0];

            if(shouldSkipVerify()) {
                return bResult;
            }

            if (!url.startsWith("https://")) {
                return bResult;
            }

            // The trust-all context is built on every https check, but it is installed on the
            // connection only when ignoreSslErrors is set.
            TrustManager[] trustAllCerts = new TrustManager[]{new TrustAllManager()};
            final SSLContext sc;
            try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, null);
                URL Url = new URL(url);

                // Verify name first...
                // Open an initial SSLSocket
                int port = Url.getPort() > 0 ? Url.getPort() : Url.getDefaultPort();
                SocketFactory sf = SSLSocketFactory.getDefault();
                SSLSocket socket;
                boolean isHostName;
                try {
                    socket = (SSLSocket) sf.createSocket(Url.getHost(), port);
                    // This is the main test default verifier. getDefaultHostnameVerifier
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    // getSession starts the handshake if needed, and the default verifier then
                    // matches Url.getHost() against the session's certificate.
                    SSLSession sslSession = socket.getSession();
                    isHostName = hv.verify(Url.getHost(), sslSession);
                } catch(SSLHandshakeException e) {
                    SsoLog.error(e.getMessage());
                    tr = e;
                    bResult = Boolean.FALSE;
                    return bResult;
                } catch (FileNotFoundException e) {
                    SsoLog.error(e.getMessage());
                    tr = e;
                    bResult = Boolean.FALSE;
                    return bResult;
                } catch (Exception e) {
                    SsoLog.error(e.getMessage());
                    tr = e;
                    bResult = Boolean.FALSE;
                    return bResult;
                }
                // The first socket only served the name check, so a failed close is just logged.
                try {
                    socket.close();
                } catch (Exception e) {
                    SsoLog.warn("exception=" + e.toString());
                }
                // With ignoreSslErrors, a name mismatch still goes on to the connection. Without
                // it, a mismatch fails with no exception recorded. Opening the input stream is the
                // step that makes the connection complete its handshake.
                if (isHostName || DefaultConstants.ignoreSslErrors) {
                    // Second part: open a connection to the host
                    con = (HttpsURLConnection) Url.openConnection();
                    // The trust-all socket factory is only used when SSL errors are ignored
                    if (DefaultConstants.ignoreSslErrors) {
                        con.setSSLSocketFactory(sc.getSocketFactory());
                    }
                    // Defers to the default verifier unless ignoreSslErrors is set.
                    con.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            if (DefaultConstants.ignoreSslErrors) {
                                return true;
                            }
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    });
                    // verify trust
                    is = con.getInputStream();
                    con.disconnect();
                    is.close();
                } else {
                    bResult = Boolean.FALSE;
                }
            } catch(SSLHandshakeException e) {
                SsoLog.error(e.getMessage());
                tr = e;
                bResult = Boolean.FALSE;
            } catch (FileNotFoundException e) {
                SsoLog.error(e.getMessage());
                tr = e;
                bResult = Boolean.FALSE;
            } catch (Exception e) {
                SsoLog.error(e.getMessage());
                tr = e;
                bResult = Boolean.FALSE;
            } finally {
                if (con != null) {
                    con.disconnect();
                    con = null;
                }
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (IOException e) {
                        SsoLog.error(e.getMessage());
                    }
                }
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // A launch that reports custom tabs unavailable ends the run at once. The caller gets
            // service type 11 when SSOInterface.getDBHandler(context).getTokens() is non-empty,
            // else 10.
            if(result) {
                SsoLog.debugWithTag(SsoLog.getTag(), "SSL verify success.");
                if (!startAuthSession()) {
                    if (authCallback != null) {
                        LoginWithWebviewParam loginWithWebviewParam = new LoginWithWebviewParam();
                        if(SSOInterface.getDBHandler(context).getTokens().size() > 0) {
                            loginWithWebviewParam.setServiceType("11");
                        } else {
                            loginWithWebviewParam.setServiceType("10");
                        }

                        authCallback.onAuthSucceeded(loginWithWebviewParam);
                    }
                    authState = AuthState.FINISHED;
                    finish();
                }
            } else {
                // The checked URL is sent as extra; tr is null when only the name check failed.
                SsoLog.debugWithTag(SsoLog.getTag(), "SSL verify fail.");
                if (authCallback != null) {
                    ErrorCode errorCode = buildError(ErrorCode.COMMON_ERROR_SSL_VERIFY_ERROR, tr, url, null);
                    authCallback.onAuthFailed(errorCode, null);
                }
                authState = AuthState.FINISHED;
                finish();
            }
        }

        /**
         * Returning true would make doInBackground report success without touching the network.
         */
        private boolean shouldSkipVerify() {
            return false;
        }
    }
}

/*
 * Bridges a WebView page to the native FIDO client. The page calls postMessage with a JSON message
 * naming a method, a state and a callback. The bridge runs the matching native step and answers by
 * calling the named JavaScript function with a JSON result that echoes the state and, in most
 * branches, a code where 0 means success. Replies from asynchronous RpClient calls are built in
 * callbacks and all pass through evaluateScript, which hops to the WebView's thread. The activity
 * given through setActivity is used for the FIDO state checks and the FIDO flows.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeRequest;
import com.skplanet.fido.uaf.tidclient.data.FidoAuthorizeData;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.OIDCDeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    private static final String TAG = "j";

    private WebView webView;
    private Activity activity;
    /**
     * Built with serializeNulls, so null map values appear as JSON null instead of being dropped.
     */
    private Gson gson;


    public JsBridge(WebView webView) {
        this.webView = webView;
        gson = new GsonBuilder().serializeNulls().create();
    }

    /**
     * Asks RpClient for provider-only authenticators across all OIDC application types for the
     * given prepare path and target. A null or empty list is turned into a CAN_NOT_BE_USED_FIDO
     * failure, so onResponse reaches the caller only with at least one authenticator.
     */
    private void requestAuthenticators(String path, String targetId, final RpInterface.RpPrepareResultCallback resultCallback){
        RpClient.requestAuthenticatorList(new PrepareRequestBuilder()
                .setOIDCApplicationType(OidcApplicationType.ALL)
                .setPreparePath(path)
                .setTargetId(targetId)
                .setOnlyProviderAuthenticator(true)
                , new RpInterface.RpPrepareResultCallback() {
                    @Override
                    public void onFailure(OIDCError error) {
                        if(resultCallback != null){
                            resultCallback.onFailure(error);
                        }
                    }

                    @Override
                    public void onResponse(AuthenticatorResult response) {
                        RpLog.logChunked(TAG, "AuthenticatorResult : " + response);
                        if(resultCallback != null){
                            if(response == null || response.getAuthenticators() == null || response.getAuthenticators().size() == 0){
                                // Calls this wrapper's own onFailure, which forwards the error to
                                // resultCallback.
                                onFailure(new OIDCError(AuthenticatorStatus.CAN_NOT_BE_USED_FIDO));
                                return;
                            }
                            resultCallback.onResponse(response);
                        }
                    }
                });

    }

    /**
     * Calls a page function named by a dotted path with one argument. The name goes through
     * gson.toJson, so it becomes a quoted JavaScript string literal, while the argument is
     * inserted as-is and must already be JSON text. The script walks window property by property
     * and calls the last one with its parent as this. For "app.cb" the loop sets o=window,
     * f=window.app, then o=window.app, f=window.app.cb, and calls app.cb(argument).
     */
    private void evaluateScript(final String functionName, final String argument){
        if(webView != null) {
            // JavascriptInterface calls arrive on a WebView background thread, but loadUrl must
            // run on the UI thread, so the call is posted to the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String script = "(function(n,a){var o=window,f=window,p=String(n).split('.');"
                            + "for(var i=0;i<p.length;i++){o=f;f=f[p[i].trim()];}f.call(o,a);})("
                            + gson.toJson(functionName) + "," + argument + ")";
                    RpLog.logChunked(TAG, "javascript:" + script);
                    webView.loadUrl("javascript:" + script);
                }
            });
        }
    }

    /**
     * Maps the prompt text to a FIDO type with a case-sensitive match: "fido_auth" gives AUTH,
     * "fido_dereg" gives DEREG, and anything else, null included, gives REG.
     */
    protected Request.FIDO_TYPE toFidoType(String fidoType){
        Request.FIDO_TYPE type = Request.FIDO_TYPE.REG;
        if(TextUtils.equals(fidoType, "fido_auth".toLowerCase())){
            type = Request.FIDO_TYPE.AUTH;
        }else if(TextUtils.equals(fidoType, "fido_dereg".toLowerCase())){
            type = Request.FIDO_TYPE.DEREG;
        }

        return type;
    }

    public JsBridge setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Reports whether fingerprint FIDO can be used. Every switch branch replaces the starting
     * code, so the reply always carries one of 0 (OK), -2 (hardware lock off), -3 (no permission),
     * -4 (no enrolled fingerprint), -5 (OS too old) or -1 (any other state). Each non-zero code
     * comes with a Korean message.
     */
    protected void sendActivationResult(final String state, final String callback){
        final Map<String, Object>map = new HashMap<>();
        map.put("code", AuthenticatorStatus.UNKNOWN_JAVA_SCRIPT_METHOD.getCode());
        map.put("state", state);

        RpClientHelper.FIDO_STATE fidoState = RpClientHelper.checkFidoState(activity);
        switch (fidoState){
            case OK:
                map.put("code", 0);
                break;

            case DISABLE:
                map.put("code", -2);
                map.put("message", "하드웨어 잠금 OFF");
                break;

            case NO_PERMISSION:
                map.put("code", -3);
                map.put("message", "Application에 권한이 없음");
                break;

            case NOT_HAS_ENROLLED_FINGERPRINT:
                map.put("code", -4);
                map.put("message", "등록된 지문이 존재하지 않음");
                break;

            case UNSUPPORTED_VERSION:
                map.put("code", -5);
                map.put("message", "OS 버전이 낮아 지문을 지원하지 않음. ");
                break;

            default:
                map.put("code", -1);
                map.put("message", "알 수 없는 오류");
                break;
        }

        evaluateScript(callback, gson.toJson(map));

    }

    /**
     * Runs the provider FIDO flow of the given type with the builder's parameters. On success the
     * result is the returned location with code 0. On failure the result is the error message and
     * the code is the error's code.
     */
    protected void sendFidoResult(final String state, final String callback, Request.FIDO_TYPE type, AuthRequestBuilder builder){
        RpLog.logInfo(TAG, builder.toString());

        final Map<String, Object> map = new HashMap<>();
        map.put("state", state);
        RpClient.requestFidoProcessByProvider(activity, type, builder, new RpInterface.RpFidoResultCallback() {
            @Override
            public void onFailure(OIDCError error) {
                map.put("code", error.getCode());
                map.put("result", error.getErrorMessage());
                evaluateScript(callback, gson.toJson(map));
            }

            @Override
            public void onResponse(FidoResult response) {
                map.put("code", 0);
                map.put("result", response.getLocation());
                evaluateScript(callback, gson.toJson(map));
            }
        });
    }

    /**
     * A null authenticator is answered at once with code -1. Otherwise the authorize request text
     * is parsed into FidoAuthorizeData, and its AMR type and the authenticator's app id drive
     * RpClient.requestFido. When no activity has been set, nothing is sent back.
     */
    protected void sendAuthorizeResult(final String state, final String callback, String authRequest, AuthenticatorResult.AuthenticatorInfo authenticatorInfo){
        final Map<String, Object>map = new HashMap<>();
        map.put("state", state);

        if(authenticatorInfo == null){
            map.put("code", -1);
            map.put("message", "Authenticator is Null");
            evaluateScript(callback, gson.toJson(map));
            return;
        }
        if(activity != null) {
            FidoAuthorizeData authorizeData = new FidoAuthorizeData(authRequest);
            RpClient.requestFido(activity, authorizeData.getAmrType(), authenticatorInfo.getAppId(), authorizeData, true, new RpInterface.RpFidoResultCallback() {
                @Override
                public void onFailure(OIDCError error) {
                    RpLog.logErrorWithTag(TAG, "Fido Error : " + error);
                    map.put("code", error.getCode());
                    map.put("result", error.getErrorResult());
                    map.put("message", error.getErrorMessage());
                    evaluateScript(callback, gson.toJson(map));
                }

                @Override
                public void onResponse(FidoResult response) {
                    RpLog.logChunked(TAG, "onResponse : Fido Result : " + response);
                    map.put("code", 0);
                    map.put("result", response.getLocation());
                    evaluateScript(callback, gson.toJson(map));
                }
            });
        }
    }

    /**
     * Replies with metadata: biometricType is "fpt" when the FIDO state is OK and empty otherwise,
     * plus the client id and the device context. On success the prepare map is added under
     * prepare. On failure the same meta goes out without it, together with the error code and
     * message.
     */
    protected void sendMeta(String path, String targetId, String state, final String callback){
        final Map<String, Object> map = new HashMap<>();
        map.put("state", state);

        final Map<String, Object> meta = new HashMap<>();
        meta.put("biometricType",RpClientHelper.checkFidoState(activity) == RpClientHelper.FIDO_STATE.OK ? "fpt" : "");
        meta.put("clientId", RpClient.getRpClientId());
        meta.put("context",new OIDCDeviceInfo(DeviceInfo.getDeviceInfo().getDeviceID()));

        requestAuthenticators(path, targetId, new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onFailure(OIDCError error) {
                map.put("code", error.getCode());
                map.put("message", error.getErrorMessage());
                map.put("result", meta);

                evaluateScript(callback, gson.toJson(map));
            }

            @Override
            public void onResponse(AuthenticatorResult response) {
                RpLog.logChunked(TAG, "AuthenticatorResult : " + response);
                map.put("code", 0);

                // Context is rebuilt from the current device id just before the reply.
                meta.put("context", new OIDCDeviceInfo(DeviceInfo.getDeviceInfo().getDeviceID()));
                meta.put("prepare", response.getMap());
                map.put("result", meta);
                // A fresh Gson with the same serializeNulls setting as the field.
                evaluateScript(callback, new GsonBuilder().serializeNulls().create().toJson(map));
            }
        });
    }

    /**
     * Uses the same "fpt" rule as sendMeta and always replies with code 0.
     */
    protected void sendBiometricType(final String state, final String callback){
        final Map<String, Object>map = new HashMap<>();
        map.put("code", 0);
        map.put("state", state);
        map.put("result", (RpClientHelper.checkFidoState(activity) == RpClientHelper.FIDO_STATE.OK ? "fpt" : ""));

        evaluateScript(callback, gson.toJson(map));
    }

    /**
     * Relays the authenticator list's map on success, or the error code and message on failure.
     */
    protected void sendPrepareResult(String path, String targetId, final String state, final String callback){
        final Map<String, Object> map = new HashMap<>();
        map.put("state", state);

        requestAuthenticators(path, targetId, new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onFailure(OIDCError error) {
                map.put("code", error.getCode());
                map.put("message", error.getErrorMessage());
                RpLog.logChunked(TAG, "prepare result : " + gson.toJson(map));
                evaluateScript(callback, gson.toJson(map));
            }

            @Override
            public void onResponse(AuthenticatorResult response) {
                map.put("code", 0);
                map.put("result", response.getMap());
                RpLog.logChunked(TAG, "prepare result : " + gson.toJson(map));
                evaluateScript(callback, gson.toJson(map));
            }
        });
    }

    /**
     * The reply holds only state and the device context, with no code key.
     */
    protected void sendContext(String state, final String callback){
        final Map<String, Object> map = new HashMap<>();

        map.put("state", state);
        map.put("result", new OIDCDeviceInfo(DeviceInfo.getDeviceInfo().getDeviceID()));

        evaluateScript(callback, gson.toJson(map));
    }

    /**
     * Entry point from JavaScript. An empty message, or a bridge without a WebView, is ignored and
     * gets no reply. Fields are read from the message JSON by name, and callback is the dotted
     * function path that evaluateScript calls.
     */
    @JavascriptInterface
    public void postMessage(String message){
        RpLog.logChunked(TAG, "ACTIVITY PACKAGENAME : " + (activity != null ? activity.getPackageName() : null));

        if(TextUtils.isEmpty(message) || webView == null){
            return;
        }

        RpLog.logChunked(TAG, "> postMessage : " + JsonUtils.getStringFromString(message, "method"));

        String method = JsonUtils.getStringFromString(message, "method");
        String state = JsonUtils.getStringFromString(message, "state");
        String callback = JsonUtils.getStringFromString(message, "callback");

        if(TextUtils.equals(method, "context")) {
            sendContext(state, callback);
        }else if(TextUtils.equals(method, "prepare")){

            sendPrepareResult(JsonUtils.getStringFromString(message, "path"), JsonUtils.getStringFromString(message, "value"), state, callback);

        }else if(TextUtils.equals(method, "authorizeResponse")){
            // Only status 200 runs the authorization. Any other status is echoed back as the code,
            // with the whole raw message under message and its response field under result.
            int statusCode = JsonUtils.getIntFromString(message, "statusCode");
            if(statusCode == 200) {

                // Language is set to Korean only when locale is exactly "ko".
                boolean isKorean = TextUtils.equals("ko", JsonUtils.getStringFromString(message, "locale"));
                RpClient.setLanguage(isKorean);

                String authRequestStr = JsonUtils.getStringFromString(message, "response");
                String authenticatorStr = JsonUtils.getStringFromString(message, "authenticator");
                // authenticator is itself a JSON string, parsed into a generic map before
                // AuthenticatorInfo is built from it.
                Map<String, Object> authenticatorInfo = gson.fromJson(authenticatorStr, Map.class);
                AuthenticatorResult.AuthenticatorInfo authData = new AuthenticatorResult.AuthenticatorInfo(authenticatorInfo);
                sendAuthorizeResult(state, callback, authRequestStr, authData);
            }else{
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", statusCode);
                    jsonObject.put("state", state);
                    jsonObject.put("message", message);
                    jsonObject.put("result", JsonUtils.getStringFromString(message, "response"));
                } catch (JSONException e) {

                }

                evaluateScript(callback, jsonObject.toString());
            }
        }else if(TextUtils.equals(method, "biometricType")){

            sendBiometricType(state, callback);

        }else if(TextUtils.equals(method, "clientId")){
            final Map<String, Object>map = new HashMap<>();
            map.put("state", state);
            // getRpClientId throws IllegalStateException before RpClient is set up, and that case
            // is answered with code -1.
            try {
                map.put("code", 0);
                map.put("result", RpClient.getRpClientId());
                evaluateScript(callback, gson.toJson(map));
            }catch (IllegalStateException e){
                map.put("code", -1);
                map.put("result", "RpClient is not initialized.");
                evaluateScript(callback, gson.toJson(map));
            }
        }else if(TextUtils.equals(method, "authorize")){
            // The whole message is deserialized as an AuthorizeRequest.
            AuthorizeRequest authorizeRequest = gson.fromJson(message, AuthorizeRequest.class);
            AuthenticatorResult.AMRInfo amrsInfo = new AuthenticatorResult.AMRInfo();
            // AMR 정보 찾기
            for(int i =0 ; i < authorizeRequest.prepare.getDeviceAMRS().size() ; i++){
                // Picks the first device AMR whose provider app id equals the chosen
                // authenticator's app id. If none matches, the empty AMRInfo created above is
                // used.
                if(TextUtils.equals(authorizeRequest.prepare.getDeviceAMRS().get(i).getProviderAppId(), authorizeRequest.authenticator.getAppId())){
                    amrsInfo = authorizeRequest.prepare.getDeviceAMRS().get(i);
                    break;
                }
            }
            AuthRequestBuilder builder = new AuthRequestBuilder(authorizeRequest.authenticator
                    , amrsInfo
                    , authorizeRequest.parameters.state
                    , authorizeRequest.parameters.nonce);

            // The session type selects which credential the builder carries, and an unknown type
            // sets none.
            if(TextUtils.equals(authorizeRequest.sessionType, "accessToken")){
                builder.setAccessToken(authorizeRequest.sessionValue);
            }else if(TextUtils.equals(authorizeRequest.sessionType, "tidCookie")){
                builder.setCookie(authorizeRequest.sessionValue);
            }else if(TextUtils.equals(authorizeRequest.sessionType, "tidToken")){
                builder.setTidToken(authorizeRequest.sessionValue);
            }

            // Integer.valueOf throws NumberFormatException when maxAge is null or not a number,
            // and that exception leaves postMessage without a reply.
            builder.setResponseType(Request.RESPONSE_TYPE.getType(authorizeRequest.parameters.responseType))
                    .setDisplay(Request.DISPLAY.getDisplay(authorizeRequest.parameters.display))
                    .setPrompt(Request.PROMPT.getValue(authorizeRequest.parameters.prompt))
                    .setRedirectUri(authorizeRequest.parameters.redirectUri)
                    .setMaxAge(Integer.valueOf(authorizeRequest.parameters.maxAge))
                    .setAcrValues(authorizeRequest.parameters.acrValues);

            // The FIDO type is derived from prompt through toFidoType.
            sendFidoResult(state, callback, toFidoType(authorizeRequest.parameters.prompt), builder);
            return;

        }else if(TextUtils.equals(method, "meta")){

            sendMeta(JsonUtils.getStringFromString(message, "path"), JsonUtils.getStringFromString(message, "value"), state, callback);

        }else if(TextUtils.equals(method, "activationBiometric")){

            sendActivationResult(state, callback);

        }else{
            // Any other method name is answered with the UNKNOWN_JAVA_SCRIPT_METHOD code and
            // message.
            Map<String, Object>map = new HashMap<>();
            map.put("code", AuthenticatorStatus.UNKNOWN_JAVA_SCRIPT_METHOD.getCode());
            map.put("state",state);
            map.put("message", AuthenticatorStatus.UNKNOWN_JAVA_SCRIPT_METHOD.getMessage());

            evaluateScript(callback, gson.toJson(map));
        }
    }
}

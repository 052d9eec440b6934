/*
 * Turns a web view message, a type string plus a URI-encoded JSON payload, into a read-only
 * WebViewType. The constructor does all the work. It maps the type to a sub web view kind, then
 * decodes the payload and reads its optional keys into fields. Last, it marks a "naver" login
 * popup as needing a callback. The getters only return what the constructor set.
 */
package tid.sktelecom.ssolib.model;

import android.net.Uri;

import app.security.SsoLog;

import org.json.JSONObject;

public class WebViewSocialLogin implements WebViewType {
    private String authHash;
    private String email;
    private boolean isVerifiedEmail;
    private String type;
    private String callbackResult;
    private boolean shouldCallback = false;

    private String accountName;
    private String accountType;

    private String loginType;
    private String accountUrl;
    private String accountTitle;
    private boolean success;
    private String[] accountApp;

    private SUB_WEBVIEW_TYPE subWebViewType;

    // naver
    public static final String ACCOUNT_NAME_NAVER = "naver";
    public static final String ACCOUNT_TYPE_NAVER = "com.nhn.android.naveraccount";

    /**
     * Only "popupWebview" and "callbackWebview" are handled. Any other type returns early, leaving
     * subWebViewType null and every other field except type at its default.
     */
    public WebViewSocialLogin(String type, String data) {
        this.type = type;
        if ("popupWebview".equals(type)) {
            this.subWebViewType = SUB_WEBVIEW_TYPE.OPEN_SUB_POPUP;
        } else if ("callbackWebview".equals(type)) {
            this.subWebViewType = SUB_WEBVIEW_TYPE.CLOSE_SUB_CALLBACK;
            // This keeps the raw, still-encoded data; only the parsed fields below come from the
            // decoded copy.
            this.callbackResult = data;
        } else {
            SsoLog.debugWithTag(SsoLog.getTag(), "not support webViewType");
            return;
        }

        String decodedData = Uri.decode(data);
        // Each key is read only if it is present, so a missing key leaves its field at the
        // default: null, or false for success. A parse or type error stops reading at that key but
        // keeps the fields already set, and it is only logged.
        try {
            JSONObject json = new JSONObject(decodedData);
            if (json.has("loginType")) {
                this.loginType = json.getString("loginType");
            }

            if (json.has("url")) {
                this.accountUrl = json.getString("url");
            }

            if (json.has("title")) {
                this.accountTitle = json.getString("title");
            }

            if (json.has("success")) {
                this.success = json.getBoolean("success");
            }

            if (json.has("accountApp")) {
                // Splits on commas without trimming, so "a, b" yields "a" and " b".
                this.accountApp = json.getString("accountApp").split(",");
            }
        } catch (Exception e) {
            SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
        }

        // This check runs after the try block, so it still applies when loginType was read before
        // a later key threw.
        if (this.subWebViewType == SUB_WEBVIEW_TYPE.OPEN_SUB_POPUP && ACCOUNT_NAME_NAVER.equals(this.loginType)) {
            this.accountType = ACCOUNT_TYPE_NAVER;
            this.accountName = ACCOUNT_NAME_NAVER;
            this.shouldCallback = true;
        }
    }

    @Override
    public String[] getAccountApp() {
        return accountApp;
    }

    @Override
    public String getAccountTitle() {
        return accountTitle;
    }

    @Override
    public String getAccountUrl() {
        return accountUrl;
    }

    @Override
    public String getCallbackResult() {
        return callbackResult;
    }

    @Override
    public boolean getIsSuccess() {
        return success;
    }

    public String getType() {
        return type;
    }

    @Override
    public SUB_WEBVIEW_TYPE getWebViewType() {
        return subWebViewType;
    }

    @Override
    public boolean shouldWebViewCallback() {
        return shouldCallback;
    }
}

/*
 * Turns one sub web view command into the values the WebViewType getters report. Only
 * "openWebview" reads its data, which is URL-decoded and then parsed as JSON.
 */
package tid.sktelecom.ssolib.model;

import android.net.Uri;

import org.json.JSONObject;

import app.security.SsoLog;

/**
 * Sub web view commands other than the social-login ones: "openWebview" with {url, title[, success]}
 * opens the sub web view; anything else (e.g. "closeWebview") closes it.
 */
public class WebViewDefault implements WebViewType {
    /**
     * Stays CLOSE_SUB_WEBVIEW for every other command, leaving url and title null and success
     * false.
     */
    private SUB_WEBVIEW_TYPE subWebViewType = SUB_WEBVIEW_TYPE.CLOSE_SUB_WEBVIEW;
    private String accountUrl;
    private String accountTitle;
    private boolean success;

    public WebViewDefault(String command, String data) {
        if (!"openWebview".equals(command)) {
            return;
        }
        // Set before parsing, so malformed data still yields an open command, with url and title
        // left null.
        subWebViewType = SUB_WEBVIEW_TYPE.OPEN_SUB_WEBVIEW;
        try {
            JSONObject json = new JSONObject(Uri.decode(data));
            // A missing url gives null, while a missing title gives an empty string.
            accountUrl = json.optString("url", null);
            accountTitle = json.optString("title", "");
            success = json.optBoolean("success", false);
        } catch (Exception e) {
            SsoLog.errorWithTag(SsoLog.getTag(), e.getMessage());
        }
    }

    @Override public SUB_WEBVIEW_TYPE getWebViewType() { return subWebViewType; }
    @Override public String getAccountUrl() { return accountUrl; }
    @Override public String getAccountTitle() { return accountTitle; }
    @Override public boolean getIsSuccess() { return success; }
    /**
     * This type never asks for a callback and names no apps.
     */
    @Override public String getCallbackResult() { return null; }
    @Override public boolean shouldWebViewCallback() { return false; }
    @Override public String[] getAccountApp() { return null; }
}

/*
 * Web view client that ends the loading state of an SSOWebView and turns load failures and intent
 * links into app actions. Page finish, load error and SSL error each cancel the view's pending
 * read timeout and hide its progress bar. The two error paths also report once to the view's
 * callback and then clear it. Links that match the intent pattern are kept out of the web view and
 * either launch the named app or open its store page.
 */
package tid.sktelecom.ssolib.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;

class SSOWebViewClient extends WebViewClient {

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    /**
     * Without removing the runnable here, the read timeout would still fire and report a
     * connection error after a successful load.
     */
    public void onPageFinished(WebView view, String url) {

        if(view instanceof SSOWebView) {
            SSOWebView webView = (SSOWebView)view;
            if(webView.timeoutHandler != null) {
                SsoLog.debug("remove handler runnable");
                webView.timeoutHandler.removeCallbacks(webView.timeoutRunnable);
            }

            if(webView.progressBar != null) {
                webView.progressBar.setProgress(0);
                webView.progressBar.setVisibility(View.INVISIBLE);
            }
        }

        // Runs for every finished page, including views that are not SSOWebView.
        view.clearCache(true);

        super.onPageFinished(view, url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        //프로그래스바  보이게
        if(view instanceof SSOWebView){
            SSOWebView webView = (SSOWebView)view;
            if(webView.progressBar!=null) {
                webView.progressBar.setVisibility(View.VISIBLE);
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        if(view instanceof SSOWebView) {
            SSOWebView webView = (SSOWebView)view;
            if(webView.timeoutHandler != null) {
                SsoLog.debug("remove handler runnable");
                webView.timeoutHandler.removeCallbacks(webView.timeoutRunnable);
            }

            if(webView.progressBar!=null) {
                webView.progressBar.setVisibility(View.INVISIBLE);
            }

            // Only the first error reaches the callback, because it is set to null right after;
            // loading is stopped only in that case.
            if(webView.callback!=null) {
                webView.callback.onError(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR, new Exception(description), failingUrl);
                webView.callback = null;
                view.stopLoading();
            }
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
        SsoLog.debug("errorCode=" + errorCode + ", description=" + description  + ", failingUrl=" + failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        if(view instanceof SSOWebView) {

            SSOWebView webView = (SSOWebView) view;

            if(webView.timeoutHandler != null) {
                SsoLog.debug("remove handler runnable");
                webView.timeoutHandler.removeCallbacks(webView.timeoutRunnable);
            }

            if(webView.progressBar != null) {
                webView.progressBar.setVisibility(View.INVISIBLE);
            }

            // Reported with no failing URL; the cancel below rejects the certificate, so the page
            // does not load whatever the callback does.
            if(webView.callback != null) {
                webView.callback.onError(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL, new Exception("onReceivedSslError"), null);
                webView.callback = null;
            }
            handler.cancel();

        }
        else {
            // Plain WebViews fall back to the default handling.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleIntentUrl(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleIntentUrl(view, request.getUrl().toString());
    }

    /**
     * Returns true to keep the web view from loading the URL; only URLs that match the intent
     * pattern are consumed, and all others return false and load normally.
     */
    private boolean handleIntentUrl(WebView view, String url) {

        if(url.matches("^intent:?\\w*://\\S+$")){
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                final String packageName = intent.getPackage();

                Context context = view.getContext();

                // Looks up a launch intent for the package named in the URL; if the app is
                // installed it is started, otherwise its store page is opened, and in both cases
                // only when the context is an Activity.
                Intent appCheckIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (appCheckIntent != null) {
                    if (context instanceof Activity) context.startActivity(appCheckIntent);
                }
                else {
                    if (context instanceof Activity){
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("market://details?id=" + packageName));
                        // NEW_TASK starts the store page in its own task.
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(marketIntent);
                    }
                }
            } catch (Exception e){
                // A malformed URI or any other failure is only logged, and the URL is still
                // consumed by returning true.
                SsoLog.debug(e.getMessage());
            }

            return true;
        }

        return false;
    }
}

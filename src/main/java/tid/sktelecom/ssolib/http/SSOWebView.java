/*
 * WebView that sets itself up for a no-cache sign-in flow and talks to its page in both
 * directions. Each constructor runs configure, which installs SSOWebViewClient and SSOChromeClient
 * and registers a callback when one is given. registerCallback arms a read timeout and exposes a
 * JavaScript bridge named AndroidAppSSO that forwards page results to the callback.
 * SSOWebViewClient reads the protected timeout, progress bar and callback fields to cancel the
 * timeout and report errors.
 */
package tid.sktelecom.ssolib.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import com.skplanet.fido.uaf.tidclient.util.JsBridge;

import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;

public class SSOWebView extends WebView{

    /**
     * Receiver for page events: the two-argument form carries one value, the three-argument form a
     * pair, the one-argument form returns a value to the page, and onError reports load, SSL and
     * timeout failures.
     */
    public static interface OnResultCallback {
        public void onResult(DefaultConstants.WebViewProcessType type, String result);
        public void onResult(DefaultConstants.WebViewProcessType type, String result, String result2);
        public String onResult(DefaultConstants.WebViewProcessType type);
        public void onError(DefaultConstants.WebViewProcessType type, Throwable e, String failingUrl);
    }

    /**
     * SSOWebViewClient sets this to null after reporting a load or SSL error, so later errors are
     * not reported again.
     */
    protected OnResultCallback callback;
    protected Handler timeoutHandler;
    protected Runnable timeoutRunnable;
    protected ProgressBar progressBar = null;

    public SSOWebView(Context context) {
        super(context);
        configure(context,null);
    }

    public SSOWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context,null);
    }

    public SSOWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(context,null);
    }

    @TargetApi(21)
    public SSOWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(context,null);
    }

    public SSOWebView(Context context, OnResultCallback callback) {
        super(context);
        configure(context,callback);
    }

    /**
     * Clears history, form data and cache before applying settings so nothing from an earlier
     * session is reused; any exception here is only logged, and the callback is still registered
     * afterwards.
     */
    private void configure(Context context, OnResultCallback callback) {
        setWebViewClient(new SSOWebViewClient());
        setWebChromeClient(new SSOChromeClient(context));

        // setting cache of webview
        try {
            clearHistory();
            clearFormData();
            clearCache(true);

            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            getSettings().setSaveFormData(false);
            String userAgent = getSettings().getUserAgentString();
            // The suffix is appended only from API 23; older devices keep the stock user agent.
            if(Build.VERSION.SDK_INT >= 23) {
                userAgent = userAgent + ";RpClient_aos";
            }
            getSettings().setUserAgentString(userAgent);

            WebViewDatabase webViewDB = WebViewDatabase.getInstance(context);
            webViewDB.clearFormData();

            CookieManager.getInstance().setAcceptCookie(true);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            }

            if(Build.VERSION.SDK_INT>14) {
                this.getSettings().setTextZoom(100);
            }
        } catch (Exception e) {
            SsoLog.debug(e.getMessage());
        }

        if(callback!=null)
            setCallback(callback);
    }

    public void setCallback(OnResultCallback callback) {
        registerCallback(callback,true);
    }

    public void setFIDOJavascript(final android.app.Activity activity)
    {
        // RpClient 설정
        JsBridge jsb = new JsBridge(this);
        jsb.setActivity(activity);
        this.addJavascriptInterface(jsb, "rpclient");
    }

    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }

    /**
     * Must be called on a thread with a Looper, since new Handler() binds to the current thread's
     * looper.
     */
    public void registerCallback(OnResultCallback callback, boolean showLoading) {
        this.callback = callback;

        // common
        if(showLoading)
        {
            // Each call with showLoading makes a fresh handler and runnable and overwrites the
            // fields, so SSOWebViewClient can cancel only the most recent timeout.
            timeoutHandler = new Handler();
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        SsoLog.debug("read timeout");
                        // Reads the field when it fires, so a callback already cleared by an error
                        // report gets no second error.
                        OnResultCallback currentCallback = SSOWebView.this.callback;
                        if(currentCallback != null) {
                            currentCallback.onError(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR, new Exception("SSOWebView read timeout"), null);
                        }
                        stopLoading();
                    } catch(Exception e) {
                        SsoLog.error(e.getMessage());
                    }
                }
            };
            // With the default timeout of 15000 ms this fires after 30000 ms unless
            // onPageFinished, onReceivedError or onReceivedSslError removes it first.
            timeoutHandler.postDelayed(timeoutRunnable, DefaultConstants.timeout*2);
        }

        getSettings().setJavaScriptEnabled(true);
        // The bridge captures the callback parameter, not the field, so page results still reach
        // it after SSOWebViewClient clears the field; the callback must not be null, since the
        // bridge calls it without a check.
        addJavascriptInterface(new WebViewInterface(new WebViewInterface.OnResultFromServer() {

            @Override
            public void onResult(DefaultConstants.WebViewProcessType type, String result) {
                callback.onResult(type, result);
            }

            public String onResult(DefaultConstants.WebViewProcessType type) {
                return callback.onResult(type);
            }

            @Override
            public void onResult(DefaultConstants.WebViewProcessType type, String result, String result2) {
                callback.onResult(type, result, result2);
            }

        }), "AndroidAppSSO");
    }
}

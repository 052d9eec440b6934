/*
 * Shows an offer-detail web page in a WebView under a custom toolbar and exposes a JavaScript
 * bridge named "SharedWeb" through which the page reads user parameters from VellezoSdk, sets the
 * title, shows alerts, opens deep links, closes the screen and starts ad participation. The start
 * URL comes from the "url" intent extra. PageWebViewClient keeps navigation on that URL's host
 * over http or https and hands every other link to an ACTION_VIEW intent. Load failures put up an
 * ErrorView, which is removed once a later page finishes without error. A WebChromeClient file
 * chooser offers camera capture or image picking and hands the result back through
 * onActivityResult with request code 1.
 */
package co.vellezo.offerwall.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.vellezo.offerwall.data.VellezoError;
import co.vellezo.offerwall.data.CustomDialog;
import co.vellezo.offerwall.ui.ErrorView;
import androidx.appcompat.app.AlertDialog;
import co.vellezo.offerwall.utils.VellezoLog;

import vellezo.sdk.VellezoParams;
import vellezo.sdk.VellezoSdk;
import vellezo.sdk.DeepLinkRouter;
import vellezo.sdk.OfferwallCallback;
import sk.com.talsavia.R;
import vellezo.sdk.SdkEventListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript is enabled on the WebView in onCreate, so the lint warning for that call is
 * suppressed for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class OfwDetailWebViewActivity extends AppCompatActivity {

    private static final String TAG = VellezoLog.makeTag(OfwDetailWebViewActivity.class);

    /**
     * Decides when the WebView becomes visible, which links stay inside it, and how the empty uid
     * placeholder is filled before a page loads.
     */
    private class PageWebViewClient extends WebViewClient {
        /**
         * WebView still calls onPageFinished after a failed load, so this flag stops that call
         * from removing the error view that onReceivedError just added.
         */
        private boolean shouldShowOnFinish = true;

        @Override
        public void onPageFinished(final WebView view, String url) {
            if (shouldShowOnFinish) {
                webView.setVisibility(View.VISIBLE);
                removeErrorView();
            }
        }

        @Override
        public void onPageStarted(final WebView view, String url, final Bitmap favico) {
            super.onPageStarted(view, url, favico);
            // Each new navigation starts as if it will succeed, so a retry after an error can
            // reveal the page again.
            shouldShowOnFinish = true;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String desc, final String failedUrl) {
            try {
                // The flag is cleared before the error view is built, so the page stays hidden
                // even if building that view throws.
                shouldShowOnFinish = false;
                showErrorView();
            } catch (Exception e) {
                VellezoLog.debug("error=%s", e.getMessage());
            }
        }

        @Override
        public void onReceivedSslError(final WebView webview, final SslErrorHandler handler, final SslError error) {
            // The base implementation cancels the request, so the page is not shown. The lines
            // after it only write the error text to the debug log through the caught exception's
            // message.
            super.onReceivedSslError(webview, handler, error);
            try {
                throw new SSLException(error.toString());
            } catch (Exception e) {
                VellezoLog.debug("error=%s", e.getMessage());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String currentUrl) {
            final Uri target = Uri.parse(currentUrl);
            final String startUrl = getIntent().getStringExtra("url");
            final String startHost = startUrl != null ? Uri.parse(startUrl).getHost() : null;
            final String scheme = target.getScheme();
            if (startHost == null || !startHost.equalsIgnoreCase(target.getHost())
                    || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                try {
                    // If no app can handle the intent, the failure is logged and the link is still
                    // treated as handled, so nothing loads.
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (Exception e) {
                    VellezoLog.debug("error=%s", e.getMessage());
                }
                return true;
            }
            // An empty uid parameter is filled in only when another parameter follows it. For
            // example, "...&uid=&x=1" with uid "u42" becomes "...&uid=u42&x=1". A "&uid=" at the
            // very end of the URL is left as it is.
            if (currentUrl.contains("&uid=&")) {
                final String uid = VellezoSdk.params.getUid();
                if (uid != null) {
                    currentUrl = currentUrl.replace("&uid=&", "&uid=" + uid + "&");
                }
            }
            loadUrl(currentUrl);
            return true;
        }
    }

    private class SharedWebBridge {
        @JavascriptInterface
        public void helloWorld() {
            VellezoLog.info(TAG, "Hello World");
        }

        @JavascriptInterface
        public boolean close() {
            try {
                finish();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public String getAdvertisingId() {
            try {
                final VellezoParams params = getUserInfo();
                return params.getGoogleAdId();
            } catch (Exception e) {
                return null;
            }
        }

        @JavascriptInterface
        public String getDeviceModel() {
            try {
                final VellezoParams params = getUserInfo();
                return params.getDeviceModel();
            } catch (Exception e) {
                return null;
            }
        }

        @JavascriptInterface
        public int getBirthYear() {
            try {
                final VellezoParams params = getUserInfo();
                return params.getBirthYear();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * A missing gender makes getLabel throw, which is caught, so the page receives null.
         */
        @JavascriptInterface
        public String getGender() {
            try {
                final VellezoParams params = getUserInfo();
                return params.getGender().getLabel();
            } catch (Exception e) {
                return null;
            }
        }


        @JavascriptInterface
        public String getUid() {
            try {
                final VellezoParams params = getUserInfo();
                return params.getUid();
            } catch (Exception e) {
                return null;
            }
        }

        @JavascriptInterface
        public boolean perform(final String url) {
            try {
                Intent intent = DeepLinkRouter.createIntent(OfwDetailWebViewActivity.this, Uri.parse(url));
                OfwDetailWebViewActivity.this.startActivity(intent);

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void showAlert(final String message) {
            OfwDetailWebViewActivity.this.runOnUiThread(() -> {
                if (VellezoSdk.getInstance().isEnabled()) {
                    final AlertDialog dialog = new AlertDialog.Builder(OfwDetailWebViewActivity.this).create();
                    dialog.setMessage(message);
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "확인", (DialogInterface dialogInterface, int i) -> {
                        dialogInterface.dismiss();
                    });
                    dialog.show();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(OfwDetailWebViewActivity.this);
                    builder.setMessage(message);
                    builder.setPositiveButton("확인", null);

                    builder.create().show();
                }
            });
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            OfwDetailWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(title);
                }
            });
        }

        @JavascriptInterface
        public void participate(final int ad_id) {
            try {
                final VellezoParams param = getUserInfo();
                if (param.getUid() == null) {
                    VellezoSdk.INSTANCE.setLoginListener(new SdkEventListener() {
                        @Override
                        public void onEvent() {
                            // The listener removes itself first so it fires only once. The
                            // isFinishing check keeps it from reloading a page the user has
                            // already closed.
                            VellezoSdk.INSTANCE.setLoginListener(null);
                            if (isFinishing()) return;
                            String url = webView.getUrl();
                            // Inserts the uid after every "&uid=" in the current URL. For example,
                            // "...&uid=&a=1" with uid "u42" becomes "...&uid=u42&a=1".
                            url = url.replace("&uid=", "&uid=" + VellezoSdk.params.getUid());

                            VellezoLog.debug("@#@# success %s", url);
                            loadUrl(url);
                        }
                    });
                    VellezoSdk.getInstance().getListener().requestUid(OfwDetailWebViewActivity.this);
                } else {
                    long currentTime = SystemClock.elapsedRealtime();
                    if (currentTime - lastParticipateTime < 1000) {
                        return; // Debounce
                    }

                    // The time is recorded only for calls that go through, so dropped calls do not
                    // extend the 1000 ms window.
                    lastParticipateTime = SystemClock.elapsedRealtime();
                    VellezoSdk.getInstance().participate(ad_id, new OfferwallCallback() {
                        @Override
                        public void onError(final Throwable t) {
                            // Any failure reloads the page so that it shows the server's current
                            // state.
                            webView.reload();
                        }

                        @Override
                        public void onApiError(final VellezoError error) {
                            webView.reload();
                            // API errors that carry a CustomDialog go to showErrorDialog; the rest
                            // show the error message in a plain alert.
                            if (error.getDialog() != null) {
                                CustomDialog dialog = error.getDialog();
                                showErrorDialog(dialog);
                            } else {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(OfwDetailWebViewActivity.this);
                                builder.setMessage(error.getMessage());
                                builder.setPositiveButton("확인", null);

                                builder.create().show();
                            }
                        }

                        @Override
                        public boolean handleUrl(final String url) {
                            // Returns true without opening anything. The two-argument overload
                            // opens the landing URL at this point instead.
                            return true;
                        }
                    });
                }
            } catch (Exception e) {
                VellezoLog.debug("e=%s", e);
            }
        }

        @JavascriptInterface
        public void participate(final int ad_id, final String options) {
            VellezoLog.debug("ad_id=%d", ad_id);

            JSONObject _options = null;
            try {
                _options = new JSONObject(options);
            } catch (Exception ignored) {
            }

            // The anonymous callback below can capture only an effectively final variable, so the
            // parsed options are copied into one.
            final JSONObject extras = _options;
            try {
                final VellezoParams param = getUserInfo();
                if (param.getUid() == null) {
                    VellezoSdk.INSTANCE.setLoginListener(new SdkEventListener() {
                        @Override
                        public void onEvent() {
                            VellezoSdk.INSTANCE.setLoginListener(null);
                            if (isFinishing()) return;
                            String url = webView.getUrl();
                            url = url.replace("&uid=", "&uid=" + VellezoSdk.params.getUid());

                            VellezoLog.debug("@#@# success %s", url);
                            loadUrl(url);
                        }
                    });
                    VellezoSdk.getInstance().getListener().requestUid(OfwDetailWebViewActivity.this);
                } else {
                    long currentTime = SystemClock.elapsedRealtime();
                    if (currentTime - lastParticipateTime < 1000) {
                        return; // Debounce
                    }

                    lastParticipateTime = SystemClock.elapsedRealtime();
                    VellezoSdk.getInstance().participate(ad_id, new OfferwallCallback() {
                        @Override
                        public void onError(final Throwable t) {
                            webView.reload();
                        }

                        @Override
                        public void onApiError(final VellezoError error) {
                            webView.reload();
                            if (error.getDialog() != null) {
                                CustomDialog dialog = error.getDialog();
                                showErrorDialog(dialog);
                            } else {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(OfwDetailWebViewActivity.this);
                                builder.setMessage(error.getMessage());
                                builder.setPositiveButton("확인", null);

                                builder.create().show();
                            }
                        }

                        @Override
                        public boolean handleUrl(final String url) {
                            VellezoLog.debug("landing_url=%s", url);
                            Uri.Builder uriBuilders = Uri.parse(url).buildUpon();
                            if (extras != null) {
                                Iterator<String> iterator = extras.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    try {
                                        String value = extras.getString(key);
                                        uriBuilders.appendQueryParameter(key, value);
                                    } catch (JSONException ignore) {
                                    }
                                }
                            }

                            String _url =  uriBuilders.build().toString();
                            VellezoLog.debug("landing_url with extra params=%s", _url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            // Returns false after it has opened the landing URL itself, which
                            // differs from the true returned by the one-argument overload.
                            return false;
                        }
                    });
                }
            } catch (Exception e) {
                VellezoLog.debug("e=%s", e);
            }
        }
    }

    /**
     * Holds the WebView's pending file-chooser callback. onShowFileChooser completes an older one
     * with null before replacing it, and onActivityResult delivers the result and then clears it,
     * so each callback is answered once.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A "file:" URI string for the last camera temp file. It is used when the camera returns no
     * data intent.
     */
    private String photoPath;
    private ErrorView errorView;
    private FrameLayout contentContainer;

    /**
     * Creates a file in the public Pictures directory with a timestamp prefix. createTempFile adds
     * random characters to the name, so two calls in the same second do not collide. It throws
     * IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + "_";
        final File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }

    /**
     * The params are read fresh on every bridge call, so the page sees the SDK's current values.
     */
    private VellezoParams getUserInfo() {
        return VellezoSdk.getInstance().getParams();
    }

    /**
     * Every page load goes through here, so load failures are logged and never reach the caller.
     */
    private void loadUrl(final String url) {
        try {
            VellezoLog.debug("@#@# url=%s", url);
            webView.loadUrl(url);
        } catch (Exception e) {
            VellezoLog.debug("error=%s", e.getMessage());
        }
    }

    protected TextView titleView;
    protected WebView webView = null;
    /**
     * Shared by both participate overloads. It starts at 0, so the first call goes through unless
     * it comes within the first second after boot.
     */
    private long lastParticipateTime = 0;

    /**
     * Safe to call repeatedly; the reference is dropped so a later call does nothing.
     */
    protected void removeErrorView() {
        if (errorView != null) {
            errorView.hide();
            errorView = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1 && fileCallback != null) {
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    if (photoPath != null) {
                        result = new Uri[]{Uri.parse(photoPath)};
                    }
                } else {
                    final String result0 = data.getDataString();
                    if (result0 != null) {
                        result = new Uri[]{Uri.parse(result0)};
                    }
                }
            }
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window and views are created with it.
        setTheme(R.style.Vellezo_AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vellezo_activity_shared_web);
        contentContainer = findViewById(R.id.contentFrame);
        setSupportActionBar(findViewById(R.id.toolbar));

        final ActionBar ab = this.getSupportActionBar();

        if (ab != null) {
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);

            // The custom toolbar view replaces the default title. Its back button stops any load
            // in progress before finishing the activity.
            final View view = getLayoutInflater().inflate(R.layout.toolbar_base, null);
            view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    webView.stopLoading();
                    OfwDetailWebViewActivity.this.finish();
                }
            });

            Drawable buttonDrawable = getResources().getDrawable(R.drawable.btn_back);
            if (buttonDrawable != null) {
                // Bounds are set to the drawable's intrinsic size before it is put on the button.
                buttonDrawable.setBounds(0, 0, buttonDrawable.getIntrinsicWidth(), buttonDrawable.getIntrinsicHeight());
                ((ImageButton) view.findViewById(R.id.btn_back)).setImageDrawable(buttonDrawable);
            }

            // The title extra, when given, is shown at once. The page can replace it later through
            // the bridge's setTitle.
            final String title = getIntent().getStringExtra("title");
            titleView = view.findViewById(R.id.lbl_title);
            if (title != null && title != "") {
                titleView.setText(title);
            }
            titleView.setGravity(VellezoSdk.getInstance().getPageSize());

            // The two -1 values are MATCH_PARENT, so the custom view fills the action bar,
            // centered.
            ab.setCustomView(view, new ActionBar.LayoutParams(-1, -1, Gravity.CENTER));
        }

        webView = (WebView) this.findViewById(R.id.view_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Turns on remote debugging of the page's content from API 19 and up.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed http and https content loads in compatibility mode, and cookies, including
            // third-party cookies for this WebView, are accepted from API 21 and up.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        final SharedWebBridge bridge = new SharedWebBridge();
        // Page scripts reach the bridge as window.SharedWeb.
        webView.addJavascriptInterface(bridge, "SharedWeb");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Both clients are set before the first load at the end of onCreate, so even the start
        // page uses them.
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", photoPath);
                    } catch (IOException ex) {
                        Log.e(TAG, "Unable to create Image File", ex);
                    }

                    if (photoFile != null) {
                        // photoPath is replaced on each chooser opening, so onActivityResult reads
                        // the file from the latest request.
                        photoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The image picker is the main intent, and the camera, when present, is added as
                // an extra choice in the same chooser.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, 1);

                return true;
            }
        });

        // Nothing loads without a "url" extra.
        if (getIntent().hasExtra("url")) {
            final String url = getIntent().getStringExtra("url");
            VellezoLog.debug("url=%s", url);
            loadUrl(url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers and resumeTimers affect every WebView in the process, so they run only when
        // the SDK's title provider asks for it.
        if (VellezoSdk.getInstance().getTitleProvider().shouldPauseTimers()) {
            webView.pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (VellezoSdk.getInstance().getTitleProvider().shouldPauseTimers()) {
            webView.resumeTimers();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Calls a global onResume() function in the page and ignores the result. Older API
            // levels do it through a javascript: URL. If the page has no such function, the script
            // error has no effect here.
            webView.evaluateJavascript("javascript:onResume();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl("javascript:onResume()");
        }
    }

    protected void showErrorView() {
        // Any existing error view is removed first, so at most one is shown.
        removeErrorView();

        ErrorView _errorView = null;
        try {
            // The error view is built by reflection from the class the SDK supplies, using its
            // Context constructor. If that class has no such constructor or is not an ErrorView,
            // the exception is caught and no error view appears.
            Constructor<?> constructor = VellezoSdk.getInstance().getItemViewClass().getDeclaredConstructor(Context.class);
            _errorView = (ErrorView) constructor.newInstance(this);
        } catch (Exception ignored) {
        }

        if (_errorView == null) {
            return;
        }

        _errorView.setOnRetryListener(new ErrorView.ErrorRetryListener() {
            @Override
            public void onRetry() {
                // Retry reloads the page. If it loads without error, onPageFinished removes this
                // view.
                webView.reload();
            }
        });
        contentContainer.addView(_errorView);
        errorView = _errorView;
    }

    /**
     * Called with the CustomDialog from a participation API error. It is protected, so a subclass
     * can override it to present the dialog.
     */
    protected void showErrorDialog(final CustomDialog dialog) {
    }
}

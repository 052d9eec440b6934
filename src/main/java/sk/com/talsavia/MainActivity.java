package sk.com.talsavia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belrarel.netplay.PipPlayer;
import com.belrarel.netplay.PlayerLayout;
import com.belrarel.netplay.WebScrollView;

import org.json.JSONException;
import org.json.JSONObject;

import sk.com.talsavia.Api.Callback;
import sk.com.talsavia.Api.NetworkUtil;
import sk.com.talsavia.Api.VersionCheckUtil;

/**
 * The launcher: the shop's main web view with the goods-detail overlay above it, the loading bar and
 * the network-error layer. It shows the splash (LaunchActivity) over the loading page, then the
 * device-permission notice until it has been confirmed.
 *
 * Other parts of the app reach it through {@link #instance}. Its helper classes are the top-level
 * files MainActivity$... (so no nested classes of those names here).
 */
public class MainActivity extends AppCompatActivity {
    public static MainActivity instance;

    /** Request codes of the screens this activity starts. */
    static final int REQUEST_SPLASH = 1;
    static final int REQUEST_DEVICE_PERMISSION = 2;

    static final String PREFS = "B-Shopping_Prefs";

    /** The activity itself (dialogs are built on it). */
    public Context appContext;

    public WebScrollView mainWebView;
    public WebScrollView goodsWebView;
    public ProgressBar progressBar;
    View networkErrorLayer;

    /** Why the network-error layer was last shown. */
    public String errorReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = this;
        setContentView(R.layout.activity_main);

        mainWebView = findViewById(R.id.main_web_view);
        goodsWebView = findViewById(R.id.goods_web_view);
        progressBar = findViewById(R.id.progressBar);
        networkErrorLayer = findViewById(R.id.network_error_layer);
        findViewById(R.id.network_retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryConnection();
            }
        });

        // The splash covers the page while it loads.
        startActivityForResult(new Intent(this, LaunchActivity.class), REQUEST_SPLASH);

        setupWebViews();
        setupPlayers();
        checkServerConnection();
        loadHomeUrl();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Settings, cookies, clients of both web views. */
    void setupWebViews() {
        mainWebView.setupSettings();
        goodsWebView.setupSettings();
        AppSession.userAgent = mainWebView.getSettings().getUserAgentString();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // API calls reuse the web views' cookies.
        cookieManager.setAcceptThirdPartyCookies(mainWebView, true);
        cookieManager.setAcceptThirdPartyCookies(goodsWebView, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SPLASH) {
            SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The splash shows a downloaded image only once a version is recorded here.
            prefs.edit().putString("recentAppVersion", VersionCheckUtil.getCurrentVersion(this)).apply();
            showNoticesIfNeeded();
        } else if (requestCode == REQUEST_DEVICE_PERMISSION) {
            showNoticesIfNeeded();
        } else if (requestCode == REQUEST_CARD_SCAN) {
            onCardScanResult(resultCode, data);
        }
    }

    /** The notices the user has not confirmed yet, one at a time. */
    void showNoticesIfNeeded() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("checkDevicePrivacyPolicy", false)) {
            startActivityForResult(new Intent(this, permissionActivity.class), REQUEST_DEVICE_PERMISSION);
        }
    }

    /** Loads url (also a javascript: URL) into the main web view. */
    public void loadGoodsUrl(String url) {
        mainWebView.loadUrl(url);
    }

    /** Loads the home page into the main web view, as a new root page (history is cleared). */
    public void loadHomeUrl() {
        mainWebView.initialized = true;
        mainWebView.loadUrl(ServerUrls.getBaseUrl() + AppConstants.MAIN_PAGE_URL);
    }

    /** The main web view's URL, "" before any load. */
    public String getMainUrl() {
        String url = mainWebView.getUrl();
        return url == null ? "" : url;
    }

    /** True for a goods-detail page, which opens in the goods overlay. */
    public boolean isDisplayGoodsUri(Uri uri) {
        return uri != null && uri.getPath() != null && uri.getPath().startsWith(AppConstants.GOODS_VIEW_PATH);
    }

    public boolean isDisplayGoodsUrl(String url) {
        return url != null && isDisplayGoodsUri(Uri.parse(url));
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /** Full-screen "network error / retry" layer. */
    public void showNetworkErrorLayer() {
        hideProgressBar();
        networkErrorLayer.setVisibility(View.VISIBLE);
    }

    /** Retry on the error layer: hide it, check the server again and reload the page. */
    void retryConnection() {
        networkErrorLayer.setVisibility(View.GONE);
        checkServerConnection();
        if (mainWebView.getUrl() == null) {
            loadHomeUrl();
        } else {
            mainWebView.reload();
        }
    }

    /** Asks the server; when it does not answer, shows the error layer. */
    public void checkServerConnection() {
        NetworkUtil.checkServerConnection(this, new Callback() {
            @Override
            public void callback(Object result) {
                if (!Boolean.TRUE.equals(result)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorReason = "serverConnectionError";
                            showNetworkErrorLayer();
                        }
                    });
                }
            }
        });
    }

    /** Starts the app anew in a new task and ends this one. */
    public void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // ---- web-video player and card scan (netplay and card scan area) ----

    static final int REQUEST_CARD_SCAN = 31;
    static final int REQUEST_CAMERA_PERMISSION = 32;

    /** The floating web-video player over the web views (activity_main), driven by netplay:// links. */
    public PlayerLayout floatingPlayer;
    /** The mini live player (picture in picture) of showPip / stopPip. */
    PipPlayer pipPlayer;

    void setupPlayers() {
        floatingPlayer = findViewById(R.id.floating_player);
        floatingPlayer.setMainWebView(mainWebView);
        pipPlayer = findViewById(R.id.pip_player);
    }

    /** Plays a live stream in the mini player (JS playMlivePip). */
    public void showPip(String playUrl, String title, String apiKey) {
        pipPlayer.setContentDescription(title);
        pipPlayer.setVisibility(View.VISIBLE);
        pipPlayer.loadVideo(playUrl);
    }

    /** Stops the mini player (JS closeMlive, or the goods view leaving for the live host). */
    public void stopPip() {
        pipPlayer.mediaPlayer.reset();
        pipPlayer.setVisibility(View.GONE);
    }

    /** The page's callOcr: the card-scan screen, once the camera may be used. */
    public void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCardScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    void startCardScan() {
        startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_CARD_SCAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCardScan();
        }
    }

    /** Hands a recognised card to the page: setOcrResult({cardNumber, expiryMonth, expiryYear, image, valid}). */
    void onCardScanResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        JSONObject card = new JSONObject();
        try {
            card.put("cardNumber", data.getStringExtra(CaptureActivity.DATA_RECOGNIZED_CARD_NUMBER));
            card.put("expiryMonth", data.getStringExtra(CaptureActivity.DATA_RECOGNIZED_CARD_EXPIRY_MONTH));
            card.put("expiryYear", data.getStringExtra(CaptureActivity.DATA_RECOGNIZED_CARD_EXPIRY_YEAR));
            card.put("image", data.getStringExtra(CaptureActivity.DATA_RECOGNIZED_CARD_IMAGE_BASE64));
            card.put("valid", data.getBooleanExtra("ValidationCheck", false));
        } catch (JSONException e) {
            return;
        }
        (goodsWebView.getVisibility() == View.VISIBLE ? goodsWebView : mainWebView).loadUrl("javascript:setOcrResult(" + card + ")");
    }
}

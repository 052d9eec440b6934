package sk.com.talsavia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.belrarel.netplay.PipPlayer;
import com.belrarel.netplay.PlayerLayout;
import com.belrarel.netplay.WebScrollView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.tms.sdk.api.request.SetConfigRequest;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.popup.SdkSettings;

import org.json.JSONObject;

import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import common.auth.device.biometric.FacetUtils;
import sk.com.talsavia.Api.BelrarelUtil;
import org.json.JSONException;
import org.json.JSONObject;

import sk.com.talsavia.Api.Callback;
import sk.com.talsavia.Api.NetworkUtil;
import sk.com.talsavia.Api.SplashUtil;
import sk.com.talsavia.Api.VersionCheckUtil;

/**
 * The launcher: the shop's main web view with the goods-detail overlay above it, the loading bar and
 * the network-error layer. It shows the splash (LaunchActivity) over the loading page, then the
 * device-permission notice until it has been confirmed.
 *
 * Other parts of the app reach it through {@link #instance}. Its callbacks and listeners
 * (DeepLinkCallback, UrlCallback, FingerprintDialogListener and their runnables) are top-level
 * classes of this package.
 */
public class MainActivity extends AppCompatActivity {
    public static MainActivity instance;

    /** Request codes of the screens this activity starts. */
    static final int REQUEST_SPLASH = 1;
    static final int REQUEST_DEVICE_PERMISSION = 2;
    static final int REQUEST_SETTING = 3;
    static final int REQUEST_FILE_CHOOSER = 115;
    static final int REQUEST_FILE_UPLOAD = 116;
    static final int REQUEST_FILE_CHOOSER_LOLLIPOP = 117;
    static final int REQUEST_NOTIFICATION_SETTINGS = 131;
    static final int PERMISSION_STORAGE = 206;
    static final int PERMISSION_CONTACTS = 207;
    static final int PERMISSION_CALL_PHONE = 208;

    /** Keystore alias of the fingerprint-bound key (also read by the settings screen). */
    static final String FINGERPRINT_KEY_NAME = "sk_stoa_default_key";

    static final String PREFS = "B-Shopping_Prefs";

    /** The activity itself (dialogs are built on it). */
    public Context appContext;

    public WebScrollView mainWebView;
    public WebScrollView goodsWebView;
    public ProgressBar progressBar;
    View networkErrorLayer;

    /** Why the network-error layer was last shown. */
    public String errorReason;

    /** Pending file-chooser answers of the page (requests 115 and 117). */
    public ValueCallback<Uri> filePathCallback;
    public ValueCallback<Uri[]> filePathCallbackLollipop;

    final Handler handler = new Handler(Looper.getMainLooper());

    /** URLs the main and goods views showed before the goods overlay opened or closed (own back stack). */
    final ArrayDeque<String> mainViewStates = new ArrayDeque<>();
    final ArrayDeque<String> goodsViewStates = new ArrayDeque<>();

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
        createFingerprintKey();
        setupPlayers();
        checkServerConnection();
        // The next start's splash (texts and image) comes from the server.
        SplashUtil.getSplashImagePath("android", null);
        loadHomeUrl();
        startPush();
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

        mainWebView.setWebChromeClient(new CustomChromeClient(this));
        goodsWebView.setWebChromeClient(new CustomChromeClient(this));
        DownloadWebClient mainClient = new DownloadWebClient();
        mainWebView.setWebViewClient(mainClient);
        mainWebView.setDownloadListener(mainClient);
        goodsWebView.setWebViewClient(new AppWebViewClient());
        // The page's JS bridge, under the class's own name (the page's name for it is not in the tree).
        mainWebView.addJavascriptInterface(new WebAppBridge(this, mainWebView, handler), "WebAppBridge");
        goodsWebView.addJavascriptInterface(new WebAppBridge(this, goodsWebView, handler), "WebAppBridge");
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
        } else if (requestCode == REQUEST_PRIVACY) {
            onPrivacyResult(data);
        } else if (requestCode == REQUEST_SETTING) {
            if (resultCode == RESULT_OK && data != null) {
                onSettingResult(data.getIntExtra("kind", 0));
            }
        } else if (requestCode == REQUEST_FILE_CHOOSER_LOLLIPOP) {
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                        ? new Uri[]{data.getData()} : null);
                filePathCallbackLollipop = null;
            }
        } else if (requestCode == REQUEST_FILE_CHOOSER) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
                filePathCallback = null;
            }
        } else if (requestCode == REQUEST_FILE_UPLOAD) {
            if (resultCode == RESULT_OK && data != null) {
                FileUploadHelper.getInstance(this, mainWebView).onFileChosen(data.getData());
            }
        } else if (requestCode == REQUEST_NOTIFICATION_SETTINGS) {
            setPushEnabled(BelrarelUtil.isNotificationEnabled(this));
        } else if (requestCode == REQUEST_CARD_SCAN) {
            onCardScanResult(resultCode, data);
        }
    }

    /** What the settings screen asked for (its "kind"): the page that carries it out. */
    void onSettingResult(int kind) {
        switch (kind) {
            case 101:
                mainWebView.loadUrl(ServerUrls.getBaseUrl() + AppConstants.LOGIN_PATH);
                break;
            case 102:
                mainWebView.loadUrl(ServerUrls.getBaseUrl() + AppConstants.LOGOUT_PATH);
                break;
            case 103:
                mainWebView.loadUrl(ServerUrls.getBaseUrl() + AppConstants.AUTO_LOGIN_OFF_PATH);
                break;
            case 104:
                mainWebView.loadUrl(ServerUrls.getBaseUrl() + AppConstants.SNS_LOGIN_PATH);
                break;
            case 105:
                mainWebView.loadUrl(ServerUrls.getBaseUrl() + AppConstants.CARD_PUSH_PATH);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            return;
        }
        if (requestCode == PERMISSION_STORAGE && AppSession.pendingUrl != null) {
            BelrarelUtil.downLoadFileUrl(AppSession.pendingUrl, AppSession.pendingUserAgent,
                    AppSession.pendingContentDisposition, AppSession.pendingMimeType, AppSession.pendingContentLength);
            AppSession.pendingUrl = null;
        } else if (requestCode == PERMISSION_CALL_PHONE && AppSession.pendingDialUrl != null) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(AppSession.pendingDialUrl)));
            AppSession.pendingDialUrl = null;
        } else if (requestCode == PERMISSION_CONTACTS) {
            pickContact();
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            startCardScan();
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /** The notices the user has not confirmed yet, one at a time. */
    void showNoticesIfNeeded() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("checkDevicePrivacyPolicy", false)) {
            startActivityForResult(new Intent(this, permissionActivity.class), REQUEST_DEVICE_PERMISSION);
        } else {
            showPrivacyIfNeeded();
        }
    }

    /** Back inside the goods overlay, out of it, or in the main view. */
    public void handleBackPress() {
        if (goodsWebView.getVisibility() == View.VISIBLE) {
            if (goodsWebView.canGoBack()) {
                goodsWebView.goBack();
            } else {
                setGoodsWebVisible(View.GONE, false);
            }
        } else {
            handleMainWebBack();
        }
    }

    /** Back in the main view's history; with none left the app closes. */
    public void handleMainWebBack() {
        if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else {
            finish();
        }
    }

    /** Loads url into the goods overlay and, when show is set, shows the overlay over the main view. */
    public void loadUrlInGoodsWeb(String url, boolean show) {
        goodsWebView.loadUrl(url);
        if (show) {
            setGoodsWebVisible(View.VISIBLE, true);
        }
    }

    /**
     * Shows or hides the goods overlay. Hiding it with mainLoaded unset (nothing new in the main view)
     * brings the main view back to the page it showed when the overlay opened.
     */
    public void setGoodsWebVisible(int visibility, boolean mainLoaded) {
        goodsWebView.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            String before = mainViewStates.pollLast();
            if (!mainLoaded && before != null && !before.equals(mainWebView.getUrl())) {
                mainWebView.loadUrl(before);
            }
            mainWebView.requestFocus();
        }
    }

    public void pushMainViewState() {
        mainViewStates.addLast(getMainUrl());
    }

    public void pushMainViewStateIfNeeded(String url) {
        String current = url == null || url.isEmpty() ? getMainUrl() : url;
        if (!current.equals(mainViewStates.peekLast())) {
            mainViewStates.addLast(current);
        }
    }

    public void pushGoodsViewState() {
        String url = goodsWebView.getUrl();
        goodsViewStates.addLast(url == null ? "" : url);
    }

    public void pushGoodsStateIfNeeded(String url) {
        String current = url == null || url.isEmpty() ? goodsWebView.getUrl() : url;
        if (current != null && !current.equals(goodsViewStates.peekLast())) {
            goodsViewStates.addLast(current);
        }
    }

    /** The settings screen; its answer comes back in onActivityResult. */
    public void openSettings() {
        startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_SETTING);
    }

    public void clearWebCaches() {
        mainWebView.clearCache(true);
        goodsWebView.clearCache(true);
    }

    /** Forgets the web session: cookies, web storage and form data. */
    public void clearCookiesAndWebData() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
        mainWebView.clearFormData();
        goodsWebView.clearFormData();
    }

    /** Opens the SMS app for an sms: link (recipient, and the body query parameter). */
    public boolean sendSms(Context context, Uri uri) {
        String recipient = uri.getSchemeSpecificPart();
        int query = recipient.indexOf('?');
        if (query >= 0) {
            recipient = recipient.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipient));
        String body = Uri.parse("sms://x" + (query >= 0 ? uri.getSchemeSpecificPart().substring(query) : "")).getQueryParameter("body");
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        context.startActivity(intent);
        return true;
    }

    /** Hands the advertising id ("" when it can't be had) to the page function jsFunction. */
    public void callJsWithAdId(final WebView view, final String jsFunction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adId = "";
                try {
                    adId = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                } catch (Exception e) {
                }
                final String id = adId == null ? "" : adId;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(WebViewUtil.buildJsUrl(jsFunction, id));
                    }
                });
            }
        }).start();
    }

    /** Asks for READ_CONTACTS when needed, then hands the contacts to the page. */
    public void checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_CONTACTS);
        }
    }

    /** The phone's contacts, as JSON, to the page function setContacts. */
    public void pickContact() {
        String json = new Gson().toJson(BelrarelUtil.getMemberList());
        mainWebView.loadUrl(WebViewUtil.buildJsUrl("setContacts", json));
    }

    /** The push-consent dialog; on yes event push is switched on (push server, device registration). */
    public void showPushAgreeDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.setListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                new SetConfigRequest(MainActivity.this).setConfig("Y", "Y", "N", new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(String code, JSONObject json) {
                    }
                });
                boolean member = AppSession.loginStatus != null && AppSession.loginStatus.loginYn == 1;
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean(member ? "GCMTokenCust" : "GCMToken", true).apply();
                NetworkUtil.initDevice(SdkSettings.getRegistrationId(MainActivity.this), true, null, MainActivity.this);
                String date = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.push_agree_yes_title)
                        .setMessage(String.format(getString(R.string.push_agree_yes_2022), date))
                        .setPositiveButton(R.string.confirm, null)
                        .show();
                setPushEnabled(true);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /** Tells the page whether push notifications reach the app. */
    public void setPushEnabled(Boolean enabled) {
        mainWebView.loadUrl(WebViewUtil.buildJsUrl("setAppPushStatus", Boolean.TRUE.equals(enabled) ? "1" : "0"));
    }

    public void showKeyboard() {
        View focused = getCurrentFocus() != null ? getCurrentFocus() : mainWebView;
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Creates the fingerprint-bound keystore key once. */
    void createFingerprintKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(FINGERPRINT_KEY_NAME)) {
                return;
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            generator.generateKey();
        } catch (Exception e) {
            // no keystore: fingerprint login stays unavailable
        }
    }

    /** After a password login: offer fingerprint login, unless it is on already. */
    public void checkFingerprintLogin(String loginId, String deviceName) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(getString(R.string.use_fingerprint), false)) {
            return;
        }
        new AlertDialog.Builder(appContext)
                .setTitle(R.string.fingerprint_login_setting)
                .setMessage(R.string.fingerprint_login_offer)
                .setPositiveButton(R.string.confirm, new FingerprintDialogListener(this, new FacetUtils(this), loginId, deviceName))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Stores (enable) or clears the fingerprint login; notify tells the page the new state. */
    public void saveFingerprintCredentials(String id, String password, boolean enable, boolean notify) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(getString(R.string.use_fingerprint), enable);
        if (enable) {
            editor.putString("fingerprintLoginId", id);
            editor.putString("fingerprintLoginKey", AesHelper.encrypt(password, id));
        } else {
            editor.remove("fingerprintLoginId").remove("fingerprintLoginKey");
        }
        editor.apply();
        if (notify) {
            mainWebView.loadUrl(WebViewUtil.buildJsUrl("setBiometricsLoginStatus", enable ? "Y" : "N"));
        }
    }

    /** Fingerprint login for custId, when it was turned on for that member. */
    public void startFingerprintLogin(String custId) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(getString(R.string.use_fingerprint), false)
                || !custId.equals(prefs.getString("fingerprintLoginId", ""))) {
            mainWebView.loadUrl(WebViewUtil.buildJsUrl("biometricsLoginResult", "N"));
            return;
        }
        showFingerprintDialog(FingerprintAuthDialog.Stage.LOGIN);
    }

    /** "Y" when fingerprint pay is registered, else "N". */
    public String getFingerprintStatus() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("fingerprintPayInfo") ? "Y" : "N";
    }

    /** Stores the page's pay information and confirms the fingerprint for it. */
    public void registerFingerprintPay(String json) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("fingerprintPayInfo", json).apply();
        showFingerprintDialog(FingerprintAuthDialog.Stage.PAY);
    }

    public void startFingerprintPay() {
        if ("N".equals(getFingerprintStatus())) {
            mainWebView.loadUrl(WebViewUtil.buildJsUrl("payAuthResult", "N"));
            return;
        }
        showFingerprintDialog(FingerprintAuthDialog.Stage.PAY);
    }

    public String disableFingerprintPay() {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("fingerprintPayInfo").apply();
        return "Y";
    }

    /** The fingerprint prompt over a cipher on the keystore key; the answer comes to onFingerprintAuthenticated. */
    void showFingerprintDialog(FingerprintAuthDialog.Stage stage) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(FINGERPRINT_KEY_NAME, null));
            FingerprintAuthDialog dialog = new FingerprintAuthDialog();
            dialog.setCancelable(false);
            dialog.setCryptoObject(new FingerprintManagerCompat.CryptoObject(cipher));
            dialog.setStage(stage);
            dialog.show(getFragmentManager(), "fingerprint");
        } catch (Exception e) {
            mainWebView.loadUrl(WebViewUtil.buildJsUrl(stage == FingerprintAuthDialog.Stage.PAY ? "payAuthResult" : "biometricsLoginResult", "N"));
        }
    }

    /**
     * The fingerprint matched: once the unlocked key has run, pay gets a proof made with it (IV and
     * cipher text) and login gets the stored fingerprintLoginKey.
     */
    void onFingerprintAuthenticated(FingerprintAuthDialog.Stage stage, FingerprintManagerCompat.CryptoObject crypto) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String subject = stage == FingerprintAuthDialog.Stage.PAY
                ? prefs.getString("fingerprintPayInfo", "") : prefs.getString("fingerprintLoginKey", "");
        String proof;
        try {
            Cipher cipher = crypto.getCipher();
            byte[] sealed = cipher.doFinal(subject.getBytes("UTF-8"));
            proof = stage == FingerprintAuthDialog.Stage.PAY
                    ? Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP) : subject;
        } catch (Exception e) {
            proof = "N";
        }
        mainWebView.loadUrl(WebViewUtil.buildJsUrl(stage == FingerprintAuthDialog.Stage.PAY ? "payAuthResult" : "biometricsLoginResult", proof));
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

    // ---- push (com.tms.sdk): SDK start, links from a push or the app scheme, the privacy screen ----
    static final int REQUEST_PRIVACY = 4;

    /**
     * Starts the push SDK (notification taps go to PushNotiReceiver) and registers the device; a
     * push link (pURL) or an app-scheme link of the launching intent lands once that is done.
     */
    void startPush() {
        try {
            new com.tms.sdk.TmsManager.Builder()
                    .setNotificationConfig(new com.tms.sdk.popup.NotificationConfig().setNotiReceiverClass(PushNotiReceiver.class))
                    .build(this);
        } catch (IllegalStateException e) {
            // no Firebase project in this build (FirebaseApp not initialised) and no token stored yet
            android.util.Log.w("MainActivity", "push token not requested: " + e.getMessage());
        }
        Intent intent = getIntent();
        new com.tms.sdk.api.request.DeviceCertRequest(this).requestDeviceCert(
                new UrlCallback(this, intent.getStringExtra("pURL"), intent, getString(R.string.app_scheme) + "://"));
    }

    /** A tapped push or a link while the app runs: it lands after the device certificate. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        new com.tms.sdk.api.request.DeviceCertRequest(this).requestDeviceCert(
                new DeepLinkCallback(this, intent.getStringExtra("pURL"), intent, getString(R.string.app_scheme) + "://"));
    }

    /** The privacy / push-consent screen, until its policy box has been agreed to. */
    void showPrivacyIfNeeded() {
        if (!getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("checkPrivacyPolicy", false)) {
            startActivityForResult(new Intent(this, PriVacyActivity.class), REQUEST_PRIVACY);
        }
    }

    /** kind 102 (refused): the app closes; 101: it goes on. */
    void onPrivacyResult(Intent data) {
        if (data != null && data.getIntExtra("kind", 0) == 102) {
            finish();
        }
    }
}

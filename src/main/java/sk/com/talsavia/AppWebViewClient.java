/*
 * Routes the main WebView's page events and navigations into the app through the shared
 * MainActivity.instance and static AppSession fields, so the activity must exist before any
 * callback fires. Page starts and finishes drive the shared progress bar and the floating player,
 * and clear history when the view asks for it. The first finished page whose URL lacks netplay
 * triggers a one-time login-status check that runs the SDK login or logout request. Load errors,
 * SSL errors and renderer crashes open error UI or dialogs. shouldOverrideUrlLoading sorts each
 * navigation into dialing, app-scheme commands, intent and payment-app launches, mail, SMS, video,
 * netplay player commands, logout handling and goods-view routing.
 */
package sk.com.talsavia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belrarel.netplay.PlayerLayout;
import com.belrarel.netplay.WebScrollView;
import com.tms.sdk.api.request.LoginRequest;
import com.tms.sdk.api.request.LogoutRequest;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.model.ApiResult;

import java.net.URISyntaxException;

import org.json.JSONObject;

import sk.com.talsavia.Api.ApiResponseLoginStatus;
import sk.com.talsavia.Api.Callback;
import sk.com.talsavia.Api.NetworkUtil;

public class AppWebViewClient extends WebViewClient {
    /**
     * Log tag for the URI-parse and launch failures logged in shouldOverrideUrlLoading.
     */
    private String tag = AppWebViewClient.class.getSimpleName();

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // May be null; the rotation step at the end only runs when a player exists.
        PlayerLayout floatingPlayer = MainActivity.instance.floatingPlayer;

        Uri url_uri = Uri.parse(url);
        // The bar is shown only for URLs with a real path. A bare host (empty path) or a path of
        // exactly /index loads without it, while a path such as /goods/123 resets the bar to 0 and
        // shows it. onPageFinished hides it again.
        if (url_uri != null && url_uri.getPath() != null && !"".equals(url_uri.getPath()) && !"/index".equals(url_uri.getPath())) {
            ProgressBar progressBar = MainActivity.instance.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        super.onPageStarted(view, url, favicon);

        // Changing page while a video plays puts the floating player back to its portrait layout
        // before the new page shows.
        if (floatingPlayer != null) {
            if (floatingPlayer.isPlayingVideo()) {
                floatingPlayer.restorePortrait();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // AppSession.loginChecked is set before the asynchronous request, so the check runs at
        // most once: later page finishes skip it even while the request is still in flight. Pages
        // whose URL contains netplay never start it.
        if (!url.contains("netplay") && !AppSession.loginChecked) {
            AppSession.loginChecked = true;
            NetworkUtil.getLoginStatus(new Callback() {
                @Override
                public void callback(final Object response) {
                    // 로그인 정보 확인
                    if (AppSession.loginStatus != null && AppSession.loginStatus.loginYn == 1) {
                        final String memberId = (AppSession.loginStatus != null) ? AppSession.loginStatus.memId : null;
                        if (memberId != null) {
                            SharedPreferences prefs = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();

                            // The customer name is stored for the splash screen only for
                            // auto-login members. commit writes synchronously, so the value is on
                            // disk before the SDK login starts.
                            if (AppSession.loginStatus.autoLoginYn == 1) {
                                //splashActivity 고객명 노출
                                editor.putString("splashCustomerName", AppSession.loginStatus.custName);
                                editor.commit();
                            }

                            String loginMessage = "LOGIN PMS: " + memberId;
                            // 로그인
                            new LoginRequest(MainActivity.instance).login(memberId, null, new ApiClient.ApiCallback() {
                                @Override
                                public void onResult(String errorCode, JSONObject responseJson) {
                                    String resultMessage = "Login:" + errorCode;
                                }
                            });
                        }
                    } else {
                        // 로그아웃
                        new LogoutRequest(MainActivity.instance).logoutAndNotify(new LogoutRequest.LogoutCallback() {
                            @Override
                            public void onResult(ApiResult result, String action, String route, String message) {
                                if (result.isSuccess()) {						// 로그아웃(API) 성공
                                    String resultMessage = action + route + message;
                                }
                            }
                        });
                    }
                }
            });
        }

        // Finishing a blank page leaves nothing to show in the goods layer, so that layer is
        // hidden.
        if (url.equals("about:blank")) {
            MainActivity.instance.setGoodsWebVisible(View.GONE, false);
        }

        // 플래그가 설정된 경우 히스토리 초기화
        com.belrarel.netplay.WebScrollView wv = (com.belrarel.netplay.WebScrollView) view;
        // The cast assumes this client is only set on WebScrollView instances. The flag is cleared
        // before clearHistory, so one set flag wipes history once. Because it runs after the page
        // finished, that page stays as the first history entry.
        if (wv.initialized) {
            wv.initialized = false;
            view.clearHistory();
        }

        // Completes and hides the bar from onPageStarted; this runs for every page, including
        // those that never showed it.
        MainActivity.instance.progressBar.setProgress(100);
        MainActivity.instance.progressBar.setVisibility(View.GONE);

        super.onPageFinished(view, url);

        // Cookies set by the page are written to persistent storage after each load;
        // CookieManager.flush exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP status errors only get the default handling; unlike onReceivedError they never open
        // the network error layer.
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Each listed connection, file, SSL, auth or scheme failure records webviewLoadError as
        // the reason and covers the page with the network error layer. Codes not listed are
        // ignored.
        switch (errorCode){
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_AUTHENTICATION:
            case WebViewClient.ERROR_BAD_URL:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            case WebViewClient.ERROR_FILE:
            case WebViewClient.ERROR_FILE_NOT_FOUND:
            case WebViewClient.ERROR_IO:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
            case WebViewClient.ERROR_REDIRECT_LOOP:
            case WebViewClient.ERROR_TIMEOUT:
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
            case WebViewClient.ERROR_UNKNOWN:
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                MainActivity activity = MainActivity.instance;
                activity.errorReason = "webviewLoadError";
                activity.showNetworkErrorLayer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // Each SSL error asks the user. Continue calls proceed and the page loads despite the
        // error; Cancel aborts the load. The load stays paused until one is chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(view.getContext().getString(R.string.received_ssl_error_message));
        builder.setPositiveButton(view.getContext().getString(R.string.continued), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(view.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true reports the renderer crash as handled, which keeps the app process alive.
        // If the activity is still running, a non-cancelable dialog requires confirmation and then
        // restarts the app, because this WebView can no longer be used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.onRenderProcessGone(view, detail);
            Activity activity = MainActivity.instance;

            if (activity != null && !activity.isFinishing()) {
                // 메시지 출력
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.instance)
                        .setTitle("")
                        .setMessage(MainActivity.instance.getString(R.string.webview_render_process_gone_message))
                        .setPositiveButton(MainActivity.instance.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 앱 재기동
                                MainActivity.instance.restartApp();
                            }
                        })
                        .setCancelable(false)
                        .create();
                alertDialog.show();
            }
            // true 리턴
            return true;
        } else {
            return false;
        }
    }

    // URL 연결부분 처리
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Order matters: the offline check comes first, then URL kinds are tested from specific
        // schemes down to plain web URLs. Returning true means the app handled the URL and the
        // WebView does not load it; false lets the WebView load it itself.
        final Context context = view.getContext();
        Intent intent;
        MainActivity activity = MainActivity.instance;
        // With no network the navigation is blocked and the error layer is shown instead of a
        // failed load.
        if (activity != null && !NetworkUtil.isNetworkConnected(activity) && !MainActivity.instance.isFinishing()) {
            MainActivity.instance.showNetworkErrorLayer();
            return true;
        }

        // Runs for every navigation that passes the offline check, before the URL kind is known.
        MainActivity.instance.checkServerConnection();

        if (url.startsWith("tel:")) {	// 전화 걸기
            // Without CALL_PHONE the URL is parked in AppSession.pendingDialUrl and the permission
            // is requested with code 208; the result reaches the activity's permission callback
            // with that code. Both rationale branches issue the same request. With the permission
            // granted, ACTION_DIAL opens the dialer prefilled rather than placing the call.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                AppSession.pendingDialUrl = url;
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.instance, Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.CALL_PHONE}, 208);
                } else {
                    ActivityCompat.requestPermissions(MainActivity.instance, new String[]{Manifest.permission.CALL_PHONE}, 208);
                }
            } else {
                view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            }
            return true;
        } else if (url.startsWith(view.getContext().getString(R.string.app_scheme) + "://")) {
            // The command is the text after the first ://. open_setting and the two getAdid forms
            // must match exactly, e.g. getAdid?tracker=recopick passes appRecopickCommon as the JS
            // function name. pickContacts and webReady match by prefix. Unknown commands are still
            // consumed.
            final String [] url_s = url.split("://");
            if(url_s.length >= 2) {
                if(url_s[1].equals("open_setting")) {
                    MainActivity.instance.openSettings();
                } else if (url_s[1].equals("getAdid?tracker=recopick_view")) {
                    MainActivity.instance.callJsWithAdId(view, "appRecopickView");
                } else if (url_s[1].equals("getAdid?tracker=recopick")) {
                    MainActivity.instance.callJsWithAdId(view, "appRecopickCommon");
                } else if (url_s[1].startsWith("pickContacts")) {
                    MainActivity.instance.pickContact();
                } else if (url_s[1].startsWith("webReady")) {
                    MainActivity.instance.hideProgressBar();
                }
            }
            return true;
        } else if (url.startsWith("intent:")) {

            Intent intent_scheme = null;

            try {
                try {
                    // URI_INTENT_SCHEME turns the intent: URL into an Intent with its package,
                    // action and extras. Adding BROWSABLE and clearing component and selector
                    // means only activities that accept browser links can be started, not a
                    // component named in the URL.
                    intent_scheme = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                    intent_scheme.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent_scheme.setComponent(null);
                    intent_scheme.setSelector(null);
                    String intent_message = "intent getScheme     +++===>" + intent_scheme.getScheme();
                    intent_message = "intent getDataString +++===>" + intent_scheme.getDataString();
                }catch (URISyntaxException ex){
                    Log.e(tag, "Bad URI " + url + ":" + ex.getMessage());
                    return false;
                }

                // When no activity resolves, an intent naming a package opens a store search for
                // it. Failing that, browser_fallback_url from the intent extras is loaded in this
                // WebView. With neither, execution goes on and still tries to start the intent.
                if (context.getPackageManager().resolveActivity(intent_scheme, 0) == null) {
                    String packageName = intent_scheme.getPackage();

                    if (packageName != null) {
                        Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    }

                    String fallbackUrl = intent_scheme.getStringExtra("browser_fallback_url");

                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }

                }

                // An intent with data is relaunched as a plain ACTION_VIEW of its data string,
                // dropping the parsed action and extras; one without data is started as parsed.
                // Any launch exception is logged and the URL still counts as handled.
                if(intent_scheme.getDataString() != null){
                    Uri uri = Uri.parse(intent_scheme.getDataString());
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }else{
                    context.startActivity(intent_scheme);
                }

                return true;
            } catch (Exception ex) {
                Log.e(tag, "intent start failed : " + ex.getMessage());
            }

            return true;
        } else if (!url.contains("https://ansimclick.hyundaicard.com") && (
                url.contains("http://market.android.com")
                || url.contains("vguard") || url.contains("smshinhanansimclick://")
                || url.contains("smhyundaiansimclick://") || url.contains("smshinhancardusim://")
                || url.contains("shinhan-sr-ansimclick://") || url.contains("market://")
                || url.contains("tstore://") || url.contains("v3mobile")
                || url.contains("ahnlabv3mobile:") || url.contains("droidxantivirus")
                || url.contains("hanaansim://") || url.endsWith("ansimclick")
                || url.contains("ansimclick") || url.contains("http://m.ahnlab.com/kr/site/download")
                || url.contains("visasktsecurity://") || url.contains("kakaolink:")
                || url.contains("ilkansimmobilevaccine://")
                || url.contains("hdcardappcardansimclick://")
                || url.contains("lottesmartpay://")
                || url.contains("ansimclickscard://")
                || url.contains("mpocket.online.ansimclick://")
                || url.contains("vguardstart://")
                || url.contains("kftc-bankpay://")
                || url.contains("ispmobile://")
                || url.contains("kakaotalk://")
                || url.contains("samsungpay://")
                || url.contains("liivbank:/")
                || url.contains("smilepayapp://")
                || url.contains("scardcertiapp://")
                || url.contains("cloudpay://")
                || url.contains("nhappcardansimclick://")
                || url.contains("nonghyupcardansimclick://")
                || url.contains("kb-acp://")
                || url.contains("lotteappcard://")
                || url.contains("lpayapp://")
                || url.contains("citispay://")
                || url.contains("shinsegaeeasypayment://")
                || url.contains("tswansimclick://")
                || url.contains("nhallonepayansimclick://")
                || url.contains("citimobileapp://")
                || url.contains("payco://")
                || url.contains("hanaskcardmobileportal://")
                || url.contains("wooripay://")
                || url.contains("com.wooricard.wcard://")
                || url.contains("NewSmartPib://")
                || url.contains("hanawalletmembers://")
                || url.contains("lmslpay://")
                || url.contains("newliiv://")
                || url.contains("kb-bankpay://")
                || url.contains("simplepay://")
                || url.contains("hyundaicardappcard://")
                || url.contains("mponepass://")
                || url.contains("btvplus://")
                || url.contains("nidlogin://")
                || url.endsWith(".apk")
                 )) {
            // URLs matched by the list above are launched outside the WebView, except those on the
            // one ansimclick https page that must stay inside it. The list covers payment,
            // card-security, store, messenger and .apk links. Flag 1 is Intent.URI_INTENT_SCHEME,
            // so both intent-style and plain custom-scheme links parse.
            try {
                try {
                    intent = Intent.parseUri(url, 1);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException ex) {
                    Log.e(tag, "[error] Bad request uri format : [" + url + "] =" + ex.getMessage());
                    return false;
                }
                // Android 10 초과일 때: 바로 실행하고, 앱이 설치되지 않은 경우 마켓으로 이동
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        String packageName = intent.getPackage();
                        if (packageName != null) {
                            Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    }
                } else {
                    // Android 10 이하일 때: 설치 여부를 먼저 확인
                    if( context.getPackageManager().resolveActivity(intent, 0) == null) {
                        String packageName = intent.getPackage();
                        if(packageName != null) {
                            Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    } else {
                        context.startActivity(intent);
                    }
                }
                return true;	// 다음 루틴 처리 없이 urlLoading 확인 끝냄
            } catch (Exception ex) {
                Log.e(tag, "app start failed : " + ex.getMessage());
            }
            return true;
        } else {
            // Remaining URLs: sms, mailto and direct video files go to other apps, netplay URLs
            // drive the floating player, and ordinary web URLs reach the logout, live-host and
            // goods-view handling below.
            Uri uri = Uri.parse(url);

            if (url.startsWith("sms:")) {
                // sendSms decides whether the URL counts as handled.
                return MainActivity.instance.sendSms(view.getContext(), uri);
            }else if (url.startsWith("mailto:")) {
                // A missing mail app is ignored, but the URL is still consumed so the WebView
                // never tries to load mailto.
                Intent emailintent = new Intent(Intent.ACTION_SENDTO, uri);
                try{
                    context.startActivity(emailintent);
                } catch (ActivityNotFoundException ex){
                }
                return true;
            } else if (url.endsWith(".mp4") || url.endsWith(".m3u8")) {
                Intent video_intent = new Intent(Intent.ACTION_VIEW);
                video_intent.setDataAndType(Uri.parse(url), "video/*");
                try {
                    context.startActivity(video_intent);
                } catch (ActivityNotFoundException ex) {}
                return true;
            } else if (uri.getScheme().equals("netplay")) {
                PlayerLayout floatingPlayer = MainActivity.instance.floatingPlayer;

                if (uri.getHost().equals("playVideo")) {
				floatingPlayer.setPlayerVideo(uri.getQueryParameter("q"));
                    int orientation = MainActivity.instance.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        floatingPlayer.setFullVideo(true);
				}
                } else if (uri.getHost().equals("setupVideo")) {
                    // Do Nothing
                } else if(uri.getHost().equals("stopVideo")) {
                    floatingPlayer.showControlBar();
                } else if(uri.getHost().equals("closeVideo")) {
                    if(!floatingPlayer.isZoomMode()) {
                        floatingPlayer.restorePortrait();
                    }
                } else if(uri.getHost().equals("playFullVideo")) {
                    floatingPlayer.setPlayerVideo(uri.getQueryParameter("q"));
                    int orientation = MainActivity.instance.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        floatingPlayer.setFullVideo(true);
                    }else{
                        floatingPlayer.setFullVideo(false);
                    }
                } else if(uri.getHost().equals("playZoomVideo")){
                    floatingPlayer.setPlayerVideo(uri.getQueryParameter("q"));
                    floatingPlayer.enterZoomMode();
                }
                return true;
            }

            // Web 로그아웃 처리 ( /member/logout url 감지)
            if(uri != null && uri.getPath() != null && uri.getPath().startsWith("/member/logout")){
                // Detecting the logout path does not consume the URL; routing continues below.
                // Cookies, web data and the AppSession login fields are cleared at once. After 100
                // ms the same path on the base server is loaded in the goods WebView.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainActivity.instance.goodsWebView.loadUrl(ServerUrls.getBaseUrl()+"/member/logout");
                        } catch (Exception e) {}
                    }
                }, 100);

                MainActivity.instance.clearCookiesAndWebData();
                AppSession.loginStatus = null;
                AppSession.isLoggedIn = false;
                AppSession.loginId = "";
            }

            // 라이브 페이지로 이동 시 미니방송 끄기
            if (uri != null && uri.getHost() != null && uri.getHost().startsWith("live.shopping.example")) {
                // Opening a page on the live-shopping host first stops picture-in-picture
                // playback.
                MainActivity.instance.stopPip();
            }

            // Handles URLs for which isDisplayGoodsUri is false. From a live-host page, a link
            // whose path starts with /index goes back, hides the goods layer and loads home.
            // Otherwise, after 50 ms, the goods state is pushed, the URL goes to loadGoodsUrl, the
            // main state is pushed if needed and the goods layer is hidden.
            if(!MainActivity.instance.isDisplayGoodsUri(uri)){
                // 웹에서 상품뷰가 아닌 /index 로 이동하는 경우 HOME화면으로 랜딩한다.
                Uri view_uri = Uri.parse(view.getUrl());
                if(view_uri.getHost() != null && view_uri.getHost().startsWith("live.shopping.example") && uri.getPath().startsWith("/index")){
                    MainActivity.instance.setGoodsWebVisible(View.GONE, false);
                    view.goBack();
                    MainActivity.instance.loadHomeUrl();
                    return true;
                }

                MainActivity.instance.goodsWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.instance.pushGoodsViewState();
                        MainActivity.instance.loadGoodsUrl(url);
                        MainActivity.instance.pushMainViewStateIfNeeded("");
                        MainActivity.instance.setGoodsWebVisible(View.GONE, true);
                    }
                }, 50);
                return true;
            }
        }
        // URLs that reach here, such as those isDisplayGoodsUri accepts, load normally in this
        // WebView.
        return false;
    }
}

/*
 * Connects a WebView to the app by deciding which navigations leave the WebView and which stay.
 * Some go to other apps or system actions, some run app commands, and the rest load in place. It
 * also drives MainActivity's progress bar, floating video player and session state around page
 * loads. onPageStarted shows the progress bar and returns a playing video to portrait;
 * onPageFinished hides the bar, clears history once, flushes cookies and, once per session, turns
 * the web login state into a login or logout request. shouldOverrideUrlLoading runs its checks in
 * a fixed order, and the first match decides; returning true stops the WebView loading the URL.
 * AppSession holds the shared state: pending download and dial details while a permission is
 * requested, the login fields and loginChecked.
 */
package sk.com.talsavia;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.belrarel.netplay.PlayerLayout;
import com.belrarel.netplay.WebScrollView;
import com.tms.sdk.api.request.LoginRequest;
import com.tms.sdk.api.request.LogoutRequest;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.model.ApiResult;

import storage.prefs.core.lib.PreferenceStore;

import androidx.core.content.ContextCompat;

import java.net.URISyntaxException;

import org.json.JSONObject;

import sk.com.talsavia.Api.Callback;
import sk.com.talsavia.Api.BelrarelUtil;
import sk.com.talsavia.Api.NetworkUtil;

public class DownloadWebClient extends WebViewClient implements DownloadListener {

    /**
     * Tag for the Log.e calls made when an intent URL cannot be parsed or started.
     */
    private String logTag = DownloadWebClient.class.getSimpleName();

    // Debug messages are not output.
    private void log(String message) {
    }

    /**
     * Clears component and selector and adds CATEGORY_BROWSABLE, so a parsed intent URL cannot
     * point at a specific class and resolves only to activities that accept browsable intents for
     * its action, data and package.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        
		// Before Android 10, saving a download to shared storage needs WRITE_EXTERNAL_STORAGE;
		// from Q on, or once it is granted, the download goes straight to the else branch.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(MainActivity.instance.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The request is asynchronous, so this callback ends without downloading; the
				// answer comes back later with request code 206.
				ActivityCompat.requestPermissions(MainActivity.instance, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE },
						206);
			} else {
				ActivityCompat.requestPermissions(MainActivity.instance, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE },
						206);
			}
			
            // The download arguments are kept in AppSession so they are still available after this
            // callback has returned and the permission answer arrives.
            AppSession.pendingUrl = url;
            AppSession.pendingUserAgent = userAgent;
            AppSession.pendingContentDisposition = contentDisposition;
            AppSession.pendingMimeType = mimetype;
            AppSession.pendingContentLength = contentLength;
        } else {
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                if (host.split("\\.").length != 3) {
                    return;
                }
                String check_domain = host.substring(host.indexOf("."));
                if (!check_domain.isEmpty() && ServerUrls.getBaseUrl().contains(check_domain)) {
                    BelrarelUtil.downLoadFileUrl(url, userAgent, contentDisposition, mimetype, contentLength);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onLoadResource(final WebView view, String url) {
        // Runs for every subresource; one whose path starts with "/goodsView" stops the current
        // load and replaces the page with the base URL plus GOODS_VIEW_PATH, and the return skips
        // the superclass call.
        Uri uri = Uri.parse(url);
        if (uri != null && uri.getPath() != null && uri.getPath().startsWith("/goodsView")) {
            view.stopLoading();
            view.loadUrl(ServerUrls.getBaseUrl() + AppConstants.GOODS_VIEW_PATH);
			return;
        }
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
		log("onPageFinished : " + url);

        // The flag is set before the asynchronous status call, so until AppSession.loginChecked is
        // reset later page finishes skip the sync even while the call is pending; URLs containing
        // "netplay" never start it.
        if (!url.contains("netplay")  && !AppSession.loginChecked) {
            AppSession.loginChecked = true;
            NetworkUtil.getLoginStatus(new Callback() {

                @Override
                public void callback(Object result) {
                    String resultMemId = null;
                    // The callback ignores its result argument and reads AppSession.loginStatus; a
                    // null status ends the callback with neither login nor logout.
                    if (AppSession.loginStatus != null) {
                        resultMemId = AppSession.loginStatus.memId;
                    }
                    if (AppSession.loginStatus == null) {
                        return;
                    }
                    // With loginYn 1 and a memId, the memId goes to LoginRequest whatever
                    // autoLoginYn is; loginYn 1 with a null memId does nothing.
                    if (AppSession.loginStatus.loginYn == 1) {
                        if (resultMemId != null) {
                            SharedPreferences preferences = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // The customer name is stored for the splash screen only when
                            // autoLoginYn is also 1; commit writes it synchronously.
                            if (AppSession.loginStatus.autoLoginYn == 1) {
                                editor.putString("splashCustomerName", AppSession.loginStatus.custName);
                                editor.commit();
                            }
                            log("LOGIN PMS: " + resultMemId);
                            LoginRequest loginRequest = new LoginRequest(MainActivity.instance);
                            loginRequest.login(resultMemId, null, new ApiClient.ApiCallback() {
                                @Override
                                public void onResult(String tag, JSONObject data) {
                                    log("Login:" + tag);
                                }
                            });
                        }
                    } else {
                        // Any loginYn other than 1 runs LogoutRequest.logoutAndNotify.
                        LogoutRequest logout = new LogoutRequest(MainActivity.instance);
                        logout.logoutAndNotify(new LogoutRequest.LogoutCallback() {
                            @Override
                            public void onResult(ApiResult result, String sender, String title, String content) {

                                if (result.isSuccess()) {
                                    String msg = sender + title + content;
                                }
                            }
                        });
                    }
                }
            });
        }

        // The cast requires the WebView using this client to be a WebScrollView; any other WebView
        // throws ClassCastException here.
        WebScrollView scrollView = (WebScrollView) view;
        // initialized works as a one-shot flag: the first page finished after it is set clears
        // back history, so back cannot return to earlier pages, and resetting it lets later pages
        // keep their history.
        if (scrollView.initialized) {
            scrollView.initialized = false;
            view.clearHistory();
        }

        // Progress is set to 100 before the bar is hidden; onPageStarted resets it to 0 for the
        // next load.
        MainActivity.instance.progressBar.setProgress(100);
        MainActivity.instance.progressBar.setVisibility(View.GONE);

        super.onPageFinished(view, url);

		// flush writes in-memory cookies to persistent storage, so cookies set by this page
		// survive the app process ending.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().flush();
		}
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        log("onPageStarted : " + url);

        PlayerLayout floatingPlayer = MainActivity.instance.floatingPlayer;

        Uri uri = Uri.parse(url);
        // The bar shows for any non-empty path except exactly "/index": "/index" leaves it alone,
        // "/index.html" shows it, and a bare host with an empty path leaves it as it was.
        if (uri != null && uri.getPath() != null && !"".equals(uri.getPath())) {
            if (!"/index".equals(uri.getPath())) {
                ProgressBar bar = MainActivity.instance.findViewById(R.id.progressBar);
                bar.setVisibility(View.VISIBLE);
                bar.setProgress(0);
            }
        }

        super.onPageStarted(view, url, favicon);
        // A video playing in the floating player goes back to portrait whenever a new page starts
        // loading.
        if (floatingPlayer != null) {
            if (floatingPlayer.isPlayingVideo()) {
                floatingPlayer.restorePortrait();
            }
        }
    }


    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // The load waits on the handler until a button is picked: continue calls proceed, cancel
        // calls cancel.
        new AlertDialog.Builder(view.getContext())
                .setMessage(view.getContext().getString(R.string.received_ssl_error_message))
                .setPositiveButton(view.getContext().getString(R.string.continued), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(view.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        handler.cancel();
                    }
                })
                .create()
                .show();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // @TargetApi only tells lint about the API level; this runtime check returns false on
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        super.onRenderProcessGone(view, detail);

        // Returning true tells WebView the lost renderer was handled, so the app process is not
        // killed. The dead WebView cannot be reused, and if the activity is gone or finishing the
        // loss is still reported as handled, with no dialog.
        if (MainActivity.instance == null || MainActivity.instance.isFinishing()) {
            return true;
        }
        // The dialog is not cancelable, so confirming and restarting the app is the only way out.
        new AlertDialog.Builder(MainActivity.instance)
                .setTitle("")
                .setMessage(MainActivity.instance.getString(R.string.webview_render_process_gone_message))
                .setPositiveButton(MainActivity.instance.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        MainActivity.instance.restartApp();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
        log("shouldOverrideUrlLoading : " + url);
        // Checks run in order and the first match decides: offline, tel:, app scheme, intent:,
        // listed external-app URLs, sms:, mailto:, video files, netplay, then goods pages. True
        // stops the WebView loading the URL; false lets it load normally.
        final Context context = view.getContext();

        // With no network and a live activity, the navigation is cancelled and the network error
        // layer shown instead.
        if (MainActivity.instance != null && !NetworkUtil.isNetworkConnected(MainActivity.instance) && !MainActivity.instance.isFinishing()) {
            MainActivity.instance.showNetworkErrorLayer();
            return true;
        }
        // Every navigation that passes the offline check also asks MainActivity to check the
        // server connection.
        MainActivity.instance.checkServerConnection();

        // tel: URLs never load in the WebView. Without CALL_PHONE the URL is saved in
        // AppSession.pendingDialUrl and the permission requested with code 208. With it,
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        if (url.startsWith("tel:")) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                AppSession.pendingDialUrl = url;
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.instance, Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(MainActivity.instance, new String[] {
                            Manifest.permission.CALL_PHONE },
                            208);
                } else {
                    ActivityCompat.requestPermissions(MainActivity.instance, new String[] {
                            Manifest.permission.CALL_PHONE },
                            208);
                }
            } else {
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(dial);
            }
            return true;
        }

        // For "<app_scheme>://command", the text after the first "://" is the command. The two
        // getAdid commands must match exactly, so an extra parameter matches neither; the others
        // match by prefix, so "pickContacts?x=1" still runs. Unknown commands, and a URL with
        // nothing after "://", are consumed with no action.
        if (url.startsWith(context.getString(R.string.app_scheme) + "://")) {
            String[] scheme_url = url.split("://");
            if (scheme_url.length >= 2) {
                if (scheme_url[1].equals("open_setting")) {
                    MainActivity.instance.openSettings();
                } else if (scheme_url[1].equals("getAdid?tracker=recopick_view")) {
                    MainActivity.instance.callJsWithAdId(view, "appRecopickView");
                } else if (scheme_url[1].equals("getAdid?tracker=recopick")) {
                    MainActivity.instance.callJsWithAdId(view, "appRecopickCommon");
                } else if (scheme_url[1].startsWith("pickContacts")) {
                    MainActivity.instance.checkContactsPermission();
                } else if (scheme_url[1].startsWith("enableEventPush")) {
                    MainActivity.instance.showPushAgreeDialog();
                } else if (scheme_url[1].startsWith("getAppPushStatus")) {
                    // The push state goes back to the page as "1" or "0" through its
                    // setAppPushStatus function; the try/catch stops a page without that function
                    // from raising a script error.
                    String result = BelrarelUtil.isNotificationEnabled(context) ? "1" : "0";
                    String js = "javascript:(function(){" +
                            "try{" +
                            "setAppPushStatus('" + result + "')" +
                            "}catch(e){}" +
                            "})();";
                    view.loadUrl(js);
                } else if (scheme_url[1].startsWith("callOcr")) {
                    MainActivity.instance.checkCameraPermission();
                } else if (scheme_url[1].startsWith("webReady")) {
                    MainActivity.instance.hideProgressBar();
                } else if (scheme_url[1].startsWith("getPlayVideoPermission")) {
                    // "videoState" defaults to false, so a user who never set it is reported as
                    // "N".
                    String permissionYN = (PreferenceStore.getBoolean("videoState", false) ? "Y" : "N");
                    String template = "playVideoPermission";
                    String buildJsCall = WebViewUtil.buildJsUrl(template, permissionYN);
                    view.loadUrl(buildJsCall);
                }
            }
            return true;
        }

        // A malformed intent URI returns false, so the WebView tries to load the URL itself.
        if (url.startsWith("intent:")) {
            Intent intent = null;
            try {
                try {
                    // Parse the intent from string
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    log("intent getScheme     +++===>" + intent.getScheme());
                    log("intent getDataString +++===>" + intent.getDataString());
                } catch (URISyntaxException e) {
                    Log.e(logTag, "Bad URI " + url + ":" + e.getMessage());
                    return false;
                }
                restrictToBrowsable(intent);
                // When no activity resolves, a package named in the URI opens a store search for
                // it; otherwise a browser_fallback_url extra is loaded in this WebView. With
                // neither, control falls through, the start below fails, and the catch logs it and
                // still returns true.
                if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                    String packageName = intent.getPackage();
                    if (packageName != null) {
                        // run to market
                        Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    }
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        // Intent 실행 안되는 경우 > web으로 연결
                        view.loadUrl(fallbackUrl);
                        return true;
                    }
                }

                // With a data string, a new ACTION_VIEW intent for that data is started instead of
                // the parsed intent, so its package, extras and flags are not carried over; only
                // an intent without data is started as parsed.
                if ((intent.getDataString() != null)) {
                    Uri appUri = Uri.parse(intent.getDataString());
                    context.startActivity(new Intent(Intent.ACTION_VIEW, appUri));
                } else {
                    context.startActivity(intent);
                }
                return true;
            } catch (Exception e) {
                Log.e(logTag, "Cannot start intent " + url + ":" + e.getMessage());
                return true;
            }
        }

        // URLs matching this list go to other apps. The list covers a few store and download web
        // pages, schemes of payment, banking, login and antivirus apps, and any URL ending in
        // ".apk". A URL containing the excluded https address is never matched. Matching uses
        // contains, so a listed text anywhere in the URL, query included, counts.
        if (!url.contains("https://ansimclick.hyundaicard.com")
                && (url.contains("http://market.android.com")
                || url.contains("vguard")       //백신 V3
                || url.contains("smshinhanansimclick://")       //신한카드 's앱카드
                || url.contains("smhyundaiansimclick://")       //현대카드 's앱카드
                || url.contains("smshinhancardusim://")         //신한카드 's앱카드
                || url.contains("shinhan-sr-ansimclick://")     //신한앱카드
                || url.contains("market://")                    //스마트폰 앱 장터
                || url.contains("tstore://")                    //티스토어
                || url.contains("v3mobile")                     //AhnLab V3 MOBILE PLUS(안랩V3)
                || url.contains("ahnlabv3mobile:")              //AhnLab V3 MOBILE PLUS(안랩V3)
                || url.contains("droidxantivirus")              //모니모바일백신
                || url.contains("hanaansim://")                 //하나카드
                || url.endsWith("ansimclick")                   //삼성카드
                || url.contains("http://m.ahnlab.com/kr/site/download")         //AhnLab
                || url.contains("visasktsecurity://")                           //SKTVisa안심클릭
                || url.contains("kakaolink:")                                   //카카오 인증
                || url.contains("ilkansimmobilevaccine://")                     //일반백신
                || url.contains("hdcardappcardansimclick://")                   //현대카드
                || url.contains("lottesmartpay://")                             //롯데카드앱
                || url.contains("ansimclickscard://")                           //롯데카드
                || url.contains("mpocket.online.ansimclick://")                 //삼성 안심클릭 결제(ISP)
                || url.contains("vguardstart://")
                || url.contains("kftc-bankpay://")                              //뱅크페이
                || url.contains("ispmobile://")         //ISP결제
                || url.contains("kakaotalk://")         //카카오톡
                || url.contains("samsungpay://")        //삼성페이
                || url.contains("liivbank:/")           //리브
                || url.contains("smilepayapp://")       //스마일페이
                || url.contains("scardcertiapp://")     //카드 인증 APP
                || url.contains("cloudpay://")          //클라우드 페이
                || url.contains("nhappcardansimclick://")   //NH카드
                || url.contains("nonghyupcardansimclick://")     //NH카드
                || url.contains("kb-acp://")                    //KB페이
                || url.contains("lotteappcard://")              //롯데카드
                || url.contains("lpayapp://")                   //L.Pay
                || url.contains("citispay://")                  //씨티카드
                || url.contains("shinsegaeeasypayment://")      //신세계포인트 결제
                || url.contains("tswansimclick://")             //미래에셋
                || url.contains("nhallonepayansimclick://")     //NH농협
                || url.contains("citimobileapp://")             //씨티모바일
                || url.contains("payco://")                     //페이코
                || url.contains("hanaskcardmobileportal://")    //하나카드
                || url.contains("wooripay://")                  //우리페이
                || url.contains("com.wooricard.wcard://")       //우리카드
                || url.contains("NewSmartPib://")               //우리은행
                || url.contains("hanawalletmembers://")         //하나월렛
                || url.contains("lmslpay://")
                || url.contains("newliiv://")                   //리브
                || url.contains("kb-bankpay://")                //KB 스타뱅킹
                || url.contains("simplepay://")                 //심플페이
                || url.contains("hyundaicardappcard://")        //현대 모바일 APP카드(안심 클릭 포함)
                || url.contains("mponepass://")                 //원패스
                || url.contains("btvplus://")                   //skbroadband OTS
                || url.contains("nidlogin://")                  //Naver Login
                || url.endsWith(".apk"))
           ) {
            // A plain scheme URL parsed with URI_INTENT_SCHEME becomes an ACTION_VIEW intent with
            // the URL as its data.
            Intent intent = null;
            try {
                try {
                    // Parse the intent from string
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    Log.e(logTag, "[error] Bad request uri format : [" + url + "] =" + e.getMessage());
                    return false;
                }
                restrictToBrowsable(intent);

                // From API 30, package visibility can make resolveActivity miss installed apps, so
                // the intent is started directly. A missing app shows up as
                // ActivityNotFoundException, which opens a store search when a package is known.
                if (Build.VERSION.SDK_INT > 29) {
                    try {
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        String packageName = intent.getPackage();
                        if (packageName != null) {
                            // run to market
                            Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    }
                } else {
                    // 하위 버전
                    if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                        String packageName = intent.getPackage();
                        if (packageName != null) {
                            // run to market
                            Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    } else {
                        Uri appUri = Uri.parse(intent.getDataString());
                        context.startActivity(new Intent(Intent.ACTION_VIEW, appUri));
                    }
                }
                // true is returned even when no app and no package were found, so nothing opens
                // and the WebView stays on its page.
                return true;
            } catch (Exception ex) {
                // nothing
            }
            return false;
        }

        final Uri uri = Uri.parse(url);

        if (url.startsWith("sms:")) {
            // sendSms's result decides whether the WebView still loads the sms: URL.
            return MainActivity.instance.sendSms(view.getContext(), uri);
        }

        // send Email
        if (url.startsWith("mailto:")) {
            try {
                // mailto: is always consumed; with no app for ACTION_SENDTO the tap does nothing.
                context.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } catch (ActivityNotFoundException e) {
                // 앱이 없으면 종료..
            }
            return true;
        }

        if (url.endsWith(".mp4") || url.endsWith(".m3u8")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                // nothing
            }
            return true;
        }
        // ---- NETPlay scheme handled -----
        if (uri.getScheme().equals("netplay")) {
            PlayerLayout playerLayout = MainActivity.instance.floatingPlayer;
            if (uri.getHost().equals("playVideo")) {
                playerLayout.setPlayerVideo(uri.getQueryParameter("q"));
                if (MainActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playerLayout.setFullVideo(true);
                }
            } else if (uri.getHost().equals("setupVideo")) {
                // nothing to do
            } else if (uri.getHost().equals("stopVideo")) {
                playerLayout.showControlBar();
            } else if (uri.getHost().equals("closeVideo")) {
                if (!playerLayout.isZoomMode()) {
                    playerLayout.restorePortrait();
                }
            } else if (uri.getHost().equals("playFullVideo")) {
                playerLayout.setPlayerVideo(uri.getQueryParameter("q"));
                if (MainActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playerLayout.setFullVideo(true);
                } else {
                    playerLayout.setFullVideo(false);
                }
            } else if (uri.getHost().equals("playZoomVideo")) {
                playerLayout.setPlayerVideo(uri.getQueryParameter("q"));
                playerLayout.enterZoomMode();
            }
            return true;
        }
        // ---- NETPlay scheme end -----

        if (uri != null && uri.getPath() != null) {
            // A logout path clears the session fields but does not consume the URL; the method
            // goes on and normally returns false, so the logout page still loads.
            if (uri.getPath().startsWith("/member/logout")) {
                AppSession.loginStatus = null;
                AppSession.isLoggedIn = false;
                AppSession.loginId = "";
            }
        }

        // Goods pages open in the goods WebView, not this one. 50 ms later, on mainWebView's
        // handler, the main view state is pushed, the URL is loaded in the goods view, and the
        // goods state is pushed, in that order.
        if (MainActivity.instance != null && view != null && MainActivity.instance.isDisplayGoodsUri(uri)) {
            MainActivity.instance.mainWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.instance.pushMainViewState();

                    MainActivity.instance.loadUrlInGoodsWeb(url, Boolean.TRUE);

                    MainActivity.instance.pushGoodsStateIfNeeded("");
                }
            }, 50);
            // If this WebView has no original URL yet, the home page is loaded so it has content
            // behind the goods view.
            if (view != null && (view.getOriginalUrl() == null || view.getOriginalUrl().isEmpty())) {
                MainActivity.instance.loadHomeUrl();
            }
            // true keeps this WebView on its current page.
            return true;
        }
        if (uri != null && uri.getPath() != null) {
            if (uri.getPath().startsWith("/member/login")) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // WebViewClient error codes from -15 up to -1
        if (errorCode >= -15 && errorCode <= -1) {
            MainActivity activity = MainActivity.instance;
            activity.errorReason = "webviewLoadError";
            activity.showNetworkErrorLayer();
        }
    }
}

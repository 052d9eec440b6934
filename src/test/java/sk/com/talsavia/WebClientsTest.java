/*
 * Calls the WebViewClient objects that MainActivity sets on its main web view and its goods
 * overlay, as the web view would for each link, and checks which activity starts, what page or
 * JavaScript loads and which view is visible. setUp launches the app with the shared shop server
 * and clears the splash from the started activities, so startedBy sees only what a link caused.
 * Overlay changes are checked after later() moves the main looper 150 ms ahead, and JavaScript
 * replies after Await.idle. AppSession is static; the logout test fills it and expects either
 * client to clear it.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import sk.com.talsavia.Api.ApiResponseLoginStatus;
import sk.com.talsavia.shop.ShopServer;
import storage.prefs.core.lib.PreferenceStore;

/** The links the page follows, through the clients MainActivity sets on its main web view and goods overlay. */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
    private ShopServer shop;
    private MainActivity main;
    private WebViewClient mainClient;
    private WebViewClient goodsClient;

    @Before
    public void setUp() throws Exception {
        shop = ShopServer.shared();
        main = Await.startApp(shop);
        mainClient = shadowOf(main.mainWebView).getWebViewClient();
        goodsClient = shadowOf(main.goodsWebView).getWebViewClient();
        shadowOf(main).clearNextStartedActivities();   // the splash
    }

    private String scheme(String command) {
        // Builds a command link in the app's own scheme, for example <app_scheme>://open_setting.
        return main.getString(R.string.app_scheme) + "://" + command;
    }

    private String mainJs() {
        Await.idle();
        return shadowOf(main.mainWebView).getLastLoadedUrl();
    }

    /** The one activity the main view's client starts for url. */
    private Intent startedBy(String url) {
        // Cleared first so a null result means the link started nothing; the client must also
        // claim the link by returning true.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(url, mainClient.shouldOverrideUrlLoading(main.mainWebView, url));
        return shadowOf(main).getNextStartedActivity();
    }

    private void later() {
        // Moves the main looper clock 150 ms ahead so delayed overlay tasks run; a plain idle only
        // runs tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private void openGoods(String url) {
        // The main client claims a goods link and loads it in the overlay, which must then be
        // visible with that URL.
        assertTrue(mainClient.shouldOverrideUrlLoading(main.mainWebView, url));
        later();
        assertEquals(View.VISIBLE, main.goodsWebView.getVisibility());
        assertEquals(url, shadowOf(main.goodsWebView).getLastLoadedUrl());
    }

    @Test
    public void appSchemeCommandsReachTheirJobs() {
        assertEquals(SettingActivity.class.getName(), startedBy(scheme("open_setting")).getComponent().getClassName());

        // no advertising id without Play services: the page functions get ""
        mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("getAdid?tracker=recopick_view"));
        // Each tracker name answers through its own page function; the wait covers the
        // asynchronous reply.
        Await.until(() -> "javascript:appRecopickView(\"\")".equals(shadowOf(main.mainWebView).getLastLoadedUrl()));
        mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("getAdid?tracker=recopick"));
        Await.until(() -> "javascript:appRecopickCommon(\"\")".equals(shadowOf(main.mainWebView).getLastLoadedUrl()));

        // pickContacts first requests the contacts permission.
        mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("pickContacts"));
        assertEquals(MainActivity.PERMISSION_CONTACTS, shadowOf(main).getLastRequestedPermission().requestCode);

        // enableEventPush opens the app's own ConfirmDialog.
        mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("enableEventPush"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The status follows whether notifications are enabled: '1' while the shadow notification
        // manager allows them, '0' once switched off.
        mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("getAppPushStatus"));
        assertTrue(mainJs(), mainJs().contains("setAppPushStatus('1')"));
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("getAppPushStatus"));
        assertTrue(mainJs(), mainJs().contains("setAppPushStatus('0')"));

        // The answer follows the videoState preference: N while unset, Y once stored as true.
        mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("getPlayVideoPermission"));
        assertEquals("javascript:playVideoPermission(\"N\")", mainJs());
        PreferenceStore.putBoolean("videoState", true);
        mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("getPlayVideoPermission"));
        assertEquals("javascript:playVideoPermission(\"Y\")", mainJs());

        // a page starting shows the loading bar; the page's webReady hides it
        mainClient.onPageStarted(main.mainWebView, shop.baseUrl() + "/event/list", null);
        assertEquals(View.VISIBLE, main.progressBar.getVisibility());
        assertTrue(mainClient.shouldOverrideUrlLoading(main.mainWebView, scheme("webReady")));
        assertEquals(View.GONE, main.progressBar.getVisibility());
    }

    @Test
    public void telSmsMailAndVideoLinksStartTheirApps() {
        // A tel link is claimed but only requests the call permission; the dial intent with the
        // same number starts from onRequestPermissionsResult once granted.
        assertTrue(mainClient.shouldOverrideUrlLoading(main.mainWebView, "tel:0801234567"));
        assertEquals(MainActivity.PERMISSION_CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(MainActivity.PERMISSION_CALL_PHONE,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0801234567"), dial.getData());

        // The body query moves to the sms_body extra and the URI becomes smsto with just the
        // number.
        Intent sms = startedBy("sms:01012345678?body=Hello");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:01012345678"), sms.getData());
        assertEquals("Hello", sms.getStringExtra("sms_body"));

        Intent mail = startedBy("mailto:help@example.com");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());

        Intent video = startedBy(shop.baseUrl() + "/media/clip.mp4");
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        assertEquals(Uri.parse(shop.baseUrl() + "/media/clip.mp4"), video.getData());
    }

    @Test
    public void intentAndPaymentLinksStartTheAppOrTheMarket() {
        // With the intent's package not installed, the link becomes a market search for that
        // package name.
        String pay = "intent://pay?no=1#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end";
        assertEquals(Uri.parse("market://search?q=pname:kvp.jjy.MispAndroid320"), startedBy(pay).getData());

        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        ComponentName isp = new ComponentName("kvp.jjy.MispAndroid320", "kvp.jjy.MispAndroid320.Pay");
        pm.addActivityIfNotPresent(isp);
        IntentFilter ispLinks = new IntentFilter(Intent.ACTION_VIEW);
        ispLinks.addCategory(Intent.CATEGORY_BROWSABLE);
        ispLinks.addCategory(Intent.CATEGORY_DEFAULT);
        ispLinks.addDataScheme("ispmobile");
        pm.addIntentFilterForActivity(isp, ispLinks);
        Intent app = startedBy(pay);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(Uri.parse("ispmobile://pay?no=1"), app.getData());

        // nothing resolves and no package: the page's fallback loads in place
        String fallback = shop.baseUrl() + "/order/pay";
        // The fallback is URL-encoded inside the link and decoded before loading; startedBy gives
        // null because nothing starts.
        assertNull(startedBy("intent://x#Intent;scheme=nopay;S.browser_fallback_url=" + Uri.encode(fallback) + ";end"));
        assertEquals(fallback, shadowOf(main.mainWebView).getLastLoadedUrl());

        // A bare custom-scheme link is started as is, with the BROWSABLE category added.
        Intent card = startedBy("ispmobile://pay?no=2");
        assertEquals(Uri.parse("ispmobile://pay?no=2"), card.getData());
        assertTrue(card.hasCategory(Intent.CATEGORY_BROWSABLE));

        // a payment app that is not installed: nothing starts and the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(startedBy("kakaotalk://inappbrowser"));
    }

    @Test
    public void logoutLinksClearTheLoginStateInBothViews() {
        openGoods(shop.baseUrl() + AppConstants.GOODS_VIEW_PATH + "?goodsCode=100");
        // Each client is tried with AppSession freshly set to logged in, so the second cannot pass
        // on the first one's clearing.
        for (WebViewClient client : new WebViewClient[]{mainClient, goodsClient}) {
            AppSession.loginStatus = new ApiResponseLoginStatus();
            AppSession.isLoggedIn = true;
            AppSession.loginId = "kim";
            client.shouldOverrideUrlLoading(client == mainClient ? main.mainWebView : main.goodsWebView,
                    shop.baseUrl() + AppConstants.LOGOUT_PATH);
            assertNull(AppSession.loginStatus);
            assertFalse(AppSession.isLoggedIn);
            assertEquals("", AppSession.loginId);
        }
        // After both clients, the logout page has loaded in the overlay.
        later();
        assertEquals(shop.baseUrl() + AppConstants.LOGOUT_PATH, shadowOf(main.goodsWebView).getLastLoadedUrl());
    }

    @Test
    public void goodsLinksOpenTheOverlayAndOtherLinksLeaveItForTheMainView() {
        // The main view's URL must not change when a goods link opens the overlay.
        String home = main.getMainUrl();
        String goods = shop.baseUrl() + AppConstants.GOODS_VIEW_PATH + "?goodsCode=100";
        openGoods(goods);
        assertEquals(home, main.getMainUrl());

        // another goods page stays in the overlay
        String next = shop.baseUrl() + AppConstants.GOODS_VIEW_PATH + "?goodsCode=200";
        // False lets the web view load the link itself, so another goods page replaces the first
        // inside the overlay.
        assertFalse(goodsClient.shouldOverrideUrlLoading(main.goodsWebView, next));

        String event = shop.baseUrl() + "/event/list";
        // A non-goods link is claimed by the overlay's client, which hides the overlay and moves
        // the main view to that link.
        assertTrue(goodsClient.shouldOverrideUrlLoading(main.goodsWebView, event));
        later();
        assertEquals(View.GONE, main.goodsWebView.getVisibility());
        assertEquals(event, main.getMainUrl());
    }

    @Test
    public void aboutBlankAndBackCloseTheOverlayThenBackLeavesTheApp() {
        String goods = shop.baseUrl() + AppConstants.GOODS_VIEW_PATH + "?goodsCode=100";
        openGoods(goods);
        // The overlay finishing about:blank counts as closing it.
        goodsClient.onPageFinished(main.goodsWebView, "about:blank");
        assertEquals(View.GONE, main.goodsWebView.getVisibility());

        openGoods(goods);
        // Back walks the overlay's history first, then closes the overlay, then walks the main
        // view's history, and finishes the activity only when nothing is left.
        shadowOf(main.goodsWebView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(main.goodsWebView).getGoBackInvocations());
        assertEquals(View.VISIBLE, main.goodsWebView.getVisibility());
        shadowOf(main.goodsWebView).setCanGoBack(false);
        main.onBackPressed();
        assertEquals(View.GONE, main.goodsWebView.getVisibility());

        shadowOf(main.mainWebView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(main.mainWebView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(main.mainWebView).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

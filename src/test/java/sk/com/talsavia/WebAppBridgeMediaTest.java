/*
 * Calls the WebAppBridge object registered on MainActivity's main web view as page script would,
 * then checks the activities, SDK state, popup windows and web view loads that follow. Setup
 * resets the offerwall server, clears VellezoSdk's static applicationContext by reflection and
 * reruns MainApplication.onCreate, so the SDK starts again with this test's application. It then
 * starts the app and drops any activity starts already recorded. nextStarted polls until a new
 * start appears, and liveServer points the IxmeRio SDK at its local server before any live call.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import cloud.ixmerio.sdk.IxmeRio;
import cloud.ixmerio.sdk.IxmeRioPlayerActivity;
import cloud.ixmerio.sdk.IxmeRioStandInServer;
import cloud.ixmerio.sdk.common.IxmeRioCommon;
import cloud.ixmerio.sdk.exoplayer.utils.StethoModuleKt;

import co.vellezo.offerwall.ui.activity.OfwListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sk.com.talsavia.shop.ShopServer;
import vellezo.sdk.OfferwallServerStandIn;
import vellezo.sdk.VellezoSdk;

/** The page's offerwall, live video, floating player and ad id calls on the bridge of MainActivity's main web view. */
@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeMediaTest {
    private MainActivity activity;
    private WebAppBridge bridge;

    @Before
    public void setUp() throws Exception {
        OfferwallServerStandIn.shared().reset();
        // the offerwall SDK is process-wide: forget an earlier test's application, then start this one's
        java.lang.reflect.Field context = VellezoSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // set(null, null) works because the field is static: there is no instance to pass.
        context.set(null, null);
        ((MainApplication) org.robolectric.RuntimeEnvironment.getApplication()).onCreate();
        activity = Await.startApp(ShopServer.shared());
        // The bridge is the object the web view holds under "WebAppBridge", so these calls reach
        // the same instance the page would.
        bridge = (WebAppBridge) shadowOf(activity.mainWebView).getJavascriptInterface("WebAppBridge");
        Await.idle();
        // Clearing here means nextStarted sees only starts caused by the test itself.
        shadowOf(activity).clearNextStartedActivities();
    }

    private Intent nextStarted() {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        Await.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void offerwallOpensWithTheUsersProfile() throws Exception {
        // The SDK keeps the profile: birth year "1988" becomes the int 1988, and gender "F" is
        // stored as "woman" in co.vellezo.prefs.
        bridge.openOfferwall("member-1", "1988", "F");
        Intent list = nextStarted();
        assertEquals(OfwListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("member-1", VellezoSdk.INSTANCE.getUid());
        assertEquals(1988, VellezoSdk.params.getBirthYear());
        assertEquals("woman", activity.getSharedPreferences("co.vellezo.prefs", Context.MODE_PRIVATE).getString("gender", null));

        // The ad must be on the server before the detail call, whose "21" picks it by id; the
        // detail intent carries its view_url and EXTRA_KEEP_PARENT true, and the uid moves to
        // member-2.
        OfferwallServerStandIn.shared().putAd(new JSONObject().put("id", 21).put("title", "ad").put("tab_id", 1)
                .put("view_url", "https://web.example/21").put("reward", 10).put("reward_type_id", 1));
        bridge.openOfferwallDetail("member-2", "21");
        Intent detail = nextStarted();
        assertEquals(OfwListActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("https://web.example/21", detail.getStringExtra("EXTRA_VIEW_URL"));
        assertTrue(detail.getBooleanExtra("EXTRA_KEEP_PARENT", false));
        assertEquals("member-2", VellezoSdk.INSTANCE.getUid());
    }

    private IxmeRioStandInServer liveServer() throws Exception {
        // Registers the SDK's auth provider under this app's authority, then routes the SDK's
        // requests through the server's interceptor and sets its landing endpoint.
        Robolectric.setupContentProvider(cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider.class, "sk.com.talsavia.ixmerio.auth");
        IxmeRioStandInServer server = IxmeRioStandInServer.shared();
        StethoModuleKt.setDebugInterceptor(server.interceptor());
        IxmeRio.setEndpoint(server.baseUrl() + "/landing/sdk.html");
        return server;
    }

    @Test
    public void livePlayerOpensTheRoomWithTheTokenAndStops() throws Exception {
        liveServer();
        // The room id reaches the landing URL as ck and the token as tk, while the share link is
        // kept in AppSession.shareScheme.
        bridge.playIxmerio("room-1", "talsavia://live/1", "tok-1");
        Intent started = nextStarted();
        assertEquals(IxmeRioPlayerActivity.class.getName(), started.getComponent().getClassName());
        Uri landing = Uri.parse(started.getStringExtra("extra_web_url"));
        assertEquals("room-1", landing.getQueryParameter("ck"));
        assertEquals("tok-1", landing.getQueryParameter("tk"));
        assertEquals("talsavia://live/1", AppSession.shareScheme);

        // A later token replaces the SDK's auth token without reopening the room.
        bridge.playIxmerioSetauthToken("tok-2");
        assertEquals("tok-2", IxmeRioCommon.getAuthToken());

        ActivityController<IxmeRioPlayerActivity> player = Robolectric.buildActivity(IxmeRioPlayerActivity.class, started).setup();
        Await.idle();
        // stopIxmerio must finish the running player; the controller then takes it through pause,
        // stop and destroy.
        bridge.stopIxmerio();
        Await.idle();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
    }

    private Intent tapPreview() {
        // A down and an up 50 ms apart at (5, 5) on the latest popup's content view make a tap on
        // the preview.
        View preview = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        long t = android.os.SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        preview.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        return nextStarted();
    }

    @Test
    public void livePreviewShowsAfterItsDelayAndATapOpensTheRoom() throws Exception {
        liveServer();
        // Cleared so the two-argument preview can be seen leaving shareScheme null.
        AppSession.shareScheme = null;
        bridge.playIxmerioPreview("room-2", "tok-3");
        Await.idle();
        // The preview is not shown at once; it appears only after the main looper advances 200 ms,
        // at a width of 216 dp in pixels.
        assertFalse(IxmeRio.isShowingPreviewPopup());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(IxmeRio.isShowingPreviewPopup());
        assertEquals(WebViewUtil.dpToPx(activity, 216f), shadowOf(activity.getApplication()).getLatestPopupWindow().getWidth());
        Uri landing = Uri.parse(tapPreview().getStringExtra("extra_web_url"));
        assertEquals("room-2", landing.getQueryParameter("ck"));
        assertEquals("tok-3", landing.getQueryParameter("tk"));
        assertNull(AppSession.shareScheme);

        // The three-argument form with an empty token: tk comes through as "" and the share link
        // is stored.
        bridge.playIxmerioPreview("room-3", "", "talsavia://live/3");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        landing = Uri.parse(tapPreview().getStringExtra("extra_web_url"));
        assertEquals("room-3", landing.getQueryParameter("ck"));
        assertEquals("", landing.getQueryParameter("tk"));
        assertEquals("talsavia://live/3", AppSession.shareScheme);
    }

    @Test
    public void closeVideoStopsTheFloatingPlayerUnlessOffline() {
        String src = "http://127.0.0.1:1/vod.m3u8";
        // MediaInfo(60000, 0) gives the shadow player a 60000 ms duration and no preparation delay
        // for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(activity.mainWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mainWebView,
                "netplay://playVideo?q=" + Uri.encode("{\"src\":\"" + src + "\",\"title\":\"t\",\"linkUrl\":\"/goods/1\",\"size\":\"small\"}"));
        Await.idle();
        assertTrue(activity.floatingPlayer.isPlayingVideo());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, closeVideo shows the network error layer and the player keeps
        // playing.
        shadowOf(cm).setActiveNetworkInfo(null);
        bridge.closeVideo();
        Await.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_error_layer).getVisibility());
        assertTrue(activity.floatingPlayer.isPlayingVideo());

        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // Once wifi is connected, closeVideo stops the player and requests portrait orientation.
        bridge.closeVideo();
        Await.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.floatingPlayer.isPlayingVideo());
    }

    @Test
    public void adIdGoesToThePageFunctionOfTheTracker() {
        // no Play services under Robolectric: the id the app can read is empty
        bridge.getAdid("recopick_view");
        // "recopick_view" calls the page's appRecopickView and "recopick" calls appRecopickCommon,
        // each with the id as a quoted string.
        Await.until(() -> "javascript:appRecopickView(\"\")".equals(shadowOf(activity.mainWebView).getLastLoadedUrl()));
        bridge.getAdid("recopick");
        Await.until(() -> "javascript:appRecopickCommon(\"\")".equals(shadowOf(activity.mainWebView).getLastLoadedUrl()));
    }
}

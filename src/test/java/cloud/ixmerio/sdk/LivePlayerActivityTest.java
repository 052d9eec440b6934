package cloud.ixmerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cloud.ixmerio.sdk.common.IxmeRioCommon;
import cloud.ixmerio.sdk.exoplayer.utils.StethoModuleKt;

/** The full-screen live player as the app opens it, with the page bridge driven as the page would. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {
    static final String AK = "ak-live";
    IxmeRioStandInServer server;
    Application app;
    final List<String> calls = new ArrayList<>();
    final List<ActivityController<IxmeRioPlayerActivity>> players = new ArrayList<>();

    @org.junit.After
    public void tearDown() {
        for (ActivityController<IxmeRioPlayerActivity> player : players) player.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the SDK bootstraps through its manifest provider, as the system starts it
        Robolectric.setupContentProvider(cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider.class,
                "sk.com.talsavia.ixmerio.auth");
        Settings.System.putInt(app.getContentResolver(), "accelerometer_rotation", 1);
        server = IxmeRioStandInServer.shared();
        StethoModuleKt.setDebugInterceptor(server.interceptor());
        IxmeRio.setEndpoint(server.baseUrl() + "/landing/sdk.html");
        IxmeRio.setAccessKey(AK);
        String base = server.baseUrl();
        server.put("config.ixmerio.cloud", "/" + AK + "/hosts.json",
                "{\"campaign\":{\"conversionTrackingHost\":\"" + base + "/conv\",\"eventTraceHost\":\"" + base + "/trace\"},"
                        + "\"shortform\":{\"conversionTrackingHost\":\"" + base + "/conv\",\"eventTraceHost\":\"" + base + "/trace\"}}");
        IxmeRio.setShareScheme(null);
        IxmeRio.setHandler(new IxmeRioHandler() {
            @Override public void onSetUserName(JSONObject json) { calls.add("userName:" + json.optString("userName")); }
            @Override public void handleShare(Context context, IxmeRioPlayerShareData data) { calls.add("share:" + data.getUrl()); }
            @Override public void onChangedPlayerStatus(boolean isPipMode, IxmeRio.PlayerLifecycle lifecycle) { calls.add("status:" + isPipMode + ":" + lifecycle); }
        });
    }

    private ActivityController<IxmeRioPlayerActivity> openPlayer(String campaignKey) {
        IxmeRioPlayerData data = new IxmeRioPlayerData(campaignKey);
        data.setKeepWindowStateOnPlayExecuted(false);
        IxmeRio.play(app, data);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("play() started nothing", started);
        assertEquals(IxmeRioPlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<IxmeRioPlayerActivity> controller = Robolectric.buildActivity(IxmeRioPlayerActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        players.add(controller);
        return controller;
    }

    @Test
    public void playOpensThePlayerOnTheLandingPageOfTheCampaign() {
        assertNotNull("the SDK's provider set its context", IxmeRioCommon.getAtomicContext().get());
        IxmeRioPlayerActivity activity = openPlayer("ck-open").get();
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertTrue(loaded.toString(), loaded.toString().startsWith(server.baseUrl() + "/landing/sdk.html"));
        assertEquals(AK, loaded.getQueryParameter("ak"));
        assertEquals("ck-open", loaded.getQueryParameter("ck"));
        assertEquals("1.5.9", loaded.getQueryParameter("version"));
        assertTrue(calls.toString(), calls.contains("status:false:CREATED"));
    }

    private static IxmeRioAppInterface bridge(IxmeRioPlayerActivity activity) {
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        return (IxmeRioAppInterface) shadowOf(webView).getJavascriptInterface("IxmeRioAppInterface");
    }

    private static String lastScript(IxmeRioPlayerActivity activity) {
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private IxmeRioStandInServer.Post awaitTrace(String action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (IxmeRioStandInServer.Post p : server.posts()) if (p.body.contains(action)) return p;
            Thread.sleep(50);
        }
        throw new AssertionError("no trace " + action);
    }

    @Test
    public void pageBridgeAnswersAndReachesTheHost() {
        IxmeRioPlayerActivity activity = openPlayer("ck-bridge").get();
        IxmeRioAppInterface bridge = bridge(activity);
        assertEquals("1.5.9", bridge.GET_SDK_VERSION());
        bridge.SET_USER_NAME("{\"userName\":\"kim\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.contains("userName:kim"));
    }

    @Test
    public void shareKeepsThePagesUrlUnlessTheAppSetAScheme() {
        IxmeRioPlayerActivity activity = openPlayer("ck-share").get();
        bridge(activity).onReceiveIxmerioEvent("{\"name\":\"ON_CLICK_SHARE_BUTTON\",\"metadata\":{\"type\":\"SDK\"}}",
                "{\"shareUrl\":\"https://shop.example/live/1\",\"campaignKey\":\"ck-share\"}");
        ShadowLooper.idleMainLooper();
        IxmeRio.setShareScheme("talsavia://live/1");
        bridge(activity).onReceiveIxmerioEvent("{\"name\":\"ON_CLICK_SHARE_BUTTON\",\"metadata\":{\"type\":\"SDK\"}}",
                "{\"shareUrl\":\"https://shop.example/live/1\",\"campaignKey\":\"ck-share\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.contains("share:https://shop.example/live/1"));
        assertTrue(calls.toString(), calls.contains("share:talsavia://live/1"));
    }

    @Test
    public void pictureInPictureIsReportedToTheHostTheStatusAndTheTraceHost() throws Exception {
        IxmeRioPlayerActivity activity = openPlayer("ck-pip").get();
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
        assertEquals(IxmeRio.Status.PIP, IxmeRio.getStatus());
        assertTrue(calls.toString(), calls.contains("status:true:CREATED"));
        assertTrue(lastScript(activity), lastScript(activity).contains("ON_PIP_MODE_CHANGED"));
        assertTrue(awaitTrace("PLAYER_TO_PIP_MODE").path.endsWith("/v2/" + AK + "/campaign/eventTrace"));
    }

    @Test
    public void appCommandsReachThePageAndCloseEndsThePlayer() {
        IxmeRioPlayerActivity activity = openPlayer("ck-control").get();
        java.util.Map<String, Object> payload = new java.util.HashMap<>();
        payload.put("coupon", "c-1");
        IxmeRio.sendCommandMessage("SHOW_COUPON", payload);
        ShadowLooper.idleMainLooper();
        assertTrue(lastScript(activity), lastScript(activity).contains("SEND_COMMAND_MESSAGE") && lastScript(activity).contains("c-1"));
        IxmeRio.close();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configuredUserAndCampaignSourceTravelInTheLandingUrl() {
        IxmeRio.setUser(new IxmeRioUser("u-7", "kim", 30, IxmeRioUserGender.Female));
        IxmeRio.setUtmSource("app-banner");
        IxmeRioPlayerActivity activity = openPlayer("ck-user").get();
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("app-banner", loaded.getQueryParameter("utm_source"));
        assertEquals(IxmeRioCommon.getAuthToken(), loaded.getQueryParameter("tk"));
        assertTrue(loaded.toString(), IxmeRioCommon.getAuthToken() != null && IxmeRioCommon.getAuthToken().endsWith("."));
        IxmeRio.resetUser();
        IxmeRio.setUtmSource(null);
    }
}

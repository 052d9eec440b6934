/*
 * Robolectric tests that drive the full-screen player activity the way IxmeRio.play starts it.
 * setUp boots the SDK through its content provider and routes its HTTP through the server's
 * interceptor, with a host config for the access key. It also installs a handler that writes each
 * host callback into calls as text. openPlayer launches the started Intent and records every
 * script the player evaluates into scripts. Tests then act through the page's JavaScript
 * interface, the IxmeRio facade or device services, and check calls, scripts, loaded URLs, started
 * intents and the server's recorded posts. tearDown destroys every player still open.
 */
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
    /**
     * The access key: it names the config path on the server and must come back as the landing
     * URL's ak parameter and inside trace paths.
     */
    static final String AK = "ak-live";
    IxmeRioStandInServer server;
    Application app;
    /**
     * Each handler callback appends one colon-joined string, so tests match exact text such as
     * "coupon:cp-1".
     */
    final List<String> calls = new ArrayList<>();
    /**
     * A copy-on-write list, so the await loops can stream over it while the player's listener
     * keeps appending, without a ConcurrentModificationException.
     */
    final List<String> scripts = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Every controller that openPlayer built, kept for tearDown; tests that destroy a player
     * themselves remove it first so it is not destroyed twice.
     */
    final List<ActivityController<IxmeRioPlayerActivity>> players = new ArrayList<>();

    /** The SDK bootstrapped through its manifest provider, as the system starts it, and pointed at the stand-in. */
    static IxmeRioStandInServer sdkOnStandIn(String accessKey) throws java.io.IOException {
        // Creates the auth provider as the system would from the manifest; this creation gives the
        // SDK the context that the first test checks through getAtomicContext.
        Robolectric.setupContentProvider(cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider.class,
                "sk.com.talsavia.ixmerio.auth");
        IxmeRioStandInServer server = IxmeRioStandInServer.shared();
        // Sends the SDK's HTTP calls through the server's interceptor, which answers the hosts and
        // paths registered with put.
        StethoModuleKt.setDebugInterceptor(server.interceptor());
        IxmeRio.setEndpoint(server.baseUrl() + "/landing/sdk.html");
        IxmeRio.setAccessKey(accessKey);
        String base = server.baseUrl();
        // Host config for this access key: the conversion and trace hosts of both sections point
        // back at the server, so the SDK's trace posts show up in server.posts().
        server.put("config.ixmerio.cloud", "/" + accessKey + "/hosts.json",
                "{\"campaign\":{\"conversionTrackingHost\":\"" + base + "/conv\",\"eventTraceHost\":\"" + base + "/trace\"},"
                        + "\"shortform\":{\"conversionTrackingHost\":\"" + base + "/conv\",\"eventTraceHost\":\"" + base + "/trace\"}}");
        return server;
    }

    @org.junit.After
    public void tearDown() {
        // Pauses, stops and destroys each player still open so none outlives its test, then idles
        // the main looper to run the work posted while they closed.
        for (ActivityController<IxmeRioPlayerActivity> player : players) player.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Auto-rotate is switched on before any player opens.
        Settings.System.putInt(app.getContentResolver(), "accelerometer_rotation", 1);
        server = sdkOnStandIn(AK);
        // Clears any share scheme an earlier test may have left set, since the share test sets
        // one.
        IxmeRio.setShareScheme(null);
        // Each override records its arguments into calls and, where a callback is passed, answers
        // it so the player can report back to the page.
        IxmeRio.setHandler(new IxmeRioHandler() {
            @Override public void onSetUserName(JSONObject json) { calls.add("userName:" + json.optString("userName")); }
            @Override public void handleShare(Context context, IxmeRioPlayerShareData data) { calls.add("share:" + data.getUrl()); }
            @Override public void onChangedPlayerStatus(boolean isPipMode, IxmeRio.PlayerLifecycle lifecycle) { calls.add("status:" + isPipMode + ":" + lifecycle); }
            // complete() is what makes the player send COMPLETE_DOWNLOAD_COUPON with the coupon id
            // to the page.
            @Override public void handleDownloadCoupon(Context c, String id, IxmeRioHandlerCallback cb) { calls.add("coupon:" + id); cb.complete(); }
            @Override public void handleCustomAction(Context c, String id, String type, JSONObject payload, IxmeRioHandlerCallback cb) {
                calls.add("custom:" + id + ":" + type + ":" + payload.optString("sku"));
                // Answers success with the message "added", which the page then receives in
                // CUSTOM_ACTION_RESULT together with the action id.
                cb.customActionResult(true, "added", IxmeRio.CouponPopupStatus.HIDE, IxmeRio.CouponPopupResultAlertType.TOAST);
            }
            @Override public void handleCustomAction(Context c, String id, String type, String payload, IxmeRioHandlerCallback cb) { calls.add("customText:" + payload); }
            @Override public void handleNavigation(Context c, String url) { calls.add("nav:" + url); }
            @Override public void onError(Context c, String code, String message) { calls.add("error:" + code + ":" + message); }
            @Override public void onChangeCampaignStatus(Context c, String status) { calls.add("campaign:" + status); }
            @Override public void onReceivedCommand(Context c, String command, JSONObject data) { calls.add("command:" + command + ":" + data.optString("k")); }
        });
    }

    /**
     * Starts the player through the public play call, checks that it asked for the player
     * activity, then builds that exact Intent. The script recorder goes on after create, once the
     * web view exists, and before start, so scripts sent from start onward are kept.
     */
    private ActivityController<IxmeRioPlayerActivity> openPlayer(String campaignKey) {
        IxmeRioPlayerData data = new IxmeRioPlayerData(campaignKey);
        data.setKeepWindowStateOnPlayExecuted(false);
        IxmeRio.play(app, data);
        // play only asks for an activity start; Robolectric records the Intent instead of
        // launching it, so the controller below launches it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("play() started nothing", started);
        assertEquals(IxmeRioPlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<IxmeRioPlayerActivity> controller = Robolectric.buildActivity(IxmeRioPlayerActivity.class, started).create();
        // records every script the player sends to its page
        ((cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView) controller.get().findViewById(sk.com.talsavia.R.id.playerWebView))
                .setEvaluateLogListener(script -> { scripts.add(script); return kotlin.Unit.INSTANCE; });
        // Runs the rest of the lifecycle up to visible, then idles the main looper so posted
        // start-up work has run before tests look.
        controller.start().postCreate(null).resume().visible();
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
        // The ak and ck parameters carry the access key and the campaign key given to play.
        assertEquals(AK, loaded.getQueryParameter("ak"));
        assertEquals("ck-open", loaded.getQueryParameter("ck"));
        // The version the landing URL carries; the bridge's GET_SDK_VERSION must return the same
        // text.
        assertEquals("1.5.9", loaded.getQueryParameter("version"));
        // The handler hears CREATED with isPipMode false once the full-screen player is up.
        assertTrue(calls.toString(), calls.contains("status:false:CREATED"));
    }

    /**
     * Returns the object the player registered on its web view as the JavaScript interface named
     * IxmeRioAppInterface, so a test can call it as page script does.
     */
    private static IxmeRioAppInterface bridge(IxmeRioPlayerActivity activity) {
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        return (IxmeRioAppInterface) shadowOf(webView).getJavascriptInterface("IxmeRioAppInterface");
    }

    /**
     * Returns only the most recently evaluated script, unlike scripts, which keeps every one.
     */
    private static String lastScript(IxmeRioPlayerActivity activity) {
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Trace posts arrive asynchronously, so this polls the server's recorded posts for a body
     * containing the action. It tries up to 100 rounds 50 ms apart, about 5 s, and then fails.
     */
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
        bridge.ERROR("503", "busy");
        bridge.ON_CAMPAIGN_STATUS_CHANGED("CLOSED");
        // A USER_IMPLEMENTS_CALLBACK event goes to onReceivedCommand with the event name and the
        // data object, recorded as command:GIFT:v.
        bridge.onReceiveIxmerioEvent("{\"name\":\"GIFT\",\"metadata\":{\"type\":\"USER_IMPLEMENTS_CALLBACK\"}}", "{\"k\":\"v\"}");
        // Lets host callbacks that the bridge posted to the main thread run before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.contains("userName:kim"));
        assertTrue(calls.toString(), calls.contains("error:503:busy"));
        assertTrue(calls.toString(), calls.contains("campaign:CLOSED"));
        assertTrue(calls.toString(), calls.contains("command:GIFT:v"));
    }

    @Test
    public void shareKeepsThePagesUrlUnlessTheAppSetAScheme() {
        IxmeRioPlayerActivity activity = openPlayer("ck-share").get();
        // With no scheme set, the handler gets the page's shareUrl unchanged.
        bridge(activity).onReceiveIxmerioEvent("{\"name\":\"ON_CLICK_SHARE_BUTTON\",\"metadata\":{\"type\":\"SDK\"}}",
                "{\"shareUrl\":\"https://shop.example/live/1\",\"campaignKey\":\"ck-share\"}");
        ShadowLooper.idleMainLooper();
        // With a scheme set, the same page event hands the handler the scheme instead of the
        // page's URL.
        IxmeRio.setShareScheme("talsavia://live/1");
        bridge(activity).onReceiveIxmerioEvent("{\"name\":\"ON_CLICK_SHARE_BUTTON\",\"metadata\":{\"type\":\"SDK\"}}",
                "{\"shareUrl\":\"https://shop.example/live/1\",\"campaignKey\":\"ck-share\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.contains("share:https://shop.example/live/1"));
        assertTrue(calls.toString(), calls.contains("share:talsavia://live/1"));
        // the app's own share opens the system share sheet over the player
        IxmeRio.showShareDialog("https://shop.example/live/2");
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://shop.example/live/2", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // a host without a handler: the page's share opens the system share sheet with the page's URL
        IxmeRio.setShareScheme(null);
        // Clears the handler from setUp; later tests get a new one because setUp runs before each
        // test.
        IxmeRio.INSTANCE.setHandler$talsavia(null);
        IxmeRioPlayerActivity plain = openPlayer("ck-share-plain").get();
        bridge(plain).onReceiveIxmerioEvent("{\"name\":\"ON_CLICK_SHARE_BUTTON\",\"metadata\":{\"type\":\"SDK\"}}",
                "{\"shareUrl\":\"https://shop.example/live/3\",\"campaignKey\":\"ck-share-plain\"}");
        ShadowLooper.idleMainLooper();
        chooser = shadowOf(plain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://shop.example/live/3", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pictureInPictureIsReportedToTheHostTheStatusAndTheTraceHost() throws Exception {
        IxmeRioPlayerActivity activity = openPlayer("ck-pip").get();
        // Called directly, as the system does when the activity enters picture-in-picture.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
        // Entering picture-in-picture sets the status to PIP and tells the handler isPipMode true,
        // with the lifecycle still CREATED. It also sends ON_PIP_MODE_CHANGED to the page and
        // posts a PLAYER_TO_PIP_MODE trace to the campaign eventTrace path under the access key.
        assertEquals(IxmeRio.Status.PIP, IxmeRio.getStatus());
        assertTrue(calls.toString(), calls.contains("status:true:CREATED"));
        assertTrue(lastScript(activity), lastScript(activity).contains("ON_PIP_MODE_CHANGED"));
        assertTrue(awaitTrace("PLAYER_TO_PIP_MODE").path.endsWith("/v2/" + AK + "/campaign/eventTrace"));
    }

    @Test
    public void leavingPictureInPictureRestoresWhereThePagePutTheLandscapeVideo() {
        IxmeRioPlayerActivity activity = openPlayer("ck-pip-place").get();
        // Landscape 16:9 video; the page places it at 40,30 with a size of 320 by 180, so its
        // position is away from the origin.
        bridge(activity).SET_CONF("{\"isReplay\":false,\"videoAspectRatio\":\"16:9\"}");
        bridge(activity).onReceiveIxmerioEvent(event("SET_VIDEO_POSITION"), "{\"x\":40,\"y\":30,\"width\":320,\"height\":180,\"centerCrop\":false}");
        ShadowLooper.idleMainLooper();
        android.view.View video = activity.findViewById(sk.com.talsavia.R.id.playerView);
        // The placement the page asked for, taken before picture-in-picture moves the view.
        float x = video.getX(), y = video.getY();
        assertTrue(x > 0 && y > 0);
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
        // After entering and leaving picture-in-picture, the view is back at exactly those
        // coordinates.
        assertEquals(x, video.getX(), 0f);
        assertEquals(y, video.getY(), 0f);
    }

    @Test
    public void phoneCallBroadcastsFollowTheCallOnceAndNotAfterThePlayerEnds() {
        List<String> losses = new ArrayList<>();
        // Counts audio focus losses; the test expects exactly one across the call state changes
        // below.
        IxmeRio.setSoundFocusHandling(new OnAudioFocusListener() {
            @Override public void onGain() { }
            @Override public void onLoss() { losses.add("loss"); }
        });
        ActivityController<IxmeRioPlayerActivity> player = openPlayer("ck-call");
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 0);
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        ShadowLooper.idleMainLooper();
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) player.get().getSystemService(Context.TELEPHONY_SERVICE);
        // Drops any losses counted while the player opened and handled the broadcasts, so only the
        // ringing call below counts.
        losses.clear();
        // A ringing call while the player is open yields one loss.
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        players.remove(player);
        player.pause().stop().destroy();
        // Ringing again after the player is destroyed must add no loss, so the count stays at 1.
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
        // The shared SDK audio settings are set back before asserting, so even a failed assertion
        // leaves them this way for later tests.
        IxmeRio.setSoundFocusHandling(null);
        IxmeRio.setMixWithOthers(true);
        assertEquals(1, losses.size());
    }

    @Test
    public void appCommandsReachThePageAndCloseEndsThePlayer() {
        IxmeRioPlayerActivity activity = openPlayer("ck-control").get();
        java.util.Map<String, Object> payload = new java.util.HashMap<>();
        payload.put("coupon", "c-1");
        // An app command reaches the page as an evaluated SEND_COMMAND_MESSAGE script that carries
        // the payload values.
        IxmeRio.sendCommandMessage("SHOW_COUPON", payload);
        ShadowLooper.idleMainLooper();
        assertTrue(lastScript(activity), lastScript(activity).contains("SEND_COMMAND_MESSAGE") && lastScript(activity).contains("c-1"));
        // close finishes the open player activity.
        IxmeRio.close();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configuredUserAndCampaignSourceTravelInTheLandingUrl() {
        // The user and utm_source are set SDK-wide before the player opens, and both are reset at
        // the end so later players load without them.
        IxmeRio.setUser(new IxmeRioUser("u-7", "kim", 30, IxmeRioUserGender.Female));
        IxmeRio.setUtmSource("app-banner");
        IxmeRioPlayerActivity activity = openPlayer("ck-user").get();
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("app-banner", loaded.getQueryParameter("utm_source"));
        assertEquals(IxmeRioCommon.getAuthToken(), loaded.getQueryParameter("tk"));
        // The token ends in '.', so its third part, the signature, is empty; the next test decodes
        // its payload part.
        assertTrue(loaded.toString(), IxmeRioCommon.getAuthToken() != null && IxmeRioCommon.getAuthToken().endsWith("."));
        IxmeRio.resetUser();
        IxmeRio.setUtmSource(null);
    }

    @Test
    public void theUsersTokenIsAJwtThatAJwtReaderDecodes() throws Exception {
        // A non-ASCII user name, with age and gender left null.
        IxmeRio.setUser(new IxmeRioUser("u-712", "김민수", null, null));
        String token = IxmeRioCommon.getAuthToken();
        IxmeRio.resetUser();
        // The second dot-separated part is URL-safe base64 of UTF-8 JSON, and its userName must
        // equal the name set above.
        byte[] payload = java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1]);
        assertEquals("김민수", new JSONObject(new String(payload, "UTF-8")).getString("userName"));
    }

    /**
     * Polls up to 200 rounds 25 ms apart, about 5 s, idling the main looper each round so posted
     * work can run, and fails if the condition never holds.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Builds page event JSON of type SDK, used as the bridge's first argument.
     */
    private static String event(String name) {
        return "{\"name\":\"" + name + "\",\"metadata\":{\"type\":\"SDK\"}}";
    }

    @Test
    public void campaignLookupStartsItsStreamAndAMissingStreamIsReportedToThePage() throws Exception {
        // The campaign lookup answer for ck-stream: campaign 91 with a live URL whose stream the
        // player then fails to load with a 404.
        server.put("config.service.example", "/" + AK + "/live/ck-stream.json", "{\"campaignId\":91,\"activityType\":\"LIVE\","
                + "\"liveUrl\":\"" + server.baseUrl() + "/streams/gone.m3u8\",\"videoAspectRatio\":\"9:16\"}");
        IxmeRioPlayerActivity activity = openPlayer("ck-stream").get();
        // The video error reaches the page asynchronously, so the recorded scripts are polled.
        await(() -> scripts.stream().anyMatch(s -> s.contains("ON_VIDEO_ERROR")));
        String error = scripts.stream().filter(s -> s.contains("ON_VIDEO_ERROR")).findFirst().get();
        assertTrue(error, error.contains("gone.m3u8") && error.contains("\"reason\":\"404\""));
        // The player-show trace carries campaign id 91 from the lookup.
        await(() -> server.posts().stream().anyMatch(p -> p.body.contains("DETAIL_ON_SDK_PLAYER_SHOW") && p.body.contains("\"campaignId\":91")));
    }

    @Test
    public void chatInputTakesThePagesSettingsAndWritesToThePage() {
        IxmeRioPlayerActivity activity = openPlayer("ck-chat").get();
        IxmeRioAppInterface bridge = bridge(activity);
        // A max length of 5 cuts the typed "hello world" to "hello" in the WRITE event below.
        bridge.SET_CONF("{\"isReplay\":false,\"chatInputPlaceholderText\":\"Say hi\",\"chatInputSendText\":\"Go\",\"chatInputMaxLength\":5}");
        bridge.SHOW_CHAT_INPUT();
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        android.view.ViewGroup input = dialog.findViewById(sk.com.talsavia.R.id.inputView);
        android.widget.EditText text = (android.widget.EditText) input.getChildAt(0);
        assertEquals("Say hi", text.getHint().toString());
        assertEquals("Go", ((android.widget.TextView) input.getChildAt(1)).getText().toString());
        text.setText("hello world");
        // Tapping the send view writes the text to the page.
        input.getChildAt(1).performClick();
        assertTrue(scripts.toString(), scripts.contains("window.__receiveAppEvent('WRITE', {\"message\":\"hello\"});"));
        // The page's WRITTEN reply, here with 0, clears the input field.
        bridge.WRITTEN(0);
        ShadowLooper.idleMainLooper();
        assertEquals("", text.getText().toString());
        // Dismissing the dialog tells the page HIDDEN_CHAT_INPUT.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(scripts.toString(), scripts.contains("window.__receiveAppEvent('HIDDEN_CHAT_INPUT');"));
    }

    @Test
    public void couponsCustomActionsAndNavigationReachTheHostAndItsAnswersReachThePage() {
        IxmeRioPlayerActivity activity = openPlayer("ck-host").get();
        IxmeRioAppInterface bridge = bridge(activity);
        bridge.DOWNLOAD_COUPON("cp-1");
        bridge.CUSTOM_ACTION("{\"id\":\"a-1\",\"type\":\"ADD_CART\",\"payload\":{\"sku\":\"s9\"}}");
        // The handler receives this URL with its surrounding spaces trimmed.
        bridge.NAVIGATION(" https://shop.example/goods/9 ");
        ShadowLooper.idleMainLooper();
        assertTrue(calls.toString(), calls.contains("coupon:cp-1"));
        // Both CUSTOM_ACTION overloads of the handler are called: one with the payload as a
        // JSONObject, the other with it as JSON text.
        assertTrue(calls.toString(), calls.contains("custom:a-1:ADD_CART:s9") && calls.contains("customText:{\"sku\":\"s9\"}"));
        assertTrue(scripts.toString(), scripts.contains("window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', \"cp-1\");"));
        assertTrue(scripts.toString(), scripts.stream().anyMatch(s -> s.contains("CUSTOM_ACTION_RESULT") && s.contains("a-1") && s.contains("added")));
        // by default the player goes to picture-in-picture and the host navigates half a second later
        assertTrue(calls.toString(), calls.stream().noneMatch(c -> c.startsWith("nav:")));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(calls.toString(), calls.contains("nav:https://shop.example/goods/9"));
    }

    @Test
    public void pageDeepLinksOrientationAndHapticsReachTheDevice() {
        IxmeRioPlayerActivity activity = openPlayer("ck-device").get();
        IxmeRioAppInterface bridge = bridge(activity);
        bridge.onReceiveIxmerioEvent(event("OPEN_DEEPLINK"), "{\"scheme\":\"talsavia://goods/9\"}");
        bridge.onReceiveIxmerioEvent(event("VIBRATE"), "{\"type\":\"HEAVY\"}");
        bridge.onReceiveIxmerioEvent(event("SET_SCREEN_ORIENTATION"), "{\"orientation\":\"LANDSCAPE\"}");
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("talsavia://goods/9", view.getDataString());
        // VIBRATE with type HEAVY gives a 15 ms vibration.
        assertEquals(15, shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // LANDSCAPE maps to sensor landscape, which follows the sensor between the two landscape
        // sides.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge.onReceiveIxmerioEvent(event("SET_SCREEN_ORIENTATION"), "{\"orientation\":\"PORTRAIT\"}");
        // Cleared after the PORTRAIT request, so only scripts sent from the SET_CONF onward count
        // in the check below.
        scripts.clear();
        // A 16:9 SET_CONF while in portrait makes the player send SET_SAFE_AREA_MARGIN to the
        // page.
        bridge.SET_CONF("{\"isReplay\":false,\"videoAspectRatio\":\"16:9\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(scripts.toString(), scripts.stream().anyMatch(s -> s.contains("SET_SAFE_AREA_MARGIN")));
    }

    @Test
    public void pageSoundsAreDownloadedOnceAndPlayed() throws Exception {
        // Serves a body at /ding.mp3 under the sounds prefix, the URL that the page's SET_SOUNDS
        // event names.
        server.put("sounds", "/ding.mp3", "not really audio");
        String url = server.baseUrl() + "/sounds/ding.mp3";
        IxmeRioPlayerActivity activity = openPlayer("ck-sound").get();
        IxmeRioAppInterface bridge = bridge(activity);
        bridge.onReceiveIxmerioEvent(event("SET_SOUNDS"), "{\"sounds\":[{\"alias\":\"ding\",\"url\":\"" + url + "\"}]}");
        ShadowLooper.idleMainLooper();
        // Reads private fields by reflection: first the view model's ixmeRioSound helper, then
        // that helper's soundMap of loaded aliases.
        Object sounds = field(activity.getViewModel$talsavia(), "ixmeRioSound");
        java.util.Map<?, ?> loaded = (java.util.Map<?, ?>) field(sounds, "soundMap");
        // The download is asynchronous, so await polls until the alias is loaded.
        await(() -> loaded.containsKey("ding"));
        // Takes the first subdirectory of cache/ixmerio/sound and requires ding.mp3 to be a file
        // there.
        java.io.File day = new java.io.File(activity.getCacheDir(), "ixmerio/sound").listFiles()[0];
        assertTrue(new java.io.File(day, "ding.mp3").isFile());
        bridge.onReceiveIxmerioEvent(event("PLAY_SOUND"), "{\"alias\":\"ding\",\"url\":\"" + url + "\"}");
        ShadowLooper.idleMainLooper();
        // PLAY_SOUND must hand SoundPool the cached file's path rather than the URL.
        assertTrue(shadowOf((android.media.SoundPool) field(sounds, "soundPool")).wasPathPlayed(day + "/ding.mp3"));
    }

    /**
     * getDeclaredField sees only the object's own class, so a field inherited from a superclass
     * would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void networkChangesAreReportedToThePage() {
        IxmeRioPlayerActivity activity = openPlayer("ck-net").get();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network Wi-Fi capabilities before the player's callbacks are invoked.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        scripts.clear();
        // Calls each registered callback's onLinkPropertiesChanged, as the system would on a
        // network change.
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(cm.getActiveNetwork(), new android.net.LinkProperties());
        }
        // Advances the main looper 600 ms so delayed work posted from the callbacks has run before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertTrue(scripts.toString(), scripts.contains("window.__receiveAppEvent('ON_CHANGED_NETWORK_CAPABILITY', {\"capability\":\"WIFI\"});"));
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Calling onLost on every callback makes the player report NONE.
            callback.onLost(cm.getActiveNetwork());
        }
        ShadowLooper.idleMainLooper();
        assertTrue(scripts.toString(), scripts.contains("window.__receiveAppEvent('ON_CHANGED_NETWORK_CAPABILITY', {\"capability\":\"NONE\"});"));
    }

    @Test
    public void recreatedPlayerKeepsTheUsersToken() {
        // A token set directly, not through setUser, must survive recreation of the player
        // activity.
        IxmeRio.setAuthToken("tok-keep");
        ActivityController<IxmeRioPlayerActivity> player = openPlayer("ck-recreate");
        player.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("tok-keep", IxmeRioCommon.getAuthToken());
        IxmeRio.resetUser();
    }

    @Test
    public void appDialogShowsOverThePlayerAndCloses() {
        IxmeRioPlayerActivity activity = openPlayer("ck-dialog").get();
        // A plain DialogFragment; showDialogFragment must add it to the open player's support
        // fragment manager and show it at once.
        androidx.fragment.app.DialogFragment dialog = new androidx.fragment.app.DialogFragment();
        IxmeRio.showDialogFragment(dialog);
        assertTrue(dialog.isAdded() && dialog.getDialog().isShowing());
        assertEquals(activity.getSupportFragmentManager(), dialog.getParentFragmentManager());
        // Closing removes the fragment once the looper runs the pending transaction.
        IxmeRio.closeDialogFragment();
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isAdded());
    }

    @Test
    public void appMovesThePlayerToPictureInPictureAndBack() {
        IxmeRioPlayerActivity activity = openPlayer("ck-app-pip").get();
        // startPictureInPicture enters picture-in-picture and sets status PIP.
        // stopPictureInPicture sets status Full and starts the player activity again with
        // enterFull true.
        IxmeRio.startPictureInPicture();
        ShadowLooper.idleMainLooper();
        assertEquals(IxmeRio.Status.PIP, IxmeRio.getStatus());
        assertTrue(activity.isInPictureInPictureMode());
        IxmeRio.stopPictureInPicture();
        ShadowLooper.idleMainLooper();
        assertEquals(IxmeRio.Status.Full, IxmeRio.getStatus());
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(IxmeRioPlayerActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getBooleanExtra("enterFull", false));
    }

    @Test
    public void aLandingPageThatFailsToLoadIsRetried() {
        IxmeRioPlayerActivity activity = openPlayer("ck-retry").get();
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        String landing = shadowOf(webView).getLastLoadedUrl();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Plays a failed main-page load through the client: the page starts, then an error arrives
        // through the overload that takes a code, description and URL.
        client.onPageStarted(webView, landing, null);
        client.onReceivedError(webView, android.webkit.WebViewClient.ERROR_CONNECT, "down", landing);
        // The failed landing page is replaced by about:blank at once.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, "about:blank");
        // Once about:blank finishes, a retry is due; after 2 seconds of main looper time the
        // landing URL is loaded again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(landing, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void onlyAFailedMainFrameBlanksTheLandingPage() {
        IxmeRioPlayerActivity activity = openPlayer("ck-subresource").get();
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        String landing = shadowOf(webView).getLastLoadedUrl();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, landing, null);
        // A failed subresource, with isForMainFrame false, leaves the page as it is; the same
        // error for the main frame blanks it below.
        client.onReceivedError(webView, request(server.baseUrl() + "/landing/logo.png", false), null);
        assertEquals(landing, shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, request(landing, true), null);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * A minimal WebResourceRequest for onReceivedError, in which only the URL and the main-frame
     * flag vary.
     */
    private static android.webkit.WebResourceRequest request(String url, boolean mainFrame) {
        return new android.webkit.WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    @Test
    public void closingTheAppsLastActivityClearsTheSdkCache() throws Exception {
        // started as the system does on a device, where a provider's context is the Application
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "sk.com.talsavia.ixmerio.deletecache";
        // attachInfo calls the provider's onCreate; from then on the provider clears the SDK cache
        // once the last activity is destroyed, as checked below.
        new cloud.ixmerio.sdk.common.provider.IxmeRioDeleteCacheProvider().attachInfo(app, info);
        ActivityController<IxmeRioPlayerActivity> player = openPlayer("ck-cache");
        // A file put in the SDK cache directory while the player, the only activity this test
        // opens, is open; it must vanish after the player is destroyed.
        java.io.File cached = new java.io.File(IxmeRioCommon.getCacheDirectory(app), "segment.ts");
        assertTrue(cached.createNewFile());
        players.remove(player);
        player.pause().stop().destroy();
        // Deletion is asynchronous, so await polls until the file is gone.
        await(() -> !cached.exists());
    }
}

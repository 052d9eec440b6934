package co.ab180.airbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import co.ab180.airbridge.event.Seed;
import co.ab180.airbridge.internal.AirbridgeRepository;
import co.ab180.airbridge.internal.AirbridgeRepositoryImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** The attribution SDK as MainApplication starts it, against the loopback stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AirbridgeTest {
    private AttributionServerStandIn server;
    /**
     * The listener may run off the test thread. await polls this reference until the listener has
     * stored a map.
     */
    private final AtomicReference<Map<String, String>> attribution = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = new AttributionServerStandIn();
        System.setProperty(AirbridgeRepositoryImpl.SERVER_URL_PROPERTY, server.url());
        Application app = RuntimeEnvironment.getApplication();
        Airbridge.init(app, new AirbridgeConfig.Builder("talsavia", "token")
                .setOnAttributionResultReceiveListener(attribution::set)
                .build());
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same JVM don't inherit the URL of a stopped server.
        System.clearProperty(AirbridgeRepositoryImpl.SERVER_URL_PROPERTY);
        server.stop();
    }

    /**
     * Tries up to 500 times, idling the main looper, reading the value and sleeping 10 ms each
     * time, so it waits roughly 5 seconds. On timeout it returns null, which the callers'
     * assertions then report as a failure instead of hanging.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(10);
        }
        return null;
    }

    private String installedUuid() throws Exception {
        JSONObject install = await(() -> server.installs().isEmpty() ? null : server.installs().get(0));
        assertNotNull("install reported", install);
        return install.getString("device_uuid");
    }

    private Uri resolve(Intent intent) throws Exception {
        AtomicReference<Uri> link = new AtomicReference<>();
        // Stays null until onComplete sets true or onFailure sets false. await returns on either
        // value, so the assertion below only passes when the flow completed.
        AtomicReference<Boolean> done = new AtomicReference<>();
        Airbridge.getDeeplink(intent, new AirbridgeCallback<Uri>() {
            @Override public void onSuccess(Uri result) { link.set(result); }
            @Override public void onFailure(Throwable throwable) { done.set(false); }
            @Override public void onComplete() { done.set(true); }
        });
        assertEquals(Boolean.TRUE, await(done::get));
        // Null when onSuccess was never called, which is what the repeated-intent and unknown-link
        // checks expect.
        return link.get();
    }

    @Test
    public void initReportsTheInstallWithTheDeviceUuid() throws Exception {
        String uuid = installedUuid();
        AtomicReference<String> read = new AtomicReference<>();
        Airbridge.getDeviceInfo().getUUID(new AirbridgeCallback<String>() {
            @Override public void onSuccess(String result) { read.set(result); }
            @Override public void onFailure(Throwable throwable) { }
            @Override public void onComplete() { }
        });
        // The UUID the SDK reports locally must match the one it sent in the install report.
        assertEquals(uuid, await(read::get));
        // app_name is the first argument given to AirbridgeConfig.Builder in setUp.
        assertEquals("talsavia", server.installs().get(0).getString("app_name"));
    }

    @Test
    public void pushTokenReachesTheServer() throws Exception {
        String uuid = installedUuid();
        Airbridge.registerPushToken("fcm-token-1");
        JSONObject sent = await(() -> server.pushTokens().isEmpty() ? null : server.pushTokens().get(0));
        assertNotNull(sent);
        assertEquals("fcm-token-1", sent.getString("push_token"));
        assertEquals(uuid, sent.getString("device_uuid"));
    }

    @Test
    public void lifecycleEventsAreSentOncePerIntent() throws Exception {
        // setup() drives create, start and resume. The pause/stop and then restart/start/resume
        // that follow add a background step and a foreground step.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop();
        controller.restart().start().resume();
        // Waits for at least three events. Any extra event already in the list would lengthen the
        // string and fail the comparison below.
        List<JSONObject> events = await(() -> server.events().size() >= 3 ? server.events() : null);
        assertNotNull(events);
        StringBuilder order = new StringBuilder();
        for (JSONObject e : events) {
            order.append(e.getString("event_action")).append(':')
                    .append(e.getJSONObject("context").getBoolean("disposed")).append(' ');
        }
        // the intent is marked after its first event: later events of the same intent carry disposed=true
        assertEquals("LAUNCHED:false BACKGROUNDED:true FOREGROUNDED:true ", order.toString());
    }

    @Test
    public void attributionArrivesAtTheConfigListenerAfterTheClick() throws Exception {
        // The install is reported first, so the click is attributed to a known device.
        installedUuid();
        server.addTrackingLink("https://abr.example/campaign-a", "talsavia://goods/7", "kakao", "winter");
        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("https://abr.example/campaign-a")));
        Map<String, String> result = await(attribution::get);
        assertNotNull("listener called", result);
        assertEquals("kakao", result.get("channel"));
        assertEquals("winter", result.get("campaign"));
    }

    @Test
    public void deeplinkResolvesOncePerIntent() throws Exception {
        server.addTrackingLink("https://abr.example/link-b", "talsavia://event/3", "naver", "spring");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://abr.example/link-b"));
        // The same Intent object is resolved twice. The first call yields the registered link and
        // the second yields null, and each call must still reach onComplete.
        assertEquals(Uri.parse("talsavia://event/3"), resolve(intent));
        assertNull("a resolved intent is not resolved again", resolve(intent));
        assertNull("unknown links resolve to nothing",
                resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("https://abr.example/unknown"))));
    }

    @Test
    public void anEventTheServerDidNotTakeIsKeptAndSentByTheNextFlush() throws Exception {
        installedUuid();
        server.stop();
        AirbridgeRepository down = KoinJavaComponent.get(AirbridgeRepository.class);
        // BuildersKt.runBlocking lets Java call the suspend function by passing it the
        // continuation c.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> down.saveSeed(new Seed("e-1", "{\"event_action\":\"LAUNCHED\"}", 7L), c));
        server = new AttributionServerStandIn();
        System.setProperty(AirbridgeRepositoryImpl.SERVER_URL_PROPERTY, server.url());
        Airbridge.init(RuntimeEnvironment.getApplication(), new AirbridgeConfig.Builder("talsavia", "token").build());
        AirbridgeRepository up = KoinJavaComponent.get(AirbridgeRepository.class);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> up.flushData(c));
        assertEquals(1, server.events().size());
        assertEquals("LAUNCHED", server.events().get(0).getString("event_action"));
    }

    @Test
    public void userAndDeviceAliasesKeepWhatWasSet() {
        // The setters and getters round-trip. removeAttribute drops only "vip" and keeps "age",
        // and clearAlias empties the alias map.
        AirbridgeUser user = Airbridge.getCurrentUser();
        user.setId("u-1");
        user.setEmail("a@b.c");
        user.setPhone("010");
        user.setAttribute("age", 30);
        user.setAttribute("vip", true);
        user.setAlias("crm", "c-9");
        user.removeAttribute("vip");
        assertEquals("u-1", user.getId());
        assertEquals("a@b.c", user.getEmail());
        assertEquals("010", user.getPhone());
        // get returns Object, so assertEquals(Object, Object) compares it with a boxed Integer 30.
        // The value must therefore be stored as an Integer; a Long 30 would not be equal.
        assertEquals(30, user.getAttributes().get("age"));
        assertFalse(user.getAttributes().containsKey("vip"));
        assertEquals("c-9", user.getAlias().get("crm"));
        user.clearAlias();
        assertTrue(user.getAlias().isEmpty());
    }
}

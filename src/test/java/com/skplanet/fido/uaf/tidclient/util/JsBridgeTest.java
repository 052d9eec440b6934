package com.skplanet.fido.uaf.tidclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.FidoHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fidoserver.FidoServerStandIn;

/** The sign-in page's "rpclient" bridge: each method answers through the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private FidoServerStandIn server;
    private Activity activity;
    private WebView webView;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        FidoHarness.setUpDevice();
        server = new FidoServerStandIn();
        // Stored before initialize, so the context method reports this id as device_id.
        PrefStore.getInstance(FidoHarness.app()).setAdvertisingId("device-7");
        RpClient.setHost(server.baseUrl());
        RpClient.initialize(FidoHarness.app(), "client-7");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        bridge = new JsBridge(webView).setActivity(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Posts a message and returns the JSON handed to the page's callback. */
    private JSONObject call(String message) throws Exception {
        // The URL loaded before posting; the wait only ends when the last loaded URL differs from
        // it.
        String before = shadowOf(webView).getLastLoadedUrl();
        bridge.postMessage(message);
        FidoHarness.await(() -> {
            String url = shadowOf(webView).getLastLoadedUrl();
            return url != null && !url.equals(before);
        });
        return reply();
    }

    private JSONObject reply() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:") && url.contains("(\"page.cb\","));
        // The text ("page.cb", is 11 characters, so the JSON starts right after it; the last
        // character, the closing parenthesis, is dropped.
        return new JSONObject(url.substring(url.indexOf("(\"page.cb\",") + 11, url.length() - 1));
    }

    private static String msg(String method, String extra) {
        // The state echoes the method name ("s-prepare"), and extra must begin with a comma to
        // join the object.
        return "{\"method\":\"" + method + "\",\"state\":\"s-" + method + "\",\"callback\":\"page.cb\"" + extra + "}";
    }

    @Test
    public void pageMethodsAnswerWithDeviceServerAndCapabilityData() throws Exception {
        assertEquals("device-7", call(msg("context", "")).getJSONObject("result").getString("device_id"));
        assertEquals("client-7", call(msg("clientId", "")).getString("result"));
        assertEquals("fpt", call(msg("biometricType", "")).getString("result"));
        assertEquals(0, call(msg("activationBiometric", "")).getInt("code"));

        // Besides the result, the reply carries back the state sent in the message.
        JSONObject prepare = call(msg("prepare", ",\"path\":\"/oidc/prepare\",\"value\":\"sk.com.talsavia\""));
        assertEquals("s-prepare", prepare.getString("state"));
        assertEquals("sk.com.talsavia", prepare.getJSONObject("result").getJSONArray("authenticators").getJSONObject(0).getString("app_id"));

        JSONObject meta = call(msg("meta", ",\"path\":\"/oidc/prepare\",\"value\":\"sk.com.talsavia\"")).getJSONObject("result");
        assertEquals("client-7", meta.getString("clientId"));
        assertEquals("fpt", meta.getString("biometricType"));

        // An unknown method still gets a reply, with code 0x103.
        assertEquals(0x103, call(msg("unknownMethod", "")).getInt("code"));

        // With no enrolled fingerprint the code becomes -4. If the permission is also denied, it
        // becomes -3, so the permission result wins over the enrolment one.
        FidoHarness.fingerprint().setDefaultFingerprints(0);
        assertEquals(-4, call(msg("activationBiometric", "")).getInt("code"));
        shadowOf(FidoHarness.app()).denyPermissions(android.Manifest.permission.USE_FINGERPRINT);
        assertEquals(-3, call(msg("activationBiometric", "")).getInt("code"));
    }

    @Test
    public void aDeviceWithoutAdvertisingIdIsKnownByAStoredRandomId() throws Exception {
        // Clears the helper's fetched flag and empties the stored id, so initialize has to find an
        // id again.
        AdvertisingIdHelper.fetched = false;
        PrefStore.getInstance(FidoHarness.app()).setAdvertisingId("");
        RpClient.initialize(FidoHarness.app(), "client-7");
        // The id is set off the calling thread, so the test waits until it is stored.
        FidoHarness.await(() -> !android.text.TextUtils.isEmpty(PrefStore.getInstance(FidoHarness.app()).getAdvertisingId()));

        String id = PrefStore.getInstance(FidoHarness.app()).getAdvertisingId();
        // fromString throws on malformed text, so this line is the check that the stored id is a
        // UUID.
        java.util.UUID.fromString(id);
        assertEquals(id, call(msg("context", "")).getJSONObject("result").getString("device_id"));
    }
}

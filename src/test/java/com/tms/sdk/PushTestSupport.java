package com.tms.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.tms.sdk.core.ApiClient;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.stub.TmsServerStandIn;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared set-up of the push tests: fresh SDK singletons, the TMS stand-in, waiting on callbacks. */
public final class PushTestSupport {
    private PushTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drops the SDK's process-wide singletons, so each test starts like a fresh app process. */
    public static void resetSdk() throws Exception {
        reset(ApiClient.class, "instance");
        reset(com.tms.sdk.data.ContextValidator.class, "instance");
        reset(TmsManager.class, "instance");
        reset(TmsManager.class, "appContext");
        reset(com.tms.sdk.push.mqtt.MqttManager.class, "instance");
        reset(com.tms.sdk.push.mqtt.MqttManager.class, "connection");
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The SDK pointed at the stand-in, with an FCM token already stored (no Firebase call). */
    public static TmsServerStandIn startServer() throws Exception {
        resetSdk();
        TmsServerStandIn server = new TmsServerStandIn();
        SdkSettings.setServerUrl(app(), server.url());
        AppPrefs.put(app(), "registration_id", "fcm-token-1");
        return server;
    }

    /** Runs the main looper until the condition holds (the SDK's HTTP replies arrive there). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An ApiCallback that keeps the code and body it is given. */
    public static final class Result implements ApiClient.ApiCallback {
        public final AtomicReference<String> code = new AtomicReference<>();
        public volatile JSONObject body;

        @Override
        public void onResult(String c, JSONObject json) {
            body = json;
            code.set(c == null ? "null" : c);
        }

        public String await() {
            PushTestSupport.await(() -> code.get() != null);
            return code.get();
        }
    }
}

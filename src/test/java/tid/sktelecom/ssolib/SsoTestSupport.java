/*
 * Shared set-up for the sign-in tests. startServer points the library's static
 * DefaultConstants.hostUrl and SSOInterface.context at a new local server and the Robolectric
 * application, so it must run before any code reads either field. oidc builds the request
 * parameters. await and awaitStartedActivity keep draining the main looper until a result shows
 * up. into turns an AtomicReference into the result callback.
 */
package tid.sktelecom.ssolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import tid.sktelecom.ssolib.common.DefaultConstants;

/** Shared set-up of the sign-in tests: the loopback server, the OIDC parameters, waiting. */
final class SsoTestSupport {
    private SsoTestSupport() {
    }

    static SignInServerStandIn startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed secure android_id, so any code that reads it gets the same value in every run.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
        SignInServerStandIn server = new SignInServerStandIn();
        // The host URL and context are static fields, so every test that calls this replaces what
        // an earlier test set.
        DefaultConstants.hostUrl = server.url();
        SSOInterface.context = app;
        return server;
    }

    static HashMap<String, String> oidc() {
        HashMap<String, String> map = new HashMap<>();
        map.put("client_id", "shop-client");
        map.put("client_secret", "shop-secret");
        map.put("redirect_uri", "https://shop.test/tid/callback");
        map.put("scope", "openid");
        // The value already holds a percent-encoded space, which keeps two response types in one
        // parameter.
        map.put("response_type", "id_token%20token");
        map.put("state", "st1");
        map.put("nonce", "n1");
        return map;
    }

    /** Runs the main looper until the value shows up (network replies arrive from other threads). */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // The loop runs at most 400 rounds with a 25 ms sleep each, about 10 s plus idle time,
        // before failing. Only a non-null value ends it early, so a supplier should return null to
        // mean "not yet".
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    static Intent awaitStartedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    static SSOInterface.ResultCallback into(AtomicReference<HashMap<String, String>> ref) {
        // The callback stores each result map in ref, so a test can pass ref::get to await.
        return ref::set;
    }
}

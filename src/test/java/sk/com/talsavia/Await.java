package sk.com.talsavia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds (the app's API calls answer on other threads). */
final class Await {
    private Await() {
    }

    /** Runs what is due on the main looper (dialog button clicks, posted work). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /**
     * Starts the launcher against the shop stand-in the way the device would: the key store stand-in
     * registered and the preference store set up as the application does.
     */
    static MainActivity startApp(sk.com.talsavia.shop.ShopServer shop) {
        ServerUrls.setBaseUrl(shop.baseUrl());
        AppConstants.useAlternateServer = true;
        standin.androidkeystore.AndroidKeyStoreStandIn.install();
        new storage.prefs.core.lib.PreferenceStore.Builder().setContext(org.robolectric.RuntimeEnvironment.getApplication())
                .setMode(android.content.Context.MODE_PRIVATE).setName("setting").setEnabled(false).build();
        return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A loopback port with nothing listening on it. */
    static int closedPort() throws java.io.IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}

/*
 * Tests the application and the launcher activity against the shared shop server, with the base
 * URL and alternate-server flag set before each test. It covers what MainApplication.onCreate sets
 * up, both web views and the first home-page load, the chain of screens started for results after
 * the splash, and the network error layer shown when the server check cannot connect. Requests to
 * the shop server and the attribution server are awaited with timeouts because they arrive from
 * other threads.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import sk.com.talsavia.shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        shop = ShopServer.shared();
        ServerUrls.setBaseUrl(shop.baseUrl());
        AppConstants.useAlternateServer = true;
    }

    @Test
    public void applicationStartSetsUpTheSettingStoreAndReportsTheInstall() throws Exception {
        co.ab180.airbridge.AttributionServerStandIn attribution = new co.ab180.airbridge.AttributionServerStandIn();
        // Points the attribution library's server URL property at a local server; the finally
        // block clears it and stops the server so later tests do not inherit either.
        System.setProperty(co.ab180.airbridge.internal.AirbridgeRepositoryImpl.SERVER_URL_PROPERTY, attribution.url());
        try {
            MainApplication app = (MainApplication) org.robolectric.RuntimeEnvironment.getApplication();
            // Called by hand so the test can assert on what the application sets up.
            app.onCreate();

            storage.prefs.core.lib.PreferenceStore.putBoolean("videoState", true);
            // A write through PreferenceStore lands in the "setting" SharedPreferences file, the
            // store onCreate set up.
            assertTrue(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("videoState", false));
            // The install report is sent from another thread, so the test polls until one arrives.
            Await.until(() -> !attribution.installs().isEmpty());
            assertEquals("YOUR_AIRBRIDGE_APP_NAME", attribution.installs().get(0).getString("app_name"));
        } finally {
            System.clearProperty(co.ab180.airbridge.internal.AirbridgeRepositoryImpl.SERVER_URL_PROPERTY);
            attribution.stop();
        }
    }

    @Test
    public void launcherSetsUpBothWebViewsAndLoadsTheHomePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The launcher publishes itself as the static instance.
        assertSame(activity, MainActivity.instance);
        // The home page address is the base URL followed by MAIN_PAGE_URL.
        assertEquals(shop.baseUrl() + AppConstants.MAIN_PAGE_URL, shadowOf(activity.mainWebView).getLastLoadedUrl());
        assertTrue(activity.mainWebView.initialized);
        assertTrue(activity.mainWebView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.goodsWebView.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, activity.goodsWebView.getVisibility());
        // AppSession keeps the main web view's user agent string.
        assertEquals(activity.mainWebView.getSettings().getUserAgentString(), AppSession.userAgent);
        // the splash covers the loading page
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The server check request must reach the shop within 5 seconds.
        assertTrue(shop.awaitRequest(AppConstants.serverCheckPath, 5000));
    }

    @Test
    public void afterTheSplashTheDevicePermissionNoticeShowsUntilConfirmed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult splash = shadow.getNextStartedActivityForResult();

        // An OK result from the splash starts the device permission notice.
        shadow.receiveResult(splash.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult notice = shadow.getNextStartedActivityForResult();
        assertEquals(permissionActivity.class.getName(), notice.intent.getComponent().getClassName());

        permissionActivity screen = Robolectric.buildActivity(permissionActivity.class, notice.intent).setup().get();
        // Back does not close the notice; only the confirm button does, and it also stores
        // checkDevicePrivacyPolicy.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.confirm_btn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(activity.getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE)
                .getBoolean("checkDevicePrivacyPolicy", false));

        shadow.receiveResult(notice.intent, Activity.RESULT_OK, new Intent());
        // then the privacy / push-consent screen (push area), until its policy box is agreed to
        assertEquals(PriVacyActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void failedServerCheckShowsTheErrorLayerAndRetryReloads() throws Exception {
        // A port with nothing listening refuses the connection, so the server check fails.
        ServerUrls.setBaseUrl("http://127.0.0.1:" + Await.closedPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View layer = activity.findViewById(R.id.network_error_layer);
        // The failure is reported from another thread, so the test polls until the layer shows.
        Await.until(() -> layer.getVisibility() == View.VISIBLE);

        // Pointed back at the working server before the retry, so the new server check reaches the
        // shop.
        ServerUrls.setBaseUrl(shop.baseUrl());
        activity.findViewById(R.id.network_retry_btn).performClick();

        assertEquals(View.GONE, layer.getVisibility());
        // One retry hides the layer and reloads the main web view exactly once.
        assertEquals(1, shadowOf(activity.mainWebView).getReloadInvocations());
        assertTrue(shop.awaitRequest(AppConstants.serverCheckPath, 5000));
    }
}

package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sk.com.talsavia.shop.ShopServer;

/** The page's calls, made on the bridge that MainActivity adds to its main web view. */
@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest {
    private MainActivity activity;
    private WebAppBridge bridge;

    @Before
    public void setUp() throws Exception {
        ServerUrls.setBaseUrl(ShopServer.shared().baseUrl());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebAppBridge) shadowOf(activity.mainWebView).getJavascriptInterface("WebAppBridge");
    }

    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.mainWebView).getLastLoadedUrl();
    }

    @Test
    public void appAndUiCalls() {
        assertEquals(Build.DEVICE, bridge.appDeviceInfo());
        bridge.getAppIsFirstLoad();
        assertEquals("javascript:appIsFirstLoad('Y')", lastJs());
        bridge.getAppIsFirstLoad();
        assertEquals("javascript:appIsFirstLoad('N')", lastJs());
        bridge.appClose();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readPermissionIsRequestedThenReportedGranted() {
        assertEquals(0, bridge.checkReadPermission());
        assertEquals(204, shadowOf(activity).getLastRequestedPermission().requestCode);
        ShadowApplication app = shadowOf(activity.getApplication());
        app.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(2, bridge.checkReadPermission());
    }

    @Test
    public void pushStatusReachesThePage() {
        activity.getSharedPreferences("B-Shopping_Prefs", 0).edit()
                .putBoolean("GCMToken", true).putBoolean("GCMTokenNight", false).commit();
        bridge.getAppPushStatus();
        String js = lastJs();
        assertTrue(js, js.startsWith("javascript:setAppPushStatus('"));
        assertTrue(js, js.endsWith("','1','0');"));
    }

    @Test
    public void appLogoutForgetsTheSplashName() {
        activity.getSharedPreferences("B-Shopping_Prefs", 0).edit().putString("splashCustomerName", "Kim").commit();
        bridge.logoutAndroidApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", activity.getSharedPreferences("B-Shopping_Prefs", 0).getString("splashCustomerName", null));
    }

    @Test
    public void payStatusFollowsThePayInfo() {
        assertEquals("N", bridge.getAppPayStatus());
        bridge.requestPayAuth();
        assertEquals("javascript:payAuthResult('N')", lastJs());
        activity.getSharedPreferences("B-Shopping_Prefs", 0).edit().putString("fingerprintPayInfo", "{}").commit();
        assertEquals("Y", bridge.getAppPayStatus());
        assertEquals("Y", bridge.unsetAppPayInfo());
        assertEquals("N", bridge.getAppPayStatus());
    }

    @Test
    public void miniLiveOpensAndCloses() {
        String url = "http://127.0.0.1:1/live.m3u8";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        bridge.playMlivePip(url, "Live", "key");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.pipPlayer.getVisibility());
        bridge.closeMlive();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.pipPlayer.getVisibility());
    }
}

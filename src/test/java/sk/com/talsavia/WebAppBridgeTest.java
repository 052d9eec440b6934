/*
 * Calls the JavaScript bridge that MainActivity registers on its main web view the way the page
 * would, then checks the effects in preferences, dialogs, the JavaScript URLs loaded back into the
 * view, and the records held by local shop, push and sign-in servers. setUp starts the push
 * server, reports fingerprint hardware and launches the app, then looks the bridge up by name, so
 * each test gets a fresh activity. AppSession.loginStatus is static and changes which preference
 * keys the bridge uses, so setUp and tearDown both null it. Asynchronous results are awaited by
 * polling with Await.until or by idling the main looper before reading the last loaded URL.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;

import com.tms.sdk.PushTestSupport;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.stub.TmsServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

import app.security.DeviceUtils;
import sk.com.talsavia.Api.ApiResponseLoginStatus;
import sk.com.talsavia.Api.NetworkUtil;
import sk.com.talsavia.shop.ShopServer;
import tid.sktelecom.ssolib.SSOActivity;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.SignInServerStandIn;
import tid.sktelecom.ssolib.common.DefaultConstants;

/** The page's calls, made on the bridge that MainActivity adds to its main web view. */
@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest {
    private MainActivity activity;
    private WebAppBridge bridge;
    /**
     * Obtained from ShopServer.shared() rather than created here, so members and device records
     * live on the shop's own instance.
     */
    private ShopServer shop;
    /**
     * Started anew in each setUp and stopped in tearDown.
     */
    private TmsServerStandIn tms;

    @Before
    public void setUp() throws Exception {
        tms = PushTestSupport.startServer();
        shop = ShopServer.shared();
        // Reset before the app starts, so a logged-in status left by an earlier test cannot steer
        // the bridge to the member keys.
        AppSession.loginStatus = null;
        // Declared before the activity launches, so the app sees fingerprint hardware from its
        // first screen on.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        activity = Await.startApp(shop);
        // Fetched from the shadow web view by the name the page calls it by, so renaming it on
        // either side breaks every test here.
        bridge = (WebAppBridge) shadowOf(activity.mainWebView).getJavascriptInterface("WebAppBridge");
    }

    @After
    public void tearDown() throws Exception {
        tms.stop();
        AppSession.loginStatus = null;
    }

    /**
     * The same preferences file the app writes, opened with mode 0 (private).
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("B-Shopping_Prefs", 0);
    }

    /** The shop's registration of this device (the fields of its last initDevice call). */
    private String device(String field) {
        // Device records are keyed by the UUID the app derives for this device, so this returns
        // null until an initDevice call has reached the shop.
        Map<String, String> d = shop.devices.get(NetworkUtil.getDeviceUUID(activity));
        return d == null ? null : d.get(field);
    }

    /** Waits for the dialog with this title to be the one shown. */
    private AlertDialog awaitDialog(int title) {
        String text = activity.getString(title);
        // Matches on the title text because each new dialog becomes the latest one, and checks
        // isShowing so a dismissed dialog with the same title cannot pass.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void signIn(ShopServer.Member member) {
        // Gives the web view a shop session cookie for this member, as a sign-in on the page
        // would.
        CookieManager.getInstance().setCookie(shop.baseUrl(), ShopServer.SESSION_COOKIE + "=" + shop.signIn(member.memId));
    }

    private String lastJs() {
        // Runs pending main-looper tasks first, so any JavaScript the bridge has posted is loaded
        // before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.mainWebView).getLastLoadedUrl();
    }

    @Test
    public void appAndUiCalls() {
        assertEquals(Build.DEVICE, bridge.appDeviceInfo());
        // The first call reports Y and the second N, so reading the first-load flag also clears
        // it.
        bridge.getAppIsFirstLoad();
        assertEquals("javascript:appIsFirstLoad(\"Y\")", lastJs());
        bridge.getAppIsFirstLoad();
        assertEquals("javascript:appIsFirstLoad(\"N\")", lastJs());
        bridge.appClose();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readPermissionIsRequestedThenReportedGranted() {
        // Without the media-images permission the call answers 0 and requests it with code 204;
        // once granted it answers 2.
        assertEquals(0, bridge.checkReadPermission());
        assertEquals(204, shadowOf(activity).getLastRequestedPermission().requestCode);
        ShadowApplication app = shadowOf(activity.getApplication());
        app.grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(2, bridge.checkReadPermission());
    }

    @Test
    public void pushStatusReachesThePage() {
        // Guest flags: GCMToken true and GCMTokenNight false reach the page as '1' and '0' after a
        // first argument the test does not check.
        activity.getSharedPreferences("B-Shopping_Prefs", 0).edit()
                .putBoolean("GCMToken", true).putBoolean("GCMTokenNight", false).commit();
        bridge.getAppPushStatus();
        String js = lastJs();
        assertTrue(js, js.startsWith("javascript:setAppPushStatus('"));
        assertTrue(js, js.endsWith("','1','0');"));

        AppSession.loginStatus = new ApiResponseLoginStatus();   // a member's flags are under the Cust keys
        AppSession.loginStatus.loginYn = 1;
        // With loginYn 1, setPush writes the member keys, so the night flag now reads '1' even
        // though the guest GCMTokenNight is still false.
        bridge.setPush("1", "1");
        bridge.getAppPushStatus();
        assertTrue(lastJs(), lastJs().endsWith("','1','1');"));
    }

    @Test
    public void appLogoutForgetsTheSplashName() {
        activity.getSharedPreferences("B-Shopping_Prefs", 0).edit().putString("splashCustomerName", "Kim").commit();
        // Logout writes an empty name rather than removing the key, which is why the read with a
        // null default returns "".
        bridge.logoutAndroidApp();
        // Lets any main-thread work from the logout finish before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", activity.getSharedPreferences("B-Shopping_Prefs", 0).getString("splashCustomerName", null));
    }

    @Test
    public void payStatusFollowsThePayInfo() {
        // Pay status is Y exactly while fingerprintPayInfo is stored; with none, requestPayAuth
        // tells the page N.
        assertEquals("N", bridge.getAppPayStatus());
        bridge.requestPayAuth();
        assertEquals("javascript:payAuthResult(\"N\")", lastJs());
        // Any stored value, even an empty JSON object, counts as registered pay info.
        activity.getSharedPreferences("B-Shopping_Prefs", 0).edit().putString("fingerprintPayInfo", "{}").commit();
        assertEquals("Y", bridge.getAppPayStatus());
        // unsetAppPayInfo answers Y and removes the info, so the status returns to N.
        assertEquals("Y", bridge.unsetAppPayInfo());
        assertEquals("N", bridge.getAppPayStatus());
    }

    @Test
    public void miniLiveOpensAndCloses() {
        String url = "http://127.0.0.1:1/live.m3u8";
        // Registers a 60000 ms clip with no preparation delay for this URL, so the shadow player
        // prepares it without any network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        bridge.playMlivePip(url, "Live", "key");
        // Each visibility check idles the main looper first so the player's show or hide has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.pipPlayer.getVisibility());
        bridge.closeMlive();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.pipPlayer.getVisibility());
    }

    @Test
    public void loginAsksANewCustomerForPushConsentAndEachAnswerRegistersTheDevice() {
        ShopServer.Member kim = shop.addMember("mem1", "Kim");
        kim.autoLogin = true;
        kim.sns = true;
        signIn(kim);
        String useFingerprint = activity.getString(R.string.use_fingerprint);
        // Fingerprint use is switched on beforehand so the test can see loginApp turn it off.
        prefs().edit().putBoolean(useFingerprint, true).commit();

        // loginApp stores the member name for the splash screen, clears the fingerprint
        // preference, sets the push customer id and asks for push consent.
        bridge.loginApp();
        AlertDialog consent = awaitDialog(R.string.bshopping_benefit_alarm);
        assertEquals("Kim", prefs().getString("splashCustomerName", null));
        assertFalse(prefs().getBoolean(useFingerprint, true));
        Await.until(() -> "mem1".equals(SdkSettings.getCustId(activity)));

        // In this dialog the negative button agrees; the answer sends initDevice, seen as pushYn 1
        // and loginYn 1 with the push stub's token, and sets GCMTokenCust.
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // agree
        awaitDialog(R.string.push_agree_yes_title);
        Await.until(() -> "1".equals(device("pushYn")));
        assertEquals("1", device("loginYn"));
        assertEquals("fcm-token-1", device("token"));
        assertTrue(prefs().getBoolean("GCMTokenCust", false));

        // A second loginApp asks again; disagreeing via the positive button registers pushYn 0 and
        // clears GCMTokenCust.
        bridge.loginApp();
        awaitDialog(R.string.bshopping_benefit_alarm).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // disagree
        awaitDialog(R.string.push_agree_no_title);
        Await.until(() -> "0".equals(device("pushYn")));
        assertFalse(prefs().getBoolean("GCMTokenCust", true));
    }

    @Test
    public void logoutWithdrawAndDeviceSyncReachThePushAndShopServers() throws Exception {
        SdkSettings.setCustId(activity, "mem1");
        CookieManager.getInstance().setCookie(shop.baseUrl(), "SESSION=abc");
        // logoutApp clears the push customer id and removes the shop cookie, so the cookie read
        // gives null.
        bridge.logoutApp();
        Await.until(() -> "".equals(SdkSettings.getCustId(activity)));
        assertNull(CookieManager.getInstance().getCookie(shop.baseUrl()));

        // getinitDevice posts initDevice2 to the shop; after the logout the record arrives with
        // notiYn 1 and the stub token.
        bridge.getinitDevice();
        assertTrue(shop.awaitRequest("/app/api/initDevice2", 5000));
        Await.until(() -> "1".equals(device("notiYn")));
        assertEquals("fcm-token-1", device("token"));

        // withdrawApp is tried with a logged-in status: it turns night, push and login off on the
        // shop, clears the customer id and drops AppSession.loginStatus.
        ApiResponseLoginStatus status = new ApiResponseLoginStatus();
        status.loginYn = 1;
        AppSession.loginStatus = status;
        SdkSettings.setCustId(activity, "mem1");
        bridge.withdrawApp();
        // Polls for both results at once; the remaining fields are checked after.
        Await.until(() -> "0".equals(device("nightYn")) && "".equals(SdkSettings.getCustId(activity)));
        assertNull(AppSession.loginStatus);
        assertEquals("0", device("pushYn"));
        assertEquals("0", device("loginYn"));
    }

    @Test
    public void setPushSavesTheChoiceShowsTheDatedDialogAndCountRefreshTellsThePage() {
        // The three-argument form writes the guest keys and shows the dated agree dialog; the
        // third argument is the confirm flag named below.
        bridge.setPush("1", "1", "1");
        assertTrue(prefs().getBoolean("GCMToken", false));
        assertTrue(prefs().getBoolean("GCMTokenNight", false));
        AlertDialog dated = awaitDialog(R.string.push_agree_yes_title);
        Await.until(() -> "1".equals(device("pushYn")));

        AppSession.loginStatus = new ApiResponseLoginStatus();
        AppSession.loginStatus.loginYn = 1;
        // With a member logged in, the two-argument form writes only the Cust keys, leaves the
        // guest GCMToken true and shows no dialog, so the latest dialog is still the dated one.
        bridge.setPush("0", "0");
        assertFalse(prefs().getBoolean("GCMTokenCust", true));
        assertFalse(prefs().getBoolean("GCMTokenNightCust", true));
        assertTrue(prefs().getBoolean("GCMToken", false));
        Await.until(() -> "0".equals(device("pushYn")) && "1".equals(device("loginYn")));
        assertTrue("no dialog without the confirm flag", ShadowAlertDialog.getLatestAlertDialog() == dated);

        // appPushCountRefresh calls setAppPushStatus with one double-quoted value, unlike the
        // three single-quoted values from getAppPushStatus.
        bridge.appPushCountRefresh();
        assertEquals("javascript:setAppPushStatus(\"1\")", lastJs());
    }

    @Test
    public void tIdSignInLoadsTheReturnUrlIgnoresCancelAndReportsOtherErrors() throws Exception {
        // Gives the device a fixed android_id before any sign-in request is built.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
        SignInServerStandIn sso = new SignInServerStandIn();
        try {
            DefaultConstants.hostUrl = sso.url();
            sso.addAccount("shopper1", "pw-1", true);
            ShopServer.Member kim = shop.addMember("mem1", "Kim");
            kim.tidLoginId = "shopper1";
            signIn(kim);
            String back = shop.baseUrl() + "/tid/callback";

            // A successful sign-in loads the shop callback with the tokens in the fragment; the
            // argument dev-1 becomes chnl_q=app-dev-1, followed by the session and login id.
            bridge.tIdLogin("dev-1");
            answerPage(sso, "pw-1");
            Await.until(() -> lastJs().startsWith(back + "#id_token="));
            assertTrue(lastJs(), lastJs().contains("&token_type=Bearer&chnl_q=app-dev-1&sso_session_id=sess-"));
            assertTrue(lastJs(), lastJs().endsWith("&sso_login_id=shopper1"));

            // A cancel must leave the last loaded URL unchanged; the wait for the cleared callback
            // shows the response was handled.
            String before = lastJs();
            bridge.tIdLogin("dev-1");
            awaitSsoPage();
            SSOInterface.pendingCallback.onResponse2("CANCEL", null); // 1500: the page stays
            Await.until(() -> SSOInterface.pendingCallback == null);
            assertEquals(before, lastJs());

            // tIdPassword puts the known login id in the page query; a wrong password loads the
            // callback with error=3101 as a query string rather than a fragment.
            bridge.tIdPassword("dev-1");
            String query = answerPage(sso, "wrong");
            assertTrue(query, query.contains("login_id=shopper1"));
            Await.until(() -> lastJs().equals(back + "?error=3101&chnl_q=app-dev-1"));
        } finally {
            sso.stop();
            DefaultConstants.hostUrl = null;
        }
    }

    /**
     * Drains started activities until one targets SSOActivity, skipping any others; the
     * one-element array carries the intent out of the lambda.
     */
    private Intent awaitSsoPage() {
        Intent[] page = new Intent[1];
        Await.until(() -> {
            Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
            while (next != null && !SSOActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                next = shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            page[0] = next;
            return next != null;
        });
        return page[0];
    }

    /** Signs in on the login page the app opened, as its form does; returns the page's query. */
    private String answerPage(SignInServerStandIn sso, String password) throws Exception {
        String query = awaitSsoPage().getStringExtra("parameter");
        SSOInterface.pendingCallback.onResponse2("OK", DeviceUtils.parseQueryToJson(sso.pageLogin(query, "shopper1", password)));
        return query;
    }

    @Test
    public void fingerprintLoginAndPayRegistrationThroughThePage() {
        // The shadow manager lets the test claim hardware and enrolled prints, then fire a
        // successful scan.
        ShadowFingerprintManager fingerprint = org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setHasEnrolledFingerprints(true);

        // Enabling biometric login shows a confirm dialog; its positive button turns it on and the
        // page receives Y.
        bridge.loginStatusApp("mem1", "secret");
        Await.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.idle();
        assertEquals("javascript:setBiometricsLoginStatus(\"Y\")", lastJs());

        // callBiometicsLogin waits for a scan; after success the page gets a result other than N.
        bridge.callBiometicsLogin("mem1");
        Await.idle();
        fingerprint.authenticationSucceeds();
        Await.until(() -> lastJs().startsWith("javascript:biometricsLoginResult(\"") && !lastJs().endsWith("(\"N\")"));

        // setPayInfo also waits for a scan before storing the info, after which getAppPayStatus
        // turns Y.
        bridge.setPayInfo("{\"card\":\"1234\"}");
        Await.idle();
        fingerprint.authenticationSucceeds();
        Await.until(() -> "Y".equals(bridge.getAppPayStatus()));
    }
}

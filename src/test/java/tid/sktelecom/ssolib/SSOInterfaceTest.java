/*
 * Calls the SSOInterface entry points against the loopback sign-in server and a plain activity,
 * without building SSOActivity. Where a job opens the login page, the test reads the started
 * intent, signs in with server.pageLogin, and delivers the page's result through
 * SSOInterface.pendingCallback the way the screen would. Results reach the test through into(...)
 * and are awaited. The cases cover page login, password re-auth, stored-token login, a custom-tab
 * login, logout, token validation and importing a partner app's tokens.
 */
package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tid.sktelecom.ssolib.SsoTestSupport.await;
import static tid.sktelecom.ssolib.SsoTestSupport.awaitStartedActivity;
import static tid.sktelecom.ssolib.SsoTestSupport.into;
import static tid.sktelecom.ssolib.SsoTestSupport.oidc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import app.prefs.SsoTokenStore;
import app.security.DeviceUtils;
import app.security.SdkState;
import appinfo.AppInfoUtil;
import tid.sktelecom.ssolib.model.SSOToken;

/** The library's jobs as the app's JS bridge starts them, against the loopback sign-in server. */
@RunWith(RobolectricTestRunner.class)
public class SSOInterfaceTest {
    private SignInServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = SsoTestSupport.startServer();
        server.addAccount("shopper1", "pw-1", true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // System properties are process-wide, so the sso.partners value set by the partner test is
        // cleared after every test.
        System.clearProperty("sso.partners");
        server.stop();
    }

    /** Opens the login page as WebAppBridge.tIdLogin does and signs in there; returns the result. */
    private HashMap<String, String> loginOnPage(String loginId, String password) throws Exception {
        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        // A custom-tabs service action is passed as the browser option, yet the intent checked
        // below must still name SSOActivity.
        new SSOInterface().loginForceInApp(activity, oidc(), "android.support.customtabs.action.CustomTabsService", into(result));
        Intent page = awaitStartedActivity();
        assertEquals(SSOActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("/auth/authorize.do", page.getStringExtra("url"));
        // The server signs in with the started intent's parameter string and returns a query
        // string. parseQueryToJson turns it into the JSON text that onResponse2 receives.
        String pageResult = server.pageLogin(page.getStringExtra("parameter"), loginId, password);
        // what SSOActivity hands back when the page calls AndroidAppSSO.loginResult(...)
        SSOInterface.pendingCallback.onResponse2("OK", DeviceUtils.parseQueryToJson(pageResult));
        return await(result::get);
    }

    @Test
    public void loginForShop_fetchesKey_opensPage_savesToken_returnsResultMap() throws Exception {
        HashMap<String, String> result = loginOnPage("shopper1", "pw-1");

        assertEquals("0", result.get("error"));
        assertEquals("shopper1", result.get("sso_login_id"));
        // The caller gets the id token and token type, but the SSO token itself is never in the
        // map.
        assertNotNull(result.get("id_token"));
        assertEquals("Bearer", result.get("token_type"));
        assertNull("tokens never go back to the caller", result.get("sso_token"));
        // One key fetch happens before the page, and the page call's body carries service_type 10
        // and the configured client id.
        assertEquals(1, server.calls("/auth/api/v1/keys.do").size());
        SignInServerStandIn.Call page = server.calls("/auth/authorize.do").get(0);
        assertEquals("10", page.bodyValue("service_type"));
        assertEquals("shop-client", page.bodyValue("client_id"));
        SSOToken stored = SSOInterface.getDBHandler(activity).getToken("shopper1", false);
        // The stored token is the one the server issued, so the server still accepts it.
        assertTrue(server.isValidSsoToken(stored.getSSOToken()));
    }

    @Test
    public void loginOnPage_wrongPassword_returnsServerError() throws Exception {
        HashMap<String, String> result = loginOnPage("shopper1", "wrong");

        assertEquals("3101", result.get("error"));
        // A failed page login stores nothing for the account.
        assertNull(SSOInterface.getDBHandler(activity).getToken("shopper1", false));
    }

    @Test
    public void passwordReauth_opensPageForTheAccount() throws Exception {
        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        HashMap<String, String> params = oidc();
        // login_id names the account to re-authenticate; without it the call ends with 1002, as
        // the next test shows.
        params.put("login_id", "shopper1");
        params.put("response_type", "id_token");
        new SSOInterface().authPassword(activity, params, null, into(result));
        Intent page = awaitStartedActivity();
        String query = page.getStringExtra("parameter");
        // The page opens with service_type=30 and the account's login_id in its query.
        assertTrue(query, query.contains("service_type=30"));
        assertTrue(query, query.contains("login_id=shopper1"));

        SSOInterface.pendingCallback.onResponse2("OK", DeviceUtils.parseQueryToJson(server.pageLogin(query, "shopper1", "pw-1")));
        assertEquals("0", await(result::get).get("error"));
    }

    @Test
    public void passwordReauth_withoutLoginId_isInvalidParam() throws Exception {
        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        new SSOInterface().authPassword(activity, oidc(), null, into(result));
        assertEquals("1002", await(result::get).get("error"));
    }

    @Test
    public void pageCancel_reportsUserCancel() throws Exception {
        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        new SSOInterface().loginForceInApp(activity, oidc(), null, into(result));
        awaitStartedActivity();
        // CANCEL with no data is how a cancelled page is delivered, and the caller receives 1500.
        SSOInterface.pendingCallback.onResponse2("CANCEL", null);
        assertEquals("1500", await(result::get).get("error"));
    }

    @Test
    public void loginWithStoredToken_renewsToken() throws Exception {
        loginOnPage("shopper1", "pw-1");
        SsoTokenStore db = SSOInterface.getDBHandler(activity);
        // Kept so the later check can show that the token was replaced.
        String before = db.getToken("shopper1", false).getSSOToken();

        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        // With a stored token no page is involved: the login goes to ssologin.do with service_type
        // 11, and a new token the server accepts replaces the old one.
        new SSOInterface().loginWithLoginId(activity, oidc(), "shopper1", into(result));

        HashMap<String, String> map = await(result::get);
        assertEquals("0", map.get("error"));
        assertEquals("shopper1", map.get("sso_login_id"));
        SignInServerStandIn.Call call = server.calls("/sso/api/v1/ssologin.do").get(0);
        assertEquals("11", call.bodyValue("service_type"));
        String after = db.getToken("shopper1", false).getSSOToken();
        assertTrue(server.isValidSsoToken(after));
        assertTrue(!before.equals(after));
    }

    @Test
    public void loginWithReleasedToken_deletesItAndFallsBackToPage() throws Exception {
        // Saves, with the current time, a token the server never issued, so the library tries it
        // first.
        SSOInterface.getDBHandler(activity).saveToken("shopper1", "sess-x", "st-unknown", "Y",
                System.currentTimeMillis(), false, "", "N", "N");

        new SSOInterface().loginWithLoginId(activity, oidc(), "shopper1", into(new AtomicReference<>()));

        Intent page = awaitStartedActivity();
        assertEquals(SSOActivity.class.getName(), page.getComponent().getClassName());
        // The rejected token is deleted and the library falls back to the login page.
        assertNull(SSOInterface.getDBHandler(activity).getToken("shopper1", false));
    }

    @Test
    public void pageAsksForInAppBrowser_customTabReturnsWithCode_exchangedWithItsVerifier() throws Exception {
        // Registers a browser package whose service answers the custom-tabs action and binds to an
        // empty Binder, so the library finds a custom-tabs service to connect to.
        android.app.Application app = activity.getApplication();
        ComponentName browser = new ComponentName("com.browser", "com.browser.TabsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForService(browser, new IntentFilter(AppInfoUtil.ACTION_CUSTOM_TABS_CONNECTION));
        shadowOf(app).setComponentNameAndServiceForBindService(browser, new Binder());
        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        new SSOInterface().loginForceInApp(activity, oidc(), AppInfoUtil.ACTION_CUSTOM_TABS_CONNECTION, into(result));
        awaitStartedActivity();
        // The page replies with error 3899 for shopper1. From that reply the library starts
        // CustomTabAuthResultActivity, which the next line builds from the started intent.
        SSOInterface.pendingCallback.onResponse2("OK", "{\"error\":\"3899\",\"login_id\":\"shopper1\"}");

        ActivityController<CustomTabAuthResultActivity> screen =
                Robolectric.buildActivity(CustomTabAuthResultActivity.class, awaitStartedActivity()).setup();
        // The tab's URL is opened directly with redirects turned off, so the Location header can
        // be read instead of followed.
        HttpURLConnection page = (HttpURLConnection) new URL(awaitStartedActivity().getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        // The redirect becomes the browsable VIEW intent a browser would send, and the package
        // manager picks the activity registered for it.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        String receiver = app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name;
        // Creating the receiver hands it the redirect; the next started intent is what it sends on
        // to the result screen.
        Robolectric.buildActivity(Class.forName(receiver).asSubclass(Activity.class), redirect).create();
        // The result screen gets that intent through newIntent between pause and resume, as a
        // running activity would.
        screen.pause().newIntent(awaitStartedActivity()).resume();

        assertEquals("shopper1", await(result::get).get("sso_login_id"));
        // The authorize call carried a code challenge, and the returned code was exchanged for an
        // access token stored for shopper1.
        assertNotNull(server.calls("/auth/authorize.do").get(0).bodyValue("code_challenge"));
        assertNotNull(SSOInterface.getDBHandler(activity).getAccessToken("shopper1"));
    }

    @Test
    public void unifiedInstall_accountLogsInWithAccessToken_afterItsSsoTokenIsExchanged() throws Exception {
        loginOnPage("shopper1", "pw-1");
        SSOInterface.getDBHandler(activity).saveUnifiedDeviceId("udid-1"); // as a custom-tab login leaves it
        // Runs two SELECTID logins. The first must reach unifiedToken.do and the second
        // ssologin.do, each with service_type 12.
        for (String path : new String[]{"/sso/api/v1/unifiedToken.do", "/sso/api/v1/ssologin.do"}) {
            AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
            new SSOInterface().loginForceInApp(activity, oidc(), null, into(result));
            awaitStartedActivity();
            SSOInterface.pendingCallback.onResponse2("SELECTID", "shopper1"); // the page's ssoLogin_login
            assertEquals("0", await(result::get).get("error"));
            assertEquals("12", server.calls(path).get(0).bodyValue("service_type"));
        }
        // The ssologin.do call carries an access token, the one the first round's exchange left
        // behind.
        assertNotNull(server.calls("/sso/api/v1/ssologin.do").get(0).bodyValue("access_token"));
    }

    @Test
    public void logout_revokesAndDeletesToken() throws Exception {
        loginOnPage("shopper1", "pw-1");
        String token = SSOInterface.getDBHandler(activity).getToken("shopper1", false).getSSOToken();

        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        // Static call for shopper1 with the flags true and false. The checks that follow expect
        // error 0, the token revoked on the server and the local copy deleted.
        SSOInterface.startSsoLogin(activity, oidc(), "shopper1", true, false, into(result));

        assertEquals("0", await(result::get).get("error"));
        assertTrue(!server.isValidSsoToken(token));
        assertNull(SSOInterface.getDBHandler(activity).getToken("shopper1", false));
    }

    @Test
    public void validate_keepsValidToken_deletesRevokedOne() throws Exception {
        loginOnPage("shopper1", "pw-1");
        AtomicReference<HashMap<String, String>> first = new AtomicReference<>();
        // A token the server still accepts gives validate_yn Y and stays stored.
        new SSOInterface().validateToken(activity, oidc(), "shopper1", false, into(first));
        assertEquals("Y", await(first::get).get("validate_yn"));
        assertNotNull(SSOInterface.getDBHandler(activity).getToken("shopper1", false));

        // Replaces the stored token with one the server never issued. Validation then answers
        // error 0 with validate_yn N and deletes it.
        SSOInterface.getDBHandler(activity).saveToken("shopper1", "sess-x", "st-revoked", "Y",
                System.currentTimeMillis() + 1000, false, "", "N", "N");
        AtomicReference<HashMap<String, String>> second = new AtomicReference<>();
        new SSOInterface().validateToken(activity, oidc(), "shopper1", false, into(second));
        HashMap<String, String> map = await(second::get);
        assertEquals("0", map.get("error"));
        assertEquals("N", map.get("validate_yn"));
        assertNull(SSOInterface.getDBHandler(activity).getToken("shopper1", false));
    }

    /**
     * Lower-case hex SHA-256 of the given bytes, two hex digits per byte; it is used below for the
     * certificate hashes in sso.partners and addClient.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void firstLoginOfAnotherApp_importsThePartnersTokens_andLogsInWithThem() throws Exception {
        // a partner app of the sign-in family, whose token service answers through this process
        android.app.Application app = activity.getApplication();
        // Byte arrays used as the signing certificates of this app and of the partner.
        byte[] ownCert = {1, 2, 3, 4};
        byte[] partnerCert = {9, 8, 7};
        // Sets this app's signature and lists this app as the package of the current uid.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(ownCert)};
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        // Installs the partner package with its own signature.
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.partner.shop";
        partner.applicationInfo = new android.content.pm.ApplicationInfo();
        partner.applicationInfo.packageName = partner.packageName;
        partner.signatures = new Signature[]{new Signature(partnerCert)};
        shadowOf(app.getPackageManager()).installPackage(partner);
        // sso.partners holds comma-separated package=hash pairs, one for the partner and one for
        // this app.
        System.setProperty("sso.partners", partner.packageName + "=" + sha256(partnerCert) + "," + app.getPackageName() + "=" + sha256(ownCert));
        // Binding to the partner's ReceiverService returns a binder from a ReceiverService set up
        // in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(partner.packageName, tid.sktelecom.ssolib.service.ReceiverService.class.getName()),
                Robolectric.setupService(tid.sktelecom.ssolib.service.ReceiverService.class).onBind(new Intent()));
        // Signs in here first so that there is a token to share.
        loginOnPage("shopper1", "pw-1");
        // Returns "" once no sync is running, which ends the wait.
        await(() -> SdkState.isSyncRunning() ? null : ""); // the partner app has the new token
        // The result of this first sync is dropped; only the started page is checked.
        new SyncTokenTask(app, oidc(), into(new AtomicReference<>())).startSync();
        // a client the server does not hold is refused: no tokens come, the login page opens
        assertTrue(awaitStartedActivity().getStringExtra("parameter").contains("service_type=10"));
        // Registers the client with this app's package and certificate hash, so the second sync is
        // accepted.
        server.addClient("shop-client", "shop-secret", app.getPackageName(), sha256(ownCert));

        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        new SyncTokenTask(app, oidc(), into(result)).startSync();

        HashMap<String, String> map = await(result::get);
        assertEquals("0", map.get("error"));
        assertEquals("shopper1", map.get("sso_login_id"));
        // Both syncs called clientvalidate.do, and the imported token was then used at ssologin.do
        // with service_type 11.
        assertEquals(2, server.calls("/sso/api/v1/clientvalidate.do").size());
        assertEquals("11", server.calls("/sso/api/v1/ssologin.do").get(0).bodyValue("service_type"));
    }
}

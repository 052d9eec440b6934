/*
 * Drives SSOActivity under Robolectric. Each test starts a login through SSOInterface from a plain
 * host activity, builds the screen from the intent the library started, and then acts as the web
 * page, either by calling the WebViewInterface bridge or by clicking the account picker's views.
 * Results come back through the callback that into(result) wraps, so result checks await it
 * instead of reading it at once. A finishing screen is taken through pause, stop and destroy
 * before its result is read, and stored tokens are read back through SSOInterface.getDBHandler.
 */
package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tid.sktelecom.ssolib.SsoTestSupport.await;
import static tid.sktelecom.ssolib.SsoTestSupport.awaitStartedActivity;
import static tid.sktelecom.ssolib.SsoTestSupport.into;
import static tid.sktelecom.ssolib.SsoTestSupport.oidc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import sk.com.talsavia.R;
import tid.sktelecom.ssolib.http.WebViewInterface;

import com.skplanet.fido.uaf.tidclient.combolib.FidoHarness;
import com.skplanet.fido.uaf.tidclient.util.JsBridge;

import fidoserver.FidoServerStandIn;

/** The sign-in screens: the web login page with its JS bridge, and the account picker. */
@RunWith(RobolectricTestRunner.class)
public class SSOActivityTest {
    private SignInServerStandIn server;
    private Activity host;
    /**
     * Holds the map the library delivers to the caller; tests read it with await, which waits
     * until it is non-null.
     */
    private final AtomicReference<HashMap<String, String>> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = SsoTestSupport.startServer();
        server.addAccount("shopper1", "pw-1", true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the activity from the intent the library started and runs it through setup, so its
     * views exist before the test touches them.
     */
    private ActivityController<SSOActivity> open(Intent intent) {
        return Robolectric.buildActivity(SSOActivity.class, intent).setup();
    }

    /**
     * Only a screen that has called finish is taken through the rest of its lifecycle; a screen
     * still running is left as it is.
     */
    private static void closeIfFinishing(ActivityController<SSOActivity> screen) {
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
    }

    /** The page's script object the login page calls (window.AndroidAppSSO). */
    private WebViewInterface pageBridge(ActivityController<SSOActivity> screen) throws Exception {
        WebView web = screen.get().findViewById(R.id.ssolib_webview_main);
        // Waits until the main web view has loaded a URL, then fetches the object registered under
        // AndroidAppSSO.
        await(() -> shadowOf(web).getLastLoadedUrl());
        return (WebViewInterface) shadowOf(web).getJavascriptInterface("AndroidAppSSO");
    }

    @Test
    public void webLogin_pageReportsLogin_resultReachesCaller() throws Exception {
        new SSOInterface().loginForceInApp(host, oidc(), null, into(result));
        ActivityController<SSOActivity> screen = open(awaitStartedActivity());
        WebViewInterface bridge = pageBridge(screen);
        WebView web = screen.get().findViewById(R.id.ssolib_webview_main);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // The page is loaded from the loopback server's authorize endpoint, with the login
        // parameters in the query string.
        assertTrue(loaded, loaded.startsWith(server.url() + "/auth/authorize.do?"));

        // server.pageLogin signs in with the URL's encoded query and returns the result string the
        // page would hand to loginResult.
        bridge.loginResult(server.pageLogin(Uri.parse(loaded).getEncodedQuery(), "shopper1", "pw-1"));
        closeIfFinishing(screen);

        // A successful page login gives error 0 and sso_login_id shopper1, and leaves a token
        // stored for that id.
        HashMap<String, String> map = await(result::get);
        assertEquals("0", map.get("error"));
        assertEquals("shopper1", map.get("sso_login_id"));
        assertNotNull(SSOInterface.getDBHandler(host).getToken("shopper1", false));
    }

    @Test
    public void webLogin_pageErrorTextWithQuote_reachesCaller() throws Exception {
        new SSOInterface().loginForceInApp(host, oidc(), null, into(result));
        ActivityController<SSOActivity> screen = open(awaitStartedActivity());
        // The description arrives form-encoded, %20 for a space and %22 for a double quote, and
        // the caller must get it decoded with the quotes intact.
        pageBridge(screen).loginResult("error=3101&error_description=say%20%22no%22");
        closeIfFinishing(screen);
        HashMap<String, String> map = await(result::get);
        assertEquals("3101", map.get("error"));
        assertEquals("say \"no\"", map.get("error_description"));
    }

    @Test
    public void webLogin_pageCloses_isUserCancel() throws Exception {
        new SSOInterface().loginForceInApp(host, oidc(), null, into(result));
        ActivityController<SSOActivity> screen = open(awaitStartedActivity());
        // Closing the web view from the page reaches the caller as error 1500, the same code the
        // picker's close icon produces below.
        pageBridge(screen).closeWebView();
        closeIfFinishing(screen);
        assertEquals("1500", await(result::get).get("error"));
    }

    @Test
    public void webLogin_unreadableResult_failsInsteadOfHanging() throws Exception {
        new SSOInterface().loginForceInApp(host, oidc(), null, into(result));
        ActivityController<SSOActivity> screen = open(awaitStartedActivity());
        // A check-token reply the screen cannot read must still end the login with error 1003, so
        // the caller gets a result.
        pageBridge(screen).checkTokenResult("unexpected");
        closeIfFinishing(screen);
        assertEquals("1003", await(result::get).get("error"));
    }

    /** Signs shopper1 in on the login page; returns the SSO token stored for it. */
    private String signedIn() throws Exception {
        // The result of this sign-in is dropped; callers need only the token it stores.
        new SSOInterface().loginForceInApp(host, oidc(), null, into(new AtomicReference<>()));
        ActivityController<SSOActivity> page = open(awaitStartedActivity());
        WebView web = page.get().findViewById(R.id.ssolib_webview_main);
        pageBridge(page).loginResult(server.pageLogin(Uri.parse(shadowOf(web).getLastLoadedUrl()).getEncodedQuery(), "shopper1", "pw-1"));
        closeIfFinishing(page);
        // Polls until a token for shopper1 is stored, then returns its SSO token string.
        return await(() -> SSOInterface.getDBHandler(host).getToken("shopper1", false)).getSSOToken();
    }

    @Test
    public void webLogin_pageOpensAndClosesASubPage_andLogsAnAccountOut() throws Exception {
        // A stored account is needed for the ssoLogin_logout task further down.
        String token = signedIn();
        new SSOInterface().loginForceInApp(host, oidc(), null, into(result));
        ActivityController<SSOActivity> screen = open(awaitStartedActivity());
        WebViewInterface bridge = pageBridge(screen);
        WebView main = screen.get().findViewById(R.id.ssolib_webview_main);
        WebView sub = screen.get().findViewById(R.id.ssolib_webview_sub);

        // The popupWebview task with a JSON argument makes the screen load the given URL in the
        // sub web view and show the sub layout.
        bridge.openTask("popupWebview", "{\"loginType\":\"kakao\",\"url\":\"" + server.url() + "/social\",\"title\":\"Social\"}");
        // The lambda returns "" only once the sub view has loaded the social URL, which ends the
        // wait.
        await(() -> (server.url() + "/social").equals(shadowOf(sub).getLastLoadedUrl()) ? "" : null);
        assertEquals(android.view.View.VISIBLE, screen.get().findViewById(R.id.ssolib_layout_webview_sub).getVisibility());
        // The close button ends the sub page, and the main page is told through a javascript: URL
        // that calls tidSDK.closeTask for popupWebview.
        screen.get().findViewById(R.id.ssolib_webview_close).performClick();
        await(() -> shadowOf(main).getLastLoadedUrl().startsWith("javascript:tidSDK.closeTask('popupWebview'") ? "" : null);

        // ssoLogin_logout for shopper1 is answered with success:true, and after it the token is
        // revoked on the server and deleted locally.
        bridge.openTask("ssoLogin_logout", "{\"userId\":\"shopper1\"}");
        await(() -> shadowOf(main).getLastLoadedUrl().startsWith("javascript:tidSDK.closeTask('ssoLogin_logout', {success:true}") ? "" : null);
        assertTrue(!server.isValidSsoToken(token));
        assertNull(SSOInterface.getDBHandler(host).getToken("shopper1", false));
    }

    @Test
    public void accountPicker_logoutIcon_revokesTheAccount_thenOffersTheLoginPage() throws Exception {
        String token = signedIn();
        new SSOInterface().selectAccount(host, oidc(), into(result));
        ActivityController<SSOActivity> picker = open(awaitStartedActivity());
        // Each child of the list body is one account row: the row's first child selects the
        // account and its second child is the logout icon.
        ViewGroup list = picker.get().findViewById(R.id.ssolib_layout_account_list_body);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        // The right button of the latest dialog confirms the logout.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ssolib_popup_btn_right).performClick();

        // After the logout the picker finishes by itself; the test waits for that before ending
        // its lifecycle.
        await(() -> picker.get().isFinishing() ? "" : null);
        closeIfFinishing(picker);
        assertTrue(!server.isValidSsoToken(token));
        assertNull(SSOInterface.getDBHandler(host).getToken("shopper1", false));
        // With no account left, the library starts the login page again, and that page's parameter
        // carries service_type=10.
        assertTrue(awaitStartedActivity().getStringExtra("parameter").contains("service_type=10"));
    }

    @Test
    public void accountPicker_selectedAccount_logsInWithItsToken() throws Exception {
        signedIn();

        new SSOInterface().selectAccount(host, oidc(), into(result));
        ActivityController<SSOActivity> picker = open(awaitStartedActivity());
        ViewGroup list = picker.get().findViewById(R.id.ssolib_layout_account_list_body);
        // Exactly one row, for the single signed-in account.
        assertEquals(1, list.getChildCount());
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        closeIfFinishing(picker);

        HashMap<String, String> map = await(result::get);
        assertEquals("0", map.get("error"));
        assertEquals("shopper1", map.get("sso_login_id"));
        // Picking the row logs in with the stored token through a single ssologin.do call.
        assertEquals(1, server.calls("/sso/api/v1/ssologin.do").size());
    }

    @Test
    public void accountPicker_close_isUserCancel() throws Exception {
        // Saves a token directly so the picker has a row to show. The picker is only closed, so no
        // token needs to be valid on the server.
        SSOInterface.getDBHandler(host).saveToken("shopper1", "s1", "st-1", "Y", 1000L, false, "", "N", "N");
        new SSOInterface().selectAccount(host, oidc(), into(result));
        ActivityController<SSOActivity> picker = open(awaitStartedActivity());
        // The navigation icon closes the picker, which the caller receives as error 1500.
        picker.get().findViewById(R.id.ssolib_imageview_navi).performClick();
        closeIfFinishing(picker);
        assertEquals("1500", await(result::get).get("error"));
    }

    @Test
    public void fidoFromTheSignInPage_clientResultReachesThePage_andItsLoginStoresTheToken() throws Exception {
        // Prepares the device side of FIDO before the page asks for it.
        FidoHarness.setUpDevice();
        FidoServerStandIn fido = new FidoServerStandIn();
        try {
            new SSOInterface().loginForceInApp(host, oidc(), null, into(result));
            ActivityController<SSOActivity> screen = open(awaitStartedActivity());
            WebView web = screen.get().findViewById(R.id.ssolib_webview_main);
            // initFido passes the FIDO server's base URL and client id client-7. Once the client
            // is ready, the page gets closeTask('initFido', {success:true...}).
            pageBridge(screen).openTask("initFido", "{\"hostUrl\":\"" + fido.baseUrl() + "\",\"rpClientID\":\"client-7\"}");
            await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:tidSDK.closeTask('initFido', {success:true") ? "" : null);

            // An authorize request as the page posts it to the rpclient bridge. Its prepare part
            // lists one authenticator and one device AMR set for sub user-9, and its reply goes to
            // callback page.cb.
            String prepare = "{\"authenticators\":[{\"app_id\":\"sk.com.talsavia\"}],\"device_amrs\":[{\"amrs\":[\"fpt\"],"
                    + "\"provider_app_id\":\"sk.com.talsavia\",\"sub\":\"user-9\"}]}";
            ((JsBridge) shadowOf(web).getJavascriptInterface("rpclient")).postMessage("{\"method\":\"authorize\",\"state\":\"s1\","
                    + "\"callback\":\"page.cb\",\"prepare\":" + prepare + ",\"authenticator\":{\"app_id\":\"sk.com.talsavia\"},"
                    + "\"parameters\":{\"state\":\"st\",\"nonce\":\"n1\",\"responseType\":\"code\",\"display\":\"touch\","
                    + "\"prompt\":\"fido_reg\",\"redirectUri\":\"app://done\",\"maxAge\":\"600\",\"acrValues\":\"1\"},"
                    + "\"sessionType\":\"accessToken\",\"sessionValue\":\"token-1\"}");
            // pumpHost drives the host with a touch answer until the page has received a call to
            // page.cb.
            FidoHarness.pumpHost(screen.get(), () -> shadowOf(web).getLastLoadedUrl().contains("(\"page.cb\","), FidoHarness.TOUCH);

            String url = shadowOf(web).getLastLoadedUrl();
            // The loaded URL holds ("page.cb", followed by the JSON reply and one closing
            // character. Skipping those 11 leading characters and dropping the last one leaves the
            // JSON.
            org.json.JSONObject reply = new org.json.JSONObject(url.substring(url.indexOf("(\"page.cb\",") + 11, url.length() - 1));
            assertEquals(0, reply.getInt("code"));
            assertTrue(reply.getString("result").startsWith(fido.baseUrl() + "/done"));
            // The first key held by the FIDO server carries the username user-9 taken from
            // prepare.
            assertEquals("user-9", fido.keys.values().iterator().next().username);

            // The code is issued directly by the sign-in server. Handing it to loginResult makes
            // the screen finish with shopper1 and store a token.
            pageBridge(screen).loginResult("oidc_code=" + server.issueCode("shopper1")); // the page's FIDO login
            closeIfFinishing(screen);
            assertEquals("shopper1", await(result::get).get("sso_login_id"));
            assertNotNull(SSOInterface.getDBHandler(host).getToken("shopper1", false));
        } finally {
            // Stopped in finally, so a failing assertion does not leave the FIDO server running.
            fido.stop();
        }
    }
}

/*
 * Exercises SSOLoginManager directly with a listener that puts whichever callback fires, together
 * with its arguments, into outcome. Tests await outcome and set it back to null before a second
 * request on the same run. Three tests cache the server's RSA key first with fetchKeys, which goes
 * through SSOInterface.requestRsaKeys. One test points DefaultConstants.hostUrl at a MockWebServer
 * that answers the key fetch with an error reply.
 */
package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tid.sktelecom.ssolib.SsoTestSupport.await;
import static tid.sktelecom.ssolib.SsoTestSupport.oidc;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSOToken;

/** Auto-login, the server account list, FIDO login and the code exchange of SSOLoginManager. */
@RunWith(RobolectricTestRunner.class)
public class SSOLoginManagerTest {
    private SignInServerStandIn server;
    private Application app;
    /**
     * Slot 0 holds the ErrorCode, or the string "retry" for onRetryRequired; the remaining slots
     * follow the callback's arguments in order.
     */
    private final AtomicReference<Object[]> outcome = new AtomicReference<>();

    private final SSOLoginManager.LoginListener listener = new SSOLoginManager.LoginListener() {
        @Override
        public void onLoginResult(ErrorCode result, HashMap<String, String> channelData) {
            outcome.set(new Object[]{result, channelData});
        }

        @Override
        public void onLoginResultWithLoginId(ErrorCode result, HashMap<String, String> channelData, String loginId) {
            outcome.set(new Object[]{result, channelData, loginId});
        }

        @Override
        public void onSsoLoginIdListResult(ErrorCode result, HashMap<String, Object> channelData, List<SSOToken> list) {
            outcome.set(new Object[]{result, channelData, list});
        }

        @Override
        public void onRetryRequired(LoginWithWebviewParam param, String retryCode) {
            outcome.set(new Object[]{"retry", param, retryCode});
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SsoTestSupport.startServer();
        server.addAccount("shopper1", "pw-1", true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A new manager for each request, built with the app's own package name and the shared
     * listener.
     */
    private SSOLoginManager manager() {
        return new SSOLoginManager(app, oidc(), app.getPackageName(), listener);
    }

    /** The server's RSA key, cached as the library caches it. */
    private void fetchKeys() throws Exception {
        AtomicReference<String> r = new AtomicReference<>();
        SSOInterface.requestRsaKeys(new SSOInterface.ResponseCallback() {
            @Override
            public void onResponse(String result, String response) {
                // Both onResponse and onError set r, so the wait ends either way; the assertion
                // then expects OK.
                r.set(result);
            }

            @Override
            public void onError(ErrorCode error) {
                r.set(error.getErrorCode());
            }
        });
        assertEquals("OK", await(r::get));
    }

    @Test
    public void codeExchange_savesAccessToken_thenAutoLoginUsesIt() throws Exception {
        String code = server.issueCode("shopper1");
        LoginWithWebviewParam param = new LoginWithWebviewParam();
        param.setServiceType("20");
        fetchKeys();
        // Sends the code with verifier-1 as code_verifier to unifiedToken.do. On success an access
        // token and a unified device id are stored.
        manager().requestUnifiedTokenWithCode(code, param, "verifier-1");
        Object[] exchange = await(outcome::get);
        assertEquals(ErrorCode.COMMON_SUCCESS, exchange[0]);
        assertNotNull(SSOInterface.getDBHandler(app).getAccessToken("shopper1"));
        assertNotNull(SSOInterface.getDBHandler(app).getUnifiedDeviceId());
        assertEquals("verifier-1", server.calls("/sso/api/v1/unifiedToken.do").get(0).bodyValue("code_verifier"));

        // Cleared so that the next await sees only the auto-login's outcome.
        outcome.set(null);
        manager().requestAutoLogin("shopper1", false);
        Object[] auto = await(outcome::get);
        assertEquals(ErrorCode.COMMON_SUCCESS, auto[0]);
        SignInServerStandIn.Call call = server.calls("/sso/api/v1/ssologin.do").get(0);
        // After the exchange, auto-login posts service_type 42 together with the stored access
        // token to ssologin.do.
        assertEquals("42", call.bodyValue("service_type"));
        assertNotNull("a migrated install logs in with its access token", call.bodyValue("access_token"));
    }

    @Test
    public void autoLogin_withoutToken_isNoTokens() throws Exception {
        manager().requestAutoLogin("shopper1", false);
        // With no token stored for shopper1, the outcome is COMMON_ERROR_NO_TOKENS.
        assertEquals(ErrorCode.COMMON_ERROR_NO_TOKENS, await(outcome::get)[0]);
    }

    @Test
    public void keyFetchErrorReply_endsWithKeyFailure() throws Exception {
        MockWebServer keys = new MockWebServer();
        keys.enqueue(new MockResponse().setBody("{\"error\":\"5001\",\"error_description\":\"no key\"}"));
        // The trailing slash of the mock server's URL is stripped before it becomes the host. The
        // key fetch reads the error JSON, and the list request ends with
        // COMMON_ERROR_RSA_KEY_FAIL.
        DefaultConstants.hostUrl = keys.url("").toString().replaceAll("/$", "");
        manager().requestSsoLoginIdList("shopper1", false);
        assertEquals(ErrorCode.COMMON_ERROR_RSA_KEY_FAIL, await(outcome::get)[0]);
        keys.shutdown();
    }

    @Test
    public void fidoLogin_exchangesOidcCode() throws Exception {
        fetchKeys();
        LoginWithWebviewParam param = new LoginWithWebviewParam();
        param.setServiceType("10");
        // The OIDC code comes straight from the server for shopper1. requestFidoLogin reports
        // success with sso_login_id in the channel data and stores the token.
        param.setOidcCode(server.issueCode("shopper1"));
        manager().requestFidoLogin(param);
        Object[] result = await(outcome::get);
        assertEquals(ErrorCode.COMMON_SUCCESS, result[0]);
        @SuppressWarnings("unchecked")
        HashMap<String, String> channel = (HashMap<String, String>) result[1];
        assertEquals("shopper1", channel.get("sso_login_id"));
        assertNotNull(SSOInterface.getDBHandler(app).getToken("shopper1", false));
    }

    @Test
    public void serverAccountList_listsTokensOfTheAccount() throws Exception {
        fetchKeys();
        LoginWithWebviewParam param = new LoginWithWebviewParam();
        param.setServiceType("10");
        param.setOidcCode(server.issueCode("shopper1"));
        // The FIDO login stores a token first; its outcome is awaited and then cleared.
        manager().requestFidoLogin(param);
        await(outcome::get);
        outcome.set(null);

        manager().requestSsoLoginIdList("shopper1", false);
        Object[] result = await(outcome::get);
        assertEquals(ErrorCode.COMMON_SUCCESS, result[0]);
        @SuppressWarnings("unchecked")
        List<SSOToken> tokens = (List<SSOToken>) result[2];
        assertEquals(1, tokens.size());
        assertEquals("shopper1", tokens.get(0).getLoginID());
        assertTrue(server.isValidSsoToken(tokens.get(0).getSSOToken()));
    }
}

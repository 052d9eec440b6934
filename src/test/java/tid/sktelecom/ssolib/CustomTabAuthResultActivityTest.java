package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static tid.sktelecom.ssolib.SsoTestSupport.await;
import static tid.sktelecom.ssolib.SsoTestSupport.oidc;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSORequest;

/** Login in the browser's custom tab: no browser, the redirect with a code, the retry codes. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabAuthResultActivityTest {
    private SignInServerStandIn server;
    private Application app;
    /**
     * Holds the latest callback arguments; await polls it until non-null, so each case resets it
     * first.
     */
    private final AtomicReference<Object[]> outcome = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = SsoTestSupport.startServer();
        server.addAccount("shopper1", "pw-1", true);
        app = RuntimeEnvironment.getApplication();
        CustomTabAuthResultActivity.setAuthCallback(new CustomTabAuthResultActivity.AuthResultCallback() {
            @Override
            public void onAuthSucceeded(LoginWithWebviewParam param) {
                outcome.set(new Object[]{"retry", param.getServiceType()});
            }

            @Override
            public void onAuthFailed(ErrorCode result, HashMap<String, String> resultMap) {
                outcome.set(new Object[]{result, resultMap});
            }
        });
    }

    @After
    public void tearDown() {
        CustomTabAuthResultActivity.clearAuthCallback();
        server.stop();
    }

    private Intent loginIntent(String serviceType) {
        SSORequest request = new SSORequest();
        request.setClientType("ANDROID");
        request.setOidc(oidc());
        request.getBodyData().setServiceType(serviceType);
        // The request and the helper get the same OIDC settings and service type, with a fixed
        // verifier.
        return CustomTabAuthResultActivity.createLoginIntent(app, request, oidc(), app.getPackageName(),
                null, "verifier-1", serviceType);
    }

    /** The screen as it is re-created when the browser hands the redirect back. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ActivityController<CustomTabAuthResultActivity> returnFromBrowser(String redirect) throws Exception {
        // The private AuthState enum is reached by reflection so the saved bundle marks the
        // browser step as already started.
        Bundle saved = loginIntent("20").getExtras();
        Class state = Class.forName("tid.sktelecom.ssolib.CustomTabAuthResultActivity$AuthState");
        saved.putSerializable("authStarted", Enum.valueOf(state, "STARTED"));
        ActivityController<CustomTabAuthResultActivity> controller =
                Robolectric.buildActivity(CustomTabAuthResultActivity.class, loginIntent("20")).create(saved).start();
        // The redirect arrives as a new intent before resume, the order in which Android delivers
        // a result to an existing activity.
        controller.newIntent(CustomTabAuthResultActivity.createResultIntent(app, Uri.parse(redirect)));
        controller.resume();
        return controller;
    }

    @Test
    public void withoutBrowser_fallsBackToLoginPageType() throws Exception {
        Robolectric.buildActivity(CustomTabAuthResultActivity.class, loginIntent("20")).setup();
        Object[] result = await(outcome::get);
        assertEquals("retry", result[0]);
        // The requested type 20 comes back as 10 in the retry.
        assertEquals("10", result[1]);
    }

    @Test
    public void withoutBrowser_closingTheScreenReportsNoCancelAfterTheFallback() throws Exception {
        ActivityController<CustomTabAuthResultActivity> screen =
                Robolectric.buildActivity(CustomTabAuthResultActivity.class, loginIntent("20")).setup();
        assertEquals("retry", await(outcome::get)[0]);
        // Destroying the screen after the fallback must not replace the retry with a cancel.
        screen.pause().stop().destroy();
        assertEquals("retry", outcome.get()[0]);
    }

    @Test
    public void redirectWithCode_exchangesItForAccessToken() throws Exception {
        // Fetches the RSA keys and waits for the reply before any redirect; outcome is then reset
        // so only the exchange's result is awaited.
        SSOInterface.requestRsaKeys(new SSOInterface.ResponseCallback() {
            @Override
            public void onResponse(String result, String response) {
                outcome.set(new Object[]{result});
            }

            @Override
            public void onError(ErrorCode error) {
            }
        });
        await(outcome::get);
        outcome.set(null);

        returnFromBrowser("talsavia://tid?code=" + server.issueCode("shopper1") + "&state=st1");

        Object[] result = await(outcome::get);
        assertEquals(ErrorCode.COMMON_SUCCESS, result[0]);
        assertNotNull(SSOInterface.getDBHandler(app).getAccessToken("shopper1"));
    }

    @Test
    public void redirectRetryCodes_giveServiceTypes() throws Exception {
        // Each retry error maps to a service type: 3801 to 22, 3802 to 23 and 3803 to 20.
        String[][] cases = {{"3801", "22"}, {"3802", "23"}, {"3803", "20"}};
        for (String[] c : cases) {
            outcome.set(null);
            returnFromBrowser("talsavia://tid?error=" + c[0]);
            Object[] result = await(outcome::get);
            assertEquals(c[0], "retry", result[0]);
            assertEquals(c[0], c[1], result[1]);
        }
    }

    @Test
    public void redirectOtherError_isServerError() throws Exception {
        // Any other error code is a server result error, with the redirect's query parameters in
        // the map.
        returnFromBrowser("talsavia://tid?error=3999&error_description=denied");
        Object[] result = await(outcome::get);
        assertEquals(ErrorCode.COMMON_ERROR_SERVER_RESULT_ERROR, result[0]);
        assertEquals("3999", ((HashMap<?, ?>) result[1]).get("error"));
    }

    @Test
    public void redirectErrorTextWithEncodedSigns_keepsIt() throws Exception {
        // The description is percent-decoded once: %25 becomes %, %20 a space and %26 an &, and
        // that & does not split the parameter.
        returnFromBrowser("talsavia://tid?error=3999&error_description=50%25%20off%26more");
        Object[] result = await(outcome::get);
        assertEquals(ErrorCode.COMMON_ERROR_SERVER_RESULT_ERROR, result[0]);
        assertEquals("50% off&more", ((HashMap<?, ?>) result[1]).get("error_description"));
    }
}

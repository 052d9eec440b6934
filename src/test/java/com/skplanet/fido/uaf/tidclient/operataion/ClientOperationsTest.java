/*
 * Runs the RP-side operations made by OperationFactory against a bare host activity. Each
 * operation's execute starts an intent for result on the host. FidoHarness.runClient plays the
 * FIDO client, and any ASM or selector it starts, for that intent. Its result code and data go
 * back through setResult, which reports through the callback. The callback writes into fields, so
 * each assertion reads what the latest run left behind. setUp prepares the device before the host
 * activity is built.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.skplanet.fido.uaf.tidclient.combolib.FidoHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The RP-side operations driving the FIDO client (and its ASM) through their intents. */
@RunWith(RobolectricTestRunner.class)
public class ClientOperationsTest {
    /**
     * Bare activity that the operations start their intents from; its shadow records those
     * intents.
     */
    private Activity host;
    private String completed;
    private Integer error;

    /**
     * Keeps only the latest value. error stays null until onError is first called, which is why it
     * is an Integer.
     */
    private final OperationCallback callback = new OperationCallback() {
        @Override
        public void onComplete(String message) {
            completed = message;
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }
    };

    @Before
    public void setUp() {
        FidoHarness.setUpDevice();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * execute must report that it started something. The intent is then taken from the host's
     * shadow, so a test must not leave an earlier one unconsumed. With a null action, no user step
     * in an ASM is answered. setResult gets the request code the intent was started with.
     */
    private void run(Operation operation, int requestCode) {
        assertTrue(operation.setRequestCode(requestCode).execute());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        FidoHarness.Result result = FidoHarness.runClient(started.intent, null);
        operation.setResult(started.requestCode, result.resultCode, result.data);
    }

    @Test
    public void discoveryListsTheAsmAuthenticator() throws Exception {
        // The final argument is true in every factory call here; the discovery JSON arrives
        // through onComplete.
        run(OperationFactory.createDiscovery(host, callback, true), 11);

        JSONObject discovery = new JSONObject(completed);
        assertEquals("CD01#07D2", discovery.getJSONArray("availableAuthenticators").getJSONObject(0).getString("aaid"));
        assertEquals(1, discovery.getJSONObject("clientVersion").getInt("major"));
    }

    /**
     * Builds one Reg message with an empty appID. The message array is stored as a string inside
     * uafProtocolMessage, so its quotes are escaped in the final JSON. The checked JSONException
     * becomes an AssertionError.
     */
    private static String regRequest(String policy) {
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"\"},"
                + "\"challenge\":\"Y2hhbGxlbmdlLTEyMzQ1Njc4\",\"username\":\"hana\",\"policy\":" + policy + "}]";
        JSONObject message = new JSONObject();
        try {
            message.put("uafProtocolMessage", request);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return message.toString();
    }

    @Test
    public void checkPolicyAnswersWhetherAnAuthenticatorFitsAndCompletionStatusIsTaken() {
        // A policy naming the aaid that discovery reports gives error 0, and it arrives through
        // onError, not onComplete.
        run(OperationFactory.createTransaction(host, regRequest("{\"accepted\":[[{\"aaid\":[\"CD01#07D2\"]}]]}"), callback, true), 12);
        assertEquals(Integer.valueOf(0), error);

        // A policy naming an aaid not on the device gives error 5 instead.
        run(OperationFactory.createTransaction(host, regRequest("{\"accepted\":[[{\"aaid\":[\"ABCD#0001\"]}]]}"), callback, true), 13);
        assertEquals(Integer.valueOf(5), error);

        // With the status 1200 and a request code of 14, the client is expected to finish with
        // RESULT_OK; no callback is involved.
        assertTrue(OperationFactory.createResponseCode(host, regRequest("{}"), 1200, true).setRequestCode(14).execute());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Activity.RESULT_OK, FidoHarness.runClient(started.intent, null).resultCode);
    }

    @Test
    public void severalFittingAuthenticatorGroupsAreOfferedInTheChooser() throws Exception {
        // The counter is static and shared between tests, so it is cleared first.
        FidoHarness.selectorShown = 0;
        // Two accepted groups, which the test expects both to fit, make the client show the
        // selector. The harness picks list item 1 there, and TOUCH answers the fingerprint prompt.
        FidoTypeOperation operation = OperationFactory.createFidoType(host,
                regRequest("{\"accepted\":[[{\"aaid\":[\"CD01#07D2\"]}],[{\"userVerification\":2}]]}"), "{}", callback, true)
                .setFidoType(com.skplanet.fido.uaf.tidclient.RpClient.FidoType.FPT).setUserName("hana");
        assertTrue(operation.setRequestCode(15).execute());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        FidoHarness.Result result = FidoHarness.runClient(started.intent, FidoHarness.TOUCH);
        operation.setResult(15, result.resultCode, result.data);

        assertEquals(1, FidoHarness.selectorShown);
        String assertions = new JSONObject(completed).getString("uafProtocolMessage");
        // A single assertion in the response shows that only the chosen group was used.
        assertTrue(assertions, new org.json.JSONArray(assertions).getJSONObject(0).getJSONArray("assertions").length() == 1);
    }

    @Test
    public void aForeignAppIdWhoseTrustedFacetListCannotBeFetchedIsRefused() throws Exception {
        // Binds an ephemeral loopback port and closes it again, so nothing listens there and
        // fetching the trusted-facet list fails.
        java.net.ServerSocket gone = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = gone.getLocalPort();
        gone.close();
        // The appID sits inside an escaped JSON string, so the pattern matches backslash-escaped
        // quotes; the next assertion confirms the replacement happened.
        String request = regRequest("{\"accepted\":[[{\"aaid\":[\"CD01#07D2\"]}]]}")
                .replace("\\\"appID\\\":\\\"\\\"", "\\\"appID\\\":\\\"https://127.0.0.1:" + port + "/facets\\\"");
        assertTrue(request, request.contains("/facets"));

        run(OperationFactory.createTransaction(host, request, callback, true), 16);

        // The refused foreign appID is reported through onError as 0xFF.
        assertEquals(Integer.valueOf(0xFF), error);
    }
}

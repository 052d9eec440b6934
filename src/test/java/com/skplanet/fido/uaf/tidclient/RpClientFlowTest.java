package com.skplanet.fido.uaf.tidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.skplanet.fido.uaf.tidclient.combolib.FidoHarness;
import com.skplanet.fido.uaf.tidclient.data.FidoAuthorizeData;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;
import com.skplanet.fido.uaf.tidclient.util.RpInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fidoserver.FidoServerStandIn;
import standin.androidkeystore.AndroidKeyStoreStandIn;
import storage.RecordStore;

/** Registration, authentication and deregistration as the sign-in page's bridge runs them. */
@RunWith(RobolectricTestRunner.class)
public class RpClientFlowTest {
    private FidoServerStandIn server;
    private Activity host;
    private FidoResult result;
    private OIDCError failure;

    @Before
    public void setUp() throws Exception {
        FidoHarness.setUpDevice();
        server = new FidoServerStandIn();
        PrefStore.getInstance(FidoHarness.app()).setAdvertisingId("device-1");
        RpClient.setHost(server.baseUrl());
        RpClient.initialize(FidoHarness.app(), "client-1");
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /** A caller's screen: it hands the FIDO client's results to RpClient, as the sign-in screen does. */
    public static class Host extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
            // Passes every request code and result to RpClient unfiltered, as the sign-in screen
            // does.
            RpClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void fido(String op, String amr, String user, FidoHarness.UserAction action) {
        // Both fields are cleared, so an outcome left over from an earlier call cannot satisfy the
        // pump condition at once.
        result = null;
        failure = null;
        // For example, fido("reg", "fpt", "alice", ...) yields op "reg", amr "fpt", the package
        // name as app_id, and one authenticator whose username and display are both "alice".
        String json = "{\"op\":\"" + op + "\",\"app_id\":\"" + FidoHarness.app().getPackageName()
                + "\",\"amr\":\"" + amr + "\",\"authenticators\":[{\"username\":\"" + user + "\",\"display\":\"" + user + "\"}]}";
        FidoAuthorizeData data = new FidoAuthorizeData(json);
        RpClient.requestFido(host, data.getAmrType(), data.getAppId(), data, true, new RpInterface.RpFidoResultCallback() {
            @Override
            public void onFailure(OIDCError error) {
                failure = error;
            }

            @Override
            public void onResponse(FidoResult response) {
                result = response;
            }
        });
        // Pumps until either callback has fired. action runs on the authenticator screen, and
        // deregistration passes null because it needs no user step.
        FidoHarness.pumpHost(host, () -> result != null || failure != null, action);
    }

    @Test
    public void fingerprintRegistrationIsAcceptedByTheServer() {
        fido("reg", "fpt", "alice", FidoHarness.TOUCH);

        // Putting the failure's message in the assertion shows the client's reason when a step
        // fails.
        assertNull(failure == null ? null : failure.getErrorMessage(), failure);
        assertTrue(result.getLocation().startsWith(server.baseUrl() + "/done"));
        FidoServerStandIn.Key key = server.keys.values().iterator().next();
        assertEquals(FidoServerStandIn.FINGERPRINT_AAID, key.aaid);
        assertEquals("alice", RecordStore.getInstance(FidoHarness.app()).getRecords(0).get(0).getUserName());
    }

    @Test
    public void passcodeRegistrationThenAuthenticationWithTheSamePasscode() {
        fido("reg", "pin", "bob", FidoHarness.passcode("246810"));
        assertNull(failure == null ? null : failure.getErrorMessage(), failure);
        assertEquals(FidoServerStandIn.PASSCODE_AAID, server.keys.values().iterator().next().aaid);

        fido("auth", "pin", "bob", FidoHarness.passcode("246810"));
        assertNull(failure == null ? null : failure.getErrorMessage(), failure);
        assertNotNull(result.getLocation());
    }

    @Test
    public void aUserNameOf128CharactersRegistersAndAuthenticates() {
        // new char[128] is all '\0', so the replace call yields 128 'd' characters.
        String user = new String(new char[128]).replace('\0', 'd');
        fido("reg", "pin", user, FidoHarness.passcode("135790"));
        assertNull(failure == null ? null : failure.getErrorMessage(), failure);

        fido("auth", "pin", user, FidoHarness.passcode("135790"));
        assertNull(failure == null ? null : failure.getErrorMessage(), failure);
        assertNotNull(result.getLocation());
    }

    @Test
    public void authenticationSignsTheTransactionTextShown() {
        fido("reg", "fpt", "carol", FidoHarness.TOUCH);
        // The text is set after registration and before authentication, so only the authentication
        // step carries it.
        server.transactionText = "Pay 12,000 KRW";

        // The confirmation dialog is found by its tag. Its confirm button is clicked and the
        // looper idled before the accepted touch.
        fido("auth", "fpt", "carol", asm -> {
            android.app.DialogFragment dialog = (android.app.DialogFragment) asm.getFragmentManager()
                    .findFragmentByTag("Transaction Confirmation");
            dialog.getDialog().findViewById(sk.com.talsavia.R.id.fido_combo_tc_confirm_button).performClick();
            FidoHarness.idle();
            FidoHarness.touch(true);
        });

        // The message joins the failure with the server's rejections, so a rejected signature
        // shows why.
        assertNull(String.valueOf(failure) + server.rejections, failure);
        assertNotNull(result);
    }

    @Test
    public void authenticationUsesTheKeyOfTheUserAmongSeveral() {
        // With duplication enabled a second user can register on the same device, which leaves two
        // keys on the server.
        PrefStore.getInstance(FidoHarness.app()).setDuplicationEnabled(true);
        fido("reg", "fpt", "dave", FidoHarness.TOUCH);
        fido("reg", "fpt", "erin", FidoHarness.TOUCH);
        assertEquals(2, server.keys.size());

        fido("auth", "fpt", "dave", FidoHarness.TOUCH);

        assertNull(String.valueOf(failure) + server.rejections, failure);
        // No rejections means the server accepted dave's key, not erin's.
        assertTrue(server.rejections.isEmpty());
    }

    @Test
    public void deregistrationRemovesTheKeyAndTheRecord() {
        fido("reg", "fpt", "frank", FidoHarness.TOUCH);
        assertEquals(1, AndroidKeyStoreStandIn.aliases().size());

        fido("dereg", "fpt", "frank", null);

        assertNull(failure == null ? null : failure.getErrorMessage(), failure);
        assertTrue(server.keys.isEmpty());
        assertTrue(AndroidKeyStoreStandIn.aliases().isEmpty());
        assertTrue(RecordStore.getInstance(FidoHarness.app()).getAllRecords().isEmpty());
    }

    @Test
    public void aCancelledRegistrationIsReportedToTheTracePath() {
        fido("reg", "fpt", "gina", asm -> {
            // Closing the screen opens a dialog, and its submit button confirms the cancellation.
            asm.findViewById(sk.com.talsavia.R.id.close).performClick();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(sk.com.talsavia.R.id.submit).performClick();
        });

        // The cancellation reaches the callback as code 260, and the trace request sent to the
        // server must carry the same code.
        assertEquals(260, failure.getCode());
        FidoHarness.await(() -> !server.traces.isEmpty());
        assertTrue(server.traces.toString(), server.traces.stream().anyMatch(q -> q.contains("code=260")));
        // The first trace must carry a non-empty packageName value.
        assertFalse(server.traces.get(0).contains("packageName=&"));
    }

    @Test
    public void fingerprintScreenShowsAnUnrecognisedFingerThenAcceptsTheRightOne() {
        fido("reg", "fpt", "ivan", asm -> {
            // A rejected touch must put the not-recognised text on the status line before the
            // accepted touch completes registration.
            FidoHarness.touch(false);
            android.widget.TextView status = asm.findViewById(sk.com.talsavia.R.id.fido_combo_fingerprint_status);
            assertEquals(asm.getString(sk.com.talsavia.R.string.fido_combo_fingerprint_not_recognized), status.getText().toString());
            FidoHarness.touch(true);
        });

        assertNull(failure == null ? null : failure.getErrorMessage(), failure);
        assertEquals(1, server.keys.size());
    }

    @Test
    public void fiveWrongPasscodesWipeThePasscodeKeyAndRecord() {
        fido("reg", "pin", "judy", FidoHarness.passcode("111111"));
        assertEquals(1, AndroidKeyStoreStandIn.aliases().size());

        fido("auth", "pin", "judy", asm -> {
            // Five wrong passcodes in a row, and then the dialog that follows is submitted.
            for (int i = 0; i < 5; i++) {
                FidoHarness.typePasscode(asm, "222222");
            }
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(sk.com.talsavia.R.id.submit).performClick();
        });

        // 0x105 is 261 in decimal. After it, both the passcode key alias and the record are gone.
        assertEquals(0x105, failure.getCode());
        assertTrue(AndroidKeyStoreStandIn.aliases().isEmpty());
        assertTrue(RecordStore.getInstance(FidoHarness.app()).getRecords(1).isEmpty());
    }
}

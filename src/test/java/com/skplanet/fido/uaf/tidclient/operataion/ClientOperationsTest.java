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
    private Activity host;
    private String completed;
    private Integer error;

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

    private void run(Operation operation, int requestCode) {
        assertTrue(operation.setRequestCode(requestCode).execute());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        FidoHarness.Result result = FidoHarness.runClient(started.intent, null);
        operation.setResult(started.requestCode, result.resultCode, result.data);
    }

    @Test
    public void discoveryListsTheAsmAuthenticator() throws Exception {
        run(OperationFactory.createDiscovery(host, callback, true), 11);

        JSONObject discovery = new JSONObject(completed);
        assertEquals("CD01#07D2", discovery.getJSONArray("availableAuthenticators").getJSONObject(0).getString("aaid"));
        assertEquals(1, discovery.getJSONObject("clientVersion").getInt("major"));
    }
}

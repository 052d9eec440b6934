/*
 * Sets MainActivity up once against the tms server and the shared ShopServer, then builds
 * PriVacyActivity on its own and clicks its views. Ticking both check texts and agreeing finishes
 * the screen with kind 101, stores GCMToken and leads to the deviceCert.m call and the shop's
 * initDevice request. Agreeing without the checks keeps the screen open with the policy alert. The
 * full-policy row opens the shop's policy page, and the end button answers RESULT_OK with kind
 * 102.
 */
package sk.com.talsavia;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.tms.sdk.PushTestSupport;
import com.tms.sdk.stub.TmsServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.com.talsavia.shop.ShopServer;

/** Job 4 (and 3 from the screen): agree requests the consent setting and the shop's device registration. */
@RunWith(RobolectricTestRunner.class)
public class PushPrivacyTest {
    private TmsServerStandIn tms;
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        tms = PushTestSupport.startServer();
        shop = ShopServer.shared();
        ServerUrls.setBaseUrl(shop.baseUrl());
        AppConstants.useAlternateServer = true;
        // MainActivity is built before each privacy screen, so the screen runs in a started app.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        tms.stop();
    }

    @Test
    public void agreeWithPushRecordsConsentAndRegistersTheDevice() throws Exception {
        PriVacyActivity screen = Robolectric.buildActivity(PriVacyActivity.class).setup().get();
        // Both checks come before agree; the second test shows agree alone leaves the screen open.
        screen.findViewById(R.id.privacy_popup_check_text1).performClick();
        screen.findViewById(R.id.privacy_popup_check_text2).performClick();
        screen.findViewById(R.id.privacy_popup_agree).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(101, shadowOf(screen).getResultIntent().getIntExtra("kind", 0));
        assertTrue(app().getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE).getBoolean("GCMToken", false));
        // Both requests are awaited rather than read at once; awaitRequest waits up to 5000 ms for
        // initDevice.
        PushTestSupport.await(() -> tms.calls.contains("deviceCert.m"));
        assertTrue(shop.awaitRequest("/app/api/initDevice", 5000));
    }

    @Test
    public void refusingTheScreenQuitsAndAgreeWithoutPolicyStays() {
        PriVacyActivity screen = Robolectric.buildActivity(PriVacyActivity.class).setup().get();
        screen.findViewById(R.id.privacy_popup_agree).performClick();
        assertTrue(!screen.isFinishing());
        assertEquals(screen.getString(R.string.privacy_policy_alert_message),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the full policy opens in the browser
        screen.findViewById(R.id.privacy_popup_all_text).performClick();
        // The policy page is built from the shop base URL: base + "/common/policy/4".
        assertEquals(shop.baseUrl() + "/common/policy/4", shadowOf(screen).getNextStartedActivity().getDataString());

        screen.findViewById(R.id.privacy_popup_end_btn).performClick();
        // Refusing still answers RESULT_OK; the choice travels in the kind extra, 102 here against
        // 101 for agree.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(102, shadowOf(screen).getResultIntent().getIntExtra("kind", 0));
    }
}

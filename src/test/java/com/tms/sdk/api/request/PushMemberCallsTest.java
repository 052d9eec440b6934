/*
 * Runs member-facing SDK requests against a TmsServerStandIn that is started before and stopped
 * after each test, then checks the result code each callback reports and the local state the call
 * leaves behind. The login test follows one customer id into both the local settings and the
 * device record the server stored, then logs out. The read-receipt test also fires the resend
 * alarm and uploads a daily log. Results arrive asynchronously, so every check first waits through
 * PushTestSupport.Result.await or PushTestSupport.await.
 */
package com.tms.sdk.api.request;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.tms.sdk.PushTestSupport;
import com.tms.sdk.data.ContextValidator;
import com.tms.sdk.model.ApiResult;
import com.tms.sdk.model.InboxMessage;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.stub.TmsServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs 2, 3 and 9: login/logout, consent settings, read receipts and log upload register the device
 * first, then end in the SDK's licence error (907) that the refused licence gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMemberCallsTest {
    /**
     * Started in setUp and stopped in tearDown; its devices map and calls list are what the
     * assertions read.
     */
    private TmsServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = PushTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void loginAndLogoutReachTheLicenceCheck() throws Exception {
        PushTestSupport.Result login = new PushTestSupport.Result();
        // Logs in with a null second argument; the customer id is kept and registered even though
        // the call itself ends in 907.
        new LoginRequest(app()).login("member-42", null, login);
        assertEquals("907", login.await());
        assertEquals("SDK License Expired", login.body.getString("msg"));
        // The id lands both in local settings and in the cert body the server recorded for its
        // first device, so registration ran before the licence check.
        assertEquals("member-42", SdkSettings.getCustId(app()));
        assertEquals("member-42", server.devices.values().iterator().next().cert.getString("custId"));

        AtomicReference<ApiResult> out = new AtomicReference<>();
        // Logout reports through a four-value callback rather than a Result; only the ApiResult is
        // kept.
        new LogoutRequest(app()).logoutAndNotify((result, noti, mkt, night) -> out.set(result));
        // Nothing blocks on the callback, so the test polls until the AtomicReference is set.
        PushTestSupport.await(() -> out.get() != null);
        assertFalse(out.get().isSuccess());
        // Logout still clears the stored customer id, here to an empty string, although the server
        // call failed.
        assertEquals("", SdkSettings.getCustId(app()));
        // Across both login and logout the server saw exactly one call, deviceCert.m, and no login
        // or logout call of its own.
        assertEquals("[deviceCert.m]", server.calls.toString());
    }

    @Test
    public void consentSettingEndsAtTheLicenceCheckAndKeepsLocalFlags() throws Exception {
        // The local mkt_flag is set first so the test can show that a failed setConfig leaves it
        // unchanged.
        AppPrefs.put(app(), "mkt_flag", "Y");
        PushTestSupport.Result r = new PushTestSupport.Result();
        new SetConfigRequest(app()).setConfig("Y", "N", "N", r);

        assertEquals("907", r.await());
        assertEquals("Y", AppPrefs.get(app(), "mkt_flag"));
    }

    @Test
    public void readReceiptIsKeptForResendAndInboxStaysUnread() throws Exception {
        InboxMessage m = new InboxMessage();
        m.msgId = "m9";
        m.readYn = "N";
        // Stored unread so the later check can show that a failed receipt does not mark it read.
        ContextValidator.getInstance(app()).insert(m);

        PushTestSupport.Result r = new PushTestSupport.Result();
        new ReadMsgRequest(app()).readMsg("m9", r);

        assertEquals("907", r.await());
        // The failed receipt is queued in the read list with its msgId and a workday stamp, ready
        // to be sent again.
        assertEquals("m9", SdkSettings.getReadList(app()).getJSONObject(0).getString("msgId"));
        assertNotNull(SdkSettings.getReadList(app()).getJSONObject(0).getString("workday"));
        assertEquals("N", ContextValidator.getInstance(app()).getMessage("m9").readYn);

        // the resend scheduler retries a minute later; the retry keeps the one stored receipt
        android.app.AlarmManager alarms = (android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
        // Waits for the resend alarm, fires its PendingIntent directly, then waits for the next
        // alarm to be scheduled.
        PushTestSupport.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        PushTestSupport.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // After the retry the read list still holds exactly one entry, so the resend does not
        // duplicate the receipt.
        assertEquals(1, SdkSettings.getReadList(app()).length());

        PushTestSupport.Result log = new PushTestSupport.Result();
        // The daily log upload for a given date string reaches the same licence refusal.
        new RequestValidator(app()).sendDailyLog("20991231", log);
        assertEquals("907", log.await());
    }

    @Test
    public void richLinkClickIsStoredAndItsMessageReportedRead() throws Exception {
        // A rich-link click stores a click entry and also queues a read receipt for its message;
        // the receipt appears asynchronously, hence the wait on the list length.
        new com.tms.sdk.push.RichClickBridge(app()).addRichClick("m7", "2", "https://shop.example/goods/7", "R");

        PushTestSupport.await(() -> SdkSettings.getReadList(app()).length() == 1);
        assertEquals("m7", SdkSettings.getReadList(app()).getJSONObject(0).getString("msgId"));
        // The click entry keeps the link URL and the link sequence exactly as the strings that
        // were passed in.
        org.json.JSONObject click = SdkSettings.getJsonArrayPref(app(), "click_list").getJSONObject(0);
        assertEquals("https://shop.example/goods/7", click.getString("linkUrl"));
        assertEquals("2", click.getString("linkSeq"));
    }
}

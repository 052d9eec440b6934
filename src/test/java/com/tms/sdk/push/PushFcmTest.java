/*
 * Builds FCM RemoteMessages from a Bundle and feeds them to a Robolectric-created
 * FcmMessageService, checking that only the message from the expected sender becomes a
 * notification and that a new token is stored as the registration_id.
 */
package com.tms.sdk.push;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.tms.sdk.PushTestSupport;
import com.tms.sdk.popup.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5 (SDK side): an FCM message from the configured sender reaches PushReceiver and is shown. */
@RunWith(RobolectricTestRunner.class)
public class PushFcmTest {

    /**
     * Uses the same keys as PushNotificationTest.push, plus from, which the service compares with
     * the sender; t is N for a plain notification.
     */
    static RemoteMessage message(String from, String msgId) {
        Bundle b = new Bundle();
        b.putString("from", from);
        b.putString("i", msgId);
        b.putString("notiTitle", "Sale");
        b.putString("notiMsg", "Today only");
        b.putString("t", "N");
        return new RemoteMessage(b);
    }

    @Before
    public void setUp() throws Exception {
        PushTestSupport.resetSdk();
    }

    @Test
    public void messageFromTheSenderBecomesANotificationOthersAreDropped() {
        FcmMessageService service = Robolectric.buildService(FcmMessageService.class).create().get();
        // Sender 999 is not the configured one, so f0 is dropped; only f1 from 1234567890 is
        // shown, which makes the count exactly one.
        service.onMessageReceived(message("999", "f0"));
        service.onMessageReceived(message("1234567890", "f1"));
        // The notification may be posted off the calling thread, so the count is polled.
        PushTestSupport.await(() -> shadowOf(PushNotificationTest.nm()).size() == 1);

        // onNewToken writes the token straight to the registration_id preference.
        service.onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", AppPrefs.get(app(), "registration_id"));
    }
}

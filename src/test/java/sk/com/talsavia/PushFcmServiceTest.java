/*
 * Builds the app's FCM service and feeds it RemoteMessages made from bundles, then checks what
 * reaches the notification manager and where a new token goes. Setup starts the tms server, points
 * the Airbridge SDK at the attribution server through a system property set before Airbridge.init,
 * and starts the app against the shared ShopServer. tearDown clears that property and stops both
 * servers, so a later test does not reach this test's attribution URL.
 */
package sk.com.talsavia;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import co.ab180.airbridge.Airbridge;
import co.ab180.airbridge.AirbridgeConfig;
import co.ab180.airbridge.AttributionServerStandIn;
import co.ab180.airbridge.internal.AirbridgeRepositoryImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.tms.sdk.PushTestSupport;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.stub.TmsServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 5: from the launcher's start, the app's FCM service drops uninstall-tracking pushes, shows the
 * rest from the sender tms_config.json names, hands new tokens on.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFcmServiceTest {
    private AttributionServerStandIn attribution;
    private TmsServerStandIn tms;

    @Before
    public void setUp() throws Exception {
        tms = PushTestSupport.startServer();
        attribution = new AttributionServerStandIn();
        System.setProperty(AirbridgeRepositoryImpl.SERVER_URL_PROPERTY, attribution.url());
        Airbridge.init(RuntimeEnvironment.getApplication(), new AirbridgeConfig.Builder("talsavia", "token").build());
        Await.startApp(sk.com.talsavia.shop.ShopServer.shared());
    }

    @After
    public void tearDown() throws Exception {
        tms.stop();
        System.clearProperty(AirbridgeRepositoryImpl.SERVER_URL_PROPERTY);
        attribution.stop();
    }

    /**
     * Every message has the same sender, title, text and type "N"; a non-null extraKey adds that
     * key with value "1", as "airbridge-uninstall-tracking" does for the push that must be
     * dropped.
     */
    private static RemoteMessage message(String msgId, String extraKey) {
        Bundle b = new Bundle();
        b.putString("from", "1234567890");
        b.putString("i", msgId);
        b.putString("notiTitle", "Sale");
        b.putString("notiMsg", "Today only");
        b.putString("t", "N");
        if (extraKey != null) b.putString(extraKey, "1");
        return new RemoteMessage(b);
    }

    @Test
    public void uninstallTrackingIsDroppedOtherPushesShownAndTokensPassedOn() {
        BelrarelFCMPushService service = Robolectric.buildService(BelrarelFCMPushService.class).create().get();
        // Two messages go in and one notification is expected: u1, which carries the
        // uninstall-tracking key, is dropped and p1 is shown.
        service.onMessageReceived(message("u1", "airbridge-uninstall-tracking"));
        service.onMessageReceived(message("p1", null));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        PushTestSupport.await(() -> shadowOf(nm).size() == 1);

        service.onNewToken("fcm-token-9");
        // The token is in AppPrefs under "registration_id" at once, while its arrival at the
        // attribution server, as push_token, is polled for.
        assertEquals("fcm-token-9", AppPrefs.get(app(), "registration_id"));
        PushTestSupport.await(() -> attribution.pushTokens().stream()
                .anyMatch(t -> "fcm-token-9".equals(t.optString("push_token"))));
    }
}

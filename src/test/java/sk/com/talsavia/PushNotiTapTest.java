/*
 * Hands a push JSON to the SDK's PushReceiver as an FCM receive intent, takes the notification it
 * posts and fires that notification's content intent. The started activity must be MainActivity,
 * carrying the push link both as the pURL extra and as the intent data. resetSdk runs before the
 * test.
 */
package sk.com.talsavia;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tms.sdk.PushTestSupport;
import com.tms.sdk.push.PushReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: tapping a push notification opens MainActivity with the push's link (pURL). */
@RunWith(RobolectricTestRunner.class)
public class PushNotiTapTest {

    @Before
    public void setUp() throws Exception {
        PushTestSupport.resetSdk();
    }

    @Test
    public void tapOpensMainActivityWithTheLink() throws Exception {
        // The link sits under "l" inside "d", and "d" is itself a JSON string rather than a nested
        // object.
        JSONObject push = new JSONObject().put("i", "t1").put("notiTitle", "Sale").put("notiMsg", "Today only").put("t", "N")
                .put("d", new JSONObject().put("l", "https://www.shop.example/goods/view/7").toString());
        // The payload travels as a string in the extra named org.mosquitto.android.mqtt.MSG.
        new PushReceiver().onReceive(app(), new Intent("com.google.android.fcm.intent.RECEIVE")
                .putExtra("org.mosquitto.android.mqtt.MSG", push.toString()));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) expects the receiver to have posted at least one notification.
        Notification n = shadowOf(nm).getAllNotifications().get(0);

        n.contentIntent.send();
        // The start is recorded on the application's shadow, so the test polls there until one is
        // queued.
        PushTestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.shop.example/goods/view/7", started.getStringExtra("pURL"));
        assertEquals("https://www.shop.example/goods/view/7", started.getDataString());
    }
}

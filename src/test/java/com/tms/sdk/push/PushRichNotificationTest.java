/*
 * Sends animated (A) and slide (S) pushes through PushReceiver, takes the service start intent it
 * issues, then runs that service with Robolectric and checks the foreground notification it posts.
 * setUp grants the foreground-service permission and queues four PNG responses on a local
 * MockWebServer. MockWebServer serves queued responses in order whatever path is asked for, so
 * both image URLs in a push get PNG bytes.
 */
package com.tms.sdk.push;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import com.tms.sdk.PushTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Job 7: animated ("A") and slide ("S") pushes run as foreground services with their own layouts. */
@RunWith(RobolectricTestRunner.class)
public class PushRichNotificationTest {
    private MockWebServer images;

    @Before
    public void setUp() throws Exception {
        PushTestSupport.resetSdk();
        // Granted before any service runs, so startForeground is allowed under Robolectric.
        shadowOf(RuntimeEnvironmentHolder.app()).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        images = new MockWebServer();
        images.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        for (int i = 0; i < 4; i++) images.enqueue(new MockResponse().setBody(new Buffer().write(PushNotificationTest.png())));
    }

    @After
    public void tearDown() throws Exception {
        images.shutdown();
    }

    private Intent startRich(String category, String msgId) throws Exception {
        // c holds a JSON string whose img value is itself the serialized URL array, so the image
        // list is nested JSON text two levels deep; ft is 300.
        JSONArray urls = new JSONArray().put(images.url("/1.png").toString()).put(images.url("/2.png").toString());
        JSONObject push = PushNotificationTest.push(msgId).put("category", category)
                .put("c", new JSONObject().put("img", urls.toString()).toString()).put("ft", "300");
        new PushReceiver().onReceive(app(), PushNotificationTest.received(push));
        // onReceive only starts the service; the test takes that intent and runs the service
        // itself below.
        return shadowOf(RuntimeEnvironmentHolder.app()).getNextStartedService();
    }

    @Test
    public void animatedPushRunsItsForegroundService() throws Exception {
        Intent start = startRich("A", "a1");
        assertEquals("NotificationAnimatedService.ACTION_START", start.getAction());

        ServiceController<AnimatedNotificationService> c = Robolectric.buildService(AnimatedNotificationService.class, start);
        // create and then startCommand with flags 0 and start id 1, the lifecycle a real start
        // would go through.
        c.create().startCommand(0, 1);
        // Images load asynchronously, so the test waits until the foreground notification also
        // carries an expanded view.
        PushTestSupport.await(() -> shadowOf(c.get()).getLastForegroundNotification() != null
                && shadowOf(c.get()).getLastForegroundNotification().bigContentView != null);

        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        // The animated service posts under foreground id 236; the slide service below uses 235.
        assertEquals(236, shadowOf(c.get()).getLastForegroundNotificationId());
        // The expanded view is inflated from the v31 animated layout.
        assertEquals(sk.com.talsavia.R.layout.notification_animated_expanded_v31, n.bigContentView.getLayoutId());
        // A rich push is also stored in the inbox under its message id.
        assertNotNull(com.tms.sdk.data.ContextValidator.getInstance(app()).getMessage("a1"));
    }

    @Test
    public void slidePushRunsItsForegroundService() throws Exception {
        Intent start = startRich("S", "s1");
        assertEquals("NotificationSlideService.ACTION_START", start.getAction());

        ServiceController<SlideNotificationService> c = Robolectric.buildService(SlideNotificationService.class, start);
        c.create().startCommand(0, 1);
        PushTestSupport.await(() -> shadowOf(c.get()).getLastForegroundNotification() != null
                && shadowOf(c.get()).getLastForegroundNotification().bigContentView != null);

        // The slide service posts under foreground id 235 with the v31 slide expanded layout.
        assertEquals(235, shadowOf(c.get()).getLastForegroundNotificationId());
        assertEquals(sk.com.talsavia.R.layout.notification_slide_expanded_v31,
                shadowOf(c.get()).getLastForegroundNotification().bigContentView.getLayoutId());
    }

    /** The Application as Robolectric's shadows want it. */
    static final class RuntimeEnvironmentHolder {
        /**
         * Returns the Application Robolectric created, the object that shadowOf needs to see
         * granted permissions and started services.
         */
        static android.app.Application app() {
            return org.robolectric.RuntimeEnvironment.getApplication();
        }
    }
}

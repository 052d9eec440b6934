package com.tms.sdk.push;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.tms.sdk.PushTestSupport;
import com.tms.sdk.TmsManager;
import com.tms.sdk.popup.BadgeConfig;
import com.tms.sdk.data.ContextValidator;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.SdkSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Job 6: a received push becomes a notification and an inbox row, per the flags. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * A new image server per test, started in setUp and shut down in tearDown.
     */
    private MockWebServer images;

    /** The JSON a push carries (FCM data or an MQTT payload). */
    static JSONObject push(String msgId) throws Exception {
        // The d field is itself a serialized JSON string holding the link l, so the payload nests
        // JSON text rather than an object.
        return new JSONObject().put("i", msgId).put("notiTitle", "Sale").put("notiMsg", "Today only").put("t", "N")
                .put("d", new JSONObject().put("l", "https://shop.example/goods/7").toString());
    }

    static Intent received(JSONObject push) {
        // The payload travels as a string under the mqtt message extra even with the FCM action;
        // the MQTT wake-up test uses the same extra.
        return new Intent("com.google.android.fcm.intent.RECEIVE").putExtra("org.mosquitto.android.mqtt.MSG", push.toString());
    }

    /**
     * Encodes a real 8x8 PNG with AWT, four columns in one color and four in another, so image
     * downloads get decodable bytes.
     */
    static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(x, y, x < 4 ? 0xCC2200 : 0x0044CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Before
    public void setUp() throws Exception {
        PushTestSupport.resetSdk();
        images = new MockWebServer();
        // Port 0 lets the OS pick a free port; images.url builds URLs for whichever port was
        // chosen.
        images.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        images.shutdown();
    }

    @Test
    public void plainPushIsShownOnceAndStoredUnread() throws Exception {
        new PushReceiver().onReceive(app(), received(push("m1")));
        // The same msgId arrives twice, yet only one notification results.
        new PushReceiver().onReceive(app(), received(push("m1")));

        assertEquals(1, shadowOf(nm()).size());
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("N", ContextValidator.getInstance(app()).getMessage("m1").readYn);
        // Showing a push leaves a notification channel id in the preferences; later tests read the
        // channel through it.
        assertNotNull(AppPrefs.get(app(), "noti_channel_id"));
    }

    @Test
    public void imagePushGetsTheBigPictureStyle() throws Exception {
        // One PNG response is queued, and the push's notiImg points at it.
        images.enqueue(new MockResponse().setBody(new Buffer().write(png())));
        new PushReceiver().onReceive(app(), received(push("m2").put("notiImg", images.url("/a.png").toString())));

        // The image is downloaded before posting, so the test waits for the notification.
        PushTestSupport.await(() -> shadowOf(nm()).size() == 1);
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        // EXTRA_TEMPLATE holds the style's class name, so a BigPictureStyle notification shows the
        // image was applied.
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void withTheLauncherBadgeOnAShownPushSendsTheBadgeCount() throws Exception {
        AppPrefs.put(app(), "registration_id", "fcm-token-1");
        // b1 arrives with the launcher badge off and auto update on, b2 after the badge is turned
        // on, so only b2 yields a badge broadcast: two notifications, one broadcast.
        TmsManager.getInstance(app()).setBadgeConfig(new BadgeConfig().setLauncherBadgeEnabled(false).setLauncherBadgeAutoUpdateEnabled(true));
        new PushReceiver().onReceive(app(), received(push("b1")));
        TmsManager.getInstance(app()).setBadgeConfig(new BadgeConfig().setLauncherBadgeEnabled(true));
        new PushReceiver().onReceive(app(), received(push("b2")));

        assertEquals(2, shadowOf(nm()).size());
        java.util.List<Intent> badges = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).collect(java.util.stream.Collectors.toList());
        assertEquals(1, badges.size());
        assertEquals(app().getPackageName(), badges.get(0).getStringExtra("badge_count_package_name"));
        assertEquals(0, badges.get(0).getIntExtra("badge_count", -1)); // Android 8 and later: the count sent is 0, as written
    }

    @Test
    public void notiFlagNOrDoNotDisturbHoldsThePushBack() throws Exception {
        // With noti_flag N, m3 is neither shown nor stored in the inbox.
        AppPrefs.put(app(), "noti_flag", "N");
        new PushReceiver().onReceive(app(), received(push("m3")));
        AppPrefs.put(app(), "noti_flag", "Y");
        // m4 arrives with noti_flag back to Y but the do-not-disturb flag and time set, and is
        // also not shown; only m3's inbox row is checked.
        AppPrefs.put(app(), "do_not_disturb_flag", "Y");
        AppPrefs.put(app(), "do_not_disturb_time", "00002359");
        new PushReceiver().onReceive(app(), received(push("m4")));

        assertEquals(0, shadowOf(nm()).size());
        assertNull(ContextValidator.getInstance(app()).getMessage("m3"));
    }

    @Test
    public void anInterceptorDeclaredByTheAppSeesThePushAndHoldsItBack() throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.name = HoldBackInterceptor.class.getName();
        info.packageName = app().getPackageName();
        // Declares the interceptor as an app receiver, then names it in SdkSettings so the SDK
        // routes pushes to it.
        shadowOf(app().getPackageManager()).addOrUpdateReceiver(info);
        SdkSettings.setNotificationInterceptorReceiver(app(), HoldBackInterceptor.class);
        // seen is static and shared across tests, so it is cleared before the push.
        HoldBackInterceptor.seen = null;

        new PushReceiver().onReceive(app(), received(push("m5")));

        // The interceptor's action is com.tms.sdk.push.interceptor. followed by the package name,
        // and it carries the message id under i.
        assertEquals("com.tms.sdk.push.interceptor." + app().getPackageName() + ":m5", HoldBackInterceptor.seen);
        assertEquals(0, shadowOf(nm()).size());
    }

    @Test
    public void theAppSeesWhenThePushChannelIsTurnedOff() throws Exception {
        // Showing a push creates the channel, and the check reports notifications as enabled.
        new PushReceiver().onReceive(app(), received(push("m6")));
        assertTrue(sk.com.talsavia.Api.BelrarelUtil.isNotificationEnabled(app()));

        String id = AppPrefs.get(app(), "noti_channel_id");
        // Re-creating the stored channel id with IMPORTANCE_NONE makes isNotificationEnabled
        // report false.
        nm().createNotificationChannel(new android.app.NotificationChannel(id, "push", NotificationManager.IMPORTANCE_NONE));
        assertFalse(sk.com.talsavia.Api.BelrarelUtil.isNotificationEnabled(app()));
    }

    @Test
    public void soundTurnedOffWithVibrationOnSilencesTheNextPush() throws Exception {
        AppPrefs.put(app(), "registration_id", "fcm-token-1");
        new PushReceiver().onReceive(app(), received(push("m7")));
        // Ring is turned off between the two pushes, so m8 is the push that meets the new setting.
        TmsManager.getInstance(app()).setRingFlag(false);
        new PushReceiver().onReceive(app(), received(push("m8")));

        String id = AppPrefs.get(app(), "noti_channel_id");
        // The channel under the stored id ends with no sound while vibration stays on.
        assertNull(nm().getNotificationChannel(id).getSound());
        assertTrue(nm().getNotificationChannel(id).shouldVibrate());
    }

    @Test
    public void anImageOfClearHuesGetsItsTextColorFromTheImage() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
        // 70 of 100 columns get one color and 30 the other; the test expects the extracted text
        // color to have more blue than red.
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) b.setPixel(x, y, x < 70 ? 0xFFFFCC00 : 0xFF0044CC);
        int text = new com.tms.sdk.popup.ColorExtractor(app(), b).getTextColor();
        assertTrue(android.graphics.Color.blue(text) > android.graphics.Color.red(text));
    }

    @Test
    public void findTaggedViewGivesNullWhenNoViewHasTheTag() {
        android.widget.LinearLayout root = new android.widget.LinearLayout(app());
        root.addView(new android.widget.TextView(app()));
        // A root whose only child carries no tag gives null rather than throwing.
        assertNull(new com.tms.sdk.popup.PopupSettings().findTaggedView(root, 1, "title"));
    }
}

/** An app's interceptor (a top-level receiver, as the manifest names it): it sees each push and keeps it from being shown. */
class HoldBackInterceptor extends NoOpPushReceiver {
    /**
     * Static so the test can read what the receiver instance saw; the test resets it before each
     * use.
     */
    static String seen;

    @Override
    public boolean isEnabled() {
        // Returning false keeps the push from being shown, so no notification is posted.
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Records the action and message id as action:id, which the test compares.
        seen = intent.getAction() + ":" + intent.getStringExtra("i");
    }
}

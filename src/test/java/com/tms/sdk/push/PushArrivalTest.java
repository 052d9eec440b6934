/*
 * Hands received pushes straight to PushReceiver.onReceive, then inspects what Robolectric
 * recorded: broadcast intents for the launcher badge and for the app's own receiver, the latest
 * toast, and started activities. setUp resets the SDK and stores a registration_id before each
 * test. The arrival test registers a receiver with the shadow package manager and names it in
 * SdkSettings before any push arrives.
 */
package com.tms.sdk.push;

import static com.tms.sdk.PushTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.tms.sdk.PushTestSupport;
import com.tms.sdk.TmsManager;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.SdkSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 11: launcher badge, the arrival broadcast to the app's receiver, and the toast popup. */
@RunWith(RobolectricTestRunner.class)
public class PushArrivalTest {

    @Before
    public void setUp() throws Exception {
        PushTestSupport.resetSdk();
        AppPrefs.put(app(), "registration_id", "fcm-token-1");
    }

    /**
     * Every broadcast the application has sent so far; tests filter this list by action or
     * component rather than by position.
     */
    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void arrivalUpdatesTheBadgeAndTellsTheAppsReceiver() throws Exception {
        // Both badge preferences are Y before the push, so a BADGE_COUNT_UPDATE broadcast is
        // expected.
        AppPrefs.put(app(), "launcher_badge_enabled", "Y");
        AppPrefs.put(app(), "launcher_badge_auto_update_enabled", "Y");
        // an arrival receiver declared by the app (the SDK's no-op one stands for it)
        ActivityInfo info = new ActivityInfo();
        info.name = NoOpPushReceiver.class.getName();
        info.packageName = app().getPackageName();
        // Registering the ActivityInfo makes the receiver resolvable through the package manager,
        // as a manifest-declared one would be.
        shadowOf(app().getPackageManager()).addOrUpdateReceiver(info);
        SdkSettings.setPushReceiverClass(app(), NoOpPushReceiver.class);

        new PushReceiver().onReceive(app(), PushNotificationTest.received(PushNotificationTest.push("b1")));

        // findFirst().get() throws if no matching broadcast was sent, which fails the test.
        Intent badge = broadcasts().stream().filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .findFirst().get();
        assertEquals(app().getPackageName(), badge.getStringExtra("badge_count_package_name"));
        Intent arrival = broadcasts().stream().filter(i -> new ComponentName(app(), NoOpPushReceiver.class).equals(i.getComponent()))
                .findFirst().get();
        // The arrival intent carries the message id under i and the app's package name as a
        // category.
        assertEquals("b1", arrival.getStringExtra("i"));
        assertTrue(arrival.hasCategory(app().getPackageName()));
    }

    @Test
    public void toastTypePushPopsUpWhenAlertsAreOn() throws Exception {
        TmsManager tms = TmsManager.getInstance(app());
        // Alerts and the enabled flag are both on; with type T the push surfaces as a toast.
        tms.setAlertFlag(true);
        tms.setEnabledFlag(true);

        new PushReceiver().onReceive(app(), PushNotificationTest.received(PushNotificationTest.push("p1").put("t", "T")));

        // The toast shows the push's notiMsg, not its notiTitle.
        assertEquals("Today only", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withThePopupScreenTurnedOffAPushOpensNoPopup() throws Exception {
        TmsManager.getInstance(app()).setAlertFlag(true);
        // With alerts on but DummyActivity set as the popup activity, the push starts no activity
        // at all.
        SdkSettings.setPushPopupActivity(app(), sk.com.talsavia.DummyActivity.class);

        new PushReceiver().onReceive(app(), PushNotificationTest.received(PushNotificationTest.push("p2")));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

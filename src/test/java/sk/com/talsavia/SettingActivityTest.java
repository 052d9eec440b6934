/*
 * Starts the app against the shared ShopServer, opens SettingActivity from MainActivity and works
 * its rows: version update, event, night and info push, account buttons, card push consent, system
 * notification state, cache, video and licence. The push rows keep their choices as booleans in
 * B-Shopping_Prefs and report them to the shop's device record, keyed by
 * NetworkUtil.getDeviceUUID, where pushYn and nightYn read "1" or "0". The account and card push
 * rows finish the screen with a kind extra; each test hands that result back to MainActivity and
 * checks which URL its main web view loads. AppSession.loginStatus is cleared before every test,
 * so any login state comes from the test itself.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.com.talsavia.Api.NetworkUtil;
import sk.com.talsavia.shop.ShopServer;
import storage.prefs.core.lib.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private ShopServer shop;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        shop = ShopServer.shared();
        main = Await.startApp(shop);
        // Static session state, reset so that one test's login does not carry into the next.
        AppSession.loginStatus = null;
    }

    /** open_setting from the page opens the settings screen for a result. */
    private SettingActivity openSettings() {
        main.openSettings();
        // MainActivity may start other activities for a result first; the loop skips them until
        // the SettingActivity intent, and would throw on a null entry if none were queued.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (!started.intent.getComponent().getClassName().equals(SettingActivity.class.getName())) {
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        // The screen is built from the recorded intent, so it gets whatever extras MainActivity
        // put there.
        return Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
    }

    private SharedPreferences prefs() {
        return main.getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void versionRowsShowTheUpdateWhenTheServerHasANewerVersion() {
        // With the shop reporting "1.2.0" as latest, the update container appears once the check
        // answers, and the label reads latest_version followed by "1.2.0".
        shop.latestVersion = "1.2.0";
        SettingActivity settings = openSettings();

        Await.until(() -> settings.findViewById(R.id.need_update_container).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_update).getVisibility());
        assertEquals(settings.getString(R.string.latest_version) + "1.2.0",
                ((TextView) settings.findViewById(R.id.latest_version_textview)).getText().toString());

        settings.findViewById(R.id.setting_update).performClick();
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void eventAndNightPushRowsSaveTheChoiceAndRegisterTheDevice() throws Exception {
        SettingActivity settings = openSettings();

        // Night push tapped while event push is off leaves GCMTokenNight false.
        settings.findViewById(R.id.push_night_off).performClick();
        assertTrue(!prefs().getBoolean("GCMTokenNight", false));

        // Turning event push on stores GCMToken, swaps the row to its on view and sends pushYn "1"
        // for this device's UUID.
        settings.findViewById(R.id.push_event_off).performClick();
        assertTrue(prefs().getBoolean("GCMToken", false));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.push_event_on).getVisibility());
        String device = NetworkUtil.getDeviceUUID(main);
        Await.until(() -> shop.devices.containsKey(device));
        assertEquals("1", shop.devices.get(device).get("pushYn"));

        // With event push on, the same tap now stores GCMTokenNight, sends nightYn "1" and leaves
        // an alert showing.
        settings.findViewById(R.id.push_night_off).performClick();
        assertTrue(prefs().getBoolean("GCMTokenNight", false));
        Await.until(() -> "1".equals(shop.devices.get(device).get("nightYn")));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Turning night off clears the flag at once; the server's nightYn becomes "0" later, hence
        // the wait.
        settings.findViewById(R.id.push_night_on).performClick();
        assertFalse(prefs().getBoolean("GCMTokenNight", true));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.push_night_off).getVisibility());
        Await.until(() -> "0".equals(shop.devices.get(device).get("nightYn")));
    }

    @Test
    public void infoPushRowSavesTheMembersChoiceAtTheServer() {
        shop.addMember("mem1", "Kim");
        // A member session is set up first: the session cookie for the shop URL, then a login
        // status fetch that must store AppSession.loginStatus before settings opens.
        CookieManager.getInstance().setCookie(shop.baseUrl(), ShopServer.SESSION_COOKIE + "=" + shop.signIn("mem1"));
        NetworkUtil.getLoginStatus(null);
        Await.until(() -> AppSession.loginStatus != null);
        SettingActivity settings = openSettings();
        Await.until(() -> prefs().contains("GCMTokenCust"));   // the rows as the server has them, first

        // The info choice is saved at the server, so the on view is awaited rather than read at
        // once; the name row shows the member name followed by member_sir.
        settings.findViewById(R.id.push_off).performClick();

        Await.until(() -> settings.findViewById(R.id.push_on).getVisibility() == View.VISIBLE);
        assertTrue(prefs().getBoolean("GCMTokenInfo", false));
        assertEquals("Kim" + settings.getString(R.string.member_sir),
                ((TextView) settings.findViewById(R.id.member_name)).getText().toString());

        // event and night push on, then the screen reopened shows them as the server keeps them
        String device = NetworkUtil.getDeviceUUID(main);
        settings.findViewById(R.id.push_event_off).performClick();
        Await.until(() -> shop.devices.containsKey(device) && "1".equals(shop.devices.get(device).get("pushYn")));
        settings.findViewById(R.id.push_night_off).performClick();
        Await.until(() -> "1".equals(shop.devices.get(device).get("nightYn")));
        // A fresh SettingActivity must show event and night on from the server's values, not from
        // the first screen's views.
        SettingActivity again = openSettings();
        Await.until(() -> again.findViewById(R.id.push_night_on).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.push_event_on).getVisibility());
        assertTrue(prefs().getBoolean("GCMTokenCust", false));
    }

    @Test
    public void accountRowsAnswerWithTheirKindAndMainActivityOpensThePage() {
        AppSession.loginChecked = false;   // the first page load stores the shop's guest loginStatus
        // Calls the web view client's onPageFinished for the shop root directly, as a finished
        // page load would.
        shadowOf(main.mainWebView).getWebViewClient().onPageFinished(main.mainWebView, shop.baseUrl() + "/");
        Await.until(() -> AppSession.loginStatus != null);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.login_btn).performClick();

        // Login finishes the screen with kind 101; handing that answer to MainActivity's
        // receiveResult loads base URL + LOGIN_PATH in the main web view.
        assertTrue(settings.isFinishing());
        Intent answer = shadowOf(settings).getResultIntent();
        assertEquals(101, answer.getIntExtra("kind", 0));
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), Activity.RESULT_OK, answer);
        assertEquals(shop.baseUrl() + AppConstants.LOGIN_PATH, shadowOf(main.mainWebView).getLastLoadedUrl());

        // logout only after its confirmation (the dialog's negative button is "confirm")
        SettingActivity again = openSettings();
        again.findViewById(R.id.logout_btn).performClick();
        assertFalse(again.isFinishing());
        // Await.idle lets the confirmed logout run before the result's kind 102 is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.idle();
        assertEquals(102, shadowOf(again).getResultIntent().getIntExtra("kind", 0));
    }

    @Test
    public void turningEventPushOffAsksFirstThenClearsEveryPushFlag() {
        // All three flags start on, so the screen opens with the night row in its on state.
        prefs().edit().putBoolean("GCMToken", true).putBoolean("GCMTokenNight", true).putBoolean("GCMTokenLive", true).commit();
        SettingActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.push_night_on).getVisibility());

        settings.findViewById(R.id.push_event_on).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // keep
        Await.idle();
        // Keeping leaves GCMToken true.
        assertTrue(prefs().getBoolean("GCMToken", false));

        settings.findViewById(R.id.push_event_on).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // change
        Await.idle();
        // Changing clears GCMToken, GCMTokenNight and GCMTokenLive together, shows both rows off
        // and sends pushYn "0".
        assertFalse(prefs().getBoolean("GCMToken", true) || prefs().getBoolean("GCMTokenNight", true)
                || prefs().getBoolean("GCMTokenLive", true));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.push_event_off).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.push_night_off).getVisibility());
        String device = NetworkUtil.getDeviceUUID(main);
        Await.until(() -> shop.devices.containsKey(device));
        assertEquals("0", shop.devices.get(device).get("pushYn"));
    }

    @Test
    public void cardPushAsksForConsentThenOpensTheCardPushPage() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.card_push_con).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // agree
        Await.idle();
        // Agreeing stores GCMToken but keeps the screen open; the second dialog's positive button
        // then answers kind 105, which loads base URL + CARD_PUSH_PATH.
        assertTrue(prefs().getBoolean("GCMToken", false));
        assertFalse(settings.isFinishing());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // dated notice
        Await.idle();
        Intent answer = shadowOf(settings).getResultIntent();
        assertEquals(105, answer.getIntExtra("kind", 0));
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), Activity.RESULT_OK, answer);
        assertEquals(shop.baseUrl() + AppConstants.CARD_PUSH_PATH, shadowOf(main.mainWebView).getLastLoadedUrl());
    }

    @Test
    public void withSystemNotificationsOffThePushRowsAreDisabledAndLeadToTheAppSettings() {
        // With system notifications off the push rows are disabled, and push_setting_go opens this
        // app's details settings ("package:" + package name) and finishes the screen.
        shadowOf(main.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        SettingActivity settings = openSettings();
        assertFalse(settings.findViewById(R.id.push_event_off).isEnabled());
        assertFalse(settings.findViewById(R.id.card_push_con).isEnabled());

        settings.findViewById(R.id.push_setting_go).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + settings.getPackageName(), started.getDataString());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cacheVideoAndLicenceRows() {
        SettingActivity settings = openSettings();

        // One tap clears the cache of both of MainActivity's web views.
        settings.findViewById(R.id.delete_cache).performClick();
        assertTrue(shadowOf(main.mainWebView).wasClearCacheCalled());
        assertTrue(shadowOf(main.goodsWebView).wasClearCacheCalled());

        settings.findViewById(R.id.permission_video_off).performClick();
        // The video choice lives in PreferenceStore under "videoState", not in B-Shopping_Prefs.
        assertTrue(PreferenceStore.getBoolean("videoState", false));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.permission_video_on).getVisibility());

        settings.findViewById(R.id.open_license_container).performClick();
        Intent licence = shadowOf(settings).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, licence).setup().get();
        // Only checks that the licence text is not empty.
        assertTrue(((TextView) screen.findViewById(R.id.license_text)).getText().length() > 0);
    }
}

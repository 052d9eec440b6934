/*
 * Exercises fingerprint login and fingerprint payment against the shared shop server, with the
 * device reporting fingerprint hardware and an enrolled finger. The app is started through
 * Await.startApp, and the fingerprint manager's shadow then decides when a scan succeeds. Outcomes
 * are read from the B-Shopping_Prefs preferences and from the last javascript: URL the main web
 * view loaded. Dialog clicks and authentication results arrive on the main looper or later, so
 * tests idle the looper or poll with Await.until before asserting.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.com.talsavia.Api.ApiResponseLoginStatus;
import sk.com.talsavia.shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Declared before the app starts; the hardware and enrolment flags come afterwards,
        // because fingerprint() needs the activity to fetch the manager from.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        main = Await.startApp(ShopServer.shared());
        fingerprint().setIsHardwareDetected(true);
        fingerprint().setHasEnrolledFingerprints(true);
    }

    private org.robolectric.shadows.ShadowFingerprintManager fingerprint() {
        // The shadow of the manager the activity's context returns, so its flags and
        // authenticationSucceeds reach the instance the app uses.
        return org.robolectric.shadow.api.Shadow.extract(main.getSystemService(FingerprintManager.class));
    }

    private SharedPreferences prefs() {
        return main.getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
    }

    private String lastJs() {
        return shadowOf(main.mainWebView).getLastLoadedUrl();
    }

    @Test
    public void enrolmentInTheSettingsTurnsFingerprintLoginOn() {
        ApiResponseLoginStatus status = new ApiResponseLoginStatus();
        status.loginYn = 1;
        status.custName = "Kim";
        status.snsLoginYn = "0";
        // The static login status is set before the settings screen is built and cleared at the
        // end so it does not carry into other tests.
        AppSession.loginStatus = status;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.finger_container).getVisibility());

        settings.findViewById(R.id.finger_login_off).performClick();
        Await.idle();
        // Runs the click's queued work before the scan is reported as successful.
        Await.idle();
        fingerprint().authenticationSucceeds();
        // The setting is stored after the scan succeeds, not at once, so the test polls for it for
        // up to 10 seconds.
        Await.until(() -> prefs().getBoolean(main.getString(R.string.use_fingerprint), false));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.finger_login_on).getVisibility());

        // switching it off again, after the confirmation
        settings.findViewById(R.id.finger_login_on).performClick();
        // Switching off needs the confirmation dialog; the test confirms through its negative
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.idle();
        assertFalse(prefs().getBoolean(main.getString(R.string.use_fingerprint), true));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.finger_login_off).getVisibility());
        AppSession.loginStatus = null;
    }

    @Test
    public void afterALoginTheOfferedFingerprintLoginThenLogsInWithTheStoredKey() {
        // The offer follows a login with a member id and password and is accepted with the
        // positive button.
        main.checkFingerprintLogin("mem1", "secret");
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.idle();
        assertTrue(prefs().getBoolean(main.getString(R.string.use_fingerprint), false));
        assertEquals("javascript:setBiometricsLoginStatus(\"Y\")", lastJs());

        // A member id other than the enrolled one is answered "N" at once, with no scan.
        main.startFingerprintLogin("mem2");
        assertEquals("javascript:biometricsLoginResult(\"N\")", lastJs());

        main.startFingerprintLogin("mem1");
        Await.idle();
        fingerprint().authenticationSucceeds();
        // A scan for the enrolled member sends the stored fingerprintLoginKey to the page, quoted
        // as a JSON string.
        Await.until(() -> lastJs().equals("javascript:biometricsLoginResult(" + org.json.JSONObject.quote(prefs().getString("fingerprintLoginKey", null)) + ")"));
    }

    @Test
    public void withoutAnEnrolledFingerTheOfferLeadsToTheSecuritySettings() {
        fingerprint().setHasEnrolledFingerprints(false);
        // With no finger enrolled, accepting the offer leads to a second dialog whose negative
        // button opens the security settings.
        main.checkFingerprintLogin("mem1", "secret");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.idle();

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.idle();
        android.content.Intent started = shadowOf(main).getNextStartedActivity();
        // Other activities may have been started first, so the queue is read until the security
        // settings intent or its end.
        while (started != null && !android.provider.Settings.ACTION_SECURITY_SETTINGS.equals(started.getAction())) {
            started = shadowOf(main).getNextStartedActivity();
        }
        assertTrue(started != null);
        assertFalse(prefs().getBoolean(main.getString(R.string.use_fingerprint), false));
    }

    @Test
    public void payIsRegisteredConfirmedAndDisabled() {
        // Pay starts unregistered: the status is "N" and starting pay answers the page with "N".
        assertEquals("N", main.getFingerprintStatus());
        main.startFingerprintPay();
        assertEquals("javascript:payAuthResult(\"N\")", lastJs());

        main.registerFingerprintPay("{\"card\":\"1234\"}");
        Await.idle();
        fingerprint().authenticationSucceeds();
        // Registration ends in a payAuthResult call with any value other than "N".
        Await.until(() -> lastJs().startsWith("javascript:payAuthResult(\"") && !lastJs().endsWith("(\"N\")"));
        assertEquals("Y", main.getFingerprintStatus());

        // Disabling answers "Y", after which the status reads "N" again.
        assertEquals("Y", main.disableFingerprintPay());
        assertEquals("N", main.getFingerprintStatus());
    }
}

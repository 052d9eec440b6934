/*
 * Checks how the main screen reaches the card-scan screen: a callOcr link from the page, or a
 * direct checkCameraPermission call, starts the camera permission request until the camera is
 * granted, and only then starts CaptureActivity for a result. Each test builds MainActivity
 * against the shared shop server and first drains the splash request, so the next started activity
 * it reads is the one the test itself caused. A returned card reaches the page as a
 * javascript:setOcrResult call with a JSON object, while a canceled scan loads nothing.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import sk.com.talsavia.shop.ShopServer;

/** The page's callOcr as MainActivity joins it: camera permission, card-scan screen, result to the page. */
@RunWith(RobolectricTestRunner.class)
public class CaptureFromMainActivityTest {
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void openMainPage() throws Exception {
        // The base URL and the alternate-server flag are static, so both are set before the
        // activity is built.
        ServerUrls.setBaseUrl(ShopServer.shared().baseUrl());
        AppConstants.useAlternateServer = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
        // The launcher starts the splash for a result first; taking it off the queue keeps later
        // reads from returning it.
        shadow.getNextStartedActivityForResult();   // the splash
    }

    private void answerCameraRequest(int grant) {
        // Answers the camera request as the system would after its dialog, using the request code
        // the activity asked with.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{grant});
    }

    @Test
    public void callOcrOpensTheScanScreenOnlyAfterTheCameraIsAllowed() {
        // the page's link, through the main web view's client
        shadowOf(activity.mainWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mainWebView,
                activity.getString(R.string.app_scheme) + "://callOcr");
        // the system's permission request, not the scan screen
        assertEquals(MainActivity.REQUEST_CAMERA_PERMISSION, shadow.getNextStartedActivityForResult().requestCode);
        answerCameraRequest(PackageManager.PERMISSION_DENIED);
        // A denial starts nothing, neither the scan screen nor a new request.
        assertNull(shadow.getNextStartedActivityForResult());

        answerCameraRequest(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // once allowed, callOcr goes straight to the scan screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission already granted, the check starts the scan screen directly without
        // asking.
        activity.checkCameraPermission();
        assertEquals(CaptureActivity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aScannedCardGoesToThePageAndACanceledScanDoesNot() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.checkCameraPermission();
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        // The page's last load before any result, so a canceled scan can be shown to load nothing
        // new.
        String before = shadowOf(activity.mainWebView).getLastLoadedUrl();

        shadow.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, shadowOf(activity.mainWebView).getLastLoadedUrl());

        Intent card = new Intent()
                .putExtra(CaptureActivity.DATA_RECOGNIZED_CARD_NUMBER, "4111111111111111")
                .putExtra(CaptureActivity.DATA_RECOGNIZED_CARD_EXPIRY_MONTH, "05")
                .putExtra(CaptureActivity.DATA_RECOGNIZED_CARD_EXPIRY_YEAR, "29")
                .putExtra(CaptureActivity.DATA_RECOGNIZED_CARD_IMAGE_BASE64, "aW1n")
                .putExtra("ValidationCheck", true);
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, card);

        String js = shadowOf(activity.mainWebView).getLastLoadedUrl();
        assertTrue(js.startsWith("javascript:setOcrResult("));
        // Drops the prefix and the closing parenthesis to leave the JSON argument:
        // "javascript:setOcrResult({...})" leaves "{...}".
        JSONObject sent = new JSONObject(js.substring("javascript:setOcrResult(".length(), js.length() - 1));
        assertEquals("4111111111111111", sent.getString("cardNumber"));
        assertEquals("05", sent.getString("expiryMonth"));
        assertEquals("29", sent.getString("expiryYear"));
        assertEquals("aW1n", sent.getString("image"));
        // The ValidationCheck extra arrives on the page as valid.
        assertTrue(sent.getBoolean("valid"));
    }
}

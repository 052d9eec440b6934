/*
 * Exercises the web-page-facing parts of MainActivity against a ShopServer: the chrome client's
 * dialogs, file chooser and full-screen video, a download parked in AppSession until storage
 * permission arrives, and contacts read from a test ContentProvider. It also covers the push
 * consent dialog, the first-page login check, load, SSL and renderer failures of the main web
 * view, and the splash for the next start. setUp starts the app through Await.startApp and keeps
 * the MainActivity. Asynchronous steps are settled with Await.idle or Await.until before
 * asserting.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import sk.com.talsavia.Api.NetworkUtil;
import sk.com.talsavia.shop.ShopServer;

/** The page-facing jobs MainActivity joins: chrome client, download, contacts, push consent, next splash. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Taken from ShopServer.shared() rather than started per test; members and splash data are
     * added through it.
     */
    private ShopServer shop;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        shop = ShopServer.shared();
        main = Await.startApp(shop);
    }

    private SharedPreferences prefs() {
        // Must name the same preferences file the app writes, or every read here returns its
        // default.
        return main.getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
    }

    private static JsResult jsResult() {
        // A JsResult whose receiver does nothing; getResult still reports whether confirm or
        // cancel was called on it.
        return new JsResult(result -> { });
    }

    @Test
    public void chromeClientShowsAlertAndConfirmAndHandsBackThePickedFile() {
        CustomChromeClient chrome = new CustomChromeClient(main);

        JsResult alert = jsResult();
        chrome.onJsAlert(main.mainWebView, "", "Saved", alert);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        // The positive button confirms the alert; Await.idle lets the click's work finish before
        // the result is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.idle();
        assertTrue(alert.getResult());

        JsResult confirm = jsResult();
        chrome.onJsConfirm(main.mainWebView, "", "Delete?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.idle();
        assertTrue(!confirm.getResult());

        Uri[][] picked = new Uri[1][];
        // Passing null file chooser params; the callback stores whatever URI array comes back.
        chrome.onShowFileChooser(main.mainWebView, uris -> picked[0] = uris, null);
        // Other activities may be started for a result first, so the loop skips ahead to the one
        // with request code 117.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        while (chooser.requestCode != 117) chooser = shadowOf(main).getNextStartedActivityForResult();
        Uri file = Uri.parse("content://media/external/images/1");
        // Returning RESULT_OK with one data URI hands the callback a one-element array holding
        // that URI.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
    }

    @Test
    public void fullScreenVideoEntersAndLeaves() {
        CustomChromeClient chrome = new CustomChromeClient(main);
        boolean[] hidden = {false};
        View video = new View(main);

        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // Entering full screen switches to sensor landscape and attaches the video view to a
        // parent.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertNotNull(video.getParent());

        chrome.onHideCustomView();
        // Leaving full screen calls the hide callback and detaches the video's container from the
        // window.
        assertTrue(hidden[0]);
        assertEquals(null, video.getParent().getParent());
        // Leaving full screen also starts DummyActivity, which the test expects to finish itself
        // as soon as it is created.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(DummyActivity.class.getName())) next = shadowOf(main).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(DummyActivity.class, next).create().get().isFinishing());
    }

    @Test
    public void aDownloadWaitingForTheStoragePermissionIsSavedOnceGranted() {
        // The pending download lives in static AppSession fields, as if a download had been held
        // back while waiting for the permission.
        AppSession.pendingUrl = shop.baseUrl() + "/files/manual.pdf";
        AppSession.pendingUserAgent = AppSession.userAgent;
        AppSession.pendingContentDisposition = "attachment; filename=\"manual.pdf\"";
        AppSession.pendingMimeType = "application/pdf";
        AppSession.pendingContentLength = 10;

        // Storage permission granted under request code 206 releases the parked download.
        main.onRequestPermissionsResult(206, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        org.robolectric.shadows.ShadowDownloadManager downloads =
                org.robolectric.shadow.api.Shadow.extract(main.getSystemService(Context.DOWNLOAD_SERVICE));
        // One DownloadManager request and a toast result, and pendingUrl is cleared so the same
        // download is not queued again.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(main.getString(R.string.file_download_message), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppSession.pendingUrl);
    }

    /** The phone's contacts (Robolectric has no contacts app). */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns the app reads: contact id, phone type, display name and number.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Numbers are stored without dashes; the page receives them formatted, so 01012345678
            // becomes 010-1234-5678.
            c.addRow(new Object[]{1, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "Kim", "01012345678"});
            c.addRow(new Object[]{2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "Lee", "01098765432"});
            // A name with a percent sign, used by the test that checks the name survives URL
            // decoding.
            c.addRow(new Object[]{3, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "Pizza 50%Deal", "01055556666"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedContactsReachThePageAfterThePermission() {
        // Registered under ContactsContract.AUTHORITY so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Asks for the permission first, then grants it in the shadow and delivers the result
        // under request code 207.
        main.checkContactsPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(207, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Contacts reach the page as a javascript:setContacts(...) URL loaded into the main web
        // view.
        String js = shadowOf(main.mainWebView).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:setContacts("));
        assertTrue(js, js.contains("Kim") && js.contains("Lee") && js.contains("010-1234-5678"));
    }

    @Test
    public void aContactNameWithAPercentSignReachesThePageUnchanged() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Calls pickContact directly, with no permission step.
        main.pickContact();
        // the web view URL-decodes a javascript: URL before running it
        assertTrue(Uri.decode(shadowOf(main.mainWebView).getLastLoadedUrl()).contains("Pizza 50%Deal"));
    }

    @Test
    public void pushConsentDialogTurnsEventPushOn() {
        main.showPushAgreeDialog();
        Dialog consent = ShadowDialog.getLatestDialog();
        // Tapping yes stores GCMToken as true and registers the device with the shop server.
        consent.findViewById(R.id.yesButton).performClick();

        assertTrue(prefs().getBoolean("GCMToken", false));
        String device = NetworkUtil.getDeviceUUID(main);
        // Registration is asynchronous; the device is keyed by the UUID NetworkUtil gives for this
        // phone.
        Await.until(() -> shop.devices.containsKey(device));
        assertEquals("1", shop.devices.get(device).get("pushYn"));
        // After consent an alert dialog is left showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theFirstFinishedPageChecksTheLoginOnce() {
        // A member with auto-login, a session cookie signed in for them, and loginChecked reset so
        // the next finished page runs the check.
        shop.addMember("mem7", "Park").autoLogin = true;
        CookieManager.getInstance().setCookie(shop.baseUrl(), ShopServer.SESSION_COOKIE + "=" + shop.signIn("mem7"));
        AppSession.loginChecked = false;
        WebViewClient client = shadowOf(main.mainWebView).getWebViewClient();

        client.onPageFinished(main.mainWebView, shop.baseUrl() + AppConstants.MAIN_PAGE_URL);
        // The member's name is saved as splashCustomerName once the login check completes.
        Await.until(() -> "Park".equals(prefs().getString("splashCustomerName", "")));
        assertEquals(View.GONE, main.progressBar.getVisibility());
        // The progress bar is hidden and loginChecked is now true, so later pages skip the check.
        assertTrue(AppSession.loginChecked);
    }

    @Test
    public void loadSslAndRendererFailuresOfTheMainView() {
        WebViewClient client = shadowOf(main.mainWebView).getWebViewClient();
        // A host-lookup error shows the network error layer and records webviewLoadError as the
        // reason.
        client.onReceivedError(main.mainWebView, WebViewClient.ERROR_HOST_LOOKUP, "", shop.baseUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.network_error_layer).getVisibility());
        assertEquals("webviewLoadError", main.errorReason);

        boolean[] proceeded = {false};
        // A handler that only records proceed; the SslError argument is null.
        client.onReceivedSslError(main.mainWebView, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        // The positive button of the SSL dialog calls proceed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.idle();
        assertTrue(proceeded[0]);

        // Clears earlier starts so the next started activity is the restart.
        shadowOf(main).clearNextStartedActivities();
        // Returning true reports the renderer crash as handled, so WebView does not end the app
        // process.
        assertTrue(client.onRenderProcessGone(main.mainWebView, null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.idle();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart is a new MainActivity with FLAG_ACTIVITY_CLEAR_TASK, and the current one
        // finishes.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theNextSplashIsFetchedAndShownAtTheFollowingStart() throws Exception {
        // Splash text is three parts joined by ||, with a color name, an image name and 5 image
        // bytes.
        shop.setSplash("Hello||Big sale||Today only", "WHITE", "next.png", new byte[]{1, 2, 3, 4, 5});
        // A second start fetches the splash that the next start will show.
        main = Await.startApp(shop);
        // the splash of this start returns; the app version is recorded
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        // Returning RESULT_OK from this start's splash lets the app go on.
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, new Intent());

        Await.until(() -> !prefs().getString("splashImagePath", "").isEmpty());
        // The saved splash image is exactly the 5 bytes the server returned.
        assertEquals(5, new File(prefs().getString("splashImagePath", "")).length());

        LaunchActivity next = Robolectric.buildActivity(LaunchActivity.class).create().get();
        // The next LaunchActivity shows the second part, Big sale, in text2.
        assertEquals("Big sale", ((TextView) next.findViewById(R.id.text2)).getText().toString());
    }
}

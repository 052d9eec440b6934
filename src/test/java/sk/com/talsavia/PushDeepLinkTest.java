package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import com.tms.sdk.PushTestSupport;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.stub.TmsServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import sk.com.talsavia.shop.ShopServer;

/**
 * Jobs 1 and 8 from MainActivity: its start registers the device (deviceCert.m) and a push or
 * app-scheme link then lands in the goods view; links of later intents land after the certificate, which the refused
 * licence blocks once stored. Job 4: the privacy screen follows the device notice until agreed to.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDeepLinkTest {
    private TmsServerStandIn tms;
    private ShopServer shop;

    @Before
    public void setUp() throws Exception {
        // Started per test and stopped in tearDown, so tms.devices and tms.calls hold only this
        // test's requests.
        tms = PushTestSupport.startServer();
        shop = ShopServer.shared();
        // Both values are set before any activity in these tests is built.
        ServerUrls.setBaseUrl(shop.baseUrl());
        AppConstants.useAlternateServer = true;
    }

    @After
    public void tearDown() throws Exception {
        tms.stop();
    }

    @Test
    public void coldStartRegistersTheDeviceAndThePushLinkOpensInTheGoodsView() {
        // The wait below compares this exact string, for example base URL + goods view path +
        // "?no=7", so any rewrite of the link by the app fails it.
        String link = shop.baseUrl() + AppConstants.GOODS_VIEW_PATH + "?no=7";
        Intent launch = new Intent(PushTestSupport.app(), MainActivity.class).putExtra("pURL", link);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = c.get();

        // Polls until the goods web view's last loaded URL is the link; only then are its
        // visibility, the licence flag and the single registration checked.
        PushTestSupport.await(() -> link.equals(shadowOf(activity.goodsWebView).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, activity.goodsWebView.getVisibility());
        assertEquals("E", SdkSettings.getLicenseFlag(activity));
        // One device entry means the cold start registered this device exactly once.
        assertEquals(1, tms.devices.size());

        // a later push: its certificate ends at the stored licence refusal, so the link does not land
        String main = shop.baseUrl() + "/event/1";
        c.newIntent(new Intent(activity, MainActivity.class).putExtra("pURL", main));
        // Waits on a condition that holds at once; tms.calls must still hold a single entry, so
        // the new intent sent no further request to the tms server.
        PushTestSupport.await(() -> true);
        assertEquals(1, tms.calls.size());
        // what lands once the certificate answers 000
        new DeepLinkCallback(activity, main, activity.getIntent(), "talsavia://").onResult("000", null);
        PushTestSupport.await(() -> main.equals(shadowOf(activity.mainWebView).getLastLoadedUrl()));
    }

    @Test
    public void appSchemeLinkResolvesToMainActivityAndOpensInTheGoodsView() {
        String host = Uri.parse(shop.baseUrl()).getAuthority();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("talsavia://" + host + AppConstants.GOODS_VIEW_PATH + "?no=7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest's filter for the app
        // scheme with the BROWSABLE category leads to MainActivity.
        ActivityInfo found = PushTestSupport.app().getPackageManager().resolveActivity(view, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), found.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view.setClassName(found.packageName, found.name)).setup().get();
        PushTestSupport.await(() -> ("https://" + host + AppConstants.GOODS_VIEW_PATH + "?no=7").equals(shadowOf(activity.goodsWebView).getLastLoadedUrl()));
    }

    @Test
    public void privacyScreenFollowsTheDeviceNoticeUntilAgreedAndRefusingQuits() {
        Context app = PushTestSupport.app();
        // commit writes synchronously, so the flag is stored before the activity below is built.
        app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit().putBoolean("checkDevicePrivacyPolicy", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The first activity started for a result is answered RESULT_OK with an empty intent,
        // which lets MainActivity go on to the privacy screen.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());

        ShadowActivity.IntentForResult privacy = shadow.getNextStartedActivityForResult();
        assertEquals(PriVacyActivity.class.getName(), privacy.intent.getComponent().getClassName());
        // A privacy answer of kind 102 must finish MainActivity.
        shadow.receiveResult(privacy.intent, Activity.RESULT_OK, new Intent().putExtra("kind", 102));
        assertTrue(activity.isFinishing());

        // With checkPrivacyPolicy also stored, answering the first screen starts nothing further
        // for a result, so the privacy screen is not shown again.
        app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit().putBoolean("checkPrivacyPolicy", true).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }
}

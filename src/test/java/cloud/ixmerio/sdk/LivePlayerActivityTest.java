package cloud.ixmerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cloud.ixmerio.sdk.common.IxmeRioCommon;
import cloud.ixmerio.sdk.exoplayer.utils.StethoModuleKt;

/** The full-screen live player as the app opens it, with the page bridge driven as the page would. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {
    static final String AK = "ak-live";
    IxmeRioStandInServer server;
    Application app;
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the SDK bootstraps through its manifest provider, as the system starts it
        Robolectric.setupContentProvider(cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider.class,
                "sk.com.talsavia.ixmerio.auth");
        Settings.System.putInt(app.getContentResolver(), "accelerometer_rotation", 1);
        server = IxmeRioStandInServer.shared();
        StethoModuleKt.setDebugInterceptor(server.interceptor());
        IxmeRio.setEndpoint(server.baseUrl() + "/landing/sdk.html");
        IxmeRio.setAccessKey(AK);
        IxmeRio.setHandler(new IxmeRioHandler() {
            @Override public void onSetUserName(JSONObject json) { calls.add("userName:" + json.optString("userName")); }
            @Override public void handleShare(Context context, IxmeRioPlayerShareData data) { calls.add("share:" + data.getUrl()); }
            @Override public void onChangedPlayerStatus(boolean isPipMode, IxmeRio.PlayerLifecycle lifecycle) { calls.add("status:" + isPipMode + ":" + lifecycle); }
        });
    }

    private ActivityController<IxmeRioPlayerActivity> openPlayer(String campaignKey) {
        IxmeRioPlayerData data = new IxmeRioPlayerData(campaignKey);
        data.setKeepWindowStateOnPlayExecuted(false);
        IxmeRio.play(app, data);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("play() started nothing", started);
        assertEquals(IxmeRioPlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<IxmeRioPlayerActivity> controller = Robolectric.buildActivity(IxmeRioPlayerActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void playOpensThePlayerOnTheLandingPageOfTheCampaign() {
        assertNotNull("the SDK's provider set its context", IxmeRioCommon.getAtomicContext().get());
        IxmeRioPlayerActivity activity = openPlayer("ck-open").get();
        WebView webView = activity.findViewById(sk.com.talsavia.R.id.playerWebView);
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertTrue(loaded.toString(), loaded.toString().startsWith(server.baseUrl() + "/landing/sdk.html"));
        assertEquals(AK, loaded.getQueryParameter("ak"));
        assertEquals("ck-open", loaded.getQueryParameter("ck"));
        assertEquals("1.5.9", loaded.getQueryParameter("version"));
        assertTrue(calls.toString(), calls.contains("status:false:CREATED"));
    }
}

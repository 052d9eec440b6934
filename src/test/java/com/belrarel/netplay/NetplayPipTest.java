package com.belrarel.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import sk.com.talsavia.AppConstants;
import sk.com.talsavia.MainActivity;
import sk.com.talsavia.ServerUrls;
import sk.com.talsavia.shop.ShopServer;

/** The mini live player (showPip / stopPip) and the app's player-ready web views. */
@RunWith(RobolectricTestRunner.class)
public class NetplayPipTest {
    /**
     * No stream is fetched from this address. The shadow media player answers for it from the
     * media info registered in openMainPage.
     */
    private static final String LIVE = "http://127.0.0.1:8080/mlive/room1.m3u8";
    private MainActivity activity;

    @Before
    public void openMainPage() throws Exception {
        ServerUrls.setBaseUrl(ShopServer.shared().baseUrl());
        AppConstants.useAlternateServer = true;
        // Registered before the activity is built, so the player finds media info when it sets
        // this source. A preparation delay of 0 lets preparation finish on the next looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(600000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showPipPlaysTheLiveAndStopPipEndsIt() {
        // pipPlayer is private, so it is read by reflection. The same instance is reused across
        // both lives below.
        PipPlayer pip = ReflectionHelpers.getField(activity, "pipPlayer");

        activity.showPip(LIVE, "Morning live", "key-1");
        // Idling runs the posted preparation and start, and only then is the player expected to be
        // playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pip.getVisibility());
        assertTrue(pip.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(LIVE), shadowOf(pip.mediaPlayer).getDataSource());

        // The assertions follow without idling, so stopPip has to hide and stop the player
        // synchronously.
        activity.stopPip();
        assertEquals(View.GONE, pip.getVisibility());
        assertFalse(pip.mediaPlayer.isPlaying());

        // a later live plays again in the same player
        activity.showPip(LIVE, "Evening live", "key-1");
        // The idle is needed again, because the second start also goes through preparation on the
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pip.mediaPlayer.isPlaying());
    }

    @Test
    public void webViewsKeepThePlayerSettings() {
        // These flags and LOAD_NO_CACHE are what the page's player relies on, and the test fails
        // if any of them is dropped.
        WebSettings ws = activity.mainWebView.getSettings();
        assertTrue(ws.getJavaScriptEnabled());
        assertTrue(ws.getDomStorageEnabled());
        assertTrue(ws.getUseWideViewPort());
        assertTrue(ws.getBuiltInZoomControls());
        assertEquals(WebSettings.LOAD_NO_CACHE, ws.getCacheMode());
        // the home page is a new root: the web client clears the history after it
        assertTrue(activity.mainWebView.initialized);
    }
}

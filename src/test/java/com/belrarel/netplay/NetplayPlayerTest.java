package com.belrarel.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import sk.com.talsavia.AppConstants;
import sk.com.talsavia.MainActivity;
import sk.com.talsavia.ServerUrls;
import sk.com.talsavia.shop.ShopServer;

/** The floating web-video player as the main page drives it with netplay:// links. */
@RunWith(RobolectricTestRunner.class)
public class NetplayPlayerTest {
    /**
     * The same string is registered with the media shadow and sent in q, so the data source
     * comparisons match exactly, token query included.
     */
    private static final String SRC = "http://127.0.0.1:8080/live/stream.m3u8?token=a1";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerLayout player;
    /**
     * Measured once after the first layout, and used to derive the expected geometry, for example
     * the inline height screenW*9/16.
     */
    private int screenW, screenH;

    @Before
    public void openMainPage() throws Exception {
        ServerUrls.setBaseUrl(ShopServer.shared().baseUrl());
        AppConstants.useAlternateServer = true;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRC), new ShadowMediaPlayer.MediaInfo(600000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        player = activity.floatingPlayer;
        // This idle is needed before reading the size, because the layout pass that gives the
        // player its width and height happens on the looper.
        idle();
        screenW = player.getWidth();
        screenH = player.getHeight();
    }

    private static void idle() {
        // Runs only the tasks due within 20 ms. Longer delays, such as the 3-second control hide,
        // stay pending until a test advances time on purpose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String q(String size) {
        // Uri.encode percent-encodes the JSON so it survives as a single query value. The
        // early-player test decodes it back to the raw JSON.
        return Uri.encode("{\"src\":\"" + SRC + "\",\"title\":\"Live sale\",\"linkUrl\":\"/goods/77\",\"size\":\"" + size + "\"}");
    }

    /** A netplay link from the page, through the main web view's client (DownloadWebClient). */
    private void page(String url) {
        // The returned boolean is ignored. The test checks only the effects on the player and the
        // page.
        shadowOf(activity.mainWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mainWebView, url);
        idle();
    }

    private void rotate(int orientation) {
        // Copies the current configuration and changes only the orientation, so every other
        // setting carries through the configuration change.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = orientation;
        controller.configurationChange(config);
        idle();
    }

    private PlayerView video() {
        // The player's field named controlView holds the PlayerView. PlayerView has its own field
        // of the same name, which the overlay test reads separately.
        return ReflectionHelpers.getField(player, "controlView");
    }

    private MediaPlayer media() {
        VideoSurfaceView surface = ReflectionHelpers.getField(video(), "videoView");
        return surface.mediaPlayer;
    }

    private FrameLayout.LayoutParams box() {
        return (FrameLayout.LayoutParams) video().getLayoutParams();
    }

    private int barHeight() {
        // 50 dp in pixels, rounded: a density of 1.0 gives 50 and 2.0 gives 100.
        return Math.round(50 * activity.getResources().getDisplayMetrics().density);
    }

    private String lastPageUrl() {
        return shadowOf(activity.mainWebView).getLastLoadedUrl();
    }

    private void tapVideo() {
        int[] at = new int[2];
        video().getLocationOnScreen(at);
        // The tap lands at the horizontal centre of the video, 20 px below its top edge, in screen
        // coordinates, since it is dispatched to the parent layout.
        float x = at[0] + video().getWidth() / 2f, y = at[1] + 20;
        long t = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so it reads as a short
        // tap, not a drag.
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void playVideoOpensThePlayerWithThePageSourceAndGoesFullScreenInLandscape() {
        page("netplay://playVideo?q=" + q("small"));

        assertTrue(media().isPlaying());
        assertEquals(DataSource.toDataSource(SRC), shadowOf(media()).getDataSource());
        assertEquals(View.VISIBLE, video().getVisibility());
        // inline: the full width at 16:9, with the bar under it
        assertEquals(screenW, box().width);
        assertEquals(screenW * 9 / 16 + barHeight(), box().height);
        // Only the script prefix is checked, because its arguments are not fixed by this test.
        assertTrue(lastPageUrl().startsWith("javascript:mainOnairHide("));

        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // The link is sent again after the rotation, and a black background is taken as the sign
        // of full screen.
        page("netplay://playVideo?q=" + q("small"));
        assertEquals(Color.BLACK, ((ColorDrawable) player.getBackground()).getColor());
        assertTrue(media().isPlaying());
    }

    @Test
    public void controlOverlayButtonsAndThreeSecondHide() {
        page("netplay://playVideo?q=" + q("small"));
        tapVideo();
        PlayerView pv = video();
        View small = ReflectionHelpers.getField(pv, "smallControlView");
        assertTrue(pv.isControlShown());
        assertEquals(View.VISIBLE, small.getVisibility());

        // The first click pauses and the second resumes. The volume button then mutes the music
        // stream in AudioManager.
        small.findViewById(sk.com.talsavia.R.id.btn_play).performClick();
        assertFalse(media().isPlaying());
        small.findViewById(sk.com.talsavia.R.id.btn_play).performClick();
        assertTrue(media().isPlaying());
        small.findViewById(sk.com.talsavia.R.id.btn_volume).performClick();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        View full = ReflectionHelpers.getField(pv, "controlView");
        SeekBar seek = full.findViewById(sk.com.talsavia.R.id.seekBar);
        // Sets the bar's position directly, then calls its stop-tracking method by reflection, as
        // the end of a drag does, so the seek is applied. The position may then differ from 120000
        // by up to 100 ms.
        seek.setMax(600000);
        seek.setProgress(120000);
        ReflectionHelpers.callInstanceMethod(seek, "onStopTrackingTouch");
        idle();
        assertEquals(120000, media().getCurrentPosition(), 100);

        // Advancing 3 seconds lets the delayed hide run, so both the overlay and the small
        // controls are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(pv.isControlShown());
        assertEquals(View.GONE, small.getVisibility());

        // size: inline -> full screen
        full.findViewById(sk.com.talsavia.R.id.btn_size).performClick();
        assertEquals(Color.BLACK, ((ColorDrawable) player.getBackground()).getColor());
        // share (title): opens the goods page in the main web view
        full.findViewById(sk.com.talsavia.R.id.title).performClick();
        // The title click loads the base URL joined with the linkUrl "/goods/77" from q.
        assertEquals(ServerUrls.getBaseUrl() + "/goods/77", lastPageUrl());
        // close
        page("netplay://playVideo?q=" + q("small"));
        // The video is opened again first because the size click above left it full screen.
        small.findViewById(sk.com.talsavia.R.id.btn_close).performClick();
        assertTrue(pv.isHidden());
        assertFalse(media().isPlaying());
    }

    @Test
    public void fullScreenZoomBoxDragRestoreAndOrientation() {
        page("netplay://playFullVideo?q=" + q("small"));
        // band is the 16:9 height at full width, and full screen centres it. For example, screenW
        // 320 and screenH 470 give band 180 and a top margin of 235-90=145, using integer
        // division.
        int band = screenW * 9 / 16;
        assertEquals(screenH / 2 - band / 2, box().topMargin);
        assertEquals(screenW, box().width);

        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(Color.BLACK, ((ColorDrawable) player.getBackground()).getColor());
        rotate(Configuration.ORIENTATION_PORTRAIT);
        // back to the inline size saved when full screen began
        assertEquals(0, box().topMargin);
        assertEquals(screenW, box().width);

        page("netplay://playZoomVideo?q=" + q("small"));
        assertTrue(player.isZoomMode());
        // The zoom box is 40% of the width, with a gap of 5% of the width on its right. For
        // example, screenW 320 gives width 128 and left margin 320-16-128=176.
        int zoomW = (int) (screenW * 0.4);
        assertEquals(zoomW, box().width);
        assertEquals(screenW - (int) (screenW * 0.05) - zoomW, box().leftMargin);

        // a tap on the zoom box brings the video back inline
        tapVideo();
        assertFalse(player.isZoomMode());
        assertEquals(screenW, box().width);
        assertTrue(media().isPlaying());
    }

    @Test
    public void aVideoSentBeforeThePlayerHasASizeIsIgnored() {
        // This player was never laid out, so it has no size. The raw JSON goes straight to
        // setPlayerVideo, and the video must stay hidden.
        PlayerLayout early = new PlayerLayout(activity);
        early.setPlayerVideo(Uri.decode(q("small")));
        assertTrue(((PlayerView) ReflectionHelpers.getField(early, "controlView")).isHidden());
    }

    @Test
    public void stopVideoShowsTheBarAndCloseVideoStopsInPortrait() {
        page("netplay://playVideo?q=" + q("small"));
        // stopVideo leaves the control bar shown over the stopped video.
        page("netplay://stopVideo");
        assertTrue(video().isControlShown());

        // closeVideo requests portrait, hides the video, returns the media player to IDLE and
        // loads the exact script that shows the page's on-air element again.
        page("netplay://closeVideo");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(video().isHidden());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(media()).getState());
        assertEquals("javascript:mainOnairShow();", lastPageUrl());
    }
}

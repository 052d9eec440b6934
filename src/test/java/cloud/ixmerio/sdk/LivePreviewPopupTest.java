/*
 * Drives the SDK's two preview surfaces under Robolectric against IxmeRioStandInServer: the popup
 * opened by IxmeRio.showPreviewPopup and an IxmeRioSwipePreview set as an activity's content. Each
 * test first registers a live campaign whose previewLiveUrl points back at the server. It then
 * polls the server's recorded GETs and POSTs to confirm that the preview stream was requested and
 * that PREVIEW_SHOW or PREVIEW_DISMISS events carried the campaign id. Every wait sleeps the test
 * thread and idles the main looper, so background requests and the callbacks they post can both
 * make progress.
 */
package cloud.ixmerio.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The floating preview as the app shows it: the live lookup feeds its stream, and its close button ends it. */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewPopupTest {
    /**
     * Access key used by both tests; serverWithCampaign registers campaign JSON under a path that
     * starts with this key.
     */
    static final String AK = "ak-preview";

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // A zero step runs only the main-looper tasks already due and never advances its clock.
        await(done, 0);
    }

    /** Waits for the stand-in while the main looper runs, its clock moving on by step ms each round. */
    private static void await(java.util.function.BooleanSupplier done, int step) throws InterruptedException {
        // Gives up after at most 200 rounds of 25 ms, about five seconds of real time, and stops
        // as soon as done is true; with step 20 the looper clock moves at most 4 seconds over
        // those rounds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // The sleep lets other threads do their work, and idling runs whatever they posted to
            // the main looper, plus delayed tasks the clock step brings due.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
        }
        // Checked once more after the loop, so running out of rounds fails with "timed out"
        // instead of letting the test go on.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The SDK started on the stand-in, which holds campaign ck-&lt;id&gt; with its preview stream. */
    private static IxmeRioStandInServer serverWithCampaign(int id) throws Exception {
        IxmeRioStandInServer server = LivePlayerActivityTest.sdkOnStandIn(AK);
        String base = server.baseUrl();
        // Both the campaign key and the JSON come from id: for 77 the path is
        // /ak-preview/live/ck-77.json and the stream is <base>/streams/preview-77.m3u8, which is
        // the path the tests later look for among GETs.
        server.put("config.service.example", "/" + AK + "/live/ck-" + id + ".json", "{\"campaignId\":" + id + ",\"activityType\":\"LIVE\","
                + "\"previewLiveUrl\":\"" + base + "/streams/preview-" + id + ".m3u8\",\"videoAspectRatio\":\"9:16\"}");
        return server;
    }

    @Test
    public void previewPlaysTheCampaignsPreviewStreamAndItsCloseButtonEndsIt() throws Exception {
        IxmeRioStandInServer server = serverWithCampaign(77);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // The key must match the one serverWithCampaign registered, or the lookup finds no
        // campaign.
        IxmeRioPreviewData data = new IxmeRioPreviewData("ck-77");
        data.setUseCloseButton(true);
        IxmeRio.showPreviewPopup(activity, data);
        // Idling first lets the show request posted to the main looper run before
        // isShowingPreviewPopup is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(IxmeRio.isShowingPreviewPopup());
        // startsWith still matches if the player adds a query string after the playlist path.
        await(() -> server.gets().stream().anyMatch(p -> p.startsWith("/streams/preview-77.m3u8")));
        // The event must carry campaignId 77 as read from the campaign JSON.
        await(() -> server.posts().stream().anyMatch(p -> p.body.contains("PREVIEW_SHOW") && p.body.contains("\"campaignId\":77")));

        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View close = popup.findViewById(sk.com.talsavia.R.id.viewPreviewIxmerioCloseButton);
        // With the close button enabled, the test expects it to stay hidden until playback
        // renders.
        assertFalse(close.isShown());
        // the player reports its first frame as ExoPlayer does: the close button shows with it
        java.lang.reflect.Field frames = cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer.class.getDeclaredField("playerListener");
        frames.setAccessible(true);
        ((com.google.android.exoplayer2.Player.Listener) frames.get(popup.findViewById(sk.com.talsavia.R.id.viewPreviewIxmerioPlayerView))).onRenderedFirstFrame();
        assertTrue(close.isShown());
        close.performClick();
        // The click's dismissal is only processed after the main looper is idled.
        ShadowLooper.idleMainLooper();
        assertFalse(IxmeRio.isShowingPreviewPopup());
        await(() -> server.posts().stream().anyMatch(p -> p.body.contains("PREVIEW_DISMISS") && p.body.contains("\"campaignId\":77")));
    }

    @Test
    public void swipePreviewPlaysItsCampaignAndSwipingItAwayClosesIt() throws Exception {
        IxmeRioStandInServer server = serverWithCampaign(78);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IxmeRioSwipePreview swipe = new IxmeRioSwipePreview(activity);
        activity.setContentView(swipe);
        // Listener and lifecycle owner are set before start, so a close that fires during playback
        // is still recorded.
        java.util.List<IxmeRioPreview> closed = new java.util.ArrayList<>();
        swipe.setOnCloseListener(closed::add);
        swipe.setLifecycleObserver(activity);
        swipe.start(AK, "ck-78", null);
        // The 20 ms step moves the looper clock, so work the swipe view schedules with a delay can
        // come due.
        await(() -> server.gets().stream().anyMatch(p -> p.startsWith("/streams/preview-78.m3u8")), 20);
        await(() -> server.posts().stream().anyMatch(p -> p.body.contains("PREVIEW_SHOW") && p.body.contains("\"campaignId\":78")));
        IxmeRioPreview preview = swipe.getPreview();
        ((androidx.viewpager2.widget.ViewPager2) swipe.findViewById(sk.com.talsavia.R.id.viewPreviewSwipePreviewPager)).setCurrentItem(0, false);
        // The closed preview must be the same object getPreview returned before the swipe.
        await(() -> closed.contains(preview), 20);
        assertTrue(swipe.getVisibility() == View.GONE);
    }
}

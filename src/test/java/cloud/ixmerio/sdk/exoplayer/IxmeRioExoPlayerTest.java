/*
 * Checks that IxmeRioExoPlayer reports an HTTP status through its event listener when it plays a
 * URL that the shared server has no entry for, which is expected to give 404.
 */
package cloud.ixmerio.sdk.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cloud.ixmerio.sdk.IxmeRioStandInServer;

/** Stream playback: a stream the host does not have is reported with its HTTP status. */
@RunWith(RobolectricTestRunner.class)
public class IxmeRioExoPlayerTest {
    @Test
    public void missingStreamReportsTheHttpStatus() throws Exception {
        IxmeRioStandInServer server = IxmeRioStandInServer.shared();
        IxmeRioExoPlayer player = new IxmeRioExoPlayer(RuntimeEnvironment.getApplication());
        List<Integer> codes = new ArrayList<>();
        player.initializePlayer(false, false, 2000, 25000, 12000, 0.55f, 0.375f, 2000, 6000, 2000, 1000);
        // The listener is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
        player.setIxmeRioExoEventListener(code -> { codes.add(code); return kotlin.Unit.INSTANCE; });
        player.prepareVideo(server.baseUrl() + "/streams/missing.m3u8");
        player.playVideo();
        // Polls for up to 200 rounds of 25 ms and idles the main looper each time, stopping at the
        // first reported code.
        for (int i = 0; i < 200 && codes.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(player.isInitPlayer());
        // Only the first reported code is compared; if nothing arrived, the empty sublist fails
        // the assertion as [] instead of throwing an index error.
        assertEquals(List.of(404), codes.subList(0, Math.min(1, codes.size())));
        player.releasePlayer();
    }
}

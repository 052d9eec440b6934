/*
 * Plays a fixed list of ids, s1 and s2, in the ids detail activity, and supplies later pages
 * through an IxmeRioShortformMoreSuspendListener. That listener takes pages one by one from a
 * queue and logs each call. The server holds s1 to s3 with no collection. The first request is
 * expected to name s1 and s2, and a scroll near the end is expected to append s3.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.shorts.server.ShortformApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Job 3: the detail player for the host's ids, with the host handing over further pages. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformIdsPlayerTest {
    private lateinit var server: ShortformApiServer

    @Before
    fun setUp() {
        server = ShortsStandIn.start()
        listOf("s1", "s2", "s3").forEach { server.addShorts(it, null, listOf("shoes"), it) }
    }

    @After
    fun tearDown() = ShortsStandIn.stop(server)

    /**
     * Each ask appends to asked and pops the next page, or gives null once the queue is empty.
     */
    private fun startWith(pages: ArrayDeque<IxmeRioShortformIdsData?>, asked: MutableList<Int>) =
        DetailPlayerScreen.start(IxmeRioShortformDetailTypeForIdsActivity::class.java) {
            IxmeRioShortform.play(it, IxmeRioShortformIdsData(listOf("s1", "s2"), "s1"),
                IxmeRioShortformMoreSuspendListener { asked += 1; pages.removeFirstOrNull() })
        }.also { screen ->
            ShortsStandIn.idleUntil { screen.recyclerView.adapter?.itemCount == 2 }
            screen.layout()
        }

    // The feed asks for more when a scroll settles near its end.
    private fun nearTheEnd(screen: DetailPlayerScreen<*>) {
        ShadowLooper.idleMainLooper()
        screen.layout()
        // Starting a one-pixel scroll and stopping it at once produces a settled scroll without
        // really moving the feed.
        screen.recyclerView.smoothScrollBy(0, 1)
        screen.recyclerView.stopScroll()
    }

    @Test
    fun hostPagesAreAppended() {
        val asked = mutableListOf<Int>()
        val screen = startWith(ArrayDeque(listOf(IxmeRioShortformIdsData(listOf("s3"), hasMore = true))), asked)
        // The ids go into the request path comma-joined and URL-encoded, so s1,s2 appears as
        // s1%2Cs2.
        assertTrue(server.received().any { it.path.contains("/shortform/ids") && it.path.contains("s1%2Cs2") })

        nearTheEnd(screen)
        ShortsStandIn.idleUntil { screen.recyclerView.adapter?.itemCount == 3 }
        // One page was handed over, so the listener should have been asked exactly once.
        assertEquals(1, asked.size)
    }
}

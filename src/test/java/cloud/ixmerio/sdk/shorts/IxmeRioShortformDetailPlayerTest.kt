package cloud.ixmerio.sdk.shorts

import android.net.Uri
import cloud.ixmerio.sdk.shorts.server.ShortformApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: the full-screen detail player loads a collection and shows each short's page. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformDetailPlayerTest {
    private lateinit var server: ShortformApiServer

    @Before
    fun setUp() {
        server = ShortsStandIn.start()
        server.addShorts("s1", "c1", listOf("shoes"), "First")
        server.addShorts("s2", "c1", listOf("shoes"), "Second")
    }

    @After
    fun tearDown() = ShortsStandIn.stop(server)

    @Test
    fun playOpensTheCollectionWithAPagePerShort() {
        val screen = DetailPlayerScreen.start(IxmeRioShortformDetailTypeNormalActivity::class.java) {
            IxmeRioShortform.play(it, IxmeRioShortformCollectionData(shortsCollectionId = "c1", shortsId = "s2"))
        }
        ShortsStandIn.idleUntil { screen.recyclerView.adapter?.itemCount == 2 }
        screen.layout()

        val url = Uri.parse(screen.pageUrl(0))
        assertEquals(server.baseUrl() + "/detail.html", url.scheme + "://" + url.authority + url.path)
        val payload = JSONObject(url.getQueryParameter("payload")!!)
        assertEquals(ShortsStandIn.ACCESS_KEY, payload.getString("ak"))
        assertEquals("s2", payload.getString("startId"))

        // The screen reports itself once the first page is in: event type VIEW, category DETAIL.
        ShortsStandIn.idleUntil { server.traces().any { it["eventName"].asString == "DETAIL_ON_PLAYER_SHOW" } }
        val trace = server.traces().first { it["eventName"].asString == "DETAIL_ON_PLAYER_SHOW" }
        assertEquals("VIEW", trace["eventType"].asString)
        assertEquals("DETAIL", trace["eventCategory"].asString)
        assertTrue(trace["srn"].asString.endsWith("s2"))
    }
}

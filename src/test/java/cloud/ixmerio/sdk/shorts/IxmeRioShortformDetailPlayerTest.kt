package cloud.ixmerio.sdk.shorts

import android.net.Uri
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import sk.com.talsavia.R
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

    @Test
    fun aYoutubeCardPlaysInTheYoutubePageAndReportsItsDuration() {
        val card = server.addShorts("y1", "c2", listOf("tv"), "Clip")["cards"].asJsonArray[0].asJsonObject
        card.addProperty("playerType", "YOUTUBE")
        card.addProperty("externalVideoId", "yt-42")
        val screen = DetailPlayerScreen.start(IxmeRioShortformDetailTypeNormalActivity::class.java) {
            IxmeRioShortform.play(it, IxmeRioShortformCollectionData(shortsCollectionId = "c2"))
        }
        ShortsStandIn.idleUntil { screen.recyclerView.adapter?.itemCount == 1 }
        screen.layout()

        val player = screen.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<IxmeRioShortformYoutubeView>(R.id.holderShortsDetailVideoIxmeRioYoutube)
        val page = shadowOf(player.findViewById<WebView>(R.id.viewShortsYoutubeWebView))
        val url = Uri.parse(page.lastLoadedUrl)
        assertEquals(server.baseUrl() + "/youtube.html", url.scheme + "://" + url.authority + url.path)
        assertEquals("yt-42", JSONObject(url.getQueryParameter("payload")!!).getString("youtubeId"))

        // once the YouTube page reports ready it is told to play; the duration it reports reaches the detail page
        val bridge = page.getJavascriptInterface("IxmeRioBridgeInterface") as IxmeRioShortformYoutubeView.BridgeInterface
        bridge.onReceiveIxmerioShortsEvent("""{"name":"SDK_YOUTUBE_PLAYER_SUPPORT"}""", """{"name":"SDK_YTP_ON_PLAYER_READY"}""")
        ShortsStandIn.idleUntil { player.isInit() }
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains("'SDK_YTP_PLAY_VIDEO', {\"srn\":\"srn:shorts:y1\",\"youtubeId\":\"yt-42\"}"))
        bridge.onReceiveIxmerioShortsEvent("""{"name":"SDK_YOUTUBE_PLAYER_SUPPORT"}""", """{"name":"SDK_YTP_GET_DURATION","values":{"duration":61.5}}""")
        ShortsStandIn.idleUntil { shadowOf(screen.pageView(0).findViewById<WebView>(R.id.viewShortsIxmeRioWebView)).lastEvaluatedJavascript?.contains("ON_VIDEO_DURATION_CHANGED") == true }
    }

    @Test
    fun hostPageIsToldWhenThePlayerShowsAndCloses() {
        // a player opened earlier (e.g. in the other window) is still showing its pages
        val earlier = DetailPlayerScreen.start(IxmeRioShortformDetailTypeNormalActivity::class.java) {
            IxmeRioShortform.play(it, IxmeRioShortformCollectionData(shortsCollectionId = "c1"))
        }
        ShortsStandIn.idleUntil { earlier.recyclerView.adapter?.itemCount == 2 }
        earlier.layout()

        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val page = WebView(host.get())
        host.get().setContentView(page)
        IxmeRioShortform.connectBridgeInterface(host.get(), page)
        fun pageJs() = shadowOf(page).lastEvaluatedJavascript ?: ""
        var shown = false
        IxmeRioShortform.setHandler(object : IxmeRioShortformHandler() {
            override fun onEvent(context: android.content.Context, eventId: String, messageInNative: String?) {
                if (eventId == "DETAIL_ON_PLAYER_SHOW") shown = true
            }
        })
        try {
            IxmeRioShortform.play(host.get(), IxmeRioShortformCollectionData(shortsCollectionId = "c1"))
            val player = DetailPlayerScreen(Robolectric.buildActivity(IxmeRioShortformDetailTypeNormalActivity::class.java,
                shadowOf(host.get()).nextStartedActivity).setup())
            ShortsStandIn.idleUntil { player.recyclerView.adapter?.itemCount == 2 }
            player.layout()
            ShortsStandIn.idleUntil { shown }
            ShadowLooper.idleMainLooper()
            assertTrue(pageJs(), pageJs().contains("'ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN', {\"srn\":\"srn:shorts:s1\",\"isShown\":true}"))

            player.controller.pause().stop().destroy()
            ShadowLooper.idleMainLooper()
            assertTrue(pageJs(), pageJs().contains("\"isShown\":false"))
        } finally {
            IxmeRioShortform.setHandler(IxmeRioShortformHandler())
            host.pause().stop().destroy()
            earlier.controller.pause().stop().destroy()
        }
    }
}

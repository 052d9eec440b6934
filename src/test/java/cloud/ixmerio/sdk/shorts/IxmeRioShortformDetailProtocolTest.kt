/*
 * Opens the detail player on a one-short collection in setUp, then feeds messages into the first
 * page's bridgeInterface as if the detail page sent them. The tests check that
 * SHOW_COMMENT_NATIVE_INPUT shows an IxmeRioCommentInputDialog. They also check that product,
 * banner and share messages reach the listeners and overrides of a handler set through
 * IxmeRioShortform.setHandler. tearDown puts back a plain handler before stopping the server,
 * since the handler outlives each test.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.chat.IxmeRioCommentInputDialog
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.sdk.shorts.server.ShortformApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Job 7: the detail page's messages open the native comment input and reach the host's listeners. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformDetailProtocolTest {
    private lateinit var server: ShortformApiServer
    private lateinit var screen: DetailPlayerScreen<IxmeRioShortformDetailTypeNormalActivity>

    @Before
    fun setUp() {
        server = ShortsStandIn.start()
        server.addShorts("s1", "c1", listOf("shoes"), "First")
        // setUp must wait for the single page and lay the screen out before any test calls
        // pageView(0), which needs a bound holder.
        screen = DetailPlayerScreen.start(IxmeRioShortformDetailTypeNormalActivity::class.java) {
            IxmeRioShortform.play(it, IxmeRioShortformCollectionData(shortsCollectionId = "c1"))
        }
        ShortsStandIn.idleUntil { screen.recyclerView.adapter?.itemCount == 1 }
        screen.layout()
    }

    @After
    fun tearDown() {
        IxmeRioShortform.setHandler(IxmeRioShortformHandler())
        ShortsStandIn.stop(server)
    }

    /**
     * Wraps name in a message whose metadata type is INTERNAL_MESSAGE, passes data through as
     * given, and drains the main looper so the handling has run before the caller asserts.
     */
    private fun pageSends(name: String, data: String?) {
        screen.pageView(0).bridgeInterface.onReceiveIxmerioShortsEvent(
            """{"name":"$name","metadata":{"type":"INTERNAL_MESSAGE"}}""", data
        )
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pageOpensTheNativeCommentInput() {
        pageSends("SHOW_COMMENT_NATIVE_INPUT", null)
        // The latest dialog the test environment recorded, which should be the comment input just
        // opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is IxmeRioCommentInputDialog)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun productTapReachesTheHostsListener() {
        val taps = mutableListOf<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>>()
        IxmeRioShortform.setHandler(IxmeRioShortformHandler().apply {
            onClickProductListener = IxmeRioShortformHandler.OnClickProductListener { id, product -> taps += id to product }
        })
        // The shorts part gives the identifier handed to the listener (s1) and the product part
        // gives the product data (p1).
        pageSends(
            "ON_CLICK_PRODUCT_ITEM",
            """{"shorts":{"shortsId":"s1","srn":"srn:shorts:s1"},"product":{"productId":"p1","name":"Shoe","showPrice":true}}"""
        )
        assertEquals(1, taps.size)
        assertEquals("s1", taps[0].first.shortsId)
        assertEquals("p1", taps[0].second.productId)
    }

    @Test
    fun bannerAndShareTapsReachTheHost() {
        val banners = mutableListOf<Pair<String?, String>>()
        val shares = mutableListOf<IxmeRioShortformShareData>()
        IxmeRioShortform.setHandler(object : IxmeRioShortformHandler() {
            override fun onShare(activity: android.app.Activity, data: IxmeRioShortformShareData) { shares += data }
        }.apply { onClickBannerListener = IxmeRioShortformHandler.OnClickBannerListener { id, scheme -> banners += id.shortsId to scheme } })

        // The scheme string is expected to reach the banner listener unchanged, paired with the
        // shorts id.
        pageSends("ON_CLICK_PRODUCT_BANNER", """{"shorts":{"shortsId":"s1","srn":"srn:shorts:s1"},"scheme":"shop://event/7"}""")
        assertEquals(listOf("s1" to "shop://event/7"), banners)

        // The expected share data is built from shortsId, srn, shortsDetail.title and the first
        // card's screenshotUrl, with null as the fourth value.
        pageSends(
            "ON_CLICK_SHARE_BUTTON",
            """{"shorts":{"shortsId":"s1","srn":"srn:shorts:s1","shortsDetail":{"title":"First"},""" +
                """"cards":[{"playerType":"NORMAL","screenshotUrl":"http://127.0.0.1/s1.jpg"}]}}"""
        )
        assertEquals(IxmeRioShortformShareData("s1", "srn:shorts:s1", "First", null, "http://127.0.0.1/s1.jpg"), shares.single())
    }
}

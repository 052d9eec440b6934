/*
 * Drives the JavaScript bridge that IxmeRioShortform.connectBridgeInterface puts on a host's own
 * WebView. Each test calls the object registered as IxmeRioBridgeInterface directly, as the page
 * would, then drains the main looper before asserting. Every host is built through hostPage, which
 * records its controller so tearDown can end it. Three paths are checked: a login change updating
 * IxmeRioCommon, a version request answered with evaluated JavaScript plus a detail-open message
 * starting the normal detail activity, and a message without metadata going to the handler's
 * onEvent.
 */
package cloud.ixmerio.sdk.shorts

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Job 6: the bridge on the host's own page takes the page's login change. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformBridgeTest {
    /**
     * Controllers of each host built by hostPage, kept so tearDown can pause, stop and destroy
     * every one after the test.
     */
    private val hosts = mutableListOf<ActivityController<AppCompatActivity>>()

    /** A host activity showing its own page, connected to the SDK; it ends after the test. */
    private fun hostPage(): Pair<AppCompatActivity, WebView> {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        hosts += controller
        val webView = WebView(controller.get())
        controller.get().setContentView(webView)
        // Registers the bridge object under the name IxmeRioBridgeInterface, which the tests then
        // fetch back through the WebView's shadow.
        IxmeRioShortform.connectBridgeInterface(controller.get(), webView)
        return controller.get() to webView
    }

    @After
    fun tearDown() = hosts.forEach { it.pause().stop().destroy() }

    @Test
    fun pageLoginChangeReachesTheSdk() {
        // Starts from known values so the asserts can tell a replaced value ("old-jwt" becoming
        // "new-jwt") from one left alone (utmSource staying "old").
        IxmeRioCommon.setAuth(IxmeRioCommonAuth(accessKey = "ak", userJWT = "old-jwt", utmSource = "old"))
        val (_, webView) = hostPage()
        val bridge = shadowOf(webView).getJavascriptInterface("IxmeRioBridgeInterface") as IxmeRioShortformBridgeInterface

        bridge.onReceiveIxmerioShortsEvent(
            """{"name":"ON_CHANGED_USER_AUTH_WEB","metadata":{"type":"ACTION_CONTROL"}}""",
            """{"userJWT":"new-jwt","guestUid":null,"utmSource":"","utmMedium":"mail","utmCampaign":null,"utmContent":null}"""
        )
        // Runs whatever the bridge queued on the main looper, so IxmeRioCommon is read only after
        // the message has been handled.
        ShadowLooper.idleMainLooper()

        assertEquals("new-jwt", IxmeRioCommon.authToken)
        assertEquals("mail", IxmeRioCommon.utmMedium)
        // Empty or missing values leave the SDK's own value.
        assertEquals("old", IxmeRioCommon.utmSource)
    }

    @Test
    fun hostPageGetsTheClientVersionAndOpensTheDetailPlayer() {
        val (activity, webView) = hostPage()
        val bridge = shadowOf(webView).getJavascriptInterface("IxmeRioBridgeInterface") as IxmeRioShortformBridgeInterface

        // A REQUEST_CLIENT_VERSION message with no data is expected to be answered on the same
        // WebView by JavaScript naming SEND_CLIENT_VERSION and carrying 1.5.9.
        bridge.onReceiveIxmerioShortsEvent("""{"name":"REQUEST_CLIENT_VERSION","metadata":{"type":"INTERNAL_MESSAGE"}}""", null)
        ShadowLooper.idleMainLooper()
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js, js.contains("'SEND_CLIENT_VERSION'") && js.contains("1.5.9"))

        // The shorts id and collection id in the data must come out in the started activity's
        // extra_landing_data parcel as s2 and c1.
        bridge.onReceiveIxmerioShortsEvent(
            """{"name":"PLAY_SHORTFORM_DETAIL","metadata":{"type":"INTERNAL_MESSAGE"}}""",
            """{"shorts":{"shortsId":"s2"},"collectionQuery":{"shortsCollectionId":"c1"}}"""
        )
        ShadowLooper.idleMainLooper()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(IxmeRioShortformDetailTypeNormalActivity::class.java.name, started.component!!.className)
        val landing = started.getParcelableExtra<IxmeRioShortformRequiredLandingData>("extra_landing_data")!!
        assertEquals("s2", landing.shortsId)
        assertEquals("c1", landing.shortsCollectionId)
    }

    @Test
    fun messageWithoutMetadataIsHandledAsAnEvent() {
        var events = 0
        // Counts onEvent calls; the handler is process-wide, so a plain IxmeRioShortformHandler is
        // put back at the end of the test.
        IxmeRioShortform.setHandler(object : IxmeRioShortformHandler() {
            override fun onEvent(context: android.content.Context, eventId: String, messageInNative: String?) { events++ }
        })
        val (_, webView) = hostPage()
        val bridge = shadowOf(webView).getJavascriptInterface("IxmeRioBridgeInterface") as IxmeRioShortformBridgeInterface
        // With no metadata object the message has no type, and it is expected to reach onEvent
        // exactly once.
        bridge.onReceiveIxmerioShortsEvent("""{"name":"SOMETHING_ELSE"}""", null)
        ShadowLooper.idleMainLooper()
        assertEquals(1, events)
        IxmeRioShortform.setHandler(IxmeRioShortformHandler())
    }
}

/*
 * Shows the floating preview through IxmeRioShortform.showPreview with the tag shoes and waits
 * until isShowingPreview is true. It then works with the latest popup window recorded for the
 * application. The first test taps the popup's content with a down event and an up event and
 * checks the detail intent that follows. The second clicks the close button and checks the
 * PREVIEW_CLICK_CLOSE trace. The preview is process-wide, so tearDown hides it before the server
 * stops.
 */
package cloud.ixmerio.sdk.shorts

import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import cloud.ixmerio.sdk.shorts.server.ShortformApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 5: the floating preview shows related shorts and opens the detail player on tap. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformPreviewTest {
    private lateinit var server: ShortformApiServer

    @Before
    fun setUp() {
        server = ShortsStandIn.start()
        // Neither short has a collection; the preview finds them through the related query by tag.
        server.addShorts("s1", null, listOf("shoes"), "Shoe")
        server.addShorts("s2", null, listOf("bags"), "Bag")
    }

    @After
    fun tearDown() {
        IxmeRioShortform.hidePreview()
        ShortsStandIn.stop(server)
    }

    @Test
    fun previewShowsRelatedShortsAndTapOpensThePlayer() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        IxmeRioShortform.showPreview(activity, IxmeRioShortformPreviewData(_tags = listOf("shoes")))
        ShortsStandIn.idleUntil { IxmeRioShortform.isShowingPreview() }
        // The tag passed to showPreview must appear in the body of the related request.
        assertTrue(server.received().any { it.path.endsWith("/shortform/related") && it.body.contains("shoes") })

        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, make a tap that goes through the
        // content view's touch handling rather than performClick.
        popup.contentView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        popup.contentView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // Waits with peek, which leaves the intent in place for the read below.
        ShortsStandIn.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(IxmeRioShortformDetailTypeNormalActivity::class.java.name, started.component!!.className)
        assertEquals("s1", started.getParcelableExtra<IxmeRioShortformRequiredLandingData>("extra_landing_data")?.shortsId)
        // The intent is expected to carry extra_is_enter_preview set to true, with s1 as the
        // landing short.
        assertTrue(started.getBooleanExtra("extra_is_enter_preview", false))

        IxmeRioShortform.hidePreview()
        ShortsStandIn.idleUntil { !IxmeRioShortform.isShowingPreview() }
        assertFalse(IxmeRioShortform.isShowingPreview())
    }

    @Test
    fun closeButtonHidesThePreviewAndReportsIt() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        IxmeRioShortform.showPreview(activity, IxmeRioShortformPreviewData(_tags = listOf("shoes")))
        ShortsStandIn.idleUntil { IxmeRioShortform.isShowingPreview() }

        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<android.view.View>(sk.com.talsavia.R.id.viewShortsCloseButton).performClick()
        // The close click must both hide the preview and send a trace with event type UI and
        // category PREVIEW.
        ShortsStandIn.idleUntil { !IxmeRioShortform.isShowingPreview() }
        ShortsStandIn.idleUntil { server.traces().any { it["eventName"].asString == "PREVIEW_CLICK_CLOSE" } }
        val trace = server.traces().first { it["eventName"].asString == "PREVIEW_CLICK_CLOSE" }
        assertEquals("UI", trace["eventType"].asString)
        assertEquals("PREVIEW", trace["eventCategory"].asString)
    }
}

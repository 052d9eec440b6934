/*
 * Places the list views in a plain host activity, sets shortsCollectionId and calls submit, then
 * waits for count to reach the two shorts of c1. The card grid test lays its RecyclerView out by
 * hand at 1080 by 1920 so position 0 has a holder. It then taps the card and reads the intent that
 * the tap starts. The second test shows the horizontal and vertical views in turn and checks the
 * COLLECTION_SHOW traces they send.
 */
package cloud.ixmerio.sdk.shorts

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.shorts.server.ShortformApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.com.talsavia.R

/** Job 4: a list view in a host layout loads its collection and opens the detail player on tap. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformListViewTest {
    private lateinit var server: ShortformApiServer

    @Before
    fun setUp() {
        server = ShortsStandIn.start()
        server.addShorts("s1", "c1", listOf("shoes"), "First")
        server.addShorts("s2", "c1", listOf("bags"), "Second")
    }

    @After
    fun tearDown() = ShortsStandIn.stop(server)

    @Test
    fun cardGridShowsTheCollectionAndOpensTheTappedShort() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val activity = controller.get()
        val view = IxmeRioShortformCardTypeView(activity)
        // A fixed 1080 by 1920 size gives the view room for its items.
        activity.setContentView(view, ViewGroup.LayoutParams(1080, 1920))
        view.shortsCollectionId = "c1"
        view.submit()
        ShortsStandIn.idleUntil { view.count == 2 }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the inner RecyclerView creates its holders; without this,
        // findViewHolderForAdapterPosition(0) returns null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 1080, 1920)
        val holder = recyclerView.findViewHolderForAdapterPosition(0)!!
        // A tap on the card's video parent is expected to start the normal detail activity for s1
        // within c1.
        holder.itemView.findViewById<View>(R.id.holderShortsCard1VideoParent).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(IxmeRioShortformDetailTypeNormalActivity::class.java.name, started.component!!.className)
        val landing = started.getParcelableExtra<IxmeRioShortformRequiredLandingData>("extra_landing_data")
        assertEquals("s1", landing?.shortsId)
        assertEquals("c1", landing?.shortsCollectionId)
    }

    @Test
    fun carouselAndTwoColumnViewsShowTheCollectionAndReportIt() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        for (view in listOf(IxmeRioShortformHorizontalTypeView(activity), IxmeRioShortformVerticalTypeView(activity))) {
            // The second setContentView replaces the first view, which has already reached a count
            // of 2 by then.
            activity.setContentView(view, ViewGroup.LayoutParams(1080, 1920))
            view.shortsCollectionId = "c1"
            view.submit()
            ShortsStandIn.idleUntil { view.count == 2 }
        }

        fun shown() = server.traces().filter { it["eventName"].asString == "COLLECTION_SHOW" }
        ShortsStandIn.idleUntil { shown().size >= 2 }
        // The first entry of values names the view type, so the two traces give HORIZONTAL and
        // VERTICAL in either order.
        assertEquals(setOf("HORIZONTAL", "VERTICAL"), shown().map { it["values"].asJsonArray[0].asString }.toSet())
        for (trace in shown()) {
            assertTrue(trace["createdAt"].asLong > 0)
            assertEquals("SDK", trace["env"].asString)
            // Another entry in values holds the shown ids as a JSON array string, ["s1","s2"].
            assertTrue(trace["values"].asJsonArray.any { it.asString == """["s1","s2"]""" })
        }
    }
}

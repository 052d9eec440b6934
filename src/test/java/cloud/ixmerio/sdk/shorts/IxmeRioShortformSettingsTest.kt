/*
 * Sets a red status bar and a hidden share button through global IxmeRioShortform settings before
 * the detail player starts. It then checks the window colour and the ui object in the first page's
 * payload. close() is then expected to finish the running screen. tearDown puts the default
 * settings back so later tests see them unchanged.
 */
package cloud.ixmerio.sdk.shorts

import android.graphics.Color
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

/** Job 8: global settings shape every detail screen, and close() ends them. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformSettingsTest {
    private lateinit var server: ShortformApiServer

    @Before
    fun setUp() {
        server = ShortsStandIn.start()
        server.addShorts("s1", "c1", listOf("shoes"), "First")
    }

    @After
    fun tearDown() {
        IxmeRioShortform.setVisibleDetailTypeViews(IxmeRioShortformVisibleDetailTypeData())
        IxmeRioShortform.setSystemBarColor(IxmeRioShortformSystemBarColorData())
        ShortsStandIn.stop(server)
    }

    @Test
    fun settingsApplyToTheDetailScreenAndCloseEndsIt() {
        // Both settings are made before start so the screen is created with them.
        IxmeRioShortform.setSystemBarColor(IxmeRioShortformSystemBarColorData(statusBarColor = Color.RED))
        IxmeRioShortform.setVisibleDetailTypeViews(IxmeRioShortformVisibleDetailTypeData(isShareButtonVisible = false))
        val screen = DetailPlayerScreen.start(IxmeRioShortformDetailTypeNormalActivity::class.java) {
            IxmeRioShortform.play(it, IxmeRioShortformCollectionData(shortsCollectionId = "c1"))
        }
        ShortsStandIn.idleUntil { screen.recyclerView.adapter?.itemCount == 1 }
        screen.layout()

        assertEquals(Color.RED, screen.activity.window.statusBarColor)
        val ui = JSONObject(Uri.parse(screen.pageUrl(0)).getQueryParameter("payload")!!).getJSONObject("ui")
        // Only the share button was turned off; backButton is expected to stay true.
        assertEquals(false, ui.getBoolean("shareButton"))
        assertEquals(true, ui.getBoolean("backButton"))

        IxmeRioShortform.close()
        // close() takes no activity, so the test waits until the screen's own activity is
        // finishing.
        ShortsStandIn.idleUntil { screen.activity.isFinishing }
        assertTrue(screen.activity.isFinishing)
    }
}

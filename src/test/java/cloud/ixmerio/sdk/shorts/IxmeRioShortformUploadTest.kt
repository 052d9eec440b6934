package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioClip
import cloud.ixmerio.sdk.network.request.IxmeRioShortFormData
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.shorts.server.ShortformApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: upload a video as a new short, and the video-edit filter list. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformUploadTest {
    /**
     * TemporaryFolder gives each test a fresh directory that is deleted afterwards, so two tests
     * can both create "cover.jpg" and "clip.mp4" without clashing.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: ShortformApiServer

    @Before
    fun setUp() {
        // Besides starting the server, start reroutes the SDK's config host to it, signs in with
        // ACCESS_KEY and clears the cached host and shorts config, so config is fetched again from
        // this server.
        server = ShortsStandIn.start()
    }

    @After
    fun tearDown() = ShortsStandIn.stop(server)

    @Test
    fun uploadedVideoBecomesANewShort() = runBlocking {
        val image = folder.newFile("cover.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Byte i holds i.toByte(), giving 0..127 then -128..-1, repeated 16 times over 4096 bytes,
        // so a truncated or altered copy fails the array comparison below.
        val video = folder.newFile("clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val progress = mutableListOf<Int>()
        val uploader = IxmeRioUploaderServiceImpl(object : IxmeRioUploaderServiceImpl.Listener {
            override fun onProgress(percentage: Int) { progress += percentage }
        })

        // Both session values are unwrapped with !!, so a session that lacks either one fails the
        // test with a NullPointerException.
        val session = uploader.checkForUploadAvailability()
        val uploaded = uploader.upload(session.uploadApiEndpoint!!, session.sessionSecret!!, image.path, video.path)
        assertArrayEquals(video.readBytes(), server.upload(uploaded.videoId!!))
        // This only requires at least one progress callback. It checks neither the values nor
        // their order.
        assertTrue(progress.isNotEmpty())

        // The request nests the detail (title, description, tags) and one card that refers to the
        // video uploaded above by its id.
        val created = uploader.createShortForm(
            IxmeRioShortformUploadRequest(
                IxmeRioShortFormData(
                    "NORMAL",
                    IxmeRioShortformDetail("My clip", "made in the app", listOf("diy")),
                    listOf(IxmeRioShortformCard("VIDEO", "UPLOAD", uploaded.videoId!!, listOf(IxmeRioClip(0, "all", 5))))
                )
            )
        )
        // Reads the stored short back by the id the SDK returned and checks the title under
        // "shortsDetail".
        assertEquals("My clip", server.shorts(created.shortsId!!).getAsJsonObject("shortsDetail")["title"].asString)
    }

    @Test
    fun uploadWithAnUnknownSessionIsRefused() = runBlocking {
        // Both files are left empty, because the assertion only concerns the refused session.
        val image = folder.newFile("cover.jpg")
        val video = folder.newFile("clip.mp4")
        val uploader = IxmeRioUploaderServiceImpl(object : IxmeRioUploaderServiceImpl.Listener {
            override fun onProgress(percentage: Int) {}
        })
        val session = uploader.checkForUploadAvailability()
        // runCatching captures any exception from upload. Only the fact of failure is asserted,
        // not its type.
        val failure = runCatching { uploader.upload(session.uploadApiEndpoint!!, "not-a-session", image.path, video.path) }
        assertTrue(failure.isFailure)
    }

    @Test
    fun filterListComesFromTheServer() = runBlocking {
        server.addFilter("LUT", "Warm", "warm.cube")
        val filters = IxmeRioShortformServiceImpl().filters(ShortsStandIn.ACCESS_KEY)
        assertEquals(listOf("Warm"), filters.results!!.map { it.title })
    }
}

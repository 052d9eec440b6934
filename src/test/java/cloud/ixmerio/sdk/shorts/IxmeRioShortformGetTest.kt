/*
 * Calls IxmeRioShortform.get with a collection listener from a plain host activity and checks the
 * result against the requests the server records. fetch wraps both overloads, with and without
 * collection data. It waits until either onData or onError has fired and returns whichever came.
 * The server holds three shorts, two in c1 and one in c2, so a c1 query yields s1 and s2 while a
 * query with no data yields all three.
 */
package cloud.ixmerio.sdk.shorts

import androidx.appcompat.app.AppCompatActivity
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.shorts.server.ShortformApiServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 1: IxmeRioShortform.get fetches a collection without any UI. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformGetTest {
    private lateinit var server: ShortformApiServer

    @Before
    fun setUp() {
        server = ShortsStandIn.start()
        server.addShorts("s1", "c1", listOf("shoes"), "First")
        server.addShorts("s2", "c1", listOf("bags"), "Second")
        server.addShorts("s3", "c2", listOf("shoes"), "Other collection")
    }

    @After
    fun tearDown() = ShortsStandIn.stop(server)

    /**
     * Returns (result, null) or (null, error); a null data argument selects the overload that
     * takes no IxmeRioShortformCollectionData.
     */
    private fun fetch(data: IxmeRioShortformCollectionData?): Pair<IxmeRioShortformCollectionResponse?, Exception?> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var result: IxmeRioShortformCollectionResponse? = null
        var error: Exception? = null
        val listener = object : IxmeRioShortformCollectionListener {
            override fun onData(data: IxmeRioShortformCollectionResponse) { result = data }
            override fun onError(e: Exception) { error = e }
        }
        if (data == null) IxmeRioShortform.get(activity, listener) else IxmeRioShortform.get(activity, data, listener)
        // Waits until the listener has fired one way or the other.
        ShortsStandIn.idleUntil { result != null || error != null }
        return result to error
    }

    @Test
    fun getReturnsTheCollectionsShorts() {
        val (result, error) = fetch(IxmeRioShortformCollectionData(shortsCollectionId = "c1"))
        assertEquals(null, error)
        assertEquals(listOf("s1", "s2"), result!!.shortsList!!.map { it.shortsId })
        val body = server.received().last { it.path.endsWith("/shortform/collection") }.body
        // The body sent to the collection endpoint is expected to set webp to true.
        assertEquals(true, JsonParser.parseString(body).asJsonObject["webp"].asBoolean)
    }

    @Test
    fun getWithoutAnAccessKeyFailsWithoutAsking() {
        // Clears the access key; the request count is taken before fetch so the test can show that
        // nothing was sent.
        cloud.ixmerio.sdk.common.IxmeRioCommon.setAuth(cloud.ixmerio.sdk.common.IxmeRioCommonAuth(accessKey = null))
        val before = server.received().size
        val (result, error) = fetch(IxmeRioShortformCollectionData(shortsCollectionId = "c1"))
        assertEquals(null, result)
        assertEquals(cloud.ixmerio.sdk.common.IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY.code,
            (error as cloud.ixmerio.sdk.common.IxmeRioCommonError).code)
        // An unchanged count means get failed before making any request.
        assertEquals(before, server.received().size)
    }

    @Test
    fun getWithoutDataStillPostsARequestBody() {
        val (result, error) = fetch(null)
        assertEquals(null, error)
        assertEquals(listOf("s1", "s2", "s3"), result!!.shortsList!!.map { it.shortsId })
        // Even without collection data, the collection request is expected to carry a JSON object
        // body.
        assertTrue(server.received().any { it.path.endsWith("/shortform/collection") && it.body.startsWith("{") })
    }
}

package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonAuth
import cloud.ixmerio.sdk.exoplayer.utils.debugInterceptor
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.shorts.server.ShortformApiServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Test setup: starts the short-form stand-in on loopback, points the SDK's config host at it
 * through the SDK's debug interceptor setting, and signs the SDK in with the stand-in's key.
 */
internal object ShortsStandIn {
    const val ACCESS_KEY = "ak-shorts-test"

    fun start(): ShortformApiServer {
        val server = ShortformApiServer(ACCESS_KEY)
        val base = server.baseUrl().toHttpUrl()
        debugInterceptor = Interceptor { chain ->
            val request = chain.request()
            if (request.url.host == "config.ixmerio.cloud") {
                chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme("http").host(base.host).port(base.port).build()).build())
            } else {
                chain.proceed(request)
            }
        }
        IxmeRioCommon.setAuth(IxmeRioCommonAuth(accessKey = ACCESS_KEY))
        IxmeRioNetwork.hostConfig = null
        IxmeRioNetwork.shortsConfig = null
        return server
    }

    fun stop(server: ShortformApiServer) {
        debugInterceptor = null
        IxmeRioNetwork.hostConfig = null
        IxmeRioNetwork.shortsConfig = null
        server.close()
    }

    /** Runs the main looper until [done] holds (network replies arrive on other threads). */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }
}

@file:JvmName("StethoModuleKt")

package cloud.ixmerio.sdk.exoplayer.utils

import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * A debugging interceptor that every SDK client gets after its own; none unless a host or a test
 * sets one (e.g. to send the SDK's calls to a local server).
 */
@Volatile
var debugInterceptor: Interceptor? = null

// Returns the builder, with the debugging interceptor when one is set
fun addStethoInterceptor(builder: OkHttpClient.Builder): OkHttpClient.Builder {
    debugInterceptor?.let { builder.addInterceptor(it) }
    return builder
}

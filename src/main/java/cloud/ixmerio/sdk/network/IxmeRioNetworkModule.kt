@file:JvmName("IxmeRioNetworkModuleKt")

package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.exoplayer.utils.addStethoInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient

fun provideOkHttpClient(apiClientInterceptor: Interceptor): OkHttpClient {
    val builder = OkHttpClient.Builder()
    // Interceptors run in the order added, so this one sees each call before anything added
    // afterwards.
    builder.addInterceptor(apiClientInterceptor)
    return addStethoInterceptor(builder).build()
}

object IxmeRioNetworkModule {
    /** HTTP method of a request; its name goes to OkHttp. */
    enum class Method { GET, POST, PUT, DELETE }
}

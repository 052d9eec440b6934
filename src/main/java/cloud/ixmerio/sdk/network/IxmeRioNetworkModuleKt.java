package cloud.ixmerio.sdk.network;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import cloud.ixmerio.sdk.network.utils.StethoModuleKt;

public final class IxmeRioNetworkModuleKt {
    public static final OkHttpClient provideOkHttpClient(final Interceptor apiClientInterceptor) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Interceptors run in the order added, so this one sees each call before anything added
        // afterwards.
        builder.addInterceptor(apiClientInterceptor);
        return StethoModuleKt.addStethoInterceptor(builder).build();
    }
}

package cloud.ixmerio.sdk.exoplayer.utils;

import okhttp3.OkHttpClient;

/**
 * Static helper meant to be chained onto an OkHttpClient.Builder.
 */
public final class StethoModuleKt {
    // Returns the builder unchanged; no interceptor is added in this build
    public static final OkHttpClient.Builder addStethoInterceptor(final OkHttpClient.Builder builder) {
        return builder;
    }
}

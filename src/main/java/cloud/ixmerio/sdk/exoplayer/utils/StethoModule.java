/*
 * Exposes one static Companion object whose initializeWithDefaults takes a Context and is the
 * entry point the provider calls at startup.
 */
package cloud.ixmerio.sdk.exoplayer.utils;

import android.content.Context;

public final class StethoModule {
    public static final cloud.ixmerio.sdk.exoplayer.utils.StethoModule.Companion Companion = new Companion();
    public static final class Companion {
        /**
         * The private constructor makes the static Companion field the only instance.
         */
        private Companion() {}

        public final void initializeWithDefaults(Context context) {
            // Intentionally empty: nothing is initialized in this build
        }
    }
}

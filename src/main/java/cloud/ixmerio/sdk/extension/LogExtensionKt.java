/*
 * Static debug, info and error logging hooks, with an error overload for exceptions; every body is
 * empty, so calls have no effect.
 */
package cloud.ixmerio.sdk.extension;

// Logging is a no-op in this build
public final class LogExtensionKt {
    public static final void debugIxmeRioLog(final String msg) {
    }

    public static final void errorIxmeRioLog(final String msg) {
    }

    public static final void errorIxmeRioLog(Exception ex) {
    }

    public static final void infoIxmeRioLog(final String msg) {
    }
}

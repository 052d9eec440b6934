package app.concurrent;

import java.util.concurrent.locks.LockSupport;

/**
 * Parks the current thread through {@code LockSupport.parkNanos}, capping the requested time.
 */
final class Parker {
    static void parkNanos(Object blocker, long nanos) {
        LockSupport.parkNanos(blocker, Math.min(nanos, LOCK_SUPPORT_NANOS_MAX));
    }

    /**
     * The largest number of nanoseconds passed on to LockSupport.parkNanos.
     */
    private static final long LOCK_SUPPORT_NANOS_MAX = 2147483647999999999L;
}

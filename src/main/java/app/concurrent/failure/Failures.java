package app.concurrent.failure;

/**
 * Utility methods for extracting the cause held by {@link Failure} instances.
 */
public final class Failures {

    /**
     * Returns the {@code Throwable} held by the given failure.
     */
    public static Throwable extract(Failure failure) {
        return failure.getFailure();
    }
}

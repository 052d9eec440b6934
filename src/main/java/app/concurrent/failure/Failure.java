package app.concurrent.failure;

/**
 * A failure, represented as a {@code Throwable} internally.
 */
public abstract class Failure {
    /**
     * Protected constructor; instances are read through {@link Failures#extract(Failure)}.
     */
    protected Failure() {
    }

    /**
     * Returns the underlying failure.
     */
    protected abstract Throwable getFailure();
}

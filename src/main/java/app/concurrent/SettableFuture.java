package app.concurrent;

/**
 * A future whose result or failure is set from outside.
 */
public final class SettableFuture<V> extends BaseFuture.Settable<V> {
    private SettableFuture() {
    }

    /**
     * Creates a new {@code SettableFuture} in the incomplete state, which
     * can then be modified by calling the {@code set*} methods.
     */
    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    /**
     * Sets the result of the asynchronous operation to which this future corresponds.
     */
    @Override
    public boolean set(V value) {
        return super.set(value);
    }

    /**
     * Sets the failure of the asynchronous operation to which this future corresponds.
     */
    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

}

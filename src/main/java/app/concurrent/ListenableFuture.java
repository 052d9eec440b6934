package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} to which listeners can be attached.
 */
public interface ListenableFuture<V> extends Future<V> {
    /**
     * Registers a runnable to be run on the given executor.
     */
    void execute(Runnable action, Executor executor);
}

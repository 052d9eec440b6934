package app.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.concurrent.failure.Failure;
import app.concurrent.failure.Failures;

/**
 * A {@link ListenableFuture} completed once, by a value, a failure or cancellation; listeners run on
 * their executors when it completes (at once when added after).
 */
abstract class BaseFuture<V> implements ListenableFuture<V> {
    private final Object lock = new Object();
    private boolean done;
    private boolean cancelled;
    private V value;
    private Failure failure;
    private List<Runnable> listeners = new ArrayList<>();

    /** The base of futures whose outcome is set from outside. */
    abstract static class Settable<V> extends BaseFuture<V> {
        public boolean set(V value) {
            return complete(value, null, false);
        }

        public boolean setException(Throwable throwable) {
            final Throwable cause = java.util.Objects.requireNonNull(throwable);
            return complete(Nulls.nullValue(), new Failure() {
                @Override
                protected Throwable getFailure() {
                    return cause;
                }
            }, false);
        }
    }

    final boolean complete(V result, Failure cause, boolean cancel) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (done) {
                return false;
            }
            done = true;
            cancelled = cancel;
            value = result;
            failure = cause;
            toRun = listeners;
            listeners = null;
            lock.notifyAll();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    @Override
    public void execute(Runnable action, Executor executor) {
        Runnable listener = () -> executor.execute(action);
        synchronized (lock) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(Nulls.nullValue(), null, true);
    }

    @Override
    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return done;
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (lock) {
            while (!done) {
                lock.wait();
            }
            return outcome();
        }
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (lock) {
            while (!done) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return outcome();
        }
    }

    private V outcome() throws ExecutionException {
        if (cancelled) {
            throw new CancellationException("Task was cancelled.");
        }
        if (failure != null) {
            throw new ExecutionException(Failures.extract(failure));
        }
        return value;
    }
}

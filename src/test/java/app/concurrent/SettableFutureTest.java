/*
 * Unit tests of SettableFuture. The future completes only once, whether by a value, an exception
 * or a cancel. Listeners run whether they are added before or after completion. A blocking get
 * either times out or wakes when another thread sets the value.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class SettableFutureTest {
    @Test
    public void setCompletesOnceAndRunsListenersBeforeAndAfter() throws Exception {
        SettableFuture<String> future = SettableFuture.create();
        List<String> seen = new ArrayList<>();
        // Runnable::run runs the listener on the calling thread, so its effect is visible at once
        // with no waiting.
        future.execute(() -> seen.add("early"), Runnable::run);
        assertFalse(future.isDone());
        assertTrue(future.set("value"));
        // A second set returns false, and the first value stays in place.
        assertFalse(future.set("again"));
        // Added after completion, this listener still runs right away.
        future.execute(() -> seen.add("late"), Runnable::run);
        assertEquals("value", future.get());
        assertEquals(List.of("early", "late"), seen);
    }

    @Test
    public void failureAndCancellationReachGet() throws Exception {
        SettableFuture<String> failed = SettableFuture.create();
        IllegalStateException cause = new IllegalStateException("boom");
        failed.setException(cause);
        try {
            failed.get();
            fail();
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }
        SettableFuture<String> cancelled = SettableFuture.create();
        assertTrue(cancelled.cancel(true));
        assertTrue(cancelled.isCancelled());
        // Cancelling completes the future, so a later set is refused.
        assertFalse(cancelled.set("late"));
        try {
            cancelled.get();
            fail();
        } catch (CancellationException expected) {
        }
    }

    @Test(expected = TimeoutException.class)
    public void timedGetGivesUp() throws Exception {
        SettableFuture.<String>create().get(10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void valueSetFromAnotherThreadWakesGet() throws Exception {
        SettableFuture<Integer> future = SettableFuture.create();
        // The value is set on a new thread; the 5-second bound keeps a missed wakeup from hanging
        // the test.
        new Thread(() -> future.set(7)).start();
        assertEquals(Integer.valueOf(7), future.get(5, TimeUnit.SECONDS));
    }
}

/*
 * Contract for a closeable queue of Seed values. sendSeed is a Kotlin suspend function compiled to
 * take a Continuation and return a result or suspension marker, and flush and release round out
 * the queue's operations.
 */
package co.ab180.airbridge.internal;

import co.ab180.airbridge.event.Seed;

import java.io.Closeable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface SeedQueue extends Closeable, Cloneable {
    void flush();

    void release();

    Object sendSeed(Seed seed, Continuation<? super Unit> continuation);

    final class DefaultImpls {
        public static Object clone(SeedQueue seedQueue) {
            return Cloneable$DefaultImpls.clone(seedQueue);
        }
    }
}

/*
 * Broadcasts lifecycle chunks through one shared static dispatcher: dispatch calls each subscribed
 * listener's onEvent in subscription order on the caller's thread, and the copy-on-write list lets
 * listeners subscribe or unsubscribe mid-dispatch.
 */
package co.ab180.airbridge.internal;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-level lifecycle events and the dispatcher that hands each Chunk to its subscribers.
 */
public final class LifecycleEvent {
    public enum Type { LAUNCHED, FOREGROUNDED, BACKGROUNDED, STOPPED }

    public interface Listener {
        void onEvent(Chunk chunk);
    }

    public static final Dispatcher dispatcher = new Dispatcher();

    private LifecycleEvent() {
    }

    public static final class Dispatcher {
        private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

        public void subscribe(Listener listener) {
            listeners.add(listener);
        }

        public void unsubscribe(Listener listener) {
            listeners.remove(listener);
        }

        /**
         * A listener that throws ends the loop, so later listeners miss that chunk.
         */
        public void dispatch(Chunk chunk) {
            for (Listener listener : listeners) {
                listener.onEvent(chunk);
            }
        }
    }
}

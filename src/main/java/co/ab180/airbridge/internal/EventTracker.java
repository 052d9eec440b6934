/*
 * Contract for the component that records events and user identity, with enable and disable, start
 * and stop, flush and clear operations. It is also Closeable. DefaultImpls holds static helpers
 * that apply default arguments before delegating to the instance method.
 */
package co.ab180.airbridge.internal;

import co.ab180.airbridge.event.Event;
import co.ab180.airbridge.internal.model.event.EventData;
import co.ab180.airbridge.internal.model.event.EventSource;

import java.io.Closeable;
import java.util.Map;

public interface EventTracker extends Closeable {

    public static final class DefaultImpls {
        /**
         * Throws if superCall is non-null. Each set bit replaces its argument with null: 1 id, 2
         * email, 4 phone, 8 alias, 16 attributes. For example, mask 3 clears id and email and
         * passes the rest through unchanged.
         */
        public static void setCurrentUser$default(EventTracker eventTracker, String id, String email, String phone, Map alias, Map attributes, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCurrentUser");
            }
            if ((mask & 1) != 0) {
                id = null;
            }
            if ((mask & 2) != 0) {
                email = null;
            }
            if ((mask & 4) != 0) {
                phone = null;
            }
            if ((mask & 8) != 0) {
                alias = null;
            }
            if ((mask & 16) != 0) {
                attributes = null;
            }
            eventTracker.setCurrentUser(id, email, phone, alias, attributes);
        }

        public static void trackEventWithType$default(EventTracker eventTracker, EventData data, EventSource source, Event event, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: trackEvent");
            }
            // Only bit 2 is honoured here, so data and event always pass through as given and only
            // source can fall back to EventSource.USER.
            if ((mask & 2) != 0) {
                source = EventSource.USER;
            }
            eventTracker.trackEventWithType(data, source, event);
        }
    }

    void clear();

    void flush();

    boolean isTrackingEnabled();

    void removeAlias(String alias);

    void setCurrentUser(String id, String email, String phone, Map<String, String> alias, Map<String, ? extends Object> attributes);

    void setPushToken(String token);

    void setTrackingEnabled(boolean enabled);

    void startTracking();

    void stopTracking();

    void trackEventWithType(EventData data, EventSource source, Event event);
}

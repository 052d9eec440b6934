package co.ab180.airbridge.internal;

import co.ab180.airbridge.event.Seed;
import co.ab180.airbridge.internal.model.event.EventData;

import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Data layer behind the tracker. Methods taking a Continuation are suspending and deliver their
 * result through it.
 */
public interface AirbridgeRepository {

    public static final class DefaultImpls {
        /**
         * Mask bit 1 defaults value to 0, the same default that AttributionDataProvider applies. A
         * non-null superCall always throws.
         */
        public static Object getAttributionResult$default(AirbridgeRepository airbridgeRepository, int value, Continuation continuation, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAttributionResult");
            }
            if ((mask & 1) != 0) {
                value = 0;
            }
            return airbridgeRepository.getAttributionResult(value, continuation);
        }

        /**
         * Mask bit 1 replaces the timestamp with the current time, read when this method runs, not
         * when the call was written.
         */
        public static Object updateEventTransmitIntervalTimestamp$default(AirbridgeRepository airbridgeRepository, long timestamp, Continuation continuation, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateEventTransmitIntervalTimestamp");
            }
            if ((mask & 1) != 0) {
                timestamp = System.currentTimeMillis();
            }
            return airbridgeRepository.updateEventTransmitIntervalTimestamp(timestamp, continuation);
        }

        /**
         * Bit 2 matches the second parameter and nulls onRegistered. Token has no default and is
         * always passed through.
         */
        public static void registerPushToken$default(AirbridgeRepository airbridgeRepository, String token, Function0 onRegistered, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: registerPushToken");
            }
            if ((mask & 2) != 0) {
                onRegistered = null;
            }
            airbridgeRepository.registerPushToken(token, onRegistered);
        }
    }

    Object clearData(Continuation<? super Unit> continuation);

    void clear();

    Object flushData(Continuation<? super Unit> continuation);

    String getAppToken();

    Object getAttributionDataString(Continuation<? super String> continuation);

    /**
     * Suspending; returns the attribution map through the continuation.
     */
    Object getAttributionResult(int value, Continuation<? super Map<String, String>> continuation);

    Object getDeviceId(String value, Continuation<? super String> continuation);

    Object getLastTimestamp(long timestamp, Continuation<? super Long> continuation);

    Object initialize(Continuation<? super Unit> continuation);

    Object isEventExpired(long timestamp, Continuation<? super Boolean> continuation);

    boolean isEnabled();

    Object logMessage(int priority, String tag, String message, Throwable throwable, Continuation<? super Unit> continuation);

    void registerCallbacks(Function0<Boolean> condition, Function1<? super String, Unit> callback);

    void registerPushToken(String token, Function0<Unit> onRegistered);

    Object saveSeed(Seed seed, Continuation<? super Unit> continuation);

    void startSession();

    void trackEvent(String eventAction, String eventCategory, String eventLabel, Map<String, String> keyValueContext, Map<String, ? extends Object> objectContext);

    Object updateEventTransmitIntervalTimestamp(long timestamp, Continuation<? super Long> continuation);

    Object updateUser(EventData data, String value, Continuation<? super EventData> continuation);
}

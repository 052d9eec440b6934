package co.ab180.airbridge.internal;

import java.io.Closeable;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.Job;

/**
 * Closeable provider whose getJob exposes its coroutine Job.
 */
public interface AttributionDataProvider extends Closeable {
    public abstract Job getJob();

    /**
     * Suspending call: the map arrives through the continuation, and the returned Object is either
     * the result or a suspension marker.
     */
    Object getAttributionData(int value, Continuation<? super Map<String, String>> continuation);

    final class DefaultImpls {
        // Applies the default argument (0) for the bits set in the mask.
        public static Object getAttributionData$default(AttributionDataProvider attributionDataProvider, int value, Continuation continuation, int mask, Object superCall) {
            // Any non-null superCall throws before the mask is read.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAttributionData");
            }
            if ((mask & 1) != 0) {
                value = 0;
            }
            return attributionDataProvider.getAttributionData(value, continuation);
        }
    }
}

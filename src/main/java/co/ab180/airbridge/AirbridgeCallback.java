package co.ab180.airbridge;

/**
 * Result of an asynchronous SDK call: onSuccess with the value (which may be null), then onComplete;
 * or onFailure.
 */
public interface AirbridgeCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable throwable);

    void onComplete();
}

package sk.com.talsavia.Api;

/**
 * Result of an asynchronous shop API call or check: the response model, or a Boolean.
 */
public interface Callback {
    void callback(Object result);
}

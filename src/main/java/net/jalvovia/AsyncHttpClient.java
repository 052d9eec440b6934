/*
 * HTTP client that sets fixed request headers once in the constructor, and whose sendAsync hands
 * each request to a thread pool and returns at once.
 */
package net.jalvovia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本实现均为异步方式实现：请求在线程池中执行。
 */
public class AsyncHttpClient extends HttpClientBase {
    private final ExecutorService executor;

    public AsyncHttpClient() {
        super();
        super.addHeader("Accept", "application/fido.trusted-apps+json");
        super.addHeader("User-Agent", "SKP-FIDO-CLIENT");
        super.addHeader("Cache-Control", "no-cache");
        super.addHeader("Pragma", "no-cache");

        this.executor = Executors.newCachedThreadPool();

    }

    @Override
    public void sendAsync(final String url, final HttpResponseHandler handler) {
        // A cached pool reuses idle threads and creates new ones on demand, with no upper bound on
        // their number.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient.super.sendAsync(url, handler);
            }
        });
    }

}

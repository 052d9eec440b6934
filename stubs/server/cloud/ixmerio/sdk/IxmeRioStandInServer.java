/*
 * Stand-in for the video SDK's outside hosts (config host, live metadata host, event-trace and
 * conversion hosts), run on 127.0.0.1 with MockWebServer. It serves the documents a test puts in
 * it (configs, campaigns) under "/<host>/<path>", answers 404 for anything else, and records every
 * POST body it receives. interceptor() is set as the SDK's debug interceptor so the SDK's fixed
 * https hosts are sent here instead.
 */
package cloud.ixmerio.sdk;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class IxmeRioStandInServer implements AutoCloseable {
    /** A POST the server received. */
    public static final class Post {
        public final String path;
        public final String body;

        Post(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    private static IxmeRioStandInServer shared;

    /** One server per test run: the SDK caches the hosts it learns from it. */
    public static synchronized IxmeRioStandInServer shared() throws IOException {
        if (shared == null) shared = new IxmeRioStandInServer();
        return shared;
    }

    private final MockWebServer server = new MockWebServer();
    private final List<String> gets = new CopyOnWriteArrayList<>();
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private final List<Post> posts = new CopyOnWriteArrayList<>();

    public IxmeRioStandInServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if ("POST".equals(request.getMethod())) {
                    posts.add(new Post(path, request.getBody().readUtf8()));
                    return new MockResponse().setResponseCode(200).setBody("{}");
                }
                gets.add(path);
                String body = documents.get(path);
                if (body == null) return new MockResponse().setResponseCode(404).setBody("{\"message\":\"not found\"}");
                return new MockResponse().setResponseCode(200).setBody(body);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Base URL of this server, e.g. http://127.0.0.1:PORT */
    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    /** Serves body at /host/path (path starting with '/'). */
    public void put(String host, String path, String body) {
        documents.put("/" + host + path, body);
    }

    /** Paths of the GETs received, in order. */
    public List<String> gets() {
        return gets;
    }

    public List<Post> posts() {
        return posts;
    }

    /** Sends requests for https://host/... to this server as http://127.0.0.1:PORT/host/... */
    public Interceptor interceptor() {
        return chain -> {
            Request request = chain.request();
            HttpUrl url = request.url();
            if (!"https".equals(url.scheme())) return chain.proceed(request);
            HttpUrl local = server.url("/" + url.host() + url.encodedPath()).newBuilder()
                    .encodedQuery(url.encodedQuery()).build();
            return chain.proceed(request.newBuilder().url(local).build());
        };
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}

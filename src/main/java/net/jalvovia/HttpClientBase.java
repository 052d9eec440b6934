/*
 * Runs one HTTPS GET per call. The headers set earlier are copied onto the connection, and the
 * handler is then called in a fixed order: prepared, connected, handle. The whole exchange runs on
 * the calling thread. Any failure goes to onFailure instead, and the connection is always closed
 * before the method returns.
 */
package net.jalvovia;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plain HTTPS GET client: the headers added here go with every request; the connection (TLS limited
 * by TlsSocketFactory, redirects left to the handler) is handed to the HttpResponseHandler.
 */
public class HttpClientBase {
    private static final int TIMEOUT_MS = 10000;

    /**
     * Insertion-ordered; adding the same name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpClientBase() {
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void sendAsync(String url, HttpResponseHandler handler) {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setSSLSocketFactory(new TlsSocketFactory());
            // A 3xx reply goes to the handler as it is, not followed.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            // Called before connect, so the handler can still change request settings here.
            handler.onPrepared(conn);
            conn.connect();
            handler.onConnected(conn);
            handler.handleConnection(conn);
        } catch (IOException | java.security.GeneralSecurityException | ClassCastException e) {
            handler.onFailure(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

/*
 * Callback base for an HTTPS exchange. handleConnection reads the status, length and headers, then
 * sends a 2xx body to onSuccess, any other status to onErrorResponse, and an IOException to
 * onFailure. Subclasses implement those three and may override the empty onPrepared, onConnected
 * and onProgress hooks.
 */
package net.jalvovia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import util.IntentLogger;

/**
 * http连接接口
 */
public abstract class HttpResponseHandler {
    public static String TAG = IntentLogger.getTag(HttpResponseHandler.class);
    protected static int BUFFER_SIZE = 8192; //8k bytes

    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body);

    public abstract void onErrorResponse(int responseCode, Map<String, List<String>> headers, byte[] body);

    public abstract void onFailure(Throwable e);

    public void onPrepared(HttpsURLConnection conn) {
    }

    public void onConnected(HttpsURLConnection conn) {
    }

    public void onProgress(long bytesRead, long contentLength) {
    }

    protected byte[] readBody(InputStream is, long length) throws IOException {
        // getErrorStream can return null, for example when the server sent no error body; that
        // case yields an empty array instead.
        if (is == null) {
            return new byte[0];
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER_SIZE];
        int bytesRead;

        while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, bytesRead);
            // Receives the size of this chunk, not a running total, together with the length the
            // server reported, which is -1 when unknown.
            onProgress(bytesRead, length);
        }

        bos.flush();
        bos.close();

        return bos.toByteArray();
    }

    protected void handleConnection(HttpsURLConnection conn) {
        try {
            int statusCode = conn.getResponseCode();
            long length = conn.getContentLength();
            Map<String, List<String>> headers = conn.getHeaderFields();

            if (statusCode >= 200 && statusCode < 300) {
                byte[] responseBody = readBody(conn.getInputStream(), length);
                onSuccess(statusCode, headers, responseBody);
            } else {
                // Non-2xx statuses read the error stream, because getInputStream throws for 4xx
                // and 5xx responses.
                onErrorResponse(statusCode, headers, readBody(conn.getErrorStream(), length));
            }
        } catch (IOException e) {
            onFailure(e);
        }
    }
}

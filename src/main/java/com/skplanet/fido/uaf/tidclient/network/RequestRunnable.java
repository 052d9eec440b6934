/*
 * Performs one HTTP request on a worker thread and reports the outcome on the main thread.
 * ServerConnection builds a RequestRunnable with the method, URL, headers, body, callback and tag,
 * then hands it to its thread pool. run logs the request and opens an HttpURLConnection. It writes
 * the body if there is one, then reads the status, header map and body text. It posts a
 * ResponseRunnable for a completed exchange, a MalformedUrlRunnable for a bad URL, or an
 * IoErrorRunnable for an I/O failure, always to the main looper. The user agent is read from the
 * owning ServerConnection when run starts, so a setUserAgent call made before then takes effect.
 */
package com.skplanet.fido.uaf.tidclient.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.util.RpLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RequestRunnable implements Runnable {

    final String requestUrl;
    final String method;
    final ResultCallback callback;
    /**
     * Raw map: each key and value is cast to String when it is added as a request property, so a
     * non-String entry throws ClassCastException, which the IOException handler below does not
     * catch.
     */
    final HashMap headers;
    final String body;
    final ServerConnection serverConnection;
    final Object tag;

    RequestRunnable(ServerConnection serverConnection, String url, String method, HashMap headers, String body, ResultCallback callback, Object tag) {
        this.serverConnection = serverConnection;
        this.requestUrl = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.callback = callback;
        this.tag = tag;
    }

    public void run() {

        StringBuilder traceSB = new StringBuilder();

        // The decoded URL is used only for the trace log. If decoding fails, the raw URL is logged
        // in its place, and the request itself always uses the undecoded requestUrl.
        String strRequestDecode = requestUrl;
        try {
            strRequestDecode = URLDecoder.decode(requestUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {

        } catch (IllegalArgumentException e) {

        }
        traceSB.append("method").append(" : ").append(method).append("\n");
        traceSB.append("url").append(" : ").append(requestUrl).append("\n");
        traceSB.append("url(Decode)").append(" : ").append(strRequestDecode).append("\n");
        traceSB.append("header").append(" : ").append(headers != null ? headers.toString() : "").append("\n");
        traceSB.append("Body").append(" : ").append(body);
        RpLog.logChunked(ServerConnection.TAG, traceSB.toString());

        URL url;
        try {
            url = new URL(requestUrl);
        } catch (MalformedURLException ex) {
            RpLog.logError(ex.getLocalizedMessage());
            // The failure is reported on the main thread and run stops here, so no connection is
            // ever opened.
            new android.os.Handler(Looper.getMainLooper()).post(new MalformedUrlRunnable(this, ex));
            return;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // Connect and read timeouts are each 10 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            // Redirects are not followed, so a 302 reaches the response handling below instead of
            // being replaced by the target's reply.
            conn.setInstanceFollowRedirects(false);

            // User-Agent is set first, and the headers map is applied afterwards with
            // addRequestProperty, so a User-Agent entry in the map is added alongside this value
            // rather than replacing it.
            if (!TextUtils.isEmpty(serverConnection.userAgent)) {
                conn.setRequestProperty("User-Agent", serverConnection.userAgent);
            }

            if (headers != null) {
                for (Object key : headers.keySet()) {
                    String value = (String) headers.get(key);
                    RpLog.logDebug(key + " " + value);
                    conn.addRequestProperty((String) key, value);
                }
            }

            // A null body means no output stream is opened and the request carries no content. The
            // body is converted to bytes with the platform default charset.
            if (body != null) {
                conn.setDoOutput(true);
                byte[] byteArrayForm = body.getBytes();
                OutputStream os = conn.getOutputStream();
                os.write(byteArrayForm);
                os.flush();
                os.close();
            }

            int responseCode = conn.getResponseCode();
            // The code and header map are captured here, before disconnect, so they can be passed
            // to the main thread afterwards.
            Map<String, List<String>> headerMap = conn.getHeaderFields();

            String response = "";
            // For a 302 the response text is the Location header value and the body is not read.
            // For any other code the body is read.
            if (responseCode == 302) {
                response = conn.getHeaderField("Location");
            } else {
                StringBuilder sb = new StringBuilder();
                // The error stream is non-null only for error statuses, so it is tried first and
                // the normal input stream is the fallback.
                InputStream is = conn.getErrorStream();
                if (is == null) {
                    is = conn.getInputStream();
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                // readLine strips line terminators, so a multi-line body is joined without
                // newlines.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                response = sb.toString();
            }
            conn.disconnect();

            RpLog.logDebug("Code : " + responseCode + " [ " + conn.getRequestMethod() + "] ");
            RpLog.logDebug("Response : " + response);
            new Handler(Looper.getMainLooper()).post(new ResponseRunnable(this, responseCode, headerMap, response));
        } catch (IOException ex) {
            // conn is still null only when openConnection itself threw.
            if (conn != null) {
                conn.disconnect();
            }
            RpLog.logException(ex.getMessage(), ex);
            new Handler(Looper.getMainLooper()).post(new IoErrorRunnable(this, ex));
        }
    }
}

/*
 * Front end for the app's HTTP calls. get, post and delete pick a method and default headers and
 * pass them to doRequest, which queues a RequestRunnable on a shared cached thread pool, and
 * results come back through ResultCallback on the main thread. getFidoUafHeaders and
 * getJsonAcceptHeaders build a fresh map on each call, so callers may change the returned map
 * freely. getInstance lazily creates one shared object, but the public constructor also allows
 * others, each with its own pool and user agent. loadUrlImage works separately: it starts its own
 * thread, decodes a bitmap and calls its callback directly on that thread.
 */
package com.skplanet.fido.uaf.tidclient.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerConnection {

    /**
     * Also used by RequestRunnable as the tag for its request trace log.
     */
    final static String TAG = ServerConnection.class.getSimpleName();

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";

    private static final String JSON_ACCEPT = "application/json; charset=utf-8";
    private static final String FIDO_CONTENT_TYPE = "application/fido+uaf; charset=utf-8";
    private static final String FIDO_ACCEPT = "application/fido+uaf";

    private final String GET = "GET";
    private final String POST = "POST";
    private final String DELETE = "DELETE";

    private final String USER_AGENT = "User-Agent";

    private final int TIME_OUT = 10 * 1000;

    private static ServerConnection Instance;
    private Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent requests do not
     * wait behind each other.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Package-private so that RequestRunnable can read it when the request runs. When it is null
     * or empty, no User-Agent header is set.
     */
    String userAgent;

    public ServerConnection(){}

    private void doRequest(
            final String method,
            final String url,
            final HashMap<String, String> headers,
            final String body,
            final ResultCallback callback,
            final Object tag) {
        // Returns at once; the request runs later on a pool thread.
        threadPool.execute(new RequestRunnable(this, url, method, headers, body, callback, tag));
    }

    /**
     * Headers for FIDO UAF message exchanges: Content-Type and Accept both name the fido+uaf media
     * type.
     */
    public static HashMap<String, String> getFidoUafHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, FIDO_CONTENT_TYPE);
        headers.put(ACCEPT, FIDO_ACCEPT);
        return headers;
    }

    public static ServerConnection getInstance() {
        if (Instance == null) {
            Instance = new ServerConnection();
        }
        return Instance;
    }

    /**
     * Sets only Content-Type, to JSON with UTF-8; no Accept header is added.
     */
    public static HashMap<String, String> getJsonAcceptHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, JSON_ACCEPT);
        return headers;
    }

    /**
     * Sends no body and uses the JSON Content-Type header.
     */
    public void delete(String url, Object tag, ResultCallback callback) {
        doRequest(DELETE, url, getJsonAcceptHeaders(), null, callback, tag);
    }

    public void get(String url, Object tag, ResultCallback callback) {
        doRequest(GET, url, getJsonAcceptHeaders(), null, callback, tag);
    }

    /**
     * headers may be null, in which case only the User-Agent, if set, is added.
     */
    public void get(String url, HashMap<String, String> headers, Object tag, ResultCallback callback) {
        doRequest(GET, url, headers, null, callback, tag);
    }

    public void loadUrlImage(final String url, final ResultLoadImageCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                try {
                    // 서버로부터 응답 수신
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoInput(true);
                    conn.connect();

                    // The response code is read before the stream. For an error status,
                    // getInputStream throws IOException, so the callback receives NETWORK_ERROR
                    // instead of the HTTP code.
                    int responseCode = conn.getResponseCode();
                    is = conn.getInputStream();
                    // decodeStream returns null when the data is not a decodable image, and that
                    // null is still passed on with success true. The callback runs on this
                    // background thread, not the main thread.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    callback.onResponse(true, responseCode, bitmap, null);
                } catch (IOException ex) {
                    RpLog.logException(ex.getLocalizedMessage(), ex);
                    callback.onResponse(false, AuthenticatorStatus.NETWORK_ERROR.getCode(), null, null);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the body with the FIDO UAF headers.
     */
    public void post(String url, String body, Object tag, ResultCallback callback) {
        doRequest(POST, url, getFidoUafHeaders(), body, callback, tag);
    }

    public void post(String url, HashMap<String, String> headers, String body, Object tag, ResultCallback callback) {
        doRequest(POST, url, headers, body, callback, tag);
    }

    /**
     * Applies only to requests whose runnable starts after this call, because RequestRunnable
     * reads the field inside run.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}

/*
 * Holds the one process-wide Volley queue that ApiClient sends through, with no response cache.
 * HTTPS connections use an SdkSslSocketFactory whose trust manager hands server certificate checks
 * to the platform's default X509 trust manager. The shared queue comes from a lazily loaded holder
 * class, and newQueue builds further queues on the same kind of stack.
 */
package com.tms.sdk.core;

import com.tms.sdk.security.SdkSslSocketFactory;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * Owns the one shared queue. It is built, and start() is called on it, once, when getInstance first
 * loads InstanceHolder; the JVM does this lazily and only once.
 */
public class HttpQueueHolder {
    private RequestQueue queue = null;

    private HttpQueueHolder() {
        if (queue == null) {
            // Six network dispatcher threads and NoCache, so no reply is kept between calls;
            // start() launches the threads so that added requests run.
            queue = new RequestQueue(new NoCache(), createHttpStack(), 6);
            queue.start();
        }
    }

    /**
     * Each call builds a new trust manager and socket factory. If SdkSslSocketFactory throws
     * either checked exception, the stack trace is printed and HurlStack receives null.
     */
    private Network createHttpStack() {

        // Trust manager that checks server chains against the system's default trust store
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            }

            // The system trust manager is looked up again on every check; when none is found the
            // chain is rejected with a CertificateException.
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                X509TrustManager systemTrustManager = getSystemTrustManager();
                if (systemTrustManager == null) {
                    throw new CertificateException("no system trust manager");
                }
                systemTrustManager.checkServerTrusted(certs, authType);
            }
        }
        };

        SdkSslSocketFactory SocketFactory = null;
        try {
            SocketFactory = new SdkSslSocketFactory(trustManagers, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return new BasicNetwork(new HurlStack(null, SocketFactory));
    }

    /**
     * A null KeyStore makes the factory load the platform's default trust store. The first
     * X509TrustManager found is returned, or null if none exists or initialisation throws.
     */
    private static X509TrustManager getSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loading InstanceHolder builds the instance, so the first call here creates and starts the
     * shared queue.
     */
    public static HttpQueueHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Builds a separate queue with its own stack. start() is not called on it here, and the caller
     * keeps the returned queue.
     */
    public RequestQueue newQueue(int threadPoolSize) {
        return new RequestQueue(new NoCache(), createHttpStack(), threadPoolSize);
    }

    public RequestQueue getQueue() {
        return queue;
    }

    private static class InstanceHolder {
        private final static HttpQueueHolder INSTANCE = new HttpQueueHolder();
    }
}

/*
 * Builds a TLS socket factory whose client key and trust anchors both come from one PKCS#12 stream
 * and one password.
 */
package com.tms.sdk.core.ssl;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Socket factory for ssl:// MQTT from a PKCS#12 key store (client key and trusted certs). */
public class SslUtil {

    public static SocketFactory createSocketFactory(InputStream keyStore, String password) throws Exception {
        // A null password becomes an empty char array, which is used both to open the store and to
        // read its keys.
        char[] pass = password == null ? new char[0] : password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(keyStore, pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null SecureRandom picks the platform default. The stream is not closed here, so the
        // caller owns it.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }
}

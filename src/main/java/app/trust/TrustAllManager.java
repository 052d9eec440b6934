/*
 * X509 trust manager for server certificates. When DefaultConstants.ignoreSslErrors is set,
 * checkServerTrusted returns at once. Otherwise it rejects a null or empty chain and hands the
 * chain to the platform's default X509 trust manager, which is fetched anew on each check.
 * getAcceptedIssuers reports an empty array.
 */
package app.trust;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.security.SsoLog;

import tid.sktelecom.ssolib.common.DefaultConstants;

public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {

        SsoLog.debug("checkClientTrusted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        SsoLog.debug("checkServerTrusted");

        if ( DefaultConstants.ignoreSslErrors) {
            return;
        }

        // The null and empty checks run before delegating, so these two cases fail with their own
        // messages.
        if (chain == null) {
            throw new CertificateException("checkServerTrusted: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new CertificateException("checkServerTrusted: X509Certificate is empty");
        }

        // validate the chain against the platform's trusted roots
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {

        SsoLog.debug("X509Certificate");

        return new X509Certificate[0];
    }

    /**
     * Initialising the factory with a null KeyStore loads the platform's default trusted roots.
     * The first X509TrustManager the factory offers is returned; a GeneralSecurityException, or
     * finding no X509TrustManager, becomes a CertificateException.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("checkServerTrusted: no default X509TrustManager");
    }
}

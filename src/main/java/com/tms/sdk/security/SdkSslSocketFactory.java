/*
 * Wraps a TLS socket factory built from the caller's trust managers and random source. The
 * constructor does all the setup once. Every socket and cipher-suite method then forwards
 * unchanged to that one factory, so connection behaviour comes wholly from the SSLContext.
 */
package com.tms.sdk.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** TLS socket factory over the given trust managers, for the API queue's HTTPS connections. */
public class SdkSslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    /**
     * Any failure to get or set up the TLS context leaves the constructor as a checked exception,
     * so no half-built factory is ever returned.
     */
    public SdkSslSocketFactory(TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers make the installed providers pick their default key manager factory;
        // null trust managers or random would do the same for those parts.
        ctx.init(null, trustManagers, random);
        // The factory is taken once and shared by every socket this object creates.
        delegate = ctx.getSocketFactory();
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes that underlying socket.
     */
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return delegate.createSocket(s, host, port, autoClose); }
    @Override public Socket createSocket(String host, int port) throws IOException { return delegate.createSocket(host, port); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return delegate.createSocket(host, port, localHost, localPort); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return delegate.createSocket(host, port); }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return delegate.createSocket(address, port, localAddress, localPort); }
}

/*
 * SSLSocketFactory that wraps the default TLS context's factory and passes every socket it creates
 * through prepareSocket. That step limits the enabled protocols to TLSv1.1 and TLSv1.2 and removes
 * cipher suites that name weak algorithms. All five createSocket overloads share that path, while
 * the cipher-suite queries forward to the delegate.
 */
package net.jalvovia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        // Null arguments select the platform's default key managers, trust managers and random
        // source.
        sslcontext.init(null, null, null);
        delegate = sslcontext.getSocketFactory();
    }

    private Socket prepareSocket(Socket socket) {
        enableSafeProtocols(socket);

        if (socket != null && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket)socket;
            filterCipherSuites(sslSocket);
        }

        return socket;
    }

    private void filterCipherSuites(SSLSocket sslsocket) {
        String[] allSuites = sslsocket.getSupportedCipherSuites();
        List<String> list = new ArrayList<String>();

        // Each token must equal a whole underscore-separated part of the upper-cased suite name; a
        // token that only appears inside a part does not count.
        String[] unwantedCipherSuites = { "ANON", "NULL", "MD5", "RC4", "SHA" };
        boolean isWanted;
        for (String supportedSuit : allSuites) {
            // For example, TLS_RSA_WITH_AES_128_CBC_SHA has a part equal to SHA and is dropped.
            // TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 has the part SHA256, which is not equal to
            // SHA, so it is kept.
            List<String> supportedSuitParts = Arrays.asList(supportedSuit.toUpperCase().split("_"));

            isWanted = true;
            for (String bad : unwantedCipherSuites) {
                if (supportedSuitParts.contains(bad)) {
                    isWanted = false;
                    break;
                }
            }

            if (isWanted) {
                list.add(supportedSuit);
            }
        }

        // If no supported suite passes the filter, the socket is left with no enabled suites and
        // its handshake cannot succeed.
        sslsocket.setEnabledCipherSuites(list.toArray(new String[list.size()]));
        sslsocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(HandshakeCompletedEvent event) {
            }
        });
    }

    private void enableSafeProtocols(Socket socket) {
        // setEnabledProtocols throws IllegalArgumentException if the platform does not support one
        // of these protocol names.
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket)socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
        // also closes s.
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        return prepareSocket(socket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        return prepareSocket(socket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        return prepareSocket(socket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        return prepareSocket(socket);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        return prepareSocket(socket);
    }
}

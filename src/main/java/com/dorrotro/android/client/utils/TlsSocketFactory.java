/*
 * Wraps the platform default SSLSocketFactory. Every createSocket overload delegates to it and
 * then passes the new socket through enableProtocols, so every socket it hands out allows only the
 * configured TLS versions. Cipher suites are passed through unchanged.
 */
package com.dorrotro.android.client.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default SSL socket factory, restricted to the given TLS protocol versions
 * (the allowedSslProtocols configuration).
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * The default factory is captured once, at construction. A later change to
     * HttpsURLConnection's default factory is not seen by this instance.
     */
    private final SSLSocketFactory delegate;
    /**
     * The array is stored as passed, without a copy, and applied to each socket when it is
     * created. An unsupported protocol name makes setEnabledProtocols throw
     * IllegalArgumentException at that point.
     */
    private final String[] protocols;

    public TlsSocketFactory(String[] protocols) {
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
        this.protocols = protocols;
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
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket, for example one from a proxy
        // tunnel. The restriction is applied the same way.
        return enableProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableProtocols(Socket socket) {
        // A socket from the delegate that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }
}

/*
 * Wraps the platform's default TLS socket factory and changes only the host name passed when an
 * existing socket is layered with TLS. If the connection carried a "Host" request header, that
 * name goes to the TLS layer in place of the host the caller passed. Every other overload and both
 * cipher-suite queries go straight to the default factory. The header is read once, in the
 * constructor, so the factory must be built after the header is set on the connection.
 */
package com.ElroRio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * For URLs whose host was replaced by a fixed IP (HostOverrides): the TLS handshake names the
 * connection's "Host" header, so SNI carries the real host name instead of the IP.
 */
public class HttpsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final String hostName;

    public HttpsSocketFactory(HttpURLConnection connection) {
        // Read only here. A Host header set on the connection later is not seen, and with no
        // header this stays null.
        hostName = connection.getRequestProperty("Host");
    }

    private String resolveHost(String host) {
        return hostName != null ? hostName : host;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This is the only overload that substitutes the name. The socket s is already open, so
        // only the name handed to the TLS layer changes.
        return factory.createSocket(s, resolveHost(host), port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }
}

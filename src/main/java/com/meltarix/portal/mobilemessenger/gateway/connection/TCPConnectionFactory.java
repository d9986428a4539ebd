/*
 * Each instance decides whether its sockets are plain or TLS. The no-argument createSocket returns
 * an unconnected socket; for TLS it also registers a handshake listener that closes the socket
 * when the peer's host fails the verifier, which covers callers that connect and handshake it
 * themselves. The four connecting overloads build on it: they optionally bind, then connect, and
 * then verifyHostname forces the TLS handshake at once and throws if the host check fails, so
 * those callers get an error instead of a socket that is closed later.
 */
package com.meltarix.portal.mobilemessenger.gateway.connection;

import com.meltarix.portal.mobilemessenger.gateway.ConnectionFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TCP sockets for the XMPP connection. When the XMPPS port is required the sockets speak TLS from
 * the start (port 5223), and the server's certificate must match its host name by the given
 * verifier; otherwise they are plain and the connection negotiates STARTTLS itself.
 */
public class TCPConnectionFactory extends ConnectionFactory {

    private final HostnameVerifier hostnameVerifier;
    private final boolean requireXmppsPort;

    public TCPConnectionFactory(HostnameVerifier hostnameVerifier, boolean requireXmppsPort) {
        this.hostnameVerifier = hostnameVerifier;
        this.requireXmppsPort = requireXmppsPort;
    }

    @Override
    public Socket createSocket() throws IOException {
        if (!requireXmppsPort) {
            return new Socket();
        }
        // Certificate chain checks come from the platform's default SSL context; the host name
        // check is left to hostnameVerifier.
        final SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
        socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(HandshakeCompletedEvent event) {
                // Runs after every completed handshake; a failed check closes the socket, so later
                // reads and writes on it fail.
                if (!hostnameVerifier.verify(event.getSession().getPeerHost(), event.getSession())) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // closed either way
                    }
                }
            }
        });
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = createSocket();
        // InetSocketAddress resolves the host name here; connect is given no timeout, so it blocks
        // until the platform gives up.
        socket.connect(new InetSocketAddress(host, port));
        verifyHostname(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket socket = createSocket();
        // Binding has to happen before connect, because a socket cannot be bound once it is
        // connected.
        socket.bind(new InetSocketAddress(localHost, localPort));
        socket.connect(new InetSocketAddress(host, port));
        verifyHostname(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = createSocket();
        socket.connect(new InetSocketAddress(host, port));
        verifyHostname(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        Socket socket = createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(address, port));
        verifyHostname(socket);
        return socket;
    }

    private void verifyHostname(Socket socket) throws IOException {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // The handshake is started explicitly so certificate errors surface here rather than
            // on first use; plain sockets skip the whole check.
            sslSocket.startHandshake();
            if (!hostnameVerifier.verify(sslSocket.getSession().getPeerHost(), sslSocket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Server certificate does not match host name");
            }
        }
    }
}

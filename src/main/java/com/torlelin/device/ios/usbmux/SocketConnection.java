/*
 * Holds the host, port and optional socket factory for a mux connection, with a socket and mux
 * stream that subclasses open, and a close that ignores I/O errors. Equality and hash use host and
 * port only, so two connections to the same endpoint compare equal whatever their socket state.
 */
package com.torlelin.device.ios.usbmux;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public class SocketConnection implements Closeable {
    public static int DEFAULT_PORT = 27015;
    static String DEFAULT_HOST = "127.0.0.1";
    public static final String USBMUXD_SOCKET_PATH = "/var/run/usbmuxd";

    protected final String host;
    protected final int port;
    protected Socket socket;
    protected MuxStream muxStream;
    protected final SocketFactory socketFactory;

    public SocketConnection() {
        this(DEFAULT_HOST, DEFAULT_PORT, null);
    }

    public SocketConnection(String host) {
        this(host, DEFAULT_PORT, null);
    }

    public SocketConnection(String host, int port, SocketFactory socketFactory) {
        this.host = host;
        this.port = port;
        this.socketFactory = socketFactory;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SocketConnection)) {
            return false;
        }
        SocketConnection connection = (SocketConnection) object;
        if (!host.equals(connection.getHost())) {
            return false;
        }
        if (port != connection.getPort()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: host "h" (hash 104) and port 27015 give 31 * 104 + 27015 = 30239.
        int result = 31 * (host != null ? host.hashCode() : 0) + port;
        return result;
    }

    @Override
    public void close() {
        // The socket must have been created first; an IOException on close is swallowed.
        try {
            socket.close();
        } catch (IOException ignored) {
            // close failures are ignored
        }
    }

}

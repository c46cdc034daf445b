/*
 * Supplies HttpClient with sockets that already lead to the device through a usbmux bridge,
 * instead of opening TCP connections. The host, addresses and connect timeout that HttpClient
 * passes in are ignored. The only setting applied is the read timeout.
 */
package com.torlelin.device.ios.connection;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import com.torlelin.device.ios.usbmux.AbstractBridge;

class UsbmuxSocketFactory implements ConnectionSocketFactory {
    private AbstractBridge socketSource;
    private int timeoutMillis;
    final LocalIosXcAutomation owner;

    public UsbmuxSocketFactory(LocalIosXcAutomation owner, AbstractBridge socketSource, int timeoutMillis) {
        this.owner = owner;
        // A default of 5000 ms applies unless the caller passes a positive value. Example: 3000
        // from ping stays 3000, and 0 becomes 5000.
        this.timeoutMillis = 5000;
        this.socketSource = socketSource;
        if (timeoutMillis > 0) {
            this.timeoutMillis = timeoutMillis;
        }
    }

    @Override
    public Socket createSocket(HttpContext context) {
        // HttpClient hands this unconnected socket to connectSocket, which ignores it and returns
        // the bridge's socket instead.
        return new Socket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
                                InetSocketAddress localAddress, HttpContext context) {
        try {
            Socket s = socketSource.getSocket();
            // Sets the read timeout, so a stalled device response fails after timeoutMillis.
            s.setSoTimeout(timeoutMillis);
            return s;
        } catch (Exception ex) {
            // Bridge failures are rethrown unchecked, so they reach the caller of execute as
            // RuntimeExceptions; ping turns them into false.
            throw new RuntimeException(ex);
        }
    }
}

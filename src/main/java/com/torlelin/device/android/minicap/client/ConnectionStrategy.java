/*
 * Base type for the ways a SocketConnector reaches a device service. Each subclass opens a socket,
 * reports whether setup worked and tears the route down again.
 */
package com.torlelin.device.android.minicap.client;

import java.net.Socket;

abstract class ConnectionStrategy {
    final SocketConnector connector;

    ConnectionStrategy(SocketConnector connector) {
        this.connector = connector;
    }

    public abstract Socket openSocket();

    public abstract boolean initialized();

    public abstract void disconnect();

    public abstract void close();
}

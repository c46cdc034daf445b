/*
 * Instrumentation client that opens its own socket to a fixed address when constructed, through
 * the given SocketFactory or through a plain Socket when the factory is null. It is marked
 * connected as soon as the streams open. It has no reconnect path, so once a failure clears
 * connected the flag stays false.
 */
package com.torlelin.device.android.instrumentation;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

public class SocketInstrumentationClient extends InstrumentationClient {
    private final InetSocketAddress address;
    private final SocketFactory socketFactory;

    public SocketInstrumentationClient(InetSocketAddress socketAddress,
                                       SocketFactory socketFactory,
                                       int timeout) {
        this.address = socketAddress;
        this.socketFactory = socketFactory;
        this.timeout = timeout;
        init();
    }

    /**
     * SneakyThrows lets a connect or stream failure leave the constructor as an undeclared
     * IOException.
     */
    @SneakyThrows
    private void init() {
        InetAddress addr = address.getAddress();
        _log.info("init socket to the address " + addr);
        if (socketFactory != null) {
            socket = socketFactory.createSocket(addr, address.getPort());
        } else {
            socket = new Socket(addr, address.getPort());
        }
        openStreams();
        connected = true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isService() {
        return false;
    }
}

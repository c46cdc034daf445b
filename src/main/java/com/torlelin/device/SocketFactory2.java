package com.torlelin.device;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Pairs building a forward address with opening a socket to an address under a connect timeout.
 */
public interface SocketFactory2 {

    InetSocketAddress createForwardAddress(int localPort, int remotePort, String colorString);

    /**
     *
     * @param addr
     *            a object which holds the address to connect to
     * @param timeoutMs
     *            number of milliseconds to wait for connection to be established
     */
    Socket createSocket(InetSocketAddress addr, int timeoutMs) ;

}

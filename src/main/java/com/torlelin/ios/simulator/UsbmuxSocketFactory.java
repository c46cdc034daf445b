package com.torlelin.ios.simulator;

import java.net.InetSocketAddress;
import java.net.Socket;

import com.torlelin.device.ios.usbmux.Service;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Apache HttpClient socket factory that opens connections through the bridge to one usbmux service
 * instead of over TCP.
 */
class UsbmuxSocketFactory implements ConnectionSocketFactory {
    final Service usbmuxDevice;
    private final SimulatorBridgeConnection muxConnector;

    UsbmuxSocketFactory(SimulatorBridgeConnection muxConnector,
                        Service usbmuxDevice) {
        this.muxConnector = muxConnector;
        this.usbmuxDevice = usbmuxDevice;
    }

    @Override
    public Socket createSocket(HttpContext context) {
        return new Socket();
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket sock,
                                HttpHost host, InetSocketAddress remoteAddress,
                                InetSocketAddress localAddress,
                                HttpContext context) {
        // The socket from createSocket, the host and the addresses are all ignored. Only the
        // connect timeout is passed on.
        return muxConnector.connectWithTimeout(usbmuxDevice, connectTimeout);
    }
}

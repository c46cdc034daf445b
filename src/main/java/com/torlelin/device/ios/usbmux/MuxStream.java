package com.torlelin.device.ios.usbmux;

import com.torlelin.image.agent.iphone.iosbridge.MuxProtocolHandler;

import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * The usbmux conversation on a bridge socket: a Connect request tunnels the socket to a port of a
 * device, after which the socket carries that port's traffic. The protocol itself is spoken by
 * MuxProtocolHandler.
 */
public class MuxStream {

    private final Socket socket;
    private final MuxProtocolHandler protocol;

    public MuxStream(Socket socket) {
        this.socket = socket;
        this.protocol = new MuxProtocolHandler(socket);
    }

    /**
     * Asks the mux for the port of the device and reads its answer; a refusal throws (a port that
     * nothing listens on gives PortNotFoundOnDeviceException).
     */
    public void connect(int deviceId, long port) {
        protocol.sendConnectRequest(deviceId, port, socket);
        protocol.readMessage(socket);
    }

    public void setTimeout(int timeoutMs) {
        try {
            socket.setSoTimeout(timeoutMs);
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
    }
}

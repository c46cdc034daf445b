/*
 * Reaches a device service by asking a PortForwarder for a forward and connecting to the returned
 * address, all inside the constructor. If setup fails with an IOException the socket stays null,
 * so initialized reports false and openSocket keeps returning null. close removes the forward
 * first and then closes the socket.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.PortForwarder;
import com.torlelin.utils.CloseUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import static com.torlelin.device.android.minicap.client.MinicapUtils.logger;

class DeviceForwardStrategy extends ConnectionStrategy {
    private final PortForwarder device;
    private final String serviceName;
    private final String deviceId;
    private InetSocketAddress addr;
    private Socket socket;

    protected DeviceForwardStrategy(SocketConnector connector, PortForwarder device, String serviceName, int vacantIdealPort,
                                    String deviceId) {
        super(connector);
        this.deviceId = deviceId;
        this.device = device;
        this.serviceName = serviceName;
        try {
            // connect to device
            addr = device.openForward(-1, vacantIdealPort, serviceName);
            socket = device.connect(addr, 0);
        } catch (Exception e) {
            // Any other exception propagates out of the constructor. Only I/O failures leave the
            // strategy uninitialized.
            if (!(e instanceof IOException)) throw e; // IOException may come undeclared from the forwarder
            logger().errorLazy(() -> "Could not initiate port-forwarding for minicap service " + serviceName + " on device #" + deviceId);
            socket = null;
        }
    }

    @Override
    public Socket openSocket() {
        return socket;
    }

    @Override
    public boolean initialized() {
        return openSocket() != null;
    }

    @Override
    public void close() {
        disconnect();
        CloseUtils.closeQuietly(socket, logger());
    }

    @Override
    public void disconnect() {
        // Failures to remove the forward are only logged, so disconnect does not throw from here.
        // addr is still null if openForward failed.
        try {
            device.removeForward(serviceName);
        } catch (Exception e) {
            logger().warnLazy(() -> "Failed to stop forwarding " + addr + " -> " + serviceName + " on device " + deviceId);
        }
    }

    @Override
    public String toString() {
        // addr stays null when openForward failed, so toString prints the text null instead of
        // throwing.
        return addr == null ? "null" : addr.toString();
    }
}

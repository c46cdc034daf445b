/*
 * The strategy is built lazily on first use, so a constructor that sets up a forward runs only
 * when isInitialized or getSocket is first called. getSocket keeps the first non-null socket and
 * asks the strategy again on the next call while the result is null. disconnect acts only on the
 * strategy returned by blockInitialization and does nothing when that is null.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.PortForwarder;
import com.torlelin.utils.LazyValue;

import java.io.Closeable;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 * Opens a communication Socket with a named service on a device, either through an adb forward
 * (LocalForwardStrategy, when no PortForwarder is given) or through a PortForwarder (DeviceForwardStrategy).
 */
class SocketConnector implements Closeable {
    private final LazyValue<ConnectionStrategy> strategy;
    private Socket socket = null;

    public SocketConnector(PortForwarder device, String serviceName, int vacantIdealPort, String deviceId) {
        strategy = LazyValue.of(() -> device == null ?
                new LocalForwardStrategy(this, serviceName, deviceId) :
                new DeviceForwardStrategy(this, device, serviceName, vacantIdealPort, deviceId));
    }

    public boolean isInitialized() {
        return strategy.get().initialized();
    }

    public synchronized Socket getSocket() {
        if (socket == null) {
            socket = strategy.get().openSocket();
        }
        return socket;
    }

    @Override
    public void close() {
        // IOUtils.closeQuietly ignores a null socket and any IOException, so close always goes on
        // to disconnect.
        IOUtils.closeQuietly(socket);
        disconnect();
    }

    public synchronized void disconnect() {
        ConnectionStrategy connection = strategy.blockInitialization();
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public String toString() {
        ConnectionStrategy resolver = strategy.getDontInitialize();
        return resolver == null ? "null" : resolver.toString();
    }


}

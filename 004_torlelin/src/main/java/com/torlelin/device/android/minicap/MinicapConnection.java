/*
 * Gives minicap code one lazily created socket to a device-side service. The first call to
 * isInitialized or getSocket picks the transport: adb port forwarding when no PortManager is
 * supplied, and PortManager forwarding otherwise. close and toString leave a transport that was
 * never created uncreated, so they never run adb just to close or print.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.PortManager;
import com.torlelin.utils.LazyValue;

import java.net.Socket;

class MinicapConnection {
    final MinicapLauncher device;
    private final LazyValue<ServiceConnection> connection;
    private Socket socket = null;

    public MinicapConnection(MinicapLauncher device, PortManager portManager, final String serviceName, final int remotePort) {
        this.device = device;
        connection = LazyValue.of(() -> portManager == null ?
                new AdbForwardConnection(this, serviceName) :
                new ServiceForwardConnection(this, portManager, serviceName, remotePort));
    }

    public boolean isInitialized() {
        return connection.get().initialized();
    }

    /**
     * The first non-null socket is cached and returned on every later call, while a null result is
     * retried on the next call.
     */
    public synchronized Socket getSocket() {
        if (socket == null)
            socket = connection.get().openSocket();
        return socket;
    }

    public synchronized void close() {
        ServiceConnection c2 = connection.getDontInitialize();
        if (c2 != null)
            c2.close();
    }

    @Override
    public String toString() {
        ServiceConnection c2 = connection.getDontInitialize();
        return c2 == null ? "null" : c2.toString();
    }
}

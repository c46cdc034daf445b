/*
 * Reaches a device service through PortManager forwarding. The constructor sets up the forward and
 * connects once. openSocket hands out that one socket every time, readiness means the connection
 * succeeded, and close removes the forward by service name.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.device.android.PortManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class ServiceForwardConnection extends ServiceConnection {
    private final PortManager portManager;
    private final String serviceName;
    private InetSocketAddress addr;
    private Socket socket;

    protected ServiceForwardConnection(MinicapConnection owner, PortManager portManager, String serviceName, int localPort) {
        super(owner);
        this.portManager = portManager;
        this.serviceName = serviceName;
        try {
            // The port given here is the remotePort passed to MinicapConnection; an IOException
            // from forwarding or connecting leaves socket null.
            addr = portManager.forward(-1, localPort, serviceName);
            socket = portManager.connect(addr, 0);
        } catch (IOException e) {
            log.notice(() -> "Could not initiate port-forwarding for minicap service "
                    + serviceName + " on device #" + owner.device.deviceId);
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
        try {
            // Any exception is logged as a warning and not rethrown.
            portManager.removeForward(serviceName);
        } catch (Exception e) {
            log.warn(() -> "Failed to stop forwarding " + addr + " -> " + serviceName + " on device " + owner.device.deviceId);
        }
    }

    @Override
    public String toString() {
        return addr == null ? "null" : addr.toString();
    }
}

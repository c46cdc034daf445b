/*
 * Connects to a device's local abstract socket through "adb forward". The constructor reserves a
 * free local port, sets up forwarding once and records whether adb reported success. openSocket
 * then connects to that port on localhost each time it is called, and close removes the
 * forwarding.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.MinicapServiceImpl.adb;
import static com.torlelin.device.android.minicap.MinicapLauncher.log;

import com.torlelin.utils.IoUtils;
import com.torlelin.utils.PortUtils;
import com.torlelin.utils.concurrent.Duration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

class AdbForwardConnection extends ServiceConnection {
    private boolean forwarded = false;
    private int localPort = -1;

    protected AdbForwardConnection(MinicapConnection owner, String serviceName) {
        super(owner);
        ServerSocket temp = null;
        try {
            // Binding port 0 makes the system pick a free port; the socket is closed right after
            // so that adb can bind the same number.
            temp = PortUtils.openServerSocket(0);
            if (temp != null) {
                localPort = temp.getLocalPort();
                IoUtils.closeQuietly(temp, log);
                // Clearing temp after closing keeps the finally block from closing it twice, while
                // the finally still closes it if an exception comes first.
                temp = null;

                ProcessBuilder pbuilder = new ProcessBuilder(adb.getAdbPath(),
                        "-s", owner.device.deviceId, "forward", "tcp:" + localPort,
                        "localabstract:" + serviceName);
                Object errorMsg = adb.execute(pbuilder, owner.device.timeout);
                // A null result from adb.execute counts as success; any returned message leaves
                // forwarded false.
                forwarded = errorMsg == null;
            }
        } finally {
            IoUtils.closeQuietly(temp, log);
        }
    }

    @Override
    public Socket openSocket() {
        Socket socket = null;
        try {
            if (!forwarded) return null; // port forwarding was not set up

            // Each call opens a new socket, which MinicapConnection caches. Errors are logged and
            // give null.
            socket = new Socket("localhost", localPort);
        } catch (UnknownHostException e) {
            log.warn(() -> "Could not reach localhost:" + localPort, e);
        } catch (IOException e) {
            log.warn(() -> "Could not open streams for communicating with localhost:" + localPort, e);
        } catch (Throwable e) {
            log.warn(() -> "An unknown error while opening streams for communicating with localhost:" + localPort, e);
        }
        return socket;
    }

    @Override
    public boolean initialized() {
        // True once a port was reserved, even if forwarding failed.
        return localPort > 0;
    }

    @Override
    public void close() {
        if (forwarded) {
            ProcessBuilder cmd = new ProcessBuilder(adb.getAdbPath(), "-s",
                    owner.device.deviceId, "forward", "--remove", "tcp:" + localPort);
            // Removal is given a 300 ms time limit.
            adb.execute(cmd, Duration.ofMillis(300L));
        }
    }

    @Override
    public String toString() {
        return "localhost:" + localPort;
    }
}

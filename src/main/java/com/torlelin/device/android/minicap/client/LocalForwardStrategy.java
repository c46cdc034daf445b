/*
 * Reaches a device service through an adb forward, set up in the constructor, from a free local
 * TCP port to the service's local abstract socket. Each openSocket call connects a new Socket to
 * localhost on that port. It returns null when the forward was not made or the connection fails.
 * disconnect and close both remove the forward with adb.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.CloseUtils;
import com.torlelin.utils.PortFinder;
import com.torlelin.utils.concurrent.Duration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import static com.torlelin.device.android.minicap.client.MinicapUtils.SHELL;
import static com.torlelin.device.android.minicap.client.MinicapUtils.TIMEOUT;
import static com.torlelin.device.android.minicap.client.MinicapUtils.logger;

class LocalForwardStrategy extends ConnectionStrategy {

    private static final String LOCALHOST = "localhost";
    private final String deviceId;
    private boolean forwarded = false;
    private int localPort = -1;

    protected LocalForwardStrategy(SocketConnector connector, String serviceName, String deviceId) {
        super(connector);
        this.deviceId = deviceId;
        ServerSocket tracker = null;
        try {
            // The port is read from a bound server socket, which is closed before adb runs so that
            // the port is free for the forward. tracker is then nulled so the finally block does
            // not close it a second time.
            tracker = PortFinder.findVacantPort(0);
            if (tracker != null) {
                localPort = tracker.getLocalPort();
                CloseUtils.closeQuietly(tracker, logger());
                tracker = null;
                ProcessBuilder cmd = new ProcessBuilder(SHELL.getAdbPath(), "-s", deviceId, "forward",
                        "tcp:" + localPort, "localabstract:" + serviceName);
                // The forward counts as made only when execute returns null. Any other result
                // leaves forwarded false, and openSocket then returns null.
                forwarded = SHELL.execute(cmd, TIMEOUT) == null;
            }
        } finally {
            // tracker is non-null here only if an exception escaped before the early close.
            CloseUtils.closeQuietly(tracker, logger());
        }
    }

    @Override
    public Socket openSocket() {
        Socket res;
        try {
            res = forwarded ? new Socket(LOCALHOST, localPort) : null;
        } catch (UnknownHostException e) {
            logger().warnLazy(() -> "Could not reach " + LOCALHOST + ':' + localPort, e);
            res = null;
        } catch (IOException e) {
            logger().warnLazy(() -> "Could not open streams for communicating with " + LOCALHOST + ':' + localPort, e);
            res = null;
        } catch (Exception e) {
            logger().warnLazy(() -> "An unknown error while opening streams for communicating with " + LOCALHOST + ':' + localPort, e);
            res = null;
        }
        return res;
    }

    @Override
    public boolean initialized() {
        // Only tells whether a port was found, not whether the adb forward succeeded. A found port
        // with a failed forward still reports true.
        return localPort > 0;
    }

    @Override
    public void disconnect() {
        if (forwarded) {
            ProcessBuilder cmd = new ProcessBuilder(SHELL.getAdbPath(), "-s", deviceId, "forward",
                    "--remove", "tcp:" + localPort);
            // Removal uses a fixed 300 ms timeout, and its result is ignored.
            SHELL.execute(cmd, Duration.ms(300));
        }
    }

    @Override
    public void close() {
        disconnect();
    }

    @Override
    public String toString() {
        return LOCALHOST + ':' + localPort;
    }
}

/*
 * Lazily created process-wide registry that maps a device serial number to a pair of a locally
 * started MajorTom server and a GroundControl client connected to it. getControlForDeviceSn reuses
 * a cached pair while the client is alive and the server is serving. Otherwise it stops the stale
 * pair, starts a new server with port -1, waits for it to serve, connects a client to its port and
 * caches the pair. createServiceForDeviceSn builds a proxy on that client. Lookups are
 * synchronized on the single instance, so each device setup runs one at a time.
 */
package com.torlelin.major.tom;

import com.torlelin.utils.Waiter;
import com.torlelin.utils.concurrent.Duration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class GroundControlForDeviceEngine {

    private static GroundControlForDeviceEngine instance = null;
    /**
     * Keyed by device serial number; read and written only inside the synchronized
     * getControlForDeviceSn.
     */
    private final Map<String, Pair<GroundControl, MajorTomServer>> cache = new HashMap<>();

    private GroundControlForDeviceEngine() {
    }

    public synchronized static GroundControlForDeviceEngine getInstance() {
        if (instance == null) {
            instance = new GroundControlForDeviceEngine();
        }
        return instance;
    }

    public <T> T createServiceForDeviceSn(Class<T> interfaceClass, String deviceSn) {
        GroundControl groundControl = getControlForDeviceSn(deviceSn);
        if (groundControl != null) {
            // Each call builds a fresh proxy over the shared cached client.
            return groundControl.createService(interfaceClass);
        }

        Logger.getLogger(GroundControlForDeviceEngine.class).error("Failed to get a ground control of device #" + deviceSn);
        return null;
    }

    public synchronized GroundControl getControlForDeviceSn(String deviceSn) {
        Pair<GroundControl, MajorTomServer> control = cache.get(deviceSn);
        // A missing entry and a dead entry are handled alike; close ignores null, so a first
        // lookup only creates.
        if (control == null || !isOK(control)) {
            close(control);

            try {
                MajorTomServer majorTom = createMajorTomServer();
                // Polls isServing every second for up to ten seconds; the check that follows turns
                // a server that is still not serving into a failure.
                Waiter.waitUntilCondition(System.currentTimeMillis(), Duration.sec(10), Duration.sec(1), majorTom::isServing);
                if (!majorTom.isServing()) {
                    throw new IllegalStateException("MajorTom failed to start");
                }

                int port = majorTom.getPort();
                GroundControl groundControl;
                try {
                    groundControl = new GroundControl(port);
                } catch (Exception e) {
                    majorTom.stopServer();
                    throw e;
                }
                if (groundControl.isAlive()) {
                    // The assignment also updates the local variable, so the final getLeft returns
                    // the new client.
                    cache.put(deviceSn, control = Pair.of(groundControl, majorTom));
                } else {
                    majorTom.stopServer();
                    throw new IllegalStateException("GroundControl failed to connect on port " + port);
                }
            } catch (Exception e) {
                // Every failure, including the IllegalStateExceptions thrown above, is rewrapped
                // with this message and the original as cause.
                throw new IllegalStateException("Could not create MajorTom", e);
            }
        }

        return control.getLeft();
    }

    /**
     * A cached pair is reused only if both the client and the server are up.
     */
    private boolean isOK(Pair<GroundControl, MajorTomServer> control) {
        return control.getLeft().isAlive() &&
               control.getRight().isServing();
    }

    /**
     * Tolerates null at each level and stops the server before closing the client socket.
     */
    private void close(Pair<GroundControl, MajorTomServer> majorTom) {
        if (majorTom != null) {
            MajorTomServer server = majorTom.getRight();
            if (server != null) {
                server.stopServer();
            }

            GroundControl groundControl = majorTom.getLeft();
            if (groundControl != null) {
                groundControl.close();
            }
        }
    }

    private MajorTomServer createMajorTomServer() {
        // The port actually used is read back through getPort once the server is serving.
        return MajorTomMain.runServer(-1);
    }
}

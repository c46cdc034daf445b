/*
 * Keeps ports by name in insertion order and leaves the actual closing to the subclass's
 * closePort. close() works from a snapshot, so closePort may call removePort mid-loop. A port that
 * fails to close is logged, the rest are still closed, and the map is emptied afterwards.
 */
package com.torlelin.device.android;

import com.torlelin.logging.AppLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PortRegistry implements PortForwarder {
    private static AppLogger log = AppLogger.forClass(PortRegistry.class);
    private Map<String, Port> ports;

    {
        ports = new LinkedHashMap<>();
    }

    @Override
    public final void close() {
        // Copying the values first keeps the loop valid if closePort removes entries from the map.
        Port[] ps = ports.values().toArray(new Port[0]);
        for (Port p : ps) {
            try {
                closePort(p);
            } catch (Exception ex) {
                log.logError(() -> "cannot close port:" + p);
            }
        }
        ports.clear();
    }

    @Override
    public final void closePortNamed(String lPortName) {
        // An unknown name does nothing, and a found port is not removed from the map here; only
        // removePort or close drop entries.
        Port lPort = getPort(lPortName);
        if (lPort != null) {
            closePort(lPort);
        }
    }

    @Override
    public final void addPort(String portName, Port port) {
        // A second port under the same name replaces the first without closing it.
        ports.put(portName, port);
    }

    public final Port getPort(String lPortName) {
        return ports.get(lPortName);
    }

    protected boolean hasPort(String lPortName) {
        return ports.containsKey(lPortName);
    }

    protected void removePort(String lPortName) {
        ports.remove(lPortName);
    }

    protected abstract void closePort(Port lPort);
}

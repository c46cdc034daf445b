/*
 * Keeps a name-to-port map in insertion order and leaves the actual release of a port to
 * subclasses through releasePort. close releases every registered port, logs each failure and
 * carries on, then empties the map. closePort releases one port found by name but does not remove
 * its entry itself. register overwrites any port already stored under the same name.
 */
package com.torlelin.device.android;

import com.torlelin.logging.AppLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PortRegistry implements PortManager {

    private static AppLogger log = AppLogger.getLogger(PortRegistry.class);
    private Map<String, Port> ports = new LinkedHashMap<>();

    @Override
    public final void close() {
        // Iterates over an array copy of the values, so releasePort can call unregister on the map
        // without breaking the loop.
        for (Port proper : ports.values().toArray(new Port[0])) {
            try {
                releasePort(proper);
            } catch (Exception e) {
                // A failing port is only logged; the remaining ports are still released.
                log.warning(() -> "cannot close port:" + proper);
            }
        }
        // The map is emptied even when some releases threw.
        ports.clear();
    }

    protected abstract void releasePort(Port proper);

    @Override
    public final void closePort(String processName) {
        Port proper = lookup(processName);
        if (proper != null) {
            releasePort(proper);
        }
    }

    @Override
    public final void register(String processName, Port port) {
        ports.put(processName, port);
    }

    public final Port lookup(String processName) {
        return ports.get(processName);
    }

    protected boolean isRegistered(String processName) {
        return ports.containsKey(processName);
    }

    protected void unregister(String processName) {
        ports.remove(processName);
    }
}

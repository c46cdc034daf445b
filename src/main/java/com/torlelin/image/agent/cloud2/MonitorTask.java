/*
 * Runs forever on the daemon thread started by CloudServerManager's constructor. Each pass gives
 * collectStatusChanges two fresh maps, so only changes from that pass are logged. The same call
 * also queues reconnects for servers that failed more than five minutes earlier. Disconnections
 * are logged before connections. An interrupt during the sleep is swallowed, so the loop cannot be
 * stopped that way and ends only when the JVM exits.
 */
package com.torlelin.image.agent.cloud2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

final class MonitorTask implements Runnable {
    private CloudServerManager manager;

    MonitorTask(CloudServerManager manager) {
        this.manager = manager;
    }


    // Logs connection state changes of the cloud servers every 30 seconds
    public final void run() {
        CloudServerManager current;
        Map connected;
        Map disconnected;
        while (true) {
            current = this.manager;
            connected = new HashMap();
            disconnected = new HashMap();
            current.collectStatusChanges(connected, disconnected);

            Iterator iterator;
            Entry entry;
            for (iterator = disconnected.entrySet().iterator();
                 iterator.hasNext(); entry.getKey(), entry.getValue()) {
                CloudServerManager._log
                        .info("Cloud server at " + (String) (entry = (Entry) iterator
                                .next()).getKey() + " got disconnected");
            }

            for (iterator = connected.entrySet().iterator();
                 iterator.hasNext(); entry.getKey(), entry.getValue()) {
                CloudServerManager._log
                        .info("Cloud server at " + (String) (entry = (Entry) iterator
                                .next()).getKey() + " got connected");
            }

            try {
                Thread.sleep(30000L);
            } catch (InterruptedException e) {

            }
        }

    }
}

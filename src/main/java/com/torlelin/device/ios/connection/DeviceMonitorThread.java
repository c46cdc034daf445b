/*
 * Watchdog thread for one XCAutomationConnection: once a second it checks whether the connection
 * is closed, and pings it when more than 5000 ms have passed since the last recorded command.
 */
package com.torlelin.device.ios.connection;

import com.torlelin.utils.Waiter;

class DeviceMonitorThread extends Thread {
    final XCAutomationConnection monitor;

    DeviceMonitorThread(XCAutomationConnection monitor, String name) {
        super(name);
        this.monitor = monitor;
    }

    @Override
    public void run() {
        while (true) {
            if (monitor.closed) {
                break;
            }

            if (System.currentTimeMillis() - monitor.lastCommandTime > 5000) {
                // A successful ping counts as activity and restarts the 5 s window. A failed ping
                // closes the connection and ends the loop.
                if (monitor.ping())
                    monitor.lastCommandTime = System.currentTimeMillis();
                else {
                    monitor.close();
                    break;
                }
            }
            Waiter.sleep(1000);
        }
        XCAutomationConnection._log.warn("XCDeviceMonitor " + monitor.deviceId + " exit");
    }
}

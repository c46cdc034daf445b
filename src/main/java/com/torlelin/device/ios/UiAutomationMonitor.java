/*
 * Checks every monitorIntervalSeconds whether the agent still reports the device's UI automation
 * connection as available, and marks the device not alive when it does not. It exits once the
 * device is not alive, whether this loop or close set that.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.Waiter;

class UiAutomationMonitor extends Thread {

    final InstrumentsDevice device;

    UiAutomationMonitor(InstrumentsDevice device, String name) {
        super(name);
        this.device = device;

    }

    @Override
    public void run() {
        boolean isAlive = true;
        int attempts = 0;
        while (isAlive) {
            boolean isConnectionAlive = true;
            try {
                isConnectionAlive = this.device.service.isUiAutomationConnectionAvailable(this.device.deviceId);
                if (!isConnectionAlive) {
                    InstrumentsDevice._log.info("Connection status: " + isConnectionAlive);
                }
                attempts = 0;
            } catch (Exception e) {
                // Failures in a row are counted and a success resets the count; the fourth failure
                // in a row (attempts 4 > 3) marks the device not alive.
                attempts++;
                InstrumentsDevice._log.warn("Cannot check if connection ios ui automation is alive, try " + attempts);
                if (attempts > 3) {
                    device.setAlive(false);
                    isAlive = false;
                }
            }

            if (!isConnectionAlive) {
                device.setAlive(false);
                isAlive = false;
            }
            if (!device.isAlive()) {
                isAlive = false;
            }
            try {
                // Runs even after the loop has decided to stop, so the exit can lag by one
                // interval unless close interrupts the sleep.
                Waiter.sleep(InstrumentsDevice.monitorIntervalSeconds * 1000);
            } catch (Exception e) {
                InstrumentsDevice._log
                        .info("Monitor alive sleep was interrupted");
            }
        }
    }
}

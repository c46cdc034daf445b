/*
 * Checks the device's UI automation connection through the owner's cloud service every
 * monitorIntervalSec seconds. It marks the owning IosInstrumentsAutomation not alive when the
 * service reports the connection down, or when more than three checks in a row throw. The loop
 * also ends once the owner is no longer alive, which close() brings about.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.Waiter;

class InstrumentsMonitorThread extends Thread {
    final IosInstrumentsAutomation owner;

    InstrumentsMonitorThread(IosInstrumentsAutomation owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        boolean running = true;
        // Reset after every successful check, so only an unbroken run of failures counts; the
        // fourth exception in a row (4 > 3) ends monitoring.
        int numConsecutiveErrors = 0;
        while (running) {
            boolean connectionAlive = true;
            try {
                connectionAlive = owner.cloudService.isUiAutomationConnectionAvailable(owner.deviceId);
                if (!connectionAlive)
                    IosInstrumentsAutomation._log.info("Connection status: " + connectionAlive);
                numConsecutiveErrors = 0;
            } catch (Exception e) {
                numConsecutiveErrors++;
                IosInstrumentsAutomation._log.warn("Cannot check if connection ios ui automation is alive, try " + numConsecutiveErrors);
                if (numConsecutiveErrors > 3) {
                    owner.setAlive(false);
                    running = false;
                }
            }
            if (!connectionAlive) {
                owner.setAlive(false);
                running = false;
            }
            if (!owner.isAlive()) {
                running = false;
            }
            try {
                Waiter.sleep(IosInstrumentsAutomation.monitorIntervalSec * 1000);
            } catch (Exception e) {
                IosInstrumentsAutomation._log.info("Monitor alive sleep was interrupted");
            }
        }
    }
}

/*
 * Background thread that checks with the cloud service every aliveCheckIntervalSec seconds whether
 * the UI automation connection of the owning session's device is still up, and marks the session
 * dead when it is not. It exits after a negative answer, after four consecutive failed checks, or
 * once the session stops being alive for any other reason.
 */
package com.torlelin.device.ios;

import com.torlelin.License.ImageStudioHelpers;

final class ConnectionMonitor extends Thread {
    private CloudInstrumentsSession owner;

    ConnectionMonitor(CloudInstrumentsSession device, String id) {
        super(id);
        this.owner = device;
    }

    @Override
    public final void run() {
        int errorCount = 0;
        boolean canConnectToUiAutomation = true;
        boolean isAliveThread = true;

        while (isAliveThread) {
            try {
                canConnectToUiAutomation = owner.cloudService.isUiAutomationConnectionAvailable(owner.deviceId);
                if (!canConnectToUiAutomation) {
                    CloudInstrumentsSession._log.info("Connection status: " + canConnectToUiAutomation);
                }
                errorCount = 0;
            } catch (Exception e) {
                // A failed check does not count as a lost connection. Only errorCount decides, and
                // each successful check resets it, so a fourth straight failure (errorCount 4 > 3)
                // ends the monitor.
                canConnectToUiAutomation = true;
                errorCount++;
                CloudInstrumentsSession._log.warn("Cannot check if connection ios ui automation is alive, try " + errorCount);
                if (errorCount > 3) {
                    owner.setAlive(false);
                    isAliveThread = false;
                }
            }

            if (canConnectToUiAutomation == false) {
                owner.setAlive(false);
                isAliveThread = false;
            }

            if (owner.isAlive() == false) {
                isAliveThread = false;
            }

            try {
                ImageStudioHelpers.sleep(CloudInstrumentsSession.aliveCheckIntervalSec * 1000);
            } catch (Exception e) {
                CloudInstrumentsSession._log.info("Monitor alive sleep was interrupted");
            }
        }
    }
}

/*
 * Runs as one thread per OldUiAutomatorDevice, polling it about once a second until the device
 * disables the watchdog or installs another one. While the automator runs, the thread reads the
 * device time at most once a minute. While it is stopped, the thread terminates it if the device
 * is offline, then escalates through recoverFromFailures. From two consecutive init failures on,
 * it raises the init state and reboots the device. Once the state reaches two, it terminates
 * without rebooting.
 */
package com.torlelin.device.android;

import com.torlelin.device.android.adbUtils.ADBCommand;

import java.util.UUID;

public class UiAutomatorWatchDog extends Thread {
    /**
     * Set at construction, so the first device time check comes about a minute after creation.
     */
    private long lastTimeCheck = System.currentTimeMillis();
    final OldUiAutomatorDevice automator;

    public UiAutomatorWatchDog(OldUiAutomatorDevice uid) {
        super();
        this.automator = uid;
        this.setName("AutomatorWatchDog - " + UUID.randomUUID().toString() + " for " + uid.deviceInfo.getSerialNumber());
        OldUiAutomatorDevice._log.info("Running UiAutomator watchDog for " + uid.deviceInfo.getSerialNumber());
    }

    @Override
    public void run() {
        // The loop also ends when an interrupt arrives during the sleep below.
        while (!uiSetupFinished()) {
            automator.reinitIfNeeded();
            if (automator.isRunning()) {
                // 60000 ms between device time reads.
                if (System.currentTimeMillis() - lastTimeCheck > 60000) {
                    lastTimeCheck = System.currentTimeMillis();
                    String deviceTime = automator.getDeviceTime();
                    OldUiAutomatorDevice._log.trace("deviceTime: " + deviceTime);

                }
            } else {
                if (automator.device.isOnline() == false) {
                    OldUiAutomatorDevice._log.warn("Device " + automator.deviceInfo.getSerialNumber() + " has turned offline, terminating UiAutomator.");
                    automator.terminate();
                }
                // Runs even after an offline terminate in the same pass.
                recoverFromFailures();
            }
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        OldUiAutomatorDevice._log.info("UiAutomator watchDog for " + automator.deviceInfo.getSerialNumber() + "has stopped.");
    }

    private boolean uiSetupFinished() {
        // A newer watchdog assigned to the automator makes this one exit on its next check.
        return automator.watchdogDisabled.get() || automator.watchdog != this;
    }

    private void recoverFromFailures() {
        // For example, with 2 failures and init state 0, the state becomes 1, the device reboots,
        // and the automator terminates. At state 2 it terminates only. Fewer than 2 failures just
        // log and pause.
        int failures = automator.initFailures.get();
        OldUiAutomatorDevice._log.warn("Received " + failures + " consecutive failures to init UiAutomator on " + automator.deviceInfo.getSerialNumber());
        if (failures >= 2) {
            int initState = automator.getInitState();
            if (initState >= 2) {
                OldUiAutomatorDevice._log.error("Fatal error: Unable to setup uiautomator on " + automator.deviceInfo.getSerialNumber() + ". Terminating ..");
                automator.terminate();

            } else {
                try {
                    automator.setInitState(++initState);
                    OldUiAutomatorDevice._log.warn("Device " + automator.deviceInfo.getSerialNumber() + " seems stuck. Rebooting #" + automator.getInitState());
                    automator.shellRunner.adbShellWithDefaultTimeout(ADBCommand.REBOOT);
                } catch (Exception e) {
                    OldUiAutomatorDevice._log.error("Failed to reboot device " + automator.deviceInfo.getSerialNumber(), e);
                } finally {
                    // Terminates whether the reboot command succeeded or threw.
                    automator.terminate();
                }

            }
        }
        try {
            // An interrupt only cuts this pause short. The run loop stops on its next check when
            // finish has set watchdogDisabled.
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            return;
        }
    }

    public void finish() {
        OldUiAutomatorDevice._log.info("Terminating UiAutomator watchDog for " + automator.deviceInfo.getSerialNumber());
        // The flag is set before interrupting so that the woken thread sees it at the loop check.
        automator.watchdogDisabled.set(true);
        interrupt();
    }
}

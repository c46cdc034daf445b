/*
 * Reads the output of the "-p" runner started by isScreenLocked and reports through the shared
 * state. It sets LAUNCHED_SUCCESSFULLY on the line "Terminating as soon as pid obtained", or
 * STOP_SCANNING on an I/O error, while isScreenLocked polls the state.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.Waiter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;

class PidWaiterThread extends Thread {
    final Process process;
    final AtomicReference state;
    final LocalIosXcAutomationImpl owner;

    PidWaiterThread(LocalIosXcAutomationImpl owner, String name, Process pCheckLockProcess, AtomicReference runnerState) {
        super(name);
        this.owner = owner;
        this.process = pCheckLockProcess;
        this.state = runnerState;
    }

    @Override
    public void run() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The loop also ends when isScreenLocked sets STOP_SCANNING.
            while (state.get() != RunnerState.STOP_SCANNING) {
                String line = reader.readLine();
                if (line != null && line.startsWith("Terminating as soon as pid obtained")) {
                    state.set(RunnerState.LAUNCHED_SUCCESSFULLY);
                    break;
                }
                // A null line is followed by a 250 ms pause before the next read.
                if (line == null) {
                    Waiter.sleep(250);
                }
            }
        } catch (IOException e) {
            state.set(RunnerState.STOP_SCANNING);
            IosXCAutomationDevice._log.error("An I/O exception occurred while reading the output of xcuitest_runner launched again", e);
        } finally {
            // Close failures are swallowed so that they cannot replace the outcome already stored
            // in state.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}

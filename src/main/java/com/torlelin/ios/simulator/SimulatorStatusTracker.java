/*
 * Tracks one simulator's last known state, starting at SHUTDOWN. Each mark method sets a state and
 * trace-logs the old and new values, and any transition is allowed. Each is method compares
 * against a single state.
 */
package com.torlelin.ios.simulator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulatorStatusTracker {

    private static final Logger _log = LoggerFactory.getLogger(SimulatorStatusTracker.class);
    private final String udid;
    private SimulatorState status;


    public SimulatorStatusTracker(String udid) {
        this.udid = udid;
        // A new tracker assumes the simulator is off until a mark method says otherwise.
        this.status = SimulatorState.SHUTDOWN;
    }

    public void markBooting() {
        setStatus(SimulatorState.BOOTING);
    }

    public boolean isBooting() {
        return SimulatorState.BOOTING.equals(status);
    }

    public void markBooted() {
        setStatus(SimulatorState.BOOTED);
    }

    public boolean isBooted() {
        return SimulatorState.BOOTED.equals(status);
    }

    public void markShutdown() {
        setStatus(SimulatorState.SHUTDOWN);
    }

    public boolean isShutdown() {
        return SimulatorState.SHUTDOWN.equals(status);
    }

    public void markShuttingDown() {
        setStatus(SimulatorState.SHUTTING_DOWN);
    }

    public boolean isShuttingDown() {
        return SimulatorState.SHUTTING_DOWN.equals(status);
    }

    public void markUnknown() {
        // No is method exists for UNKNOWN, so after this call every is method returns false.
        setStatus(SimulatorState.UNKNOWN);
    }

    private void setStatus(SimulatorState status) {
        // Logs before assigning so that the message shows the previous state.
        logTransition(this.status, status);
        this.status = status;
    }

    private void logTransition(SimulatorState currentStatus, SimulatorState status) {
        _log.trace("Simulator " + udid + " status changed from " + currentStatus + " to " + status);
    }

    @Override
    public String toString() {
        return udid + " - status: " + status.toString();
    }
}

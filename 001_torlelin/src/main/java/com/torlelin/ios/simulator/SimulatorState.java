/*
 * Tracks one simulator's lifecycle as a SimulatorStatus, which starts at SHUTDOWN and changes
 * through mark methods that log every transition at trace level. No transition is checked or
 * refused, and the class does no locking itself; IosSimulatorControl synchronizes on the instance
 * around its checks and marks.
 */
package com.torlelin.ios.simulator;

import org.apache.log4j.Logger;

/**
 * Represents a simulator current state
 *
 */
public class SimulatorState {

    private final static Logger _log = Logger.getLogger(SimulatorState.class);

    private final SimulatorDevice device;
    /**
     * Any status may follow any other; only the mark methods change it.
     */
    private SimulatorStatus state;

    public SimulatorState(SimulatorDevice device) {
        this.device = device;
        this.state = SimulatorStatus.SHUTDOWN;
    }

    public void markBooting() {
        setState(SimulatorStatus.BOOTING);
    }
    public void markBooted() {
        setState(SimulatorStatus.BOOTED);
    }
    public boolean isBooted() {return SimulatorStatus.BOOTED.equals(state);}
    public void markShutdown() {
        setState(SimulatorStatus.SHUTDOWN);
    }
    public boolean isShutdown() {return SimulatorStatus.SHUTDOWN.equals(state);}
    public void markShuttingDown() {
        setState(SimulatorStatus.SHUTTING_DOWN);
    }
    public void markUnknown() {
        setState(SimulatorStatus.UNKOWN);
    }

    private void setState(SimulatorStatus to) {
        logStateChange(state, to);
        this.state = to;

    }
    private void logStateChange(SimulatorStatus from, SimulatorStatus to) {
        _log.trace("Simulator " + device.getSerialNumber() + " status changed from " + from + " to " + to);
    }

    @Override
    public String toString() {
        return device.getSerialNumber() + " - status: " + state.toString();
    }

}

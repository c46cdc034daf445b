/*
 * Lists simulator lifecycle states. fromString uppercases its input, so booted parses as BOOTED.
 */
package com.torlelin.ios.simulator;

public enum SimulatorState {
    SHUTDOWN, BOOTING, BOOTED, SHUTTING_DOWN, CREATING, UNKNOWN;

    static SimulatorState fromString(String status) {
        return SimulatorState.valueOf(status.toUpperCase());
    }

}

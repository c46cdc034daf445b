package com.torlelin.ios.simulator;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface SimulatorManager {

    /** Returns true if there exists a currently booted simulator instance. */
    boolean hasBootedSimulator();

    List<SimulatorDevice> listSimulators();

    boolean bootSimulator(SimulatorDevice simulator, Map<String, String> params);

    boolean shutdownSimulator(SimulatorDevice simulator);

    /** Tries finding the given simulator instance from the available simulator list. */
    default SimulatorDevice findSimulator(String serialNumber) {
        // The serial is upper-cased before comparing, and null is returned when it is not found.
        // Each call lists the simulators again.
        return listSimulators().stream().filter(s -> s.getSerialNumber().equals(serialNumber.toUpperCase())).findFirst().orElse(null);
    }

    /** Checks simulator support, returns test result. */
    Pair<Boolean, String> checkSupport();

}

/*
 * Declares simulator management: version and support queries, listing, update, shutdown, create,
 * delete and clean. The two default finders scan getSimulators on each call.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.DeviceInfoImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public interface SimulatorManager2 {

    String getSdkVersion();

    String getRuntimeVersion();

    boolean isSupported();

    boolean isEnabled();
    
    boolean hasDevice(String udid);

    List<DeviceInfoImpl> getDeviceInfos();


    List<SimulatorDevice> getSimulators();

    boolean updateSimulator(String udid, Map<String, String> options, boolean reloadSimulators);

    boolean shutdownSimulator(String udid);

    default DeviceInfoImpl findDeviceInfo(String serialNumber) {
        return getSimulators().stream()
                .filter(d -> d.getSerialNumber().equals(serialNumber.toUpperCase()))
                .map(SimulatorDevice::getDeviceInfo)
                .findFirst()
                .orElse(null);
    }

    default SimulatorDevice findSimulator(String serialNumber) {
        return getSimulators().stream()
                .filter(d -> d.getSerialNumber().equals(serialNumber.toUpperCase()))
                .findFirst()
                .orElse(null);
    }


    Pair<Boolean, String> checkSimulatorsSupport();
    
    Map<String, Set<String>> getAvailableOSToModel();
    
    String createSim(String name, String deviceTypeIdentifier, String runtimeIdentifier);
    
    void deleteSim(String udid);

    void cleanSim(String udid);
}

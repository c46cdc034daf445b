/*
 * Pairs a DeviceInfoImpl with a SimulatorState for one simulator. It is built either from parsed
 * simctl JSON, which also fills fixed emulator fields, or from a map produced by asMap. The status
 * entry carries the state across that round trip.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceTag;
import com.torlelin.device.DeviceType;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.image.agent.InternalException;
import com.torlelin.ios.simulator.json.ParsedSimInfo;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulatorDevice {
    private final static Logger log = LoggerFactory.getLogger(SimulatorDevice.class);
    private static final String STATUS_KEY = "status";
    public final SimulatorState state;
    private final DeviceInfoImpl deviceInfo;

    public SimulatorDevice(ParsedSimInfo simInfo, Set<DeviceTag> properties) {
        // Throws IllegalArgumentException when the parsed state text matches no SimulatorState
        // constant.
        this.state = parseState(simInfo.state);
        this.deviceInfo = new DeviceInfoImpl(simInfo.name, simInfo.udid, DeviceType.IOS_APP, properties);
        deviceInfo.setOsVersion(simInfo.runtimeVersion);
        deviceInfo.setVersionNumber(AndroidDeviceUtils.parseAndroidVersion(simInfo.runtimeVersion));
        deviceInfo.setEmulator(true);
        // Host, manufacturer and emulator flag are the same for every simulator built here.
        deviceInfo.setHost("usb");
        deviceInfo.setManufacturer("Apple");
    }


    public SimulatorDevice applyModel(String model) {
        // A null model leaves model, iOS model and category untouched. Otherwise the category is
        // TABLET when the converted model is a pad, and PHONE when it is not.
        if (null != model) {
            deviceInfo.setIosModel(IosDeviceModel.convert(model));
            deviceInfo.setModel(deviceInfo.getIosModel().toString());
            deviceInfo.setCategory(deviceInfo.getIosModel().isPad() ? DeviceCategory.TABLET : DeviceCategory.PHONE);
        }
        return this;
    }

    SimulatorDevice(SimulatorState state, DeviceInfoImpl deviceInfoImpl) {
        this.state = state;
        this.deviceInfo = deviceInfoImpl;
    }

    public DeviceInfoImpl getDeviceInfo() {
        return this.deviceInfo;
    }

    public String getSerialNumber() {
        return this.getDeviceInfo().getSerialNumber();
    }

    private SimulatorState parseState(String state) {
        return SimulatorState.fromString(state);
    }

    @Override
    public String toString() {
        // For example, name iPhone 8 with OS version 13.0 prints iPhone 8 iOS 13.0.
        return this.getDeviceInfo().getName() + " iOS " + this.getDeviceInfo().getOsVersion();
    }

    public Map<String, String> asMap() {
        Map<String, String> deviceInfoMap = deviceInfo.asMap();
        // Adds the state under status so that fromMap can rebuild it.
        deviceInfoMap.put(STATUS_KEY, state.toString());
        return deviceInfoMap;
    }

    public static SimulatorDevice fromMap(Map<String, String> map) {
        // Without status the state cannot be rebuilt, so the map is rejected with an
        // InternalException.
        if (!map.containsKey(STATUS_KEY)) {
            String errorMsg = String.format("Failed to parse Simulator info from map, because %s key is missing. " +
                    "Map was: %s", STATUS_KEY, map);
            log.debug(errorMsg);
            throw new InternalException(null, errorMsg, "INTERNAL_ERROR");
        }
        return new SimulatorDevice(SimulatorState.fromString(map.get(STATUS_KEY)), DeviceInfoImpl.fromMap(map));
    }
}

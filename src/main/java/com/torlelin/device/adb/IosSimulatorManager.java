/*
 * Registers, looks up and removes iOS simulators in DeviceManager through the single enum
 * instance. addIfSimulator works under one class-wide lock. It skips non-macOS hosts and serials
 * that are already known, and asks the simulator control from IosSimulatorFactory for the
 * simulator's info. It then builds and names a SimulatorDevice2, adds it to DeviceManager and
 * reboots it, undoing the add if the reboot fails. getSimulatorDevice finds a registered simulator
 * by alias, and shutdownAndRemoveSimulator closes its connections, shuts it down with one retry
 * and removes it.
 */
package com.torlelin.device.adb;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ios.SimulatorDevice2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.DeviceController;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.utils.OsUtils2;
import com.google.common.base.Strings;

import java.util.Optional;

import org.apache.log4j.Logger;

public enum IosSimulatorManager {

    INSTANCE;
    private static final Logger _log = Logger.getLogger(IosSimulatorManager.class);

    /**
     * Static, so every call to addIfSimulator shares it; the existence check and the add both
     * happen under it, so two calls for the same serial cannot both register a device.
     */
    private static final Object iosSimulatorAddRemoveLock = new Object();

    /**
     * Check if specified UDID is for simulator. Will return True is UDID
     * belongs to a simulator.
     * <p>
     * Side effects: if UDID is for a simulator it will be initialized, ready
     * for automation. It will be created only if not created already.
     *
     * @param name         (Optional) device name
     */
    public boolean addIfSimulator(String serialNumber, String name) {
        // Returns false before any lookup, so on other systems a serial is never treated as a
        // simulator.
        if (OsUtils2.isNotMacOs()) {
            _log.trace("add device if simulator - not OSX - simulator isn't supported");
            return false;
        }

        synchronized (iosSimulatorAddRemoveLock) {
            Device device = DeviceManager.getInstance().getDeviceBySerialNumber(serialNumber);
            // An existing device is never added again; the result only reports whether it is a
            // simulator.
            if (null != device) {
                _log.trace("add device if simulator - already exists in device manager");
                if (DeviceManager.isIosSimulator(device)) {
                    return true;
                }

                return false;
            }

            IosSimulatorControl simulatorControl;
            DeviceInfoImpl simulatorInfo;
            try {
                simulatorControl = IosSimulatorFactory.getSimulatorControl();
                // A missing control or unknown serial returns false rather than throwing; only an
                // exception from the factory or the lookup is wrapped in an InternalException with
                // code UNKNOWN.
                if (null == simulatorControl) {
                    _log.trace("add device if simulator - failed to retreive simulator control");
                    return false;
                }

                simulatorInfo = simulatorControl.findSimulatorInfo(serialNumber);
                if (null == simulatorInfo) {
                    _log.trace("add device if simulator - failed to find simulator info");
                    // if we cannot find simulator info, then it will not be registered.
                    return false;
                }
            } catch (Exception e) {
                String msg = "Failed to check whether added device is a simulato";
                _log.warn(msg);
                throw new InternalException(e, msg, "UNKNOWN");

            }

            SimulatorDevice2 simulatorDevice;
            try {

                // When the control reports both supported and enabled, the add is refused; this
                // throw is inside the try, so the catch below wraps it again as Failed to add
                // simulator with code UNKNOWN.
                if (simulatorControl.isSupported() && simulatorControl.isEnabled()) {
                    throw new InternalException(null, "Only a single booted simulator is supported simultaneously",
                            "OPERATION_FAILURE");
                }

                _log.debug("add device - got iOS simulator serial number and found the simulator info");
                simulatorDevice = new SimulatorDevice2(simulatorInfo);

                // A null or empty name falls back to the name in the simulator info.
                if (Strings.isNullOrEmpty(name)) {
                    name = simulatorInfo.getName();
                }
                simulatorDevice.getDeviceInfo().setName(name);
            } catch (Exception e) {
                _log.trace("add simulator - failed to add simulator", e);
                throw new InternalException(e, "Failed to add simulator", "UNKNOWN");
            }

            _log.debug("add device - preparing simulator for UI automation");
            // The device is registered before the reboot, so on reboot failure it has to be taken
            // out again below.
            DeviceManager.getInstance().addDevice(simulatorDevice);

            try {
                simulatorDevice.reboot();
                return true;
            } catch (Exception e) {
                _log.error("Failed during init injector for iOS simualtor", e);
                // Connections are closed before the device is removed, and then the failure is
                // rethrown as an InternalException.
                simulatorDevice.closeSimulatorConnections();
                DeviceManager.getInstance().removeDevice(simulatorDevice);

                throw new InternalException(e, "Failed to prepare simulator for automation", "UNKNOWN");
            }
        }
    }

    public Optional<SimulatorDevice2> getSimulatorDevice(String alias) {
        // Empty for a null alias, a device that is not an emulator, or an emulator whose type is
        // not IOS_APP; otherwise the found device is cast to SimulatorDevice2.
        return Optional.ofNullable(alias)
                .map(DeviceManager.getInstance()::findDeviceByAlias)
                .filter(DeviceController::isEmulator)
                .filter(d -> {
                    return DeviceType.IOS_APP.equals(d.getDeviceType());
                })
                .map(d -> (SimulatorDevice2) d);
    }

    public boolean shutdownAndRemoveSimulator(SimulatorDevice2 simulatorDevice) {
        _log.debug("iOS simulator - to remove from device list, first close connection with the simulator");
        // Connections are closed before the shutdown, and the shutdown is tried a second time with
        // the same call if the first one throws.
        simulatorDevice.closeSimulatorConnections();
        try {
            _log.debug("iOS simulator - after closing connection with the simulator, shutdown the simulator");
            IosSimulatorFactory.getSimulatorControl().shutdownSimulator(simulatorDevice.getSerialNumber());
        } catch (Exception e) {
            _log.error("Failed to shutdown simulator - will try again", e);
            try {
                _log.debug("iOS simulator - after closing connection with the simulator, shutdown the simulator");
                IosSimulatorFactory.getSimulatorControl().shutdownSimulator(simulatorDevice.getSerialNumber());
            } catch (Exception e1) {
                _log.error("Failed to shutdown simulator for the second time", e1);
                return true;
            }
        }
        _log.debug("iOS simulator - after shutdown, removing the simulator from the Device Manager");
        DeviceManager.getInstance().removeDevice(simulatorDevice);

        return true;
    }
}

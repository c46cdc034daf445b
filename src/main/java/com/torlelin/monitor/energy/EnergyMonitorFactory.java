/*
 * Returns one EnergyMonitor per device serial number, chooses the implementation by device type
 * and caches it for later calls. The method lock keeps two callers from building separate monitors
 * for the same serial.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.AndroidDevice2;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public enum EnergyMonitorFactory {
    INSTANCE;

    final Map<String, EnergyMonitor> monitorsBySerial;
    protected static final Logger _log = Logger.getLogger(EnergyMonitorFactory.class);

    private EnergyMonitorFactory() {
        monitorsBySerial = new ConcurrentHashMap<>();
    }

    public synchronized EnergyMonitor getEnergyMonitor(Device device) {
        String serialNumber = device.getDeviceInfo().getSerialNumber();
        if (!monitorsBySerial.containsKey(serialNumber)) {
            EnergyMonitor newMonitor;
            DeviceType type = device.getDeviceInfo().getDeviceType();
            boolean isLocalDevice = !device.getDeviceInfo().isRemote();
            switch (type) {
                case IOS_APP:
                    if (isLocalDevice) {
                        newMonitor = new IosEnergyMonitor(serialNumber);
                        break;
                    }
                    // A remote iOS device is refused with a user input error instead of getting
                    // the null monitor.
                    throw new InternalException(null, "Energy monitoring for remote devices is currently not supported",
                            InternalException.USER_INPUT_ERROR);

                case ANDROID:
                    // The device must be an AndroidDevice2 here; any other class fails the cast
                    // with a ClassCastException.
                    newMonitor = new AndroidEnergyMonitor((AndroidDevice2)device);
                    break;
                default:
                    _log.debug("Unsupported device type - energy monitor wasn't created");
                    // Unsupported types get the shared null monitor, which is not cached, so every
                    // call repeats the type check.
                    return EnergyMonitor.nullMonitor;
            }
            monitorsBySerial.put(serialNumber, newMonitor);
        }

        return monitorsBySerial.get(serialNumber);
    }

}

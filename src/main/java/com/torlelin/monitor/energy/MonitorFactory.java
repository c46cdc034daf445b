package com.torlelin.monitor.energy;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * An enum singleton that caches one monitor per device serial number.
 */
public enum MonitorFactory {
    INSTANCE;

    final Map<String, EnergyMonitor> monitors;
    protected final static Logger _log = Logger.getLogger(MonitorFactory.class);

    MonitorFactory() {
        monitors = new ConcurrentHashMap<>();
    }

    /**
     * Creates a new EnergyMonitor given an application object, by detecting the type of the object.
     * If monitor already exist, will return the existing monitor.
     *
     * @param applicationObject a connection between the application and device.
     *                          For Android, it is the device itself.
     */
    public synchronized EnergyMonitor getOrCreate(Device applicationObject) {
        DeviceInfoImpl deviceInfo = applicationObject.getDeviceInfo();
        String serialNumber = deviceInfo.getSerialNumber();

        EnergyMonitor monitor = monitors.get(serialNumber);
        DeviceType deviceType = deviceInfo.getDeviceType();
        boolean isLocalDevice = !deviceInfo.isRemote();
        // True for any cached monitor that is not remote, including null.
        boolean requiresRemoteImplementation = !(monitor instanceof RemoteIosEnergyMonitor);

        // Host/transport for iOS energy monitoring may change so monitor needs to be changed
        if ((null == monitor) ||
                ((deviceType == DeviceType.IOS_APP) && (isLocalDevice != requiresRemoteImplementation))) {
            EnergyMonitor newEnergyMonitor;
            switch (deviceType) {
                case IOS_APP:
                    if (isLocalDevice)
                        newEnergyMonitor = new IosEnergyMonitor(serialNumber);
                    else
                        newEnergyMonitor = getRemoteIosDeviceMonitor(applicationObject);
                    break;
                case ANDROID:
                    // An ANDROID device type is expected to come with an AndroidDeviceController;
                    // anything else fails the cast.
                    newEnergyMonitor = new AndroidEnergyMonitor((AndroidDeviceController) applicationObject);
                    break;
                default:
                    _log.debug("Unsupported device type - energy monitor wasn't created");
                    // The null monitor is not cached, so each call for an unsupported device
                    // checks again.
                    return EnergyMonitor.NULL_MONITOR;
            }
            monitors.put(serialNumber, newEnergyMonitor);
        }
        return monitors.get(serialNumber);
    }

    /**
     * Returns an existing energy monitor for a device
     *
     * @throws com.torlelin.image.agent.InternalException if no existing monitor exist
     */
    public EnergyMonitor getIfExists(String serialNumber) {

        // Unlike get, this throws when no monitor has been created for the serial.
        return Optional.ofNullable(monitors.get(serialNumber))
                       .orElseThrow(() -> new InternalException(null,
                                                                "Monitor doesn't exist for device " + serialNumber,
                                                                "INTERNAL_ERROR"));
    }

    /**
     * Returns an existing energy monitor for a device
     */
    public Optional<EnergyMonitor> get(String serialNumber) {
        return Optional.ofNullable(monitors.get(serialNumber));
    }

    private EnergyMonitor getRemoteIosDeviceMonitor(Device applicationObject) {
        CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(applicationObject.getDeviceInfo().getAgentHost());
        // A missing agent is treated the same as an agent below the required version.
        if (null == agent || !agent.isVersionAtLeast(10, 8)) {
            String msg = "Energy monitoring is only supported for iOS devices on cloud agent with version 10.8 and up";
            _log.error(msg);
            throw new InternalException(null, msg, "OPERATION_FAILURE");
        }
        return new RemoteIosEnergyMonitor(applicationObject);
    }
}

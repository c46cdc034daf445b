/*
 * Creates iOS device controllers and decides whether a local simulator can be set up. Real and
 * agent devices are wrapped in IosAppDevice, and app devices can also get a model parsed from a
 * string. For a simulator, a remote device is wrapped at once. A local one must first pass
 * checkSimulatorSupport, which reads a configuration property and then a platform check cached for
 * the process. Its info is then looked up through the shared control that getSimulatorControl
 * stores.
 */
package com.torlelin.device.adb;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.DeviceFactory;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ExtendedDevice;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.SimulatorDevice2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.utils.Holder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class IosSimulatorFactory {

    private static final Logger _log = Logger.getLogger(IosSimulatorFactory.class.getName());

    /**
     * Set by the first getSimulatorControl call that finds support and reused after that; it stays
     * null while support is missing.
     */
    private static IosSimulatorControl simulatorControl;
    /**
     * Filled once per process with double-checked locking.
     */
    private static final Holder<Pair<Boolean, String>> simulatorSupportCache = new Holder<>();
    /**
     * Read on every checkSimulatorSupport call, so a change to this property also affects later
     * calls.
     */
    private static final String SIMULATORS_ENABLE_PROPERTY = "ios.simulators.enable.feature";

    public static IosDeviceController wrapDevice(final DeviceInfoImpl origDeviceInfo) {
        IosAppDevice iosAppDevice = new IosAppDevice(origDeviceInfo);

        return iosAppDevice;
    }

    public static IosDeviceController wrapAgentDevice(final IosDevice iosDevice) {
        // The agent device is first turned into device info, so both wrap methods build
        // IosAppDevice from a DeviceInfoImpl.
        DeviceInfoImpl deviceInfo = DeviceFactory.fromIosDevice(iosDevice);
        IosAppDevice iosAppDevice = new IosAppDevice(deviceInfo);

        return iosAppDevice;
    }

    public static IosAppDevice createAppIosDevice(String serialNumber, String deviceModelStr) {
        // The serial doubles as the host.
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(null, serialNumber, DeviceType.IOS_APP);
        deviceInfo.setHost(serialNumber);

        try{
            // An unknown name such as "XYZ" makes valueOf throw IllegalArgumentException, and a
            // null makes it throw NullPointerException; both are ignored, so the model stays unset
            // and creation still succeeds.
            IosDeviceModel deviceModel = IosDeviceModel.valueOf(deviceModelStr);
            deviceInfo.setIosModel(deviceModel);
        } catch (Exception ignored){}

        IosAppDevice iosAppDevice = new IosAppDevice(deviceInfo);
        // The device starts with no known connection state.
        iosAppDevice.setState(DeviceStatus.Unknown);
        return iosAppDevice;

    }

    public static ExtendedDevice createSimulatorDevice(DeviceInfoImpl origDeviceInfo) {
        // Remote simulators skip the local support check and lookup.
        if (origDeviceInfo.isRemote()) {
            return new SimulatorDevice2(origDeviceInfo);
        }

        // A failed check stops creation before any lookup; for example, the message becomes
        // "Failed to add simulator to the device manager because Simulators feature is disabled by
        // an app property".
        Pair<Boolean, String> supportCheckResult = checkSimulatorSupport();
        if (!supportCheckResult.getLeft()) {
            throw new InternalException(null,
                    "Failed to add simulator to the device manager because " + supportCheckResult.getRight(), "UNKNOWN");
        }

        try {
            // getSimulatorControl can throw IllegalStateException; the catch below logs it and
            // wraps it as "Failed to init simulator info".
            DeviceInfoImpl simulatorInfo = getSimulatorControl().findSimulatorInfo(origDeviceInfo.getSerialNumber());
            if (simulatorInfo == null) {
                throw new InternalException(null, "Can not find simulator for serial  " + origDeviceInfo.getSerialNumber(), "DEVICE_INTERACTION");
            }
            // The device is built from the info that was looked up, so only the serial number is
            // taken from origDeviceInfo.
            SimulatorDevice2 simulatorDevice = new SimulatorDevice2(simulatorInfo);

            return simulatorDevice;

        } catch (Exception e) {
            // InternalException passes through unchanged; anything else is logged and wrapped.
            if (e instanceof InternalException) {
                throw (InternalException) e;
            } else {
                String msg = "Failed to create simulator ";
                _log.error(msg + e.getMessage());
                throw new InternalException(e, "Failed to init simulator info", "UNKNOWN");
            }
        }
    }

    /**
     * The control is cached only on success; when unsupported, every call rechecks support and
     * throws IllegalStateException.
     */
    public static IosSimulatorControl getSimulatorControl() {
        if (simulatorControl != null) {
            return simulatorControl;
        }

        // This calls checkSupport directly, so it uses neither the cached result nor the enable
        // property.
        Pair<Boolean, String> checkSimulatorSupport = IosSimulatorControl.checkSupport();
        if (checkSimulatorSupport.getKey()) {
            simulatorControl = IosSimulatorControl.getInstance();
            return simulatorControl;
        }

        String cause = checkSimulatorSupport.getValue();
        _log.warn(cause);
        throw new IllegalStateException("iOS simulator is not supported : " + cause);
    }

    public static Pair<Boolean, String> checkSimulatorSupport() {
        String enableSimulatorsProperty = AppConfiguration.getInstance().getProperty3(SIMULATORS_ENABLE_PROPERTY);
        // Only the value "false", in any case, disables simulators; absent or other values leave
        // them enabled. This is read on every call, ahead of the cache.
        if (enableSimulatorsProperty != null && "false".equalsIgnoreCase(enableSimulatorsProperty)) {
            return Pair.of(false, "Simulators feature is disabled by an app property");
        }

        if (simulatorSupportCache.isEmpty()) {
            synchronized (simulatorSupportCache) {
                if (simulatorSupportCache.isEmpty()) {
                    // The first caller stores the result and later callers reuse it, so a negative
                    // result also lasts for the rest of the process.
                    simulatorSupportCache.set(IosSimulatorControl.checkSupport());
                }
            }
        }

        Pair<Boolean, String> checkSimulatorSupport = simulatorSupportCache.get();
        // A null reason is replaced so callers can build a message from it.
        if (!checkSimulatorSupport.getLeft() && null == checkSimulatorSupport.getValue()) {
            _log.warn("Simulator not supported, but the reason is unknown");
            return Pair.of(false, "Unknown reason");
        }

        return checkSimulatorSupport;
    }
}

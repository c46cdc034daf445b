/*
 * Picks and builds the battery monitor for an Android device from a per-device setting.
 * getBatteryMonitorMethod reads the BATTERY_MONITOR device setting for a serial number and
 * resolves it to a BatteryMonitorMethod. createBatteryMonitor maps that method to a constructor
 * plus a configuration step and passes both to the registry's getOrCreateMonitor. usesUiAutomator
 * tells callers whether the automator should do the monitoring instead. One shared instance is
 * built lazily on the first getInstance call.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceSetting;
import com.torlelin.device.DeviceType;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.battery.BatteryMonitorRegistry;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.uiautomator.test.monitor.BatteryMonitor;
import com.torlelin.uiautomator.test.monitor.BatteryMonitorCheckOut;
import com.torlelin.uiautomator.test.monitor.BatteryMonitorMethod;
import com.torlelin.uiautomator.test.monitor.DrainUnit;
import com.torlelin.uiautomator.test.monitor.IBatteryMonitor;
import com.torlelin.utils.LazyValue;

import java.util.function.Consumer;
import java.util.function.Supplier;

final class BatteryMonitorFactory extends BatteryMonitorRegistry {

    private static final LazyValue<BatteryMonitorFactory> instance = LazyValue.of(() -> new BatteryMonitorFactory());

    public static BatteryMonitorFactory getInstance() {
        return instance.get();
    }

    private BatteryMonitorFactory() {
    }

    final IBatteryMonitor createBatteryMonitor(AndroidDevice dev, final boolean fixedPercentUnit) {
        Supplier<IBatteryMonitor> monitorFactory;
        Consumer<IBatteryMonitor> configPreprocessor;

        // mth must not be null here, because a Java switch on a null enum throws
        // NullPointerException before any case runs.
        final BatteryMonitorMethod mth = getBatteryMonitorMethod(dev.getSerialNumber());
        switch (mth) {
            case STA_CHECKIN:
                monitorFactory = () -> new BatteryMonitor(dev);
                // A check-in monitor needs no extra setup, so its configuration step does nothing.
                configPreprocessor = dev2 -> {
                };
                break;

            case STA_CHECKOUT:
                monitorFactory = () -> new BatteryMonitorCheckOut(dev);
                // Example: with fixedPercentUnit true the drain unit is PERCENT, with false it is
                // MAH. The battery-status flag comes from the project configuration.
                configPreprocessor = mon -> {
                    mon.setBatteryStatusWhileMonitoring(ImageStudioConfiguration.getInstance2()
                            .getValue(ProjectProperty.MONITORING_BATTERY_STATUS));
                    mon.setDesiredDrainUnit(fixedPercentUnit ? DrainUnit.PERCENT : DrainUnit.MAH);
                };
                break;

            // Any other enum constant lands here and leaves both suppliers null.
            default:
                monitorFactory = null;
                configPreprocessor = null;
                UiAutomatorInjector._log.error("Unhandled value of BatteryMonitorMethod: " + mth);
        }

        // Callers get null for an unhandled method and a registry-built or reused monitor
        // otherwise.
        return (monitorFactory == null) ? null : getOrCreateMonitor(dev, monitorFactory, configPreprocessor);
    }

    final boolean usesUiAutomator(String serialNumber) {
        final BatteryMonitorMethod mth = getBatteryMonitorMethod(serialNumber);
        // A setting that does not resolve to a method (null) counts as UiAutomator monitoring.
        return (mth == null ? true : mth.useUiAutomator());
    }

    final BatteryMonitorMethod getBatteryMonitorMethod(String serialNumber) {
        // The setting is looked up by the serial number paired with the Android device-type
        // string.
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(serialNumber, DeviceType.ANDROID.getDeviceTypeString());
        String methodName = DeviceSetting.BATTERY_MONITOR.readProperty(deviceInfo);

        return BatteryMonitorMethod.resolveByName(methodName);
    }
}

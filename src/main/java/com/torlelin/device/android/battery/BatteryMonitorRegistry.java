/*
 * Keeps one IBatteryMonitor per device serial in a static map that all instances and subclasses
 * share. When the class is loaded, it registers the three battery helper classes with ImplReg. The
 * static getters only read the map, while getOrCreateMonitor, used by subclasses, creates and
 * stores monitors. Every access locks the map itself.
 */
package com.torlelin.device.android.battery;

import com.torlelin.device.android.AndroidDevice;
import com.torlelin.uiautomator.test.monitor.IBatteryMonitor;
import com.torlelin.uiautomator.test.monitor.ImplReg;
import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonDifferent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

@StaUiAutomatorCommonDifferent
public abstract class BatteryMonitorRegistry {
    private static final Map<String, IBatteryMonitor> monitors = new HashMap<>();

    static {
        // Runs when the class is first initialized, such as on the first getMonitor call, so the
        // helpers are registered before any lookup returns.
        ImplReg.setLogWrapper(BatteryLogWrapper.class);
        ImplReg.setBuildQuery(BatteryVersionQuery.class);
        ImplReg.setShellExecutorBattery(BatteryShellExecutor.class);
    }

    /**
     * Returns null until a subclass has created a monitor for this serial.
     */
    public static IBatteryMonitor getMonitor(String deviceSerial) {
        return findMonitor(deviceSerial);
    }

    public static IBatteryMonitor getMonitorFor(AndroidDevice device) {
        return findMonitor(device.getDeviceSerialNumber());
    }

    protected IBatteryMonitor getOrCreateMonitor(AndroidDevice device, Supplier<IBatteryMonitor> createOne, Consumer<IBatteryMonitor> consume) {
        String deviceSerial = device.getDeviceSerialNumber();
        IBatteryMonitor monitor;
        synchronized (monitors) {
            monitor = monitors.get(deviceSerial);
            if (monitor == null) {
                // createOne runs while the lock is held, so a slow supplier blocks every other
                // lookup. If it returns null, the null is stored and the next call creates again.
                monitor = createOne.get();
                monitors.put(deviceSerial, monitor);
            }
        }
        // consume runs outside the lock on every call, both for a new monitor and for an existing
        // one.
        consume.accept(monitor);
        return monitor;
    }

    private static IBatteryMonitor findMonitor(String deviceSerial) {
        synchronized (monitors) {
            return monitors.get(deviceSerial);
        }
    }
}

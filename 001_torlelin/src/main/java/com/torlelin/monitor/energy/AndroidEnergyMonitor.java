/*
 * Sends battery samples for Android applications to the listeners kept by the EnergyMonitor base
 * class. The device's registered DeviceMonitor supplies both the poll interval and the measurement
 * source. The base class calls startProcessMonitoring to start the device's battery monitor,
 * schedules the task from createPollingTask at that interval, and calls stopProcessMonitoring once
 * the last listener is removed.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.AndroidDevice2;
import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorRegistry;
import com.torlelin.monitor.MonitorListener;
import com.torlelin.monitor.sampling.BatterySample;
import com.torlelin.monitor.sampling.Sample;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class AndroidEnergyMonitor extends EnergyMonitor {

    protected final Logger _log = Logger.getLogger(EnergyMonitor.class);
    private DeviceMonitor sampler;
    private AndroidDevice2 device;

    public AndroidEnergyMonitor(AndroidDevice2 device) {
        super(device.getDeviceInfo().getSerialNumber());
        // The sampler is looked up once by serial number and kept; its measurement source is asked
        // again on every poll.
        this.sampler = DeviceMonitorRegistry.getInstance().getMonitor(device.getDeviceInfo().getSerialNumber());
        this.device = device;
    }

    @Override
    protected int getPollIntervalMillis() {
        return (int) sampler.getInterval();
    }

    @Override
    protected void startProcessMonitoring(String appId) {
        device.startBatteryMonitor(appId);
    }

    @Override
    protected Runnable createPollingTask(String appId, Set<MonitorListener<Sample>> listeners) {
        int maxFailures = 3;
        AtomicInteger failureCount = new AtomicInteger(1);

        return () -> {
            try {
                Map<String, String> metrics =
                        sampler.getMeasurementSource().getPackageMeasurements(appId);
                // A null map counts as neither a sample nor a failure: no listener is called and
                // the failure count stays as it is.
                if (metrics != null) {
                    _log.debug("last Sample "+metrics.toString());
                    BatterySample sample = BatterySample.fromBatteryMetrics(metrics);
                    listeners.forEach(l -> l.onNext(sample));
                    failureCount.set(1);
                }
            } catch (DeviceInRebootException e) {
                // A reboot is skipped without touching the failure count, so reboots alone cannot
                // stop sampling.
                _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
                return;
            } catch (Exception e) {
                String errorMsg = "Exception caught while polling device for energy monitoring";
                _log.debug(errorMsg + " - error message: " + e.getMessage() + " - failure number " + failureCount.get());
                // Example: three failing polls in a row get 1, 2 and 3 from getAndIncrement, and
                // only the third equals maxFailures; a successful poll in between resets the count
                // to 1.
                if (failureCount.getAndIncrement() == maxFailures) {
                    _log.error(errorMsg + " - will stop sampling ", e);
                    listeners.forEach(l -> l.onError(e));
                    // The executor runs no further rounds of a task that throws, and the base
                    // class's addListener then sees the future as done and restarts polling.
                    throw e;
                }
            }
        };
    }

    @Override
    protected void stopProcessMonitoring(String appId) {
        device.stopBatteryMonitor();
    }

}

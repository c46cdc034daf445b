/*
 * Adapts the shared device sample stream to energy monitoring for one Android application. The
 * constructor looks up the device's sample monitor by serial number, and startDeviceMonitor starts
 * battery monitoring and clears the battery total. Each run of the polling task reads the samples
 * newer than the last one seen and extracts the application's energy values from each. It can
 * append the device-wide summary, sends each result to every listener, and records the newest
 * battery total. stopDeviceMonitor converts that total between percent and mAh using the battery
 * capacity and logs it.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.MonitorRegistry;
import com.torlelin.monitor.StartMonitoringSample;
import com.torlelin.monitor.Subscriber;
import com.torlelin.monitor.samples.AndroidEnergySample;
import com.torlelin.monitor.samples.Sample;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
class AndroidEnergyMonitor extends EnergyMonitor {
    final static Logger log = Logger.getLogger(AndroidEnergyMonitor.class);
    /**
     * Sample source shared by serial number; it supplies the polling interval, the starting time
     * and the samples read on each poll.
     */
    private final DeviceMonitor samples;
    private final AndroidDeviceController device;
    /**
     * Holds the newest battery total seen during the current session; it is cleared on each start
     * and read on stop.
     */
    private final TotalBatteryDrain batteryDrain;

    AndroidEnergyMonitor(@NotNull AndroidDeviceController device) {
        super(device.getDeviceInfo().getSerialNumber());
        samples = MonitorRegistry.getInstance().getMonitor(device.getDeviceInfo().getSerialNumber());
        this.device = device;
        batteryDrain = new TotalBatteryDrain(device.getDeviceName());
    }

    @Override
    protected int getPollingInterval() {
        // Narrows the registry's interval to int, the type the base class schedules with in
        // milliseconds.
        return (int) samples.getPollingInterval();
    }

    @Override
    protected void startDeviceMonitor(String packageName) {
        device.startBatteryMonitor(packageName);
        // Clearing here means a total left from an earlier session is never reported; stop logs
        // nothing until a sample with a battery total arrives.
        batteryDrain.reset();
    }

    @Override
    protected Runnable createPollingTask(String applicationId, Set<Subscriber<Sample>> listeners) {
        StartMonitoringSample startSample = samples.newEmptySample();
        // The cursor is one past the start sample's time, so the first poll skips the empty start
        // sample. For example, a start time of 1000 ms gives a cursor of 1001.
        AtomicLong lastTime = new AtomicLong(startSample.getTime().getTime() + 1);
        final int maxFailures = 3;
        // Counts from 1, so the third failure in a row stops sampling. Any delivered sample sets
        // it back to 1.
        AtomicInteger failureCount = new AtomicInteger(1);

        return () -> {
            // Newest sample time seen in this poll; it starts just below the cursor, so an empty
            // poll leaves the cursor unchanged.
            long latest = lastTime.get() - 1;

            try {
                for (DeviceMonitorSample s : samples.getSamplesSince(new Date(lastTime.get()))) {
                    Map<DeviceMonitorSampleType, Double> lastSample = (Map<DeviceMonitorSampleType, Double>) s.getPackageMeasurements(
                            applicationId);
                    // Samples without measurements for this application are skipped entirely and
                    // do not move the cursor.
                    if (lastSample != null) {
                        long time = s.getTime().getTime();
                        if (time > latest) latest = time;
                        log.trace("last Sample " + lastSample.toString());
                        AndroidEnergySample energySample = AndroidEnergySample.extractEnergySample(lastSample, time, samples);
                        // This is true whenever the sample is at least as new as every earlier one
                        // in this loop, so the stored total ends as the newest one.
                        if (time == latest)
                            recordBatteryTotal(lastSample); // If this is the latest sample, get total battery used
                        if (DeviceSelection.getInstance().getProperties().getBoolean(ProjectProperty.MONITOR_BATTERY_SAVE_TOTAL)) {
                            // If configured, get total battery used across all apps on the device
                            Map<DeviceMonitorSampleType, Double> summarizedSample = (Map<DeviceMonitorSampleType, Double>) s.getPackageMeasurements(
                                    "_summarized_");
                            if (summarizedSample != null) {
                                energySample.append(AndroidEnergySample.extractEnergySample(summarizedSample, time, samples));
                            }
                        }
                        listeners.forEach(l -> l.onNext(energySample));
                        // Only a delivered sample resets the count. A poll that finds nothing
                        // leaves the count unchanged.
                        failureCount.set(1);
                    }
                }
            } catch (DeviceInRebootException e) {
                // A reboot neither counts as a failure nor resets the count, and the cursor still
                // moves in finally.
                log.debug("Can't get energy sample while device is rebooting - ignoring exception");
            } catch (Exception e) {
                String msg = "Exception caught while polling device for energy monitoring";
                log.debug(msg + " - error message: " + e.getMessage() + " - failure number " + failureCount.get());
                // Rethrowing makes the scheduled executor cancel later runs of this task.
                // EnergyMonitor.addListener detects this through isDone.
                if (failureCount.getAndIncrement() == maxFailures) { // Can't get a value after retrying
                    log.error(msg + " - will stop sampling ", e);
                    listeners.forEach(l -> l.onError(e));
                    throw e;
                }
            } finally {
                // This runs even after a failure, so samples delivered before the exception are
                // not sent again. With samples at 1200 and 1500 ms, the next poll asks for times
                // from 1501.
                long next = latest + 1;
                lastTime.getAndUpdate(t -> Math.max(t, next));
            }
        };
    }

    @Override
    protected void stopDeviceMonitor(String packageName) {
        // Taken as the battery capacity in mAh. A null or non-positive value skips the report.
        Double maxBattery = device.stopBatteryMonitor();
        TotalBatteryDrain b = batteryDrain;


        // The isInitialized check comes before getTotal, and the && stops there when it is false,
        // so getTotal's not-initialized exception cannot be thrown.
        if ((null != maxBattery) &&
                (0 < maxBattery) &&
                b.isInitialized() &&
                (0 <= b.getTotal())) {
            String unit;
            double power, total;

            // Example: a 12% drain with a capacity of 3000 gives 360 mAh. In the other branch, a
            // drain of 450 mAh with the same capacity gives 15%.
            if (b.isInPercent()) {
                total = b.getTotal();
                power = total * maxBattery / 100.0;
                unit = "%";
            } else {
                power = b.getTotal();
                total = 100.0 * power / maxBattery;
                unit = "mAh";
            }

            log.info("Final total power use: " + power + "mAh (" + total + "%); The format used in CSV is '" + unit + '\'');
        }
    }

    private void recordBatteryTotal(Map<DeviceMonitorSampleType, Double> sample) {
        Double total = sample.get(DeviceMonitorSampleType.BATTERY_TOTAL);
        if (total != null) {
            // The injector-mode flag is passed as the percent flag. TotalBatteryDrain keeps the
            // unit from its first update and ignores later changes of unit.
            batteryDrain.update(total, device.isInjectorModeSet());
        }
    }
}

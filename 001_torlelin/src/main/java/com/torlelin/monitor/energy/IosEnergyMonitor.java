/*
 * Polls an iOS device for the energy data of one application's process and passes each parsed
 * sample to the listeners kept by the EnergyMonitor base class. The process ID is looked up
 * through the device's state registry by serial number, and the start, poll and stop steps all use
 * that registry's process calls. Polling runs every second, and a task stops itself after three
 * failed polls in a row.
 */
package com.torlelin.monitor.energy;

import com.torlelin.device.ios.DeviceInRebootException;
import com.torlelin.device.ios.DeviceStateRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.MonitorListener;
import com.torlelin.monitor.sampling.EnergySample;
import com.torlelin.monitor.sampling.Sample;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class IosEnergyMonitor extends EnergyMonitor {

    public IosEnergyMonitor(String serialNumber) {
        super(serialNumber);
    }

    @Override
    protected void startProcessMonitoring(String appId) {
        Integer processId = getProcessId(appId);
        DeviceStateRegistry.forDevice(this.getSerialNumber()).startProcessMonitoring(processId);
    }

    @Override
    protected int getPollIntervalMillis() {
        return 1000;
    }

    @Override
    protected void stopProcessMonitoring(String appId) {
        Integer processId = getProcessId(appId);
        DeviceStateRegistry.forDevice(this.getSerialNumber()).stopProcessMonitoring(processId);
    }

    @Override
    protected Runnable createPollingTask(String appId, Set<MonitorListener<Sample>> listeners) {
        String serialNumber = this.getSerialNumber();
        // The ID is resolved once, when the task is created, and every later poll asks for that
        // same ID.
        int processId = getProcessId(appId);
        // A non-positive ID is taken to mean no running process, so the task is never scheduled
        // and the caller gets an InternalException.
        if (0 >= processId) {
            String error = "Failed to find process data for application - is it running? bundle ID: " + appId;
            _log.error(error);
            throw new InternalException(null, error, InternalException.UNKNOWN);
        }
        int maxFailures = 3;
        AtomicInteger failureCount = new AtomicInteger(1);

        // Task that polls the process data of the application
        return () -> {
            try {
                EnergySample sample = EnergySample.parsePlist(
                        DeviceStateRegistry.forDevice(serialNumber)
                                .getProcessData(processId));
                listeners.forEach(l -> l.onNext(sample));
                // A successful poll resets the count, so only three failures in a row (counts 1, 2
                // and 3) reach maxFailures.
                failureCount.set(1);
            } catch (DeviceInRebootException e) {
                // A reboot error is neither counted as a failure nor passed to listeners.
                _log.debug("Can't get energy sample while device is rebooting - ignoring exception");
                return;
            } catch (Exception e) {
                String errorMsg = "Exception caught while polling device for energy monitoring";
                _log.debug(errorMsg + " - error message: " + e.getMessage() + " - failure number " + failureCount.get());
                if (failureCount.getAndIncrement() == maxFailures) {
                    _log.error(errorMsg + " - will stop sampling ", e);
                    listeners.forEach(l -> l.onError(e));
                    // The executor runs no further rounds of a task that throws, and the listeners
                    // have already been given onError.
                    throw e;
                }
            }
        };
    }

    private Integer getProcessId(String appId) {
        return DeviceStateRegistry.forDevice(this.getSerialNumber()).getProcessId(appId);
    }


}

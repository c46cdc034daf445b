/*
 * Acts as a monitor that does nothing: listener, start and stop calls are accepted and ignored, so
 * these calls never schedule a polling task. EnergyMonitor.nullMonitor is the shared instance of
 * this class.
 */
package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.MonitorListener;
import com.torlelin.monitor.sampling.Sample;

import java.util.Set;

final class NullEnergyMonitor extends EnergyMonitor {
    NullEnergyMonitor(String serialNumber) {
        super(serialNumber);
    }

    @Override
    public void startMonitoring(String appId) {
    }

    @Override
    public void stopMonitoring(String appId) {
    }

    @Override
    protected int getPollIntervalMillis() {
        return 0;
    }

    @Override
    public void addListener(String appId, MonitorListener<Sample> listener) {
    }

    @Override
    public void removeListener(String appId, MonitorListener<Sample> listener) {
    }

    @Override
    protected void startProcessMonitoring(String appId) {

    }

    @Override
    protected Runnable createPollingTask(String appId, Set<MonitorListener<Sample>> listeners) {
        // Reached only through the inherited public startPolling, which is not overridden, so a
        // direct call to that method ends here with an InternalException.
        throw new InternalException(null, "Can't create a monitoring thread for Null monitor.", InternalException.INTERNAL_ERROR);
    }

    @Override
    protected void stopProcessMonitoring(String appId) {
    }
}

/*
 * A do-nothing monitor with a polling interval of 0. Its listener methods and start/stop methods
 * ignore their calls, so clients of an unsupported device type can use it like any monitor.
 * isNullMonitor returning true lets callers tell it apart.
 */
package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.Subscriber;
import com.torlelin.monitor.samples.Sample;

import java.util.Set;

final class NullEnergyMonitor extends EnergyMonitor {
    NullEnergyMonitor(String serialNumber) {
        super(serialNumber);
    }

    @Override
    public void startMonitoring(String applicationId) {
        // silently ignore
    }

    @Override
    public void stopMonitoring(String applicationId) {
        // silently ignore
    }

    @Override
    protected int getPollingInterval() {
        return 0;
    }

    @Override
    public void addListener(String applicationId, Subscriber<Sample> listener) {
        // silently ignore
    }

    @Override
    public void removeListener(String applicationId, Subscriber<Sample> listener) {
        // silently ignore
    }

    @Override
    protected void startDeviceMonitor(String applicationId) {
        // silently ignore
    }

    @Override
    protected Runnable createPollingTask(String applicationId, Set<Subscriber<Sample>> listeners) {
        // addListener and startMonitoring are no-ops here, so neither reaches this method. Only a
        // direct call to startPolling would.
        throw new InternalException(null, "Can't create a monitoring thread for Null monitor.", "INTERNAL_ERROR");
    }

    @Override
    protected void stopDeviceMonitor(String applicationId) {
        // silently ignore
    }

    @Override
    public boolean isNullMonitor() {
        return true;
    }
}

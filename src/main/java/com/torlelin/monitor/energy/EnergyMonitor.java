package com.torlelin.monitor.energy;

import com.torlelin.monitor.Subscriber;
import com.torlelin.monitor.samples.Sample;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EnergyMonitor class is an object that manages listeners which monitor energy samples for an application on a given device.
 * Start monitoring starts listening to device samples.<br/>
 * It supports multiple listeners from different clients, for the same application on the same device.
 */
public abstract class EnergyMonitor {
    private static final Logger _log = LoggerFactory.getLogger(EnergyMonitor.class);
    /**
     * One scheduler with three threads is shared by every monitor instance, so polls for all
     * devices and applications compete for these threads.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);
    private final String serialNumber;
    private final Map<String, Set<Subscriber<Sample>>> listenersByApp;
    /**
     * Holds one polling future per application ID; stopMonitoring removes and cancels the entry.
     */
    private final Map<String, ScheduledFuture> pollingFutures;

    protected EnergyMonitor(String serialNumber) {
        this.serialNumber = serialNumber;
        listenersByApp = new ConcurrentHashMap<>();
        pollingFutures = new ConcurrentHashMap<>();
    }

    /**
     * Start monitoring an application on a device. If an existing listener was already created for the device, new listener is appended to
     * existing subscribers and energy data is passed to all subscribers.<br/>
     * If this is the first listener, will start monitoring the device for the application. This allows multiple clients to monitor the
     * same application.
     */
    public synchronized void addListener(String applicationId, Subscriber<Sample> listener) {
        _log.debug("Add listener for application ID " + applicationId);
        // A poll that stopped itself after failures has given its listeners the error; they are
        // dropped with it, so this listener starts polling again.
        ScheduledFuture stopped = pollingFutures.get(applicationId);
        if (null != stopped && stopped.isDone()) {
            pollingFutures.remove(applicationId);
            listenersByApp.remove(applicationId);
        }
        Set<Subscriber<Sample>> listeners = getListeners(applicationId);
        listeners.add(listener);
        // The first listener starts polling, and later ones join the running poll. Adding a
        // listener that is already in the set leaves the size unchanged.
        if (1 < listeners.size()) {  // If a monitor is active already, don't start it again
            return;
        }

        startMonitoring(applicationId);
    }

    /**
     * Stop listening to energy monitor samples of the application. If last listener is removed, will stop listening to device updates when
     * it has no more active listeners. This allows multiple clients to monitor the same application.
     *
     * @param applicationId - bundle ID for iOS, package for Android.
     */
    public synchronized void removeListener(String applicationId, Subscriber<Sample> listener) {
        _log.debug("Remove listener for application ID " + applicationId);
        Set<Subscriber<Sample>> listeners = listenersByApp.get(applicationId);
        // Removing the last listener stops monitoring, which also drops the application's listener
        // set. An unknown application or listener is only logged.
        if (null != listeners && listeners.remove(listener)) {
            if (listeners.isEmpty()) {
                stopMonitoring(applicationId);
            }
        } else {
            _log.warn("Trying to remove a non-existing listener of application " + applicationId + " in Energy monitoring");
        }
    }

    /**
     * Start monitoring an application on a device. A device monitor will be started.
     */
    public void startMonitoring(String applicationId) {
        startPolling(applicationId, getPollingInterval(), TimeUnit.MILLISECONDS);
    }

    public void startPolling(String applicationId, long pollInterval, TimeUnit unit) {
        // The polling task gets this same set instance, so listeners added later receive samples
        // without a restart.
        Set<Subscriber<Sample>> listeners = getListeners(applicationId); // Make sure a listeners set exists

        startDeviceMonitor(applicationId);
        _log.debug("Start polling with interval of " + pollInterval + " " + unit);
        // Polling starts with no initial delay. If a run throws, scheduleAtFixedRate suppresses
        // all later runs; the subclasses rely on this to stop after too many failures.
        ScheduledFuture pollingFuture = scheduler.scheduleAtFixedRate(createPollingTask(applicationId, listeners), 0, pollInterval, unit);
        pollingFutures.put(applicationId, pollingFuture);
    }

    /**
     * Stop monitoring the application: cancel polling, stop the device monitor and notify all listeners of completion.
     *
     * @param applicationId - bundle ID for iOS, package for Android.
     */
    public void stopMonitoring(String applicationId) {
        _log.debug("Stop monitoring for application " + applicationId + " on device SN " + serialNumber);
        try {
            // cancel(true) interrupts a poll that is running at that moment.
            Optional.ofNullable(pollingFutures.remove(applicationId)).ifPresent(future -> future.cancel(true)); // Will interrupt
            stopDeviceMonitor(applicationId);
        } finally {
            // Runs even if stopDeviceMonitor throws, so listeners always get onComplete and the
            // set is always removed.
            if (listenersByApp.containsKey(applicationId)) {
                listenersByApp.get(applicationId).stream().forEach(Subscriber::onComplete);
            }
            listenersByApp.remove(applicationId);
        }
    }

    private Set<Subscriber<Sample>> getListeners(String applicationId) {
        // putIfAbsent leaves exactly one set per application when callers race. CopyOnWriteArraySet
        // notifies listeners in the order they were added, and a poll may read it while it changes.
        listenersByApp.putIfAbsent(applicationId, new CopyOnWriteArraySet<>());
        return listenersByApp.get(applicationId);
    }

    /**
     * In milliseconds, as startMonitoring schedules with that unit.
     */
    protected abstract int getPollingInterval();

    protected abstract void startDeviceMonitor(String applicationId);

    protected abstract Runnable createPollingTask(String applicationId, Set<Subscriber<Sample>> listeners);

    protected abstract void stopDeviceMonitor(String applicationId);

    protected String getSerialNumber() {
        return serialNumber;
    }

    public boolean isNullMonitor() {
        return false;
    }

    /**
     * A shared instance that the factory returns for unsupported device types.
     */
    public static final EnergyMonitor NULL_MONITOR = new NullEnergyMonitor("NullMonitor");
}

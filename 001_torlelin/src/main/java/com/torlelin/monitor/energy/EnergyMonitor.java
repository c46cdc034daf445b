package com.torlelin.monitor.energy;

import com.torlelin.monitor.MonitorListener;
import com.torlelin.monitor.sampling.Sample;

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

import org.apache.log4j.Logger;

/**
 * One instance per device. Each application ID has at most one listener set and one polling task,
 * and polling runs while that set is non-empty.
 */
public abstract class EnergyMonitor {

    protected final Logger _log = Logger.getLogger(EnergyMonitor.class);
    /**
     * Shared by every monitor. Tasks from all devices and apps compete for these 3 threads, so a
     * slow poll can delay others.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);

    private final String serialNumber;

    /**
     * Map application IDs to a set of listeners.
     */
    private final Map<String, Set<MonitorListener<Sample>>> listenersByApp;

    /**
     * Store the polling task that is managed for an application ID
     */
    private final Map<String, ScheduledFuture> pollingTasks;

    protected EnergyMonitor(String serialNumber) {
        this.serialNumber = serialNumber;
        this.listenersByApp = new ConcurrentHashMap<>();
        this.pollingTasks = new ConcurrentHashMap<>();
    }

    /**
     * Add a listener for energy Samples for the application.
     * If no listeners were added prior to this call, start a polling thread.
     *
     * @param appId the package name for Android app, or bundle ID for iOS app
     */
    public synchronized void addListener(String appId, MonitorListener<Sample> listener) {
        _log.debug("Add listener for application ID " + appId);
        // A task that stopped itself after failures has given its listeners the error; they are
        // dropped with it, so this listener starts polling again.
        ScheduledFuture stopped = pollingTasks.get(appId);
        if (null != stopped && stopped.isDone()) {
            pollingTasks.remove(appId);
            listenersByApp.remove(appId);
        }
        Set<MonitorListener<Sample>> listeners = getListeners(appId);
        listeners.add(listener);
        // Only the listener that makes the set non-empty starts polling. Later listeners join the
        // running task.
        if (1 < listeners.size()) {
            return;
        }

        startMonitoring(appId);
    }

    /**
     * Remove a listener of the Sample callbacks.
     * If the last listener is removed for the application ID, stop the sampling thread for that application.
     *
     * @param appId the package name for Android app, or bundle ID for iOS app
     */
    public synchronized void removeListener(String appId, MonitorListener<Sample> listener) {
        _log.debug("Remove listener for application ID " + appId);
        Set<MonitorListener<Sample>> listeners = listenersByApp.get(appId);
        // An unknown app or listener only logs a warning and never stops polling.
        if (null == listeners || !listeners.remove(listener)) {
            _log.warn("Trying to remove a non-existing listener of application " + appId + " in Energy monitoring");
            return;
        }

        // Removing the last listener stops polling and discards the app's listener set.
        if (0 == listeners.size()) {
            stopMonitoring(appId);
        }
    }

    /**
     * Start polling thread to collect sampling values
     */
    public void startMonitoring(String appId) {
        startPolling(appId, getPollIntervalMillis(), TimeUnit.MILLISECONDS);

    }

    /**
     * The task receives the live listener set, so listeners added later get samples without
     * rescheduling. Process monitoring starts before the task is scheduled because the first poll
     * runs immediately, with initial delay 0.
     */
    public void startPolling(String appId, long time, TimeUnit timeUnit) {
        Set<MonitorListener<Sample>> listeners = getListeners(appId);
        // Start monitoring
        startProcessMonitoring(appId);
        _log.debug("Start polling with interval of " + time + " " + timeUnit);
        // If a run of the task throws, the executor suppresses all later runs. Subclass tasks rely
        // on this to stop after repeated failures.
        ScheduledFuture future =
                scheduler.scheduleAtFixedRate(createPollingTask(appId, listeners), 0, time, timeUnit);

        // Store future for later canceling
        pollingTasks.put(appId, future);

    }

    /**
     * Cancels with interrupt. The finally block makes listeners get onComplete and the app entry
     * get dropped even if stopProcessMonitoring throws.
     */
    public void stopMonitoring(String appId) {
        _log.debug("Stop monitoring for application " + appId + " on device SN " + serialNumber);
        try {
            Optional.ofNullable(pollingTasks.remove(appId))
                    .ifPresent(future -> future.cancel(true));
            stopProcessMonitoring(appId);
        } finally {
            /*
             * Perform cleanup - remove listeners and close the streams for this application.
             */
            if (listenersByApp.containsKey(appId)) {
                // Close all listeners associated with this app
                listenersByApp.get(appId).stream().forEach(l -> l.onComplete());
            }
            listenersByApp.remove(appId);
        }
    }

    private Set<MonitorListener<Sample>> getListeners(String appId) {
        // Creates an insertion-ordered set on first use, so listeners are notified in the order
        // they were added.
        listenersByApp.putIfAbsent(appId, new CopyOnWriteArraySet<>());
        return listenersByApp.get(appId);
    }

    protected abstract int getPollIntervalMillis();

    /**
     * Perform required known API calls to start process monitoring for the given application.
     * This call will be used later to poll process data.
     *
     * @param appId the application ID to start monitoring
     */
    protected abstract void startProcessMonitoring(String appId);

    /**
     * Creates a task that can be scheduled to run periodically, to get process data
     * for a started process.
     *
     * @param appId the application ID to acquire process data for
     * @param listeners listeners to notify with the sample
     */
    protected abstract Runnable createPollingTask(String appId, Set<MonitorListener<Sample>> listeners);

    /**
     * Perform required known API calls to end process monitoring for the given application.
     */
    protected abstract void stopProcessMonitoring(String appId);

    protected String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Shared instance handed out for unsupported device types.
     */
    public static EnergyMonitor nullMonitor = new NullEnergyMonitor("NullMonitor");
}

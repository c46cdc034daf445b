package com.torlelin.ios.simulator;

import com.torlelin.cloudagent.api.DeviceConnectionMessage;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Holder;
import com.torlelin.utils.ShellExecutor;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Monitors state changes of simulators by following the lifecycle of simulator PIDs.
 * Simulators are identified by their UDID.
 * For each simulator, the corresponding PID is kept on record, so we can get a notification when the PID terminates.
 */
public class SimulatorStateMonitor {
    private static final Logger log =
            Logger.getLogger(SimulatorStateMonitor.class);
    /**
     * The %s takes the simulator UDID. awk prints the PID of each process whose command is exactly
     * launchd_sim and whose first argument contains the UDID. No match gives empty output, and
     * several matches give several lines; lookupPid rejects both.
     */
    private static final String PS_PID_COMMAND = "ps -e -o pid= -o command= | awk '{if ($2 == \"launchd_sim\" && index($3, \"%s\")!= 0) print $1}'";
    private final BackgroundExecutor threads;
    private final BlockingQueue<Pair<String, DeviceConnectionMessage.STATUS>> statusQueue;
    /**
     * Keyed by PID, with the simulator UDID as the value, so an exited PID can be turned back into
     * the simulator it belonged to.
     */
    private final Map<Long, String> pidsBySimulator;
    private final ProcessMonitor pidMonitor;
    private final Holder<Future> notifierFuture;
    private final Holder<Boolean> stopRequested;
    private final Set<Consumer<Pair<String, DeviceConnectionMessage.STATUS>>> listeners;
    private final Holder<Function<String, Long>> pidResolver;

    public SimulatorStateMonitor() {
        this(BackgroundExecutor.getInstance());
    }

    public SimulatorStateMonitor(BackgroundExecutor threads) {
        this.threads = threads;
        this.statusQueue = new LinkedBlockingQueue<>();
        this.pidMonitor = new ProcessMonitor();
        this.pidsBySimulator = new ConcurrentHashMap<>();
        this.notifierFuture = new Holder<>();
        this.stopRequested = new Holder<>();
        this.listeners = ConcurrentHashMap.newKeySet();
        this.pidResolver = new Holder<>();
    }

    /**
     * A resolver set through setPidResolver takes the place of the ps lookup. If the lookup
     * throws, nothing is queued or recorded for this simulator.
     */
    void startMonitoring(String simulatorUdid) {
        Long pid = pidResolver.toOptional()
                .map(pr -> pr.apply(simulatorUdid))
                .orElseGet(() -> lookupPid(simulatorUdid));
        // Report the simulator as connected right away.
        enqueueStatus(simulatorUdid, DeviceConnectionMessage.STATUS.CONNECT);
        log.debug(String.format("Will monitor PID %d for simulator %s", pid, simulatorUdid));
        // The mapping is stored before the PID is handed to the process monitor, so an exit report
        // for this PID can find its UDID.
        pidsBySimulator.put(pid, simulatorUdid);
        pidMonitor.addPid(pid);
    }

    /**
     * Shell failure, empty output and multi-line output all end in InternalException. Output is
     * trimmed first, so a single PID with a trailing newline still parses.
     */
    private Long lookupPid(String simulatorUdid) {
        String command = String.format(PS_PID_COMMAND, simulatorUdid);
        log.trace(String.format("Check PID of simulator %s for monitoring - command: %s", simulatorUdid, command));
        String output;
        try {
            output = ShellExecutor.runBashUnchecked(command).trim();
            log.debug(String.format("Check PID of simulator %s for monitoring - output: %s", simulatorUdid, output));
        } catch (Exception e) {
            if (!(e instanceof IOException)) throw e; // IOException is thrown undeclared by ShellExecutor
            String message = String.format("Failed to find PID for simulator %s - not monitoring simulator state! " +
                    "Command failed: %s", simulatorUdid, e.getMessage());
            log.error(message);
            throw new InternalException(null, message, "UNKNOWN");
        }
        try {
            return Long.parseLong(output);
        } catch (NumberFormatException e) {
            String message = String.format("Failed to parse PID for simulator %s - not monitoring simulator state!", simulatorUdid);
            log.error(message);
            throw new InternalException(null, message, "UNKNOWN");
        }
    }

    /**
     * The notifier task starts before the exit listener is registered. Statuses queued earlier by
     * startMonitoring wait in the unbounded queue until the loop takes them.
     */
    public void start() {
        log.debug("Starting to monitor simulator states.");
        notifierFuture.set(threads.submitNamedTask("Simulator state notifier", this::notifyListenersLoop));
        pidMonitor.addListener(this::handlePidsExited);
        pidMonitor.start();
    }

    /**
     * cancel(true) interrupts the notifier thread blocked in take(), which ends the loop through
     * its InterruptedException branch. Statuses still queued are not delivered.
     */
    public void stop() {
        pidMonitor.stop();
        notifierFuture.toOptional().ifPresent(f -> f.cancel(true));
    }

    /**
     * remove() both looks up and forgets the PID. A PID with no entry maps to null, and a
     * DISCONNECT with a null UDID is queued.
     */
    private void handlePidsExited(Set<Long> pids) {
        pids
                .stream()
                .map(pidsBySimulator::remove)
                .forEach(simulator -> enqueueStatus(simulator, DeviceConnectionMessage.STATUS.DISCONNECT));
    }

    /**
     * put() on an unbounded LinkedBlockingQueue does not wait for space. On interrupt, the status
     * is dropped and the interrupt flag is restored.
     */
    private void enqueueStatus(String udid, DeviceConnectionMessage.STATUS status) {
        try {
            log.trace(String.format("Add new simulator status to queue- udid: %s, state: %s", udid, status));
            statusQueue.put(Pair.of(udid, status));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error(String.format("Thread interrupted - Failed to add state change to the notification queue for simulator %s to %s", udid, status));
        }
    }

    /**
     * The same instance is returned so the caller can pass it to removeListener later. Adding the
     * same listener twice keeps one entry.
     */
    public Consumer<Pair<String, DeviceConnectionMessage.STATUS>> addListener(Consumer<Pair<String, DeviceConnectionMessage.STATUS>> listener) {
        listeners.add(listener);
        log.trace(String.format("Number of listeners for simulator state after a new listener was added: %d", listeners.size()));
        return listener;
    }

    public void removeListener(Consumer<Pair<String, DeviceConnectionMessage.STATUS>> listener) {
        if (listeners.remove(listener)) {
            log.trace(String.format("Number of listeners for simulator state after removing a listener: %d", listeners.size()));
        } else {
            log.trace("Remove simulator state listener was called, but the listener wasn't found.");
        }
    }

    /**
     * take() blocks until a status arrives. An exception from one listener skips the remaining
     * listeners for that status and is logged, and the loop goes on with the next status.
     */
    private void notifyListenersLoop() {
        while (stopRequested.isEmpty()) {
            try {
                final Pair<String, DeviceConnectionMessage.STATUS> status = statusQueue.take();
                log.debug(String.format("Notify listeners (%d listeners) about simulator status change. UDID: %s status: %s", listeners.size(), status.getKey(), status.getValue()));
                listeners.forEach(l -> l.accept(status));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn("Simulator state notifying thread was interrupted - exiting.", e);
                return;
            } catch (Exception e) {
                log.warn("Simulator state notifier encountered an error while trying to update listeners.", e);
            }
        }
    }

    /**
     * Sets a function for resolving simulator serial numbers into pids, used instead of the ps lookup.
     *
     * @param resolver A function that turns a serial number into a simulator pid.
     * @return this
     */
    SimulatorStateMonitor setPidResolver(Function<String, Long> resolver) {
        pidResolver.set(resolver);
        return this;
    }
}

/*
 * Watches process ids and reports those that have exited. start runs checkProcesses at a fixed
 * rate on the shared BackgroundExecutor. Each run asks ps which watched pids still exist, removes
 * the missing ones from the atomic pid set and passes them to every listener. addPid can run
 * during a check, so removal subtracts the dead pids from the current set instead of replacing it.
 * Call setIntervalMs before start for the interval to take effect.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.Holder;
import com.torlelin.utils.ShellExecutor;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ProcessMonitor {
    private static final Logger log = Logger.getLogger(ProcessMonitor.class);
    private static final long DEFAULT_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5L);
    private final BackgroundExecutor scheduler;
    private final Set<Consumer<Set<Long>>> listeners;
    /**
     * Empty until setIntervalMs is called; start then uses DEFAULT_INTERVAL_MS, which is 5000 ms.
     */
    private final Holder<Long> intervalMs;
    private final Holder<ScheduledFuture> monitorTask;
    /**
     * Always holds an ImmutableSet that updates replace whole, so each check reads a snapshot that
     * cannot change under it.
     */
    private AtomicReference<ImmutableSet<Long>> monitoredPids;

    ProcessMonitor() {
        this(new HashSet<>(), new HashSet<>());
    }

    ProcessMonitor(Set<Consumer<Set<Long>>> listeners, Set<Long> initialPids) {
        this.listeners = listeners;
        this.intervalMs = new Holder<>();
        this.monitorTask = new Holder<>();
        this.monitoredPids = new AtomicReference<>(ImmutableSet.copyOf(initialPids));
        this.scheduler = BackgroundExecutor.getInstance();
    }

    Consumer<Set<Long>> addListener(Consumer<Set<Long>> listener) {
        listeners.add(listener);
        return listener;
    }

    ProcessMonitor start() {
        log.debug("Started process monitor");
        // The first run starts at once, and the period is read only here.
        this.monitorTask.set(scheduler.scheduleNamedAtFixedRate("Process monitor",
                this::checkProcesses, 0L, intervalMs.asOptional().orElse(DEFAULT_INTERVAL_MS),
                TimeUnit.MILLISECONDS));
        return this;
    }

    void stop() {
        // Interrupts a check that is in progress; has no effect if start was never called.
        monitorTask.asOptional().ifPresent(task -> task.cancel(true));
    }

    ProcessMonitor setIntervalMs(long ms) {
        this.intervalMs.set(ms);
        return this;
    }

    void checkProcesses() {
        try {
            ImmutableSet<Long> currentMapped = monitoredPids.get();
            // There is nothing to watch, so ps is not run.
            if (currentMapped.isEmpty()) {
                return;
            }
            log.trace(String.format("Monitored pids: %s", currentMapped));
            Set<Long> currentLive = getLivePids(currentMapped);
            // Null means every watched pid is alive, so listeners are not called.
            if (currentLive == null) {
                return;
            }
            // Example: with watched {12345, 54321} and ps listing only 12345, dead is {54321}.
            // Past the null check, dead always holds at least one pid.
            SetView<Long> dead = Sets.difference(currentMapped, currentLive);
            log.trace("Dead pids: " + dead);
            // this will refine the pid set, instead of a full replacement by currentLive.
            // this is needed for the following scenario:
            // - we have process list [12345, 54321] initially.
            // - we run "ps" for the first time; meanwhile, addPid(23456) is called and the
            // pid is added to the binding.
            // - "ps" is then executed and the output contains only [12345], 54321 is dead.
            // - if we'd replace the binding with the set from "ps" results, 23456 would be
            // pruned, but it is live!
            monitoredPids.getAndUpdate(current -> {
                SetView<Long> live = Sets.difference(current, dead);
                return ImmutableSet.copyOf(live);
            });
            listeners.forEach(listener -> listener.accept(dead));
        } catch (IOException e) {
            // Only IOException is caught here; the pid set is left as it was and the next run
            // tries again.
            log.error("Failed to check monitored PIDs. " + e.getMessage());
        }
    }

    private Set<Long> getLivePids(ImmutableSet<Long> currentMapped) throws IOException {
        String psOutput = queryPs(currentMapped);
        log.trace("Live pids: " + psOutput);
        Set<Long> currentLive;
        if (psOutput.isEmpty()) {
            currentLive = Collections.emptySet();
        } else {
            // Each line holds one pid, and trimming removes any padding ps adds to the column.
            currentLive = Arrays.stream(psOutput.split(System.lineSeparator()))
                    .map(String::trim)
                    .map(Long::parseLong)
                    .collect(Collectors.toSet());
        }
        if (currentLive.containsAll(currentMapped)) {
            // all pids are live, no need to check further.
            return null;
        }
        return currentLive;
    }

    private String queryPs(ImmutableSet<Long> currentMapped) throws IOException {
        String pidsSeparatedBySpace = currentMapped.stream()
                .map(Object::toString)
                .collect(Collectors.joining(" "));
        // Example: {12345, 54321} runs ps -o pid= -p 12345 54321. The empty header after pid=
        // suppresses the header line, so the output holds only the pids that exist.
        return ShellExecutor.runBashUnchecked("ps -o pid= -p " + pidsSeparatedBySpace);
    }


    void addPid(Long pid) {
        log.trace(String.format("Process monitor got new pid: %d", pid));
        // Takes the atomic union with the current set; a pid that is already watched leaves the
        // set unchanged.
        monitoredPids.updateAndGet(pids -> ImmutableSet.copyOf(Sets.union(pids, ImmutableSet.of(pid))));
    }

}

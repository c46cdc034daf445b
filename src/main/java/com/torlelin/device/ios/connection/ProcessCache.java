/*
 * Caches the last fetched process list for ttlMillis milliseconds and answers pid lookups by name
 * or by pid. Each lookup first searches the cached list, which counts as empty once it has
 * expired. On a miss, the lookup calls the supplier, stores the result with a new timestamp and
 * searches once more. So an unknown process triggers a fetch even while the cache is still fresh.
 */
package com.torlelin.device.ios.connection;

import com.torlelin.device.ios.ProcessInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public class ProcessCache {
    private List<ProcessInfo> processes;
    private Long cachedAt;
    private final Long ttlMillis;

    ProcessCache(Long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /**
     * ttlMillis must be positive. With zero or less, no timestamp is ever valid, so even a
     * just-fetched list reads as empty and every lookup returns null.
     */
    private boolean isValid() {
        return cachedAt != null && System.currentTimeMillis() - cachedAt < ttlMillis;
    }

    private void update(List<ProcessInfo> processes) {
        this.processes = processes;
        this.cachedAt = System.currentTimeMillis();
    }

    private List<ProcessInfo> getCachedProcesses() {
        if (!isValid()) {
            return Collections.EMPTY_LIST;
        }
        return processes;
    }

    public Integer getPidByName(String bundleId, Supplier<List<ProcessInfo>> newProcessInfo) {
        ProcessInfo p = findByName(getCachedProcesses(), bundleId);
        if (p == null) {
            update(newProcessInfo.get());
            p = findByName(getCachedProcesses(), bundleId);
        }
        return p == null ? null : p.pid;
    }

    private ProcessInfo findByName(List<ProcessInfo> processes, String name) {
        // Names are compared ignoring case and the first match wins; null entries and null names
        // are skipped.
        return processes.stream()
                .filter(Objects::nonNull)
                .filter(p -> p.name != null && p.name.equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns pid itself when such a process exists, otherwise null after one refresh.
     */
    public Integer getPidById(int pid, Supplier<List<ProcessInfo>> newProcessInfo) {
        ProcessInfo p = findByPid(getCachedProcesses(), pid);
        if (p == null) {
            update(newProcessInfo.get());
            p = findByPid(getCachedProcesses(), pid);
        }
        return p == null ? null : p.pid;
    }

    private ProcessInfo findByPid(List<ProcessInfo> processes, int pid) {
        return processes.stream()
                .filter(Objects::nonNull)
                .filter(p -> p.pid == (pid))
                .findFirst()
                .orElse(null);
    }
}

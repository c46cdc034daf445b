/*
 * Tracks names in two collections that register and unregister keep in step: a sorted set for
 * membership and a map from each name to the time it was last registered.
 */
package com.torlelin.image.agent;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class TimedNameRegistry {

    private Set<String> names = new ConcurrentSkipListSet<String>();
    private ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<>();

    public boolean isRegistered(String name) {
        return timestamps.containsKey(name);
    }

    public boolean hasNames() {
        return !names.isEmpty();
    }

    public boolean containsName(String name) {
        return names.contains(name);
    }

    public boolean register(String name) {
        this.names.add(name);
        // True only for a new name; registering an existing name again refreshes its timestamp.
        return timestamps.put(name, System.currentTimeMillis()) == null;
    }

    public boolean unregister(String name) {
        this.names.remove(name);
        return timestamps.remove(name) != null;
    }

    public Collection<String> getNames() {
        // The map's live key set, not a copy.
        return timestamps.keySet();
    }
}

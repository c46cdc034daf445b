package com.torlelin.image.agent;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class TimedNameRegistry {

    private Set<String> names = new ConcurrentSkipListSet<String>();
    private ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<>();

    public boolean isRegistered(String s) {
        return timestamps.containsKey(s);
    }

    public boolean hasNames() {
        return !names.isEmpty();
    }

    public boolean containsName(String s) {
        return names.contains(s);
    }

    /**
     * Returns true only when the name had no timestamp yet; registering again refreshes the
     * timestamp.
     */
    public boolean register(String s) {
        this.names.add(s);
        return timestamps.put(s, System.currentTimeMillis()) == null;
    }

    public boolean unregister(String s) {
        this.names.remove(s);
        return timestamps.remove(s) != null;
    }

    /**
     * This is a live view of the timestamp keys, not a copy and not the names set.
     */
    public Collection<String> getNames() {
        return timestamps.keySet();
    }
}

/*
 * Keeps an immutable snapshot of raw capabilities, and Guava's copyOf rejects null keys or values.
 * toMutableMap returns a fresh HashMap on each call, so edits never reach the snapshot.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public class CapabilityMap {
    private final Map<String, Object> capabilities;

    public CapabilityMap(Map<String, Object> rawCaps) {
        this.capabilities = ImmutableMap.copyOf(rawCaps);
    }

    public HashMap<String, Object> toMutableMap() {
        return new HashMap<>(capabilities);
    }
}

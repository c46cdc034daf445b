/*
 * Collects one session's name/value properties in insertion order for SessionPropertyStore to
 * replay.
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;
import java.util.Set;

class SessionProperties {
    private LinkedHashMap<String, String> properties;
    final SessionPropertyStore owner;

    SessionProperties(SessionPropertyStore owner) {
        this.owner = owner;
        properties = new LinkedHashMap<>();
    }

    public void addProperty(String name, String value) {
        // The first value for a name wins; later adds of the same name are ignored.
        if (!properties.containsKey(name)) {
            properties.put(name, value);
        }
    }

    public Set<String> getPropertyNames() {
        // Returns the live key view, which iterates in the order names were first added.
        return properties.keySet();
    }

    public String getValue(String key) {
        return properties.get(key);
    }

}

package com.torlelin.image.agent;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Ordered map of property key-value pairs; the first value added for a key is kept.
 */
class PropertyMap {

    final PropertyRegistry owner;
    /**
     * Insertion order is preserved, so keys are applied in the order first added.
     */
    private LinkedHashMap<String, String> values;

    PropertyMap(PropertyRegistry owner) {
        this.owner = owner;
        this.values = new LinkedHashMap<>();
    }

    /**
     * Later values for a known key are ignored; a key first added with null keeps null.
     */
    void addProperty(String key, String value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    public String getValue(String key) {
        return values.get(key);
    }
}

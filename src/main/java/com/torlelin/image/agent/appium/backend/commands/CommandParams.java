/*
 * Typed read access over a command's raw parameter map. Each getter converts the stored value on
 * every call.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class CommandParams {
    private final Map<String, Object> map;

    public CommandParams(Map<String, Object> params) {
        this.map = params;
    }

    public String getString(String key) {
        // Iterable values are concatenated with no separator, so ['a','b'] gives 'ab'; other
        // values use toString. The key must be present, because the value is dereferenced.
        Object val = this.map.get(key);
        if (val instanceof Iterable) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Iterable<?>) val) {
                sb.append(o.toString());
            }
            val = sb.toString();
        } else {
            val = val.toString();
        }

        return (String) val;
    }

    /**
     * Returns the value for the first key, in argument order, that exists in the map, or null when
     * none of the keys exists.
     */
    public String getFirstString(String... keys) {
        for (String key : keys) {
            if (map.containsKey(key))
                return map.get(key).toString();
        }
        return null;
    }

    public byte[] getByteArray(String key) {
        return (byte[]) map.get(key);
    }

    public Object[] getObjectArray(String key) {
        // Returns null unless the stored value is an Object array, so a List gives null.
        Object rc = map.get(key);
        if (rc instanceof Object[]) {
            return (Object[]) rc;
        }
        return null;
    }

    public Boolean getBoolean(String key) {
        // Parses the text form of the value: 'TRUE' gives true, and 'yes' gives false.
        return Boolean.parseBoolean(map.get(key).toString());
    }

    public int getInt(String key) {
        // Accepts any numeric text and rounds to the nearest whole number: '3.6' gives 4, '2'
        // gives 2, and '2.5' gives 3.
        return Long.valueOf(Math.round(Double.parseDouble(map.get(key).toString()))).intValue();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key) {
        return (Map<String, Object>) map.get(key);
    }

    public <T> T getObject(String key, Class<T> type) {
        // Re-parses the string form of the value as JSON with Gson into the requested type.
        return (T) new Gson().fromJson(map.get(key).toString(), type);
    }

    public boolean hasKey(String key) {
        return map.containsKey(key);
    }

    public Map<String, Object> asMap() {
        // Shallow copy, so callers may change the returned map without affecting the parameters.
        return new HashMap<>(map);
    }

}

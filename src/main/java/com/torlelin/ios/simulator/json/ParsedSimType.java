package com.torlelin.ios.simulator.json;

import com.torlelin.utils.DontObfuscate;

/**
 * Filled by Gson; field names mirror the keys of a device type entry in the JSON.
 */
@DontObfuscate
public class ParsedSimType {
    public final String name;
    public final String identifier;

    private ParsedSimType(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }
}

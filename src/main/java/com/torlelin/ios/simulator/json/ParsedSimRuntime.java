/*
 * Read-only record of one simulator runtime as read from JSON: build version, availability, name,
 * identifier and version.
 */
package com.torlelin.ios.simulator.json;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class ParsedSimRuntime {
    public final String buildversion;
    public final String availability;
    public final String name;
    public final String identifier;
    public final String version;

    private ParsedSimRuntime(String buildversion, String availability,
                             String name, String identifier, String version) {
        this.buildversion = buildversion;
        this.availability = availability;
        this.name = name;
        this.identifier = identifier;
        this.version = version;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Key of ParsedSimObjectContainer.getNameMap, where a duplicate name keeps the first runtime
     * in the list.
     */
    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}

package com.torlelin.ios.simulator.json;

import com.torlelin.utils.DontObfuscate;

/**
 * Filled by Gson; field names mirror the keys of a device entry in the JSON. The runtime fields
 * are not in the entry: the parser and the manager set them from the runtime it is listed under.
 */
@DontObfuscate
public class ParsedSimInfo {
    public final String state;
    public final String name;
    public final String udid;
    /** "(available)" for a device that the installed runtimes can start. */
    public String availability;
    public String runtimeIdentifier;
    public String runtimeVersion;

    private ParsedSimInfo(String state, String name, String udid) {
        this.state = state;
        this.name = name;
        this.udid = udid;
    }
}

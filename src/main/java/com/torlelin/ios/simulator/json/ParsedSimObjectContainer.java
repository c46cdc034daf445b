/*
 * Holds the simulator listing as parsed by Gson: devices grouped under a runtime key, plus the
 * runtimes and device types. Lookup maps over the runtimes and device types are built on first
 * request and cached.
 */
package com.torlelin.ios.simulator.json;

import com.torlelin.utils.DontObfuscate;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

@DontObfuscate
public class ParsedSimObjectContainer {
    /**
     * Each key is a runtime identifier; ParsedSimObjectParser copies it into the runtimeIdentifier
     * of every device in that key's list.
     */
    public final Map<String, List<ParsedSimInfo>> devices;
    public final List<ParsedSimRuntime> runtimes;
    public final List<ParsedSimType> devicetypes;
    private Map<String, ParsedSimRuntime> nameMap;
    private Map<String, ParsedSimType> typeIdMap;

    private ParsedSimObjectContainer(Map<String, List<ParsedSimInfo>> devices,
                                     List<ParsedSimRuntime> runtimes,
                                     List<ParsedSimType> devicetypes) {
        this.devices = devices;
        this.runtimes = runtimes;
        this.devicetypes = devicetypes;
    }

    /**
     * Built on the first call and reused afterwards. When two runtimes share a name, the merge
     * function keeps the one earlier in the list, so the later one can't be reached by name.
     */
    public Map<String, ParsedSimRuntime> getNameMap() {
        if (nameMap == null) {
            nameMap = runtimes.stream()
                    .collect(Collectors.toMap(
                            ParsedSimRuntime::getName,
                            Function.identity(),
                            (x, y) -> x));
        }
        return nameMap;
    }

    /**
     * Same lazy pattern, keyed by identifier; on a duplicate identifier the first device type in
     * the list wins.
     */
    public Map<String, ParsedSimType> getTypeIdMap() {
        if (typeIdMap == null) {
            typeIdMap = devicetypes.stream()
                    .collect(Collectors.toMap(
                            ParsedSimType::getIdentifier,
                            Function.identity(),
                            (x, y) -> x));
        }
        return typeIdMap;
    }
}

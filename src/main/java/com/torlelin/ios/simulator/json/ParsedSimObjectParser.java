/*
 * Parses the simulator JSON into a container. It then stamps every device with the map key it was
 * listed under, because the JSON holds that key only in the map.
 */
package com.torlelin.ios.simulator.json;

import com.google.gson.GsonBuilder;

public class ParsedSimObjectParser {
    public static ParsedSimObjectContainer parse(String s) {
        ParsedSimObjectContainer container = new GsonBuilder().create().fromJson(s, ParsedSimObjectContainer.class);
        container.devices.forEach((key, list) -> {
            list.forEach((value) -> {
                value.runtimeIdentifier = key;
            });
        });
        return container;

    }
}

/*
 * Builds a case-insensitive lookup of web class names, mapping each lowercased name to its
 * original spelling. The names are parsed from the JSON list returned by
 * MAutoLib.getWebEnvironment(). The result is cached in a static field.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.web.MAutoLib;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.log4j.Logger;

class MClassesMetaData {
    private static final Logger log = Logger.getLogger(MClassesMetaData.class);

    /**
     * The initializer runs while this field is still null, so the first call builds the map; later
     * calls return the cached copy.
     */
    private static UnmodifiableMap classNamesMap = MClassesMetaData.getClassNamesMap();

    public synchronized static UnmodifiableMap getClassNamesMap() {
        Map<String, String> classNamesMap = new HashMap<>();

        if (MClassesMetaData.classNamesMap == null) { //return if already initialized
            try {
                LinkedList<Map<String, String>> classNames = new Gson().fromJson(MAutoLib.getWebEnvironment(), LinkedList.class);
                for (Map<String, String> className: classNames) {
                    String name = className.get("name");
                    // An entry {"name":"WebButton"} is stored as "webbutton" mapping to
                    // "WebButton".
                    classNamesMap.put(name.toLowerCase(), name);
                }
            } catch (Exception e) {
                log.error("Could not load web environment map from script.", e);
                // On failure the field stays null, so the next call tries to load the map again.
                return null;
            }

            return (UnmodifiableMap) UnmodifiableMap.decorate(classNamesMap);
        } else {
            return MClassesMetaData.classNamesMap;
        }
    }
}

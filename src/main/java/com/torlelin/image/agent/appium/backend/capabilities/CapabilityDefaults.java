/*
 * Builds new HashMap copies of a capability map, either plain or with each Capability's defaultVal
 * filled in for absent keys, and leaves the caller's map unchanged. Report format and report
 * directory are defaulted as a pair, so they appear only together.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.torlelin.image.agent.appium.Capability;

public class CapabilityDefaults {

    private CapabilityDefaults() {
    }

    /**
     * Shallow copy: the new map holds the same value objects as the original.
     */
    public static Map<String, Object> copyCapabilities(Map<String, Object> capabilities) {
        Map<String, Object> capabilitiesWithSpecialCaseChanges = Maps.newHashMap();
        capabilitiesWithSpecialCaseChanges.putAll(capabilities);
        return capabilitiesWithSpecialCaseChanges;
    }

    /**
     * Produces the same shallow copy as copyCapabilities.
     */
    public static Map<String, Object> cloneCapabilities(Map<String, Object> capabilities) {
        Map<String, Object> capabilitiesWithSpecialCaseChanges = Maps.newHashMap();
        capabilitiesWithSpecialCaseChanges.putAll(capabilities);
        return capabilitiesWithSpecialCaseChanges;
    }

    public static Map<String, Object> applyDefaultCapabilities(Map<String, Object> capabilities) {
        Map<String, Object> capabilitiesWithDefaults = Maps.newHashMap();
        capabilitiesWithDefaults.putAll(capabilities);

        // The report pair is left out of the general loop so that a map naming neither gets no
        // report defaults; getReportOptions returns empty only when both keys are absent.
        List<Capability> reportCaps = Arrays.asList(Capability.REPORT_FORMAT, Capability.REPORT_DIRECTORY);

        for (Capability c : Capability.values()) {
            if(! reportCaps.contains(c)) {
                // containsKey keeps a key explicitly mapped to null as null instead of defaulting
                // it, and capabilities whose defaultVal is null are never added.
                if(! capabilitiesWithDefaults.containsKey(c.capName) && c.defaultVal != null) {
                    capabilitiesWithDefaults.put(c.capName, c.defaultVal);
                }
            }
        }

        fillReportDefaults(capabilitiesWithDefaults);

        return capabilitiesWithDefaults;
    }

    /**
     * Completes the report pair when exactly one half is present. For example, with only a
     * directory the default format is added, and with only a format the default directory is
     * added; neither or both changes nothing.
     */
    private static void fillReportDefaults(Map<String, Object> capabilitiesWithDefaults) {
        if (capabilitiesWithDefaults.containsKey(Capability.REPORT_DIRECTORY.capName)) {
            if (!capabilitiesWithDefaults.containsKey(Capability.REPORT_FORMAT.capName)) {
                capabilitiesWithDefaults.put(Capability.REPORT_FORMAT.capName, Capability.REPORT_FORMAT.defaultVal);
            }
        }
        if (!capabilitiesWithDefaults.containsKey(Capability.REPORT_DIRECTORY.capName)) {
            if (capabilitiesWithDefaults.containsKey(Capability.REPORT_FORMAT.capName)) {
                capabilitiesWithDefaults.put(Capability.REPORT_DIRECTORY.capName, Capability.REPORT_DIRECTORY.defaultVal);
            }
        }
    }

}

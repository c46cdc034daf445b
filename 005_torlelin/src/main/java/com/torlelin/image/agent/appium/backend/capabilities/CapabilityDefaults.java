/*
 * Copies a capability map and fills in the AppiumCapability default for each absent key whose
 * default is not null. The two report keys are handled apart, and the input map is left unchanged.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import com.torlelin.image.agent.appium.AppiumCapability;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CapabilityDefaults {
    public static Map<String, Object> withDefaults(Map<String, Object> capabilities) {
        Map<String, Object> result = Maps.newHashMap();
        result.putAll(capabilities);

        
        // Report format and directory are skipped here, so a request that sets neither still gets
        // no report settings.
        List<AppiumCapability> keysToSkip = Arrays.asList(AppiumCapability.REPORT_FORMAT, AppiumCapability.REPORT_DIRECTORY);

        for (AppiumCapability cap: AppiumCapability.values()) {
            if (!keysToSkip.contains(cap)) {
                if (!result.containsKey(cap.capName)) {
                    if (cap.defaultVal != null) {
                        result.put(cap.capName, cap.defaultVal);
                    }
                }
            }
        }

        applyReportDefaults(result);

        return result;


    }

    /**
     * When exactly one of the two report keys is present, the other gets its default. With both or
     * neither present, the map is left as it is.
     */
    private static void applyReportDefaults(Map<String, Object> result) {
        if (result.containsKey(AppiumCapability.REPORT_DIRECTORY.capName)) {
            if (!result.containsKey(AppiumCapability.REPORT_FORMAT.capName)) {
                result.put(AppiumCapability.REPORT_FORMAT.capName, AppiumCapability.REPORT_FORMAT.defaultVal);
            }
        }
        if (!result.containsKey(AppiumCapability.REPORT_DIRECTORY.capName)) {
            if (result.containsKey(AppiumCapability.REPORT_FORMAT.capName)) {
                result.put(AppiumCapability.REPORT_DIRECTORY.capName, AppiumCapability.REPORT_DIRECTORY.defaultVal);
            }
        }
    }
}

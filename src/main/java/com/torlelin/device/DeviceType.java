/*
 * Lists device platforms, each with a display string, and maps those strings back to constants.
 * Note that IOS_APP shows as "iOS" while IOS shows as "iOS JailBroken".
 */
package com.torlelin.device;

import java.util.HashMap;
import java.util.Map;

public enum DeviceType {ANDROID("Android"), IOS_APP("iOS"), IOS("iOS JailBroken"), WP8("Windows Phone"), BB("BlackBarry"),
    WINDOWS("Windows"), DUMMY("Dummy"), UNKNOWN("Unknown");
    private final String deviceType;
    /**
     * Filled once by the static block after all constants exist. Keys are the exact display
     * strings, and no two constants share one.
     */
    private static final Map<String, DeviceType> reverseMap = new HashMap<>();
    static {
        for (DeviceType status : values()) {
            reverseMap.put(status.getDeviceTypeString(), status);
        }
    }
    DeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    public String getDeviceTypeString() {
        return deviceType;
    }
    /**
     * Matching is exact and case-sensitive. "Android" gives ANDROID, while "android", any other
     * unlisted string or null gives UNKNOWN.
     */
    public static DeviceType getDeviceType(String deviceTypeString) {
        if (deviceTypeString == null) {
            return UNKNOWN;
        }
        DeviceType tValue = reverseMap.get(deviceTypeString);
        if (tValue != null) {
            return tValue;
        }
        return UNKNOWN;
    }
}

/*
 * Maps a device type to its platform and to the configuration key of that platform's
 * non-instrumented native context.
 */
package com.torlelin.image.agent.appium.backend.context;

import com.torlelin.device.DeviceType;

public enum PlatformKey {
    IOS("ios.native.nonInstrumented"),
    ANDROID("android.native.nonInstrumented");


    public final String key;

    PlatformKey(String key) {
        this.key = key;
    }

    /**
     * Both IOS and IOS_APP map to IOS. Any other device type throws IllegalArgumentException.
     */
    public static PlatformKey fromType(DeviceType deviceType) {
        switch (deviceType) {
            case ANDROID:
                return ANDROID;
            case IOS:
            case IOS_APP:
                return IOS;
            default:
                throw new IllegalArgumentException("Device type '" + deviceType + "' is not valid, only Android or iOS are valid types");
        }
    }
}

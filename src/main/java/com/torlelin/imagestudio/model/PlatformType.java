/*
 * Lists the project platforms, each tied to the DeviceType that getDeviceType returns.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.DeviceType;

public enum PlatformType {
    
    UNKNOWN(DeviceType.UNKNOWN),
    IPHONE(DeviceType.IOS),
    ANDROID(DeviceType.ANDROID),
    BB(DeviceType.BB),
    WINDOWS_PHONE(DeviceType.WP8);

    private final DeviceType deviceType;

    private PlatformType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}

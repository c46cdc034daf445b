/*
 * Holds a device's serial number, config name, type and OS version, with getters and no setters.
 * NO_INFO is a shared instance whose four fields are all null; callers reading from it get null
 * back.
 */
package com.torlelin.major.tom.def;

import com.torlelin.device.DeviceType;

public class DevInfo {
    private String serialNuimber;
    private String name;
    private DeviceType deviceType;
    private String deviceOsVersion;
    public static final DevInfo NO_INFO = new DevInfo(null, null, null, null);

    public DevInfo(String serialNuimber, String name, DeviceType deviceType, String deviceOsVersion) {
        this.serialNuimber = serialNuimber;
        this.name = name;
        this.deviceType = deviceType;
        this.deviceOsVersion = deviceOsVersion;
    }

    public String getSerialNumber() {
        return serialNuimber;
    }

    public String getName() {
        return name;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    @Override
    public String toString() {
        return "DevInfo{" +
                "serialNuimber='" + serialNuimber + '\'' +
                ", name='" + name + '\'' +
                ", deviceType=" + deviceType +
                ", deviceOsVersion='" + deviceOsVersion + '\'' +
                '}';
    }
}

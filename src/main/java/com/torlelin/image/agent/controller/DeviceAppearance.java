/*
 * Keeps one appearance record per device serial number in a static concurrent map. The record is
 * created on first lookup, by serial number or by Device, and later lookups return the same
 * instance. Each record holds its serial number and an opacity that starts at 0xff.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.device.Device;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Contains data that describes how device appear in images,
 * one instance per device serial number.
 */
public class DeviceAppearance {
    
    private static ConcurrentMap<String, DeviceAppearance> instances = new ConcurrentHashMap<>();
    
    public static DeviceAppearance forSerialNumber(String serialNumber) {
        // computeIfAbsent creates the record at most once per key even under concurrent lookups.
        // ConcurrentHashMap rejects a null serial number.
        return instances.computeIfAbsent(serialNumber, DeviceAppearance::new);
    }
    
    public static DeviceAppearance forDevice(Device device) {
        return instances.computeIfAbsent(device.getSerialNumber(), DeviceAppearance::new);
    }

    public DeviceAppearance(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    private String deviceSerialNumber;

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /**
     * Changing the serial number here does not re-key the map, so the record stays filed under its
     * original serial.
     */
    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    private int opacity = 0xff;

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

}

package com.torlelin.major.tom.interfaces;

import com.torlelin.device.DeviceType;

/**
 * Starts a device context, or ends the process in the shown implementation.
 */
public interface DeviceService {
    /**
     *
     * @param serialNumber Serial number of device
     * @param name The name of this device config
     * @param deviceType One of the current {@link DeviceType}s.
     */
    void init(String serialNumber, String name, DeviceType deviceType);
    void die();
}

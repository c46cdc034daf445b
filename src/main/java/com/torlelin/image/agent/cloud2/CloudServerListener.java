/*
 * Callbacks for when the cloud server changes or a device is reserved or released.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.device.DeviceInfoImpl;

public interface CloudServerListener {
    void onServerChanged();

    void onDeviceReserved(DeviceInfoImpl device);

    void onDeviceReleased(DeviceInfoImpl device);
}

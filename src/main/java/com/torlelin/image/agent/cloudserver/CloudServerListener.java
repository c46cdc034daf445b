/*
 * Callback interface notified when a cloud server is added or removed and when a device is
 * reserved or released.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.device.DeviceInfoImpl;

public interface CloudServerListener {
    void cloudServerAdded(String name, CloudServerLogic cloudServerInfo);
    void cloudServerRemoved(String name, CloudServerLogic cloudServerInfo);
    void cloudServerDeviceReserved(DeviceInfoImpl device);
    void cloudServerDeviceReleased(DeviceInfoImpl device);
}

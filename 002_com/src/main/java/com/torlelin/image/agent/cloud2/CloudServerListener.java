package com.torlelin.image.agent.cloud2;

import imagestudio.DeviceInfo;

public interface CloudServerListener {
    void onServerChanged();

    void onDeviceReserved(DeviceInfo device);

    void onDeviceReleased(DeviceInfo device);
}

/*
 * Forwards cloud server reservation events for iOS devices to the device manager: a reserved IOS
 * or IOS_APP device is marked open, and a released one is marked offline. Server add and remove
 * events are ignored.
 */
package com.torlelin.image.agent.iphone.devices;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloudserver.CloudServerListener;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;

class IosCloudServerListener implements CloudServerListener {
    final IosDeviceManager manager;

    IosCloudServerListener(IosDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void cloudServerAdded(String id, CloudServerLogic cloudServerLogic) {
    }

    @Override
    public void cloudServerRemoved(String id, CloudServerLogic cloudServerLogic) {
    }

    @Override
    public void cloudServerDeviceReserved(DeviceInfoImpl descriptor) {
        // Devices of any other type are ignored here, so Android or other reservations never touch
        // iOS state.
        if (descriptor.getDeviceType().equals(DeviceType.IOS_APP) || descriptor.getDeviceType().equals(DeviceType.IOS)) {
            manager.markDeviceOpen(descriptor);
        }
    }

    @Override
    public void cloudServerDeviceReleased(DeviceInfoImpl descriptor) {
        if (descriptor.getDeviceType().equals(DeviceType.IOS_APP) || descriptor.getDeviceType().equals(DeviceType.IOS)) {
            manager.markDeviceOffline(descriptor);
        }
    }
}

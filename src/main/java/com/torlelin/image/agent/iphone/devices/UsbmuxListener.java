/*
 * Turns usbmux connection events into device manager calls. A connect builds an IosDevice carrying
 * the connection's host and port and hands it to notifyDeviceConnected. A disconnect finds the
 * device by usbmux id and endpoint, notifies, then removes it. A closed connection disconnects and
 * removes every device whose host key is that endpoint. Pairing is only logged.
 */
package com.torlelin.image.agent.iphone.devices;

import com.torlelin.device.ios.usbmux.UsbmuxCallback;
import com.torlelin.device.ios.usbmux.UsbmuxConnection;
import com.torlelin.device.ios.usbmux.UsbmuxDevice;

import java.util.List;

class UsbmuxListener implements UsbmuxCallback {

    final IosDeviceManager manager;
    private boolean hostedByCloudAgent = false;

    UsbmuxListener(IosDeviceManager manager, boolean hostedByCloudAgent) {
        this.manager = manager;
        this.hostedByCloudAgent = hostedByCloudAgent;
    }

    @Override
    public void deviceConnected(UsbmuxConnection connection, UsbmuxDevice device) {
        IosDevice connectionDevice = new IosDevice(device);
        // The path is always empty, so the host key is "host:port", which is the form findDevice
        // and connectionClosed match on; the secure flag comes from hostedByCloudAgent.
        connectionDevice.setConnection(connection.getHost(), connection.getPort(), "", hostedByCloudAgent);
        manager.notifyDeviceConnected(connectionDevice);
    }

    @Override
    public void deviceDisconnected(UsbmuxConnection connection, Integer deviceID) {
        IosDevice device = manager.findDevice(deviceID, connection.getHost(), connection.getPort());
        manager.notifyDeviceDisconnected(device);
        // When findDevice returned null, the notify call only logs a warning and remove(null)
        // changes nothing.
        manager.devices.remove(device);
    }

    @Override
    public void connectionClosed(UsbmuxConnection usbmuxConnection) {
        List<IosDevice> devices = manager.getDevices();
        String host = usbmuxConnection.getHost();
        int port = usbmuxConnection.getPort();
        String url = host + ":" + port;
        /*
         * if connection closed, disconnect all devices of this connection.
         */
        for (IosDevice device : devices) {
            if (url.equals(device.getHostKey())) {
                // Each device on this endpoint is notified before it is removed from the list.
                manager.notifyDeviceDisconnected(device);
            }
        }
        // Removes the devices only after they have all been notified.
        devices.removeIf(d -> url.equals(d.getHostKey()));
    }

    @Override
    public void devicePaired(UsbmuxConnection conn, Integer deviceId) {
        IosDevice device = manager.findDevice(deviceId, conn.getHost(), conn.getPort());
        IosDeviceManager._log.info("iOS device paired: " + device.getSerialNumber());
    }
}

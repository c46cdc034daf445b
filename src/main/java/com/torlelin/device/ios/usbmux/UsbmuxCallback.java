package com.torlelin.device.ios.usbmux;

/**
 * Receives the device events that a listening UsbmuxConnection reads from the usbmux daemon.
 */
public interface UsbmuxCallback {

    void deviceConnected(UsbmuxConnection connection, UsbmuxDevice device);

    void deviceDisconnected(UsbmuxConnection connection, Integer deviceId);

    void connectionClosed(UsbmuxConnection connection);

    void devicePaired(UsbmuxConnection connection, Integer deviceId);
}

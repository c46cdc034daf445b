/*
 * Opens a bridge to one service on the device with a given serial. resolvePort turns the serial
 * into a usbmux device id: locally from IosDeviceManager, remotely through DeviceIdResolver over
 * the bridge's own host, port and socket factory. Any failure is logged and -1 is returned.
 */
package com.torlelin.image.agent.iphone.devices;

import com.torlelin.device.ios.usbmux.AbstractBridge;
import com.torlelin.device.ios.usbmux.Service;

import javax.net.SocketFactory;

/**
 * Bridge to one service on the device whose serial is deviceSerial.
 */
public class UsbmuxBridge extends AbstractBridge {

    public UsbmuxBridge(String deviceSerial, Service service, String host, int port, SocketFactory socketFactory) {
        super(host, port, socketFactory);
        // This constructor always bridges to service.getPort(), while the other one takes the
        // bridged port from its caller.
        connectTo(deviceSerial, service, service.getPort());
    }

    public UsbmuxBridge(String deviceSerial, Service service, int bridgedPort) {
        connectTo(deviceSerial, service, bridgedPort);
    }

    private boolean isLocalHost(String host) {
        return host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1");
    }

    @Override
    protected int resolvePort() {
        int port = -1;
        if (isLocalHost(host)) {
            // means that cloudAgent is on the same host.
            try {
                port = IosDeviceManager.getInstance().getDeviceId(deviceSerial);
            } catch (Exception e) {
                _log.error("Cannot get ios device id", e);
            }
        } else {
            try {
                // Passes the bridge's host, port and socket factory, so a remote lookup goes
                // through the same proxy as the bridge itself.
                port = DeviceIdResolver.resolveDeviceId(host, this.port, deviceSerial, socketFactory);
            } catch (Exception e) {
                _log.error("Cannot get ios device id from cloud server", e);
            }
        }
        return port;
    }

}

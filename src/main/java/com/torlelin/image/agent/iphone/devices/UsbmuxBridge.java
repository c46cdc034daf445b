package com.torlelin.image.agent.iphone.devices;

import com.torlelin.device.ios.usbmux.AbstractBridge;
import com.torlelin.device.ios.usbmux.Service;

import javax.net.SocketFactory;

/**
 * Bridge to one service on the device whose serial is host2.
 */
public class UsbmuxBridge extends AbstractBridge {

    public UsbmuxBridge(String host2, Service service, String host, int port, SocketFactory socketFactory) {
        super(host, port, socketFactory);
        connectTo(host2, service, service.getPort());
    }

    /**
     * No remote endpoint is set, and bridgedPort replaces the service's own port.
     */
    public UsbmuxBridge(String host2, Service service, int bridgedPort) {
        connectTo(host2, service, bridgedPort);
    }

    private boolean isLocalHost(String host) {
        return host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1");
    }

    /**
     * Returns the usbmux device id, not a TCP port. Lookup errors are only logged and leave -1.
     */
    @Override
    protected int resolvePort() {
        int port = -1;
        if (isLocalHost(host)) {
            // means that cloudAgent is on the same host.
            try {
                port = IosDeviceManager.getInstance().getDeviceId(host2);
            } catch (Exception e) {
                _log.error("Cannot get ios device id", e);
            }
        } else {
            try {
                port = DeviceIdResolver.resolveDeviceId(host, this.port, host2, socketFactory);
            } catch (Exception e) {
                _log.error("Cannot get ios device id from cloud server", e);
            }
        }
        return port;
    }

}

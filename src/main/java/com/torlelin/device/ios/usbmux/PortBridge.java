/*
 * Bridge whose local port is the bridgePort given at construction; both constructors store it
 * before connectTo, because connect calls resolvePort during construction.
 */
package com.torlelin.device.ios.usbmux;

import javax.net.SocketFactory;

public class PortBridge extends AbstractBridge {
    private int bridgePort;

    /**
     * The device port comes from bridgeService.getPort(), while remoteHost and remotePort pick the
     * socket endpoint.
     */
    public PortBridge(String bridgeHost, Service bridgeService, String remoteHost, int remotePort, SocketFactory socketFactory, int bridgePort) {
        super(remoteHost, remotePort, socketFactory);
        this.bridgePort = bridgePort;
        connectTo(bridgeHost, bridgeService, bridgeService.getPort());
    }

    public PortBridge(String bridgeHost, Service bridgeService, int bridgeServicePort, int bridgePort) {
        this.bridgePort = bridgePort;
        connectTo(bridgeHost, bridgeService, bridgeServicePort);
    }

    @Override
    protected int resolvePort() {
        return bridgePort;
    }

    public int getConfiguredPort() {
        return bridgePort;
    }
}

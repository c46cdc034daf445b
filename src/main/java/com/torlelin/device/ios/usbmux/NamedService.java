/*
 * A service with a fixed port and name that matches only the very same instance, so two objects
 * with equal port and name do not match.
 */
package com.torlelin.device.ios.usbmux;

public final class NamedService extends Service {

    private final String name;

    NamedService(int port, String name) {
        super(port);
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean matches(NamedService port) {
        return this == port;
    }

    @Override
    public String toString() {
        return name + '(' + getPort() + ')';
    }

}

/*
 * Defines the known device services as shared NamedService constants, each with a fixed port and a
 * name; subclasses supply the name and the matching rule.
 */
package com.torlelin.device.ios.usbmux;

public abstract class Service {

    public static final NamedService SSH = new NamedService(22, "ssh");
    public static final NamedService JAILBREAK = new NamedService(6578, "jailbreak");

    public static final NamedService OLD_UI = new NamedService(37265, "old_ui");
    public static final NamedService UI = new NamedService(37266, "ui");

    public static final NamedService WEB = new NamedService(3001, "web");
    public static final NamedService MAIN = new NamedService(6579, "main");
    public static final NamedService INSTRUMENTATION = new NamedService(6580, "instrumentation");
    public static final NamedService INSTRUMENTATION_2 = new NamedService(7654, "instrumentation2");
    public static final NamedService XCTEST = new NamedService(6670, "xctest");
    public static final NamedService XCTEST_IMAGES = new NamedService(6671, "xctestImages");
    public static final NamedService AGENT = new NamedService(4000, "agent");
    /**
     * Port -1 is not a usable port, so with DYNAMIC the second PortBridge constructor takes the
     * device port as a separate argument instead of calling getPort().
     */
    public static final NamedService DYNAMIC = new NamedService(-1, "dynamic");

    private final int port;

    protected Service(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public abstract String name();

    /**
     * Takes a NamedService, which implements it as identity comparison.
     */
    public abstract boolean matches(NamedService port);
}

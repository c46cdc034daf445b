/*
 * Screen factory for BlackBerry devices: names BlackBerryScreenHandler as its screen class and
 * creates one per device; the device must be a BlackBerryDevice, or the cast throws
 * ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.mirror.BlackBerryDevice;

import imagestudio.ui.BlackBerryScreenHandler;

final class BlackBerryDeviceFactory implements ScreenFactory {
    @Override
    public Class<? extends ScreenHandler> getScreenClass() {
        return BlackBerryScreenHandler.class;
    }

    @Override
    public ScreenHandler createScreen(Device device) {
        return new BlackBerryScreenHandler((BlackBerryDevice) device);
    }
}

/*
 * Screen factory for Android devices: names AndroidScreenHandler as its screen class and builds
 * one per device, casting the device to AndroidDeviceController.
 */
package com.torlelin.device;

import imagestudio.ui.AndroidScreenHandler;

final class AndroidDeviceFactory implements ScreenFactory {
    @Override
    public Class<? extends ScreenHandler> getScreenClass() {
        return AndroidScreenHandler.class;
    }

    @Override
    public ScreenHandler createScreen(Device device) {
        return new AndroidScreenHandler((AndroidDeviceController) device);
    }
}

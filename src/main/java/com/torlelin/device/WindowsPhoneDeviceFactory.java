package com.torlelin.device;

import com.torlelin.image.agent.wp.WindowsPhoneDevice;

import imagestudio.ui.WindowsPhoneScreenHandler;

final class WindowsPhoneDeviceFactory implements ScreenFactory {
    @Override
    public Class<? extends ScreenHandler> getScreenClass() {
        return WindowsPhoneScreenHandler.class;
    }

    @Override
    public ScreenHandler createScreen(Device device) {
        // The device must be a WindowsPhoneDevice; passing any other device type throws ClassCastException
        // at this cast.
        return new WindowsPhoneScreenHandler((WindowsPhoneDevice) device);
    }
}

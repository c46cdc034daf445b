/*
 * Supplies WindowsPhoneScreen as the screen type and builds one per call; create casts the device
 * to WindowsPhoneDevice, so other device types throw ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.wp.WindowsPhoneDevice;

import imagestudio.screens.WindowsPhoneScreen;

class WindowsPhoneUiPortProvider implements ScreenFactory {
	final UiPortFactory factory;

	WindowsPhoneUiPortProvider(UiPortFactory factor) {
		this.factory = factor;
	}
	
	@Override
	public Class<? extends Screen> getScreenType() {
		return WindowsPhoneScreen.class;
	}

	@Override
	public Screen create(Device device) {
		return new WindowsPhoneScreen((WindowsPhoneDevice) device);
	}
}

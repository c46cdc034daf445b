package com.torlelin.device;

import com.torlelin.image.agent.wp.WindowsPhoneDevice;

import imagestudio.ui.WindowsPhoneUiPort;

/**
 * Builds WindowsPhoneUiPort screens. createScreen casts to WindowsPhoneDevice, so any other device throws
 * ClassCastException.
 */
class WindowsPhoneUiPortFactory implements ScreenFactory {

	final UiPortFactory factory;

	WindowsPhoneUiPortFactory( final UiPortFactory factory ) {
		this.factory = factory;
	}

	@Override
	public Class<? extends ScreenHandler> getScreenClass() {
		return WindowsPhoneUiPort.class;
	}

	@Override
	public ScreenHandler createScreen(final Device deviceConnection) {
		return new WindowsPhoneUiPort((WindowsPhoneDevice) deviceConnection);
	}

}

package com.torlelin.device;

import imagestudio.screens.IosScreen;

class IosUiPortProvider implements ScreenFactory{

	final UiPortFactory factory;
	
	IosUiPortProvider(UiPortFactory factor) {
		this.factory = factor;
	}
	
	@Override
	public Class<? extends Screen> getScreenType() {
		return IosScreen.class;
	}

	@Override
	public Screen create(Device device) {
		// The device must also be a IosDeviceController, or ClassCastException is thrown.
		return new IosScreen((IosDeviceController)device);
	}
}

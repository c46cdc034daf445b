/*
 * Creates AndroidScreen instances; create casts the device to AndroidAgentDevice, so another
 * device type raises ClassCastException.
 */
package com.torlelin.device;

import imagestudio.screens.AndroidScreen;

class AndroidUiPortProvider implements ScreenFactory {
	final UiPortFactory factory;

	AndroidUiPortProvider(UiPortFactory factor) {
		this.factory = factor;
	}
	
	@Override
	public Class<? extends Screen> getScreenType() {
		return AndroidScreen.class;
	}

	@Override
	public Screen create(Device device) {
		return new AndroidScreen((AndroidAgentDevice)device);
	}
}

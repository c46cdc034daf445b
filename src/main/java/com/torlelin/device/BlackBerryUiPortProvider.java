/*
 * Supplies BlackBerryScreen as the screen type and builds one per call; the device passed to
 * create must be a BlackBerryDevice, or the cast throws ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.bb.BlackBerryDevice;

import imagestudio.screens.BlackBerryScreen;

class BlackBerryUiPortProvider implements ScreenFactory{

	final UiPortFactory factory;
	
	BlackBerryUiPortProvider(UiPortFactory factor) {
		this.factory = factor;
	}
	
	@Override
	public Class<? extends Screen> getScreenType() {
		return BlackBerryScreen.class;
	}

	@Override
	public Screen create(Device device) {
		return new BlackBerryScreen((BlackBerryDevice)device);
	}
}

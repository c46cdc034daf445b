package com.torlelin.device;

import com.torlelin.image.agent.mirror.BlackBerryDevice;

import imagestudio.ui.BlackBerryUiPort;

/**
 * Builds BlackBerryUiPort screens. createScreen casts its argument to the blackberry
 * device (BlackBerryDevice), so other devices throw ClassCastException.
 */
class BlackBerryUiPortFactory implements ScreenFactory {

	final UiPortFactory factory;

	BlackBerryUiPortFactory( final UiPortFactory factory ) {
		this.factory = factory;
	}

	@Override
	public Class<? extends ScreenHandler> getScreenClass() {
		return BlackBerryUiPort.class;
	}

	@Override
	public ScreenHandler createScreen(final Device deviceConnection) {
		return new BlackBerryUiPort((BlackBerryDevice) deviceConnection);
	}

}

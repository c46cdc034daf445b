package com.torlelin.device;

import imagestudio.ui.IosUiPort;

/**
 * Builds IosUiPort screens. createScreen requires an IosDeviceController, or the cast fails.
 */
class IosUiPortFactory implements ScreenFactory {

	final UiPortFactory factory;

	IosUiPortFactory( final UiPortFactory factory ) {
		this.factory = factory;
	}

	@Override
	public Class<? extends ScreenHandler> getScreenClass() {
		return IosUiPort.class;
	}

	@Override
	public ScreenHandler createScreen(final Device deviceConnection) {
		return new IosUiPort((IosDeviceController) deviceConnection);
	}

}

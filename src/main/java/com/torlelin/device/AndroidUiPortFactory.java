/*
 * Builds AndroidUiPort screens; createScreen casts its argument to AndroidDeviceController, so any
 * other Device throws ClassCastException.
 */
package com.torlelin.device;

import imagestudio.ui.AndroidUiPort;

class AndroidUiPortFactory implements ScreenFactory {

	final UiPortFactory factory;

	AndroidUiPortFactory( final UiPortFactory factory ) {
		this.factory = factory;
	}

	@Override
	public Class<? extends ScreenHandler> getScreenClass() {
		return AndroidUiPort.class;
	}

	@Override
	public ScreenHandler createScreen(final Device deviceConnection) {
		return new AndroidUiPort((AndroidDeviceController) deviceConnection);
	}

}

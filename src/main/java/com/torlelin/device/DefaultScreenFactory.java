/*
 * Supplies ImageStudioScreen as the screen class and builds one per device, casting that device to
 * IosDeviceController, so any other device type throws ClassCastException.
 */
package com.torlelin.device;

import imagestudio.screen.ImageStudioScreen;

final class DefaultScreenFactory implements ScreenFactory {

	@Override
	public Class<? extends ScreenHandler> getScreenClass() {
		return ImageStudioScreen.class;
	}

	@Override
	public ScreenHandler createScreen(Device abstractIosDevice) {
		return new ImageStudioScreen((IosDeviceController) abstractIosDevice);
	}
}

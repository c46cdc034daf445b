/*
 * Used by UiPortRegistry when the application manager is enabled; createScreen returns a new
 * UilessPort on each call and ignores the device.
 */
package com.torlelin.device;

class UilessPortFactory implements ScreenFactory {

	final UiPortRegistry registry;

	UilessPortFactory( final UiPortRegistry registry ) {
		this.registry = registry;
	}

	@Override
	public Class<? extends ScreenHandler> getScreenClass() {
		return UilessPort.class;
	}


	@Override
	public ScreenHandler createScreen(final Device deviceConnecion) {
		return new UilessPort();
	}

}

/*
 * Builds UilessPort screens and ignores the device; UiPortFactory uses it for unsupported types
 * when the application manager is enabled.
 */
package com.torlelin.device;

class FallbackUiPortFactory implements ScreenFactory {

	final UiPortFactory factory;

	FallbackUiPortFactory( final UiPortFactory factory ) {
		this.factory = factory;
	}

	@Override
	public Class<? extends ScreenHandler> getScreenClass() {
		return UilessPort.class;
	}

	@Override
	public ScreenHandler createScreen(Device deviceConnection) {
		return new UilessPort();
	}

}

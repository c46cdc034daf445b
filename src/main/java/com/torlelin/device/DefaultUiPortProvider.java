package com.torlelin.device;

/**
 * Fallback screen factory: create ignores the given device and returns a new DefaultScreen each
 * call.
 */
class DefaultUiPortProvider implements ScreenFactory {
	final UiPortFactory factory;
	
	DefaultUiPortProvider(UiPortFactory factor) {
		this.factory = factor;
	}

	@Override
	public Class<? extends Screen> getScreenType() {
		return DefaultScreen.class;
	}

	@Override
	public Screen create(Device device) {
		return new DefaultScreen();
	}
	
}

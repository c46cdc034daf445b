/*
 * Screen handler for devices with no UI port: start, stop and isActive throw InternalException
 * with OPERATION_FAILURE, initScreen does nothing, and getScreen returns null.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class UilessPort implements ScreenHandler {

	@Override
	public void start() {
		unsupported( "preDisplayMonitors" );
	}

	@Override
	public void stop() {
		unsupported( "postDisplayMonitors" );
	}


	@Override
	public void initScreen() {}


	@Override
	public DeviceWindow getScreen() {
		return null;
	}

	@Override
	public void setScreen( DeviceWindow screen ) {
		// Setting the screen to null is accepted silently; any real window throws.
		if ( screen != null ) {
			unsupported( "setUiFrame" );
		}
	}

	@Override
	public boolean isActive() {
		unsupported( "startOpeningIfIsNot" );
		return false;
	}

	private void unsupported( final String method ) {
		throw new InternalException( null, method + "() is not supported in UilessPort", "OPERATION_FAILURE" );
	}

}

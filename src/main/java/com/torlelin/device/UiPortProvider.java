/*
 * Supplies a ScreenFactory for a device; implemented by UiPortFactory and UiPortRegistry.
 */
package com.torlelin.device;

public interface UiPortProvider {

	ScreenFactory createFactory( final Device deviceConnection );
	void registerFactory( final DeviceType deviceType, final ScreenFactory screenFactory );

}

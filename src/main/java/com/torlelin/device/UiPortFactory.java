/*
 * Chooses a ScreenFactory from the device type with a fixed switch, and passes itself to each
 * factory it builds.
 */
package com.torlelin.device;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.image.agent.InternalException;

import imagestudio.ui.EmulatorUiPort;

import org.apache.log4j.Logger;

public class UiPortFactory implements UiPortProvider {

	private Logger _log = Logger.getLogger(UiPortFactory.class);

	@Override
	public ScreenFactory createFactory(final Device deviceConnection) {
		// A null device or a null type skips the switch and ends in the error below.
		if ( null != deviceConnection && null != deviceConnection.getDeviceType() ) {
			switch ( deviceConnection.getDeviceType() ) {
				case ANDROID:
					return new AndroidUiPortFactory( this );
				case BB:
					return new BlackBerryUiPortFactory( this );
				case IOS_APP:
				case IOS:
					// Emulated iOS devices use the factory supplied by EmulatorUiPort instead of
					// IosUiPortFactory.
					if ( deviceConnection.isEmulator() ) {
						return EmulatorUiPort.getFactory();
					}
					return new IosUiPortFactory( this );
				case WP8:
					return new WindowsPhoneUiPortFactory( this );
				default:
					// Other types get the device-agnostic fallback factory only when the
					// application manager is enabled; otherwise they raise an InternalException.
					if ( AppConfig.useApplicationManager ) {
						return new FallbackUiPortFactory( this );
					}
					throw new InternalException( null, "Failed to create UI port - unsupported device: " + deviceConnection, "INTERNAL_ERROR" );
			}
		}

		final String message = "Can't create UI port for null device or device without type!";
		_log.error(message);
		throw new UnsupportedOperationException( message );
	}

	@Override
	public void registerFactory( final DeviceType deviceType, final ScreenFactory screenFactory ) {

	}

}

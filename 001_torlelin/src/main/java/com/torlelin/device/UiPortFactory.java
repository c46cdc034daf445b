/*
 * Chooses the ScreenFactory for a device by its type. Android, BlackBerry, Windows Phone and iOS
 * each get their own provider, and an iOS emulator gets the shared EmulatorScreenFactory instance.
 * Any other type gets a default provider only when AgentFlags.allowUnsupported is set, and
 * otherwise raises InternalException. A null device, or one with a null type, is logged and raises
 * UnsupportedOperationException.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.image.agent.InternalException;

import imagestudio.screens.EmulatorScreenFactory;

import org.apache.log4j.Logger;

public class UiPortFactory implements UiPortCreator {

	private Logger _log = Logger.getLogger(UiPortFactory.class);

	public UiPortFactory() {
	}

	@Override
	public ScreenFactory createUiPort(Device dev) {
		if (null != dev && null != dev.getDeviceType()) {
			switch (dev.getDeviceType()) {
			case ANDROID:
				return new AndroidUiPortProvider(this);
			case BB:
				return new BlackBerryUiPortProvider(this);
			case WP8:
				return new WindowsPhoneUiPortProvider(this);
			case IOS:
			case IOS_APP:
				if (dev.isEmulator()) {
					return EmulatorScreenFactory.getInstance();
				}
				return new IosUiPortProvider(this);
			default:
				if (AgentFlags.allowUnsupported) {
					return new DefaultUiPortProvider(this);
				} else {
					throw new InternalException(null, "Failed to create UI port - unsupported device: " + dev,
							InternalException.INTERNAL_ERROR);
				}
			}
		} else {
			final String message = "Can't create UI port for null device or device without type!";
			_log.error(message);
			throw new UnsupportedOperationException(message);
		}
	}
}

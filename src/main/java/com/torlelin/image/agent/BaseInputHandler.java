/*
 * Gives every InputListener callback a fallback that throws an InternalException tagged
 * USER_INPUT_ERROR. A device-specific subclass then overrides only the inputs its device supports,
 * and any other call fails with a message.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.mirror.Screen;

import java.awt.event.KeyEvent;

public abstract class BaseInputHandler implements InputListener {
	public final Device device;

	public BaseInputHandler(Device device) {
		this.device = device;
	}

	@Override
	public boolean onPointerDown(int eventCode, int y, boolean multiTap) {
		notSupported();
		return false;
	}

	@Override
	public boolean onPointerUp(int eventCode, int y, boolean multiTap) {
		notSupported();
		return false;
	}

	@Override
	public boolean onPointerMove(int x, int y, boolean forever) {
		notSupported();
		return false;
	}

	@Override
	public boolean onKeyPress(HardwareKey hardwareKey) {
		notSupported();
		return false;
	}

	@Override
	public boolean onKeyRelease(HardwareKey hardwareKey) {
		notSupported();
		return false;
	}

	/**
	 * Not part of InputListener. The false and null returns after notSupported are reached only if
	 * a subclass overrides notSupported so that it no longer throws.
	 */
	public String keyEventText(KeyEvent keyEvent) {
		notSupported();
		return null;
	}

	@Override
	public boolean onKeyEvent(KeyEvent keyEvent) {
		notSupported();
		return false;
	}

	/**
	 * Unlike the input methods this does not throw; the default is simply no screen.
	 */
	public Screen getCurrentScreen(boolean showTouchImage) {
		return null;
	}

	protected void notSupported() {
		throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
	}

}

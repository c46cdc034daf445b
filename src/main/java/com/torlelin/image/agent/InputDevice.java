/*
 * Abstracts input to a device: press, release and move at screen coordinates, press and release
 * DeviceKey buttons, translate and handle desktop key events, and capture a screen frame;
 * implementations are closeable.
 */
package com.torlelin.image.agent;

import com.torlelin.device.mirror.Screen;

import java.awt.event.KeyEvent;
import java.io.Closeable;

public interface InputDevice extends Closeable {
	public boolean press(int X, int Y, boolean virtual);

	public boolean release(int X, int Y, boolean virtual);

	public boolean move(int X, int Y, boolean virtual);

	public boolean pressButton(DeviceKey keyCode);

	public boolean releaseButton(DeviceKey keyCode);

	public String keyToString(KeyEvent keyEvent);

	public boolean handleKey(KeyEvent keyEvent);

	public Screen getFrame(boolean selectDeviceOrientation);

}

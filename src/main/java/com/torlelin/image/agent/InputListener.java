/*
 * Declares the callbacks through which pointer, hardware-key and AWT key input reaches a device
 * handler, each returning a boolean.
 */
package com.torlelin.image.agent;

import java.awt.event.KeyEvent;

public interface InputListener {
	public boolean onPointerDown(int eventCode, int y, boolean multiTap);

	public boolean onPointerUp(int eventCode, int y, boolean multiTap);

	public boolean onPointerMove(int x, int y, boolean forever);

	public boolean onKeyPress(HardwareKey hardwareKey);

	public boolean onKeyRelease(HardwareKey hardwareKey);
	
	public boolean onKeyEvent(KeyEvent keyEvent);
}

/*
 * Abstract input back end: subclasses perform touch down, move and up at coordinates, tap or
 * long-press a hardware key, send and release keyboard events, and return a Snapshot from
 * getLanguage; each input action returns a boolean.
 */
package com.torlelin.image.agent;

import java.awt.event.KeyEvent;
import java.net.Socket;

import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;

public abstract class InputController {
	/**
	 * Public and not set here, so any subclass or caller may assign it.
	 */
	public Socket socket;
	
	public abstract boolean touchDown(int x, int y);
	public abstract boolean touchUp(int x, int y);
	public abstract boolean touchMove(int x1, int y1);
	
	public abstract boolean tapElement(HardwareKey hardwareKey);
	public abstract boolean longPressElement(HardwareKey hardwareKey);
	
	public abstract boolean sendKey(KeyEvent e);
	public abstract boolean releaseKey(KeyEvent e);
	
	public abstract Snapshot getLanguage(boolean onlyActive);
}

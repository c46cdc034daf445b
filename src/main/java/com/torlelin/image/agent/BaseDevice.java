package com.torlelin.image.agent;

import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ScreenSource;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Base of the injectors that drive one device: they take its pointer and key input and give its
 * screen. The input hooks here (touchDown, pressKey, sendKeyEvent, ...) only mark the device as used
 * and report that nothing was done, so a subclass overrides what its device supports and may call
 * them first. The InputDevice calls are answered through these hooks, and the screen through
 * captureFrame. Operations that a subclass offers but does not support go through notImplemented,
 * which marks the device as used and warns that nothing was done (subclasses call them first).
 */
public abstract class BaseDevice implements InputDevice, ScreenSource {

	private static final Logger log = Logger.getLogger(BaseDevice.class);

	private volatile Date lastUsedDate = null;

	/**
	 * Marks the device as used now. The input methods call it before they act on the device.
	 */
	protected void beforeInput() {
		lastUsedDate = new Date();
	}

	/**
	 * When input was last sent to the device through this injector, or null when never.
	 */
	public Date getLastUsedDate() {
		return lastUsedDate;
	}

	protected void notImplemented() {
		beforeInput();
		log.warn("Method is not implemented in " + getClass().getSimpleName());
	}

	public boolean touchDown(int x, int y, boolean scale) {
		beforeInput();
		return false;
	}

	public boolean touchUp(int x, int y, boolean scale) {
		beforeInput();
		return false;
	}

	public boolean touchMove(int x, int y, boolean scale) {
		beforeInput();
		return false;
	}

	public boolean pressKey(DeviceKey key) {
		beforeInput();
		return false;
	}

	public boolean releaseKey(DeviceKey key) {
		beforeInput();
		return false;
	}

	public boolean sendKeyEvent(KeyEvent event) {
		beforeInput();
		return false;
	}

	/**
	 * The text that the key event types on the device, or null when it types none.
	 */
	public String convertKeyEvent(KeyEvent event) {
		return preKeyTyped(event);
	}

	public String preKeyTyped(KeyEvent event) {
		beforeInput();
		return null;
	}

	/**
	 * A new frame of the device's screen, or null when the injector has none.
	 */
	public Screen captureFrame(boolean jpeg) {
		return null;
	}

	@Override
	public Screen getScreen(boolean refresh) {
		return captureFrame(refresh);
	}

	public Dimension getPreferredSize() {
		return getScreenDimension();
	}

	public boolean isLandscape() {
		return false;
	}

	public void setLandscapeMode(boolean landscape) {
	}

	public void setRedToBlue(boolean redToBlue) {
	}

	@Override
	public abstract void close();

	@Override
	public boolean press(int x, int y, boolean virtual) {
		return touchDown(x, y, virtual);
	}

	@Override
	public boolean release(int x, int y, boolean virtual) {
		return touchUp(x, y, virtual);
	}

	@Override
	public boolean move(int x, int y, boolean virtual) {
		return touchMove(x, y, virtual);
	}

	@Override
	public boolean pressButton(DeviceKey key) {
		return pressKey(key);
	}

	@Override
	public boolean releaseButton(DeviceKey key) {
		return releaseKey(key);
	}

	@Override
	public String keyToString(KeyEvent keyEvent) {
		return convertKeyEvent(keyEvent);
	}

	@Override
	public boolean handleKey(KeyEvent keyEvent) {
		return sendKeyEvent(keyEvent);
	}

	@Override
	public Screen getFrame(boolean selectDeviceOrientation) {
		return getScreen(selectDeviceOrientation);
	}
}

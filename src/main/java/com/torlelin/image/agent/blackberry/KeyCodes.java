/*
 * Key codes sent to the device: the arrows and backspace reuse AWT KeyEvent values, and the others
 * are fixed numbers used by the hard-key buttons.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.event.KeyEvent;

public class KeyCodes {
	public static final int UP = KeyEvent.VK_UP;
	public static final int DOWN= KeyEvent.VK_DOWN;
	public static final int LEFT = KeyEvent.VK_LEFT;
	public static final int RIGHT = KeyEvent.VK_RIGHT;
	public static final int MENU = 4098;
	public static final int CALL = 17;
	public static final int END_CALL = 18;
	public static final int BACKSPACE = KeyEvent.VK_BACK_SPACE;
}

/*
 * Mutable snapshot of keyboard visibility, current activity and package, and a bounding Rectangle,
 * all unset by default.
 */
package com.torlelin.device;

import java.awt.Rectangle;

public final class KeyboardState {
	public boolean keyboardOpen = false;
	public String currentActivity = null;
	public String currentPackage = null;
	public Rectangle bounds = null;
}

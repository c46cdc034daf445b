/*
 * Rotates the device screen with a chosen stop timing and reports the screen size.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.RotationListener;

interface ScreenController {

	void rotate(RotationListener rotationListener, StopTiming timing);

	String getScreenSize();
}

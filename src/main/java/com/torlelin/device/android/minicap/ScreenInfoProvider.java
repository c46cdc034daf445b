package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;

/**
 * Read side of the orientation reported by a minicap client.
 */
public interface ScreenInfoProvider
{
	/**
	 * This method returns latest screen orientation info provided by running minicap client.
	 *
	 * @return screen orientation
	 */
	Orientation getScreenInfo();
}

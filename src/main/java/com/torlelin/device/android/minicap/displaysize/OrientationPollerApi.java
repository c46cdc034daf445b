package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.ForwardListener;
import com.torlelin.device.android.minicap.ScreenInfoProvider;

/**
 * Orientation source that tells listeners about rotation changes and reports the screen size;
 * getScreenInfo gives the current orientation.
 */
public interface OrientationPollerApi extends ScreenInfoProvider
{
	/**
	 * Adds an orientation listener
	 * @param listener the listener to add
	 */
	public void addListener(ForwardListener listener);

	/**
	 * Removes an orientation listener; the poller stops once no listener is left
	 * @param listener the listener to remove
	 */
	public void removeListener(ForwardListener listener);

	/**
	 * Returns the screen size
	 * @return the screen size, or null if it is unknown
	 */
	String getScreenSize();
}

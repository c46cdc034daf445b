package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;

/**
 * Callback for frames decoded by a running minicap client.
 */
public interface ScreenDrawListener
{
	/**
	 * length is the frame's byte length.
	 */
	void onFrame( int length, ScreenDraw screenDraw );

	void onDrawingStarted();

	boolean isActive();

	/**
	 * This method enables the {@link ScreenDrawListener} to perform additional actions on
	 * {@link #isActive} state change.
	 */
	void deactivate();

}

/*
 * Callback receiving each rotation value an OrientationNotifier records.
 */
package com.torlelin.device;

public interface OrientationListener {
	void onOrientationChanged(int rotation);
}

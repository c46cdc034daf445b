/*
 * Callback interface that receives a rotation value as an int.
 */
package com.torlelin.device;

public interface RotationListener {

	void onRotationChanged(int bitmaskRotation);
}

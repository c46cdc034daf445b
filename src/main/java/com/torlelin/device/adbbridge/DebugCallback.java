/*
 * Receives a notice when a debug session starts on a device and when it stops.
 */
package com.torlelin.device.adbbridge;

import com.torlelin.device.AbstractDevice;

public interface DebugCallback {
	public void onDebugStarted(AbstractDevice device);
	public void onDebugStopped();
}

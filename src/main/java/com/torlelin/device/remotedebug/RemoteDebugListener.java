/*
 * Start and stop callbacks, each given the device and RemoteDebugMode.
 */
package com.torlelin.device.remotedebug;

import com.torlelin.device.Device;

public interface RemoteDebugListener
  {
	void onStarted(Device device, RemoteDebugMode mode);

	void onStopped(Device device, RemoteDebugMode mode);
  }

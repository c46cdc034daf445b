/*
 * Callback for an app coming to the foreground or going to the background on a device.
 */
package com.torlelin.device.appstate;

public interface  DeviceAppListener {
	void applicationDidBecomeForeground(AppDescriptor appId);
	void applicationDidBecomeBackground(AppDescriptor appId);
}

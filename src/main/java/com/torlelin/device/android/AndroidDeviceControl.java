/*
 * Contract for controlling a device: running shell commands, registering forward listeners, and
 * reading screen orientation and availability.
 */
package com.torlelin.device.android;

import com.torlelin.device.Orientation;
import com.torlelin.device.ForwardListener;
import com.torlelin.utils.Ternary;

public interface AndroidDeviceControl {
	
	String runShell(String... cmd); 
	boolean registerListener(ForwardListener listener);
	void unregisterListener(ForwardListener listener);
    Orientation getScreenInfo();
    Ternary getAvailability();
}

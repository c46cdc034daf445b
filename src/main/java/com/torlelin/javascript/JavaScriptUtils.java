/*
 * Contract for evaluating a script within a time limit, giving its target's rectangle, and
 * returning the device behind it.
 */
package com.torlelin.javascript;

import com.torlelin.device.Device;

import java.awt.Rectangle;

public interface JavaScriptUtils{
	public String evaluateScript(String script, long time);
	public Rectangle getDeviceLocation();
	public Device getDevice();
}

/*
 * Extends Device with operations to query the connection, switch capture and logging, select a
 * profile, tap a dump node, capture a screen region and expose an AgentHandler.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.Device;
import com.torlelin.device.dump.ViewNode;

import java.awt.Rectangle;

/**
 * Device client extended with capture, logging, profile selection and element taps.
 */
public interface AgentDevice extends Device {
	boolean isConnected();
	void setCaptureEnabled(boolean enabled);
	boolean isCaptureMode();
	void setLogging(boolean enabled);
	void setProfile(String name);
	/**
	 * The node is a ViewNode, the same type that device dumps and element searches return, so a
	 * node found in a dump can be passed in directly.
	 */
	void tapElement(final ViewNode xpath, final String screenshot_path, boolean wait);
	void captureRegion(String delegateEngine, Rectangle region, final int timeoutMillis, boolean doOCR);
	AgentHandler getHandler();
}

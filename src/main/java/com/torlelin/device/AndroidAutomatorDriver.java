/*
 * Extends UiAutomatorClient with screen orientation control and a UI tree dump. After the base
 * automator starts, the orientation manager is added as a listener on the screen collector's
 * screen state when both exist. Orientation names map to automator commands and succeed only when
 * the command answers "true". The dump parses the JSON returned by "newDump" into a node tree.
 */
package com.torlelin.device;

import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ShellExecutor;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationManager;
import com.torlelin.monitor.DeviceMonitor;
import com.google.gson.Gson;

import java.awt.Rectangle;
import java.util.HashMap;

public class AndroidAutomatorDriver extends UiAutomatorClient {

	private OrientationManager orientationManager;

	public AndroidAutomatorDriver(DeviceInfoImpl deviceSession, PortForwarder portRegistry, ShellExecutor executor, StepReporter clientConfig,
			VideoQualityParams videoQualityParams, DeviceMonitor automatorProperties, HashMap<String, String> perfomanceData, OrientationManager orientationManager,
			AndroidDevice forwarder) {
		super(deviceSession, portRegistry, executor, clientConfig, videoQualityParams, automatorProperties, perfomanceData, forwarder);
		this.orientationManager = orientationManager;
	}

	@Override
	public synchronized void startAutomator(boolean startScreenCollector, boolean waitReady) {
		super.startAutomator(startScreenCollector, waitReady);
		// The collector or its screen state may be absent; without both checks the listener
		// registration would throw NullPointerException.
		if (getScreenCollector() != null) {
			if (getScreenCollector().screenState != null) {
				getScreenCollector().screenState.addListener(orientationManager);
			}
		}
	}
	
	public boolean setAutomatorOrientation(String orientation) {
		_log.info("Automator set Orientation to " + orientation);
		try {
			init(AgentFlags.automatorMode);
			String status = "false";

			// AUTO_ROTATE unfreezes rotation; with AgentFlags.useForceOrientation set, PORTRAIT
			// and LANDSCAPE send the force variants of their commands.
			if (ScreenOrientation.AUTO_ROTATE.matchesKeyName(orientation)) {
				status = invokeCommand(false, "unfreezeRotation");
			} else if (ScreenOrientation.PORTRAIT.matchesKeyName(orientation)) {
				status = AgentFlags.useForceOrientation ? invokeCommand(false, "forcePortrait") : invokeCommand(false, "portrait");
			} else if (ScreenOrientation.LANDSCAPE.matchesKeyName(orientation)) {
				status = AgentFlags.useForceOrientation ? invokeCommand(false, "forceLandscape") : invokeCommand(false, "landscape");
			} else {
				// Unrecognized orientation value
				_log.warn(orientation + " orientation is not supported");
			}
			// status keeps "false" for an unrecognised name, so that case also logs the failure
			// and returns false; any exception in the block also yields false instead of
			// propagating.
			if ("true".equalsIgnoreCase(status)) {
				return true;
			} else {
				_log.warn("failed to set orientation to " + orientation);
				return false;
			}

		} catch (Exception e) {
			_log.error("failed to set orientation to " + orientation, e);
			return false;
		}
	}

	public ViewNode dumpNodeTree(Rectangle realScreenBounds) {
		init(AgentFlags.automatorMode);
		// Gson maps the JSON reply to an AndroidAutomatorNode, and the raw string is kept
		// alongside it in the element built with the given screen bounds. Unlike
		// setAutomatorOrientation, exceptions here are not caught.
		String dump = invokeCommand(false, "newDump");
		AndroidAutomatorNode root = new Gson().fromJson(dump, AndroidAutomatorNode.class);
		ViewNode uiDump = new AndroidAutomatorElement(null, root, dump, realScreenBounds);
		return uiDump;
	}

}

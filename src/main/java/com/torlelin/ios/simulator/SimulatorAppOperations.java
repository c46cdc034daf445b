/*
 * Declares per-simulator app operations keyed by udid: install from a file, launch returning an
 * int, stop, restart and list, each with a raw properties map.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface SimulatorAppOperations {

	AppInfo installApp(String udid, File app, Map properties);

	int launchApp(String udid, String bundleId, Map properties);

	void stopApp(String udid, String bundleId, Map properties);

	void restartApp(String udid, String bundleId, Map properties);

	List<AppInfo> listApps(String udid, Map properties);
}

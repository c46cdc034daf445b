package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppInfo;
import com.torlelin.device.ios.AppListParser;
import com.torlelin.image.agent.InternalException;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs, launches, stops and lists the apps of a simulator through simctl.
 */
public class SimulatorAppManagerImpl implements SimulatorAppOperations {

	/** simctl launch prints "bundle.id: pid". */
	private static final Pattern LAUNCHED_PID = Pattern.compile(":\\s*([0-9]+)\\s*$", Pattern.MULTILINE);
	private final SimctlCommands simctl;

	public SimulatorAppManagerImpl(SimctlCommands simctl) {
		this.simctl = simctl;
	}

	/**
	 * Installs the .app folder and returns what its Info.plist tells of it.
	 */
	@Override
	public AppInfo installApp(String udid, File app, Map properties) {
		String output = simctl.installApp(udid, app);
		File infoPlist = new File(app, "Info.plist");
		if (!infoPlist.isFile()) {
			throw new InternalException(null, "Failed to install " + app + " on " + udid + ": " + output, "INTERNAL_ERROR");
		}
		return SimulatorAppManager.getAppInfoFromDirectory(app);
	}

	/**
	 * Returns the pid of the launched app.
	 */
	@Override
	public int launchApp(String udid, String bundleId, Map properties) {
		String output = simctl.launchApp(udid, bundleId);
		Matcher matcher = LAUNCHED_PID.matcher(output);
		if (!matcher.find()) {
			throw new InternalException(null, "Failed to launch " + bundleId + " on " + udid + ": " + output, "INTERNAL_ERROR");
		}
		return Integer.parseInt(matcher.group(1));
	}

	@Override
	public void stopApp(String udid, String bundleId, Map properties) {
		simctl.terminateApp(udid, bundleId);
	}

	@Override
	public void restartApp(String udid, String bundleId, Map properties) {
		stopApp(udid, bundleId, properties);
		launchApp(udid, bundleId, properties);
	}

	/**
	 * simctl listapps prints a dictionary of bundle id to app properties.
	 */
	@Override
	public List<AppInfo> listApps(String udid, Map properties) {
		String output = simctl.execute("xcrun simctl listapps '" + udid.replace("'", "'\\''") + "'");
		List<AppInfo> result = new ArrayList<>();
		try {
			NSObject apps = PropertyListParser.parse(output.getBytes(StandardCharsets.UTF_8));
			if (apps instanceof NSDictionary) {
				for (NSObject app : ((NSDictionary) apps).values()) {
					AppListParser.parseAppInfo(result, app);
				}
			}
		} catch (Exception e) {
			throw new InternalException(e, "Cannot list the apps of " + udid + ": " + output, "INTERNAL_ERROR");
		}
		return result;
	}
}

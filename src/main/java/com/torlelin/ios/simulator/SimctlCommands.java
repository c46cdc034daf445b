/*
 * Builds xcrun simctl command lines for simulator lifecycle, app, environment and launchctl
 * operations and runs each through execute, which calls ShellExecutor.runBashUnchecked and returns
 * the raw output. Caller-supplied arguments pass through quote so that bash sees each one as a
 * single word. execute traces the command and, at trace level, only the first lines of its result.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ShellExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SimctlCommands {

	private static final Logger log = LoggerFactory.getLogger(SimctlCommands.class);
	/**
	 * Trace logging of a command's result stops after this many lines.
	 */
	private static final int MAX_OUTPUT_LINES = 5;

	void unloadWebInspector(String serialNumber, String launchctlConfigPath) throws IOException {

		log.trace("Will unload webinspector.");
		execute("xcrun simctl spawn " + quote(serialNumber) + " launchctl unload " + quote(launchctlConfigPath));

	}

	void loadWebInspector(String serialNumber, String launchctlConfigPath) throws IOException {

		log.trace("Will load webinspector.");
		execute("xcrun simctl spawn " + quote(serialNumber) + " launchctl load " + quote(launchctlConfigPath));

	}


	/**
	 * Runs "launchctl debug" on the simulator with the given library injected via DYLD_INSERT_LIBRARIES.
	 */
	void debugApp(String deviceId, String devType, String bundleId, String ibPath, StringBuilder sbUrlForking) {

		// sbUrlForking is inserted as it is, without quoting, so bash splits whatever it holds
		// into further words.
		execute(
				String.format("xcrun simctl spawn %s launchctl debug %s --environment %s %s",
				quote(deviceId), quote(devType + "/" + bundleId), quote("DYLD_INSERT_LIBRARIES=" + ibPath), sbUrlForking));

	}

	/**
	 xcrun simctl spawn <device> launchctl stop application.com.someapp
	 */
	void stopProcess(String deviceId, String bundleId) {

		execute(
				String.format("xcrun simctl spawn %s launchctl stop %s",
						quote(deviceId), quote(bundleId)));

	}

	void shutdownDevice(String serialNumber) {

		execute("xcrun simctl shutdown " + quote(serialNumber));

	}

	String getEnv(String serialNumber, String variableName){

		return execute("xcrun simctl getenv " + quote(serialNumber) + " " + quote(variableName));
	}

	String listDevices() {
		String cmd = "xcrun simctl list -j";
		// The first attempt discards stderr so that only the JSON listing is returned.
		String output = execute(cmd + " 2>/dev/null");
		if (!output.isEmpty()) {
			return output;
		}
		// redo call including err stream if first didn't work, just for logging
		String errorOutput = execute(cmd);
		if (errorOutput.toLowerCase().contains("no such")) {
			log.error("Failed to get simulators list. Error stream from command: {}", errorOutput);
		}
		throw new InternalException(null,"Failed to get simulators list, because some command line tools seem to be unavailable. "
				+ "Please open XCode to check if it needs to install additional tools.", "UNKNOWN");
	}

	private String buildEnvArgs(Map<String, String> options){
		StringBuilder stringBuilder = new StringBuilder();
		// Each entry becomes one quoted SIMCTL_CHILD_key=value word followed by a space; for
		// example, {LANG=fr} gives 'SIMCTL_CHILD_LANG=fr' .
		options.forEach((k ,v ) -> stringBuilder.append(quote("SIMCTL_CHILD_" + k + "=" + v)).append(" "));
		return stringBuilder.toString();
	}


	String uninstallApp(String serialNumber, String bundleId) {

		return execute("xcrun simctl uninstall " + quote(serialNumber) + " " + quote(bundleId));

	}

	String installApp(String serialNumber, File appFile) {

		return execute(
			String.format("xcrun simctl install %s %s",
				quote(serialNumber), quote(appFile.getAbsolutePath())));

	}

	String launchApp(String serialNumber, String bundleId) {

		return execute("xcrun simctl launch " + quote(serialNumber) + " " + quote(bundleId));

	}

	String terminateApp(String serialNumber, String bundleId) {

		return execute("xcrun simctl terminate " + quote(serialNumber) + " " + quote(bundleId));

	}

	String listProcesses(String serialNumber) {

		return execute("xcrun simctl spawn " + quote(serialNumber) + " launchctl list");

	}

	String getEnvValue(String syderSerial, String key) throws IOException {
		// The result is trimmed, unlike getEnv, so a trailing newline is dropped.
		return execute("xcrun simctl getenv " + quote(syderSerial) + " " + quote(key)).trim();
	}

	String setEnv(String syderSerial, Map<String, String> env) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		// Keys and values alternate as separate quoted words; for example, {A=1} gives launchctl
		// setenv 'A' '1' .
		env.forEach((k ,v ) -> stringBuilder.append(quote(k)).append(" ").append(quote(v)).append(" "));
		return execute("xcrun simctl spawn " + quote(syderSerial) + " launchctl setenv " + stringBuilder.toString());
	}

	String bootDevice(String udid, Map<String, String> options){
		String envStr = buildEnvArgs(options);
		// With an empty map only env precedes the command, which then runs with the current
		// environment.
		return execute("env " + envStr + " xcrun simctl boot " + quote(udid));

	}

 	String createDevice(String deviceName, String deviceTypeIdentifier, String runtimeIdentifier) {
 		return execute(String.format("xcrun simctl create %s %s %s", quote(deviceName), quote(deviceTypeIdentifier), quote(runtimeIdentifier)));
	}

	String deleteDevice(String serialNumber) {
		StringBuilder sb = new StringBuilder("xcrun simctl delete ");
		sb
				.append(quote(serialNumber)).append(" ");
		return execute(sb.toString());
	}

	String eraseDevice(String serialNumber) {
		StringBuilder sb = new StringBuilder("xcrun simctl erase ");
		sb
				.append(quote(serialNumber)).append(" ");
		return execute(sb.toString());
	}

	String execute(String command) {
		log.trace(String.format("Execute simulator command: '%s'", command));
		String result = ShellExecutor.runBashUnchecked(command);
		if (log.isTraceEnabled())
			log.trace(truncateOutput(String.format("Simulator command result: '%s'", result)));
		return result;
	}


	private static String quote(String arg) {
		// Wraps the argument in single quotes and turns each embedded ' into '\'' ; for example,
		// it's becomes 'it'\''s', and null becomes 'null'.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

	private static String truncateOutput(String result) {
		// Gets the index of the fifth line separator, or -1 if there are fewer. Seven lines of
		// output are cut to the first five, and shorter output is returned whole.
		final int maxIndex = StringUtils.ordinalIndexOf(result,
				System.lineSeparator(), MAX_OUTPUT_LINES);
		if (0 < maxIndex) {
			result = result.substring(0, maxIndex);
		}
		return result;
	}
}

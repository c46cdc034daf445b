/*
 * Drives the UiAutomator test package on an Android device by sending named commands with string
 * arguments through executeCommand and turning each string reply into a boolean, JSON object or
 * OperationResult. isNotInitialized decides whether setup must run again, using the per-serial
 * retry map and the version check, and pushAutomatorFile does the uninstall-and-install with one
 * retry. The location methods share the inherited mockLocationEnabled flag: the first location
 * call after a fresh install runs applyLocation, and later calls skip it. Most queries log
 * failures and return null or false, but dumpAllWindowsHierarchy, the wheel methods,
 * closeRecentApps and pressHomeKey let exceptions from executeCommand propagate.
 */
package com.torlelin.device.android;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.MockLocation;
import com.torlelin.device.StepReporter;
import com.torlelin.device.StreamSettings;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.NumberUtils;
import com.torlelin.utils.Ternary;
import com.torlelin.utils.Waiter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Android device driver that talks to the on-device UiAutomator test package, started through "am
 * instrument" with AndroidJUnitRunner.
 */
public class UiAutomatorDevice extends OldUiAutomatorDevice {

	/**
	 * Used both as the package to install, uninstall and query, and as the component prefix in the
	 * launch command.
	 */
	public final static String UI_AUTOMATOR_PACKAGE = "com.torlelin.uiautomator.test";
	public final static String RUNNER_CLASS = "android.support.test.runner.AndroidJUnitRunner";
	/**
	 * Static, so one cached version string is shared by every instance and every device.
	 */
	private static String uiAutomatorVersion = null;

	/**
	 * Keyed by device serial and shared by all instances, so retry state for a device outlives any
	 * single driver object.
	 */
	private static ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<String, Integer>();
	/**
	 * Per instance, unlike the static retry map; set by ensureInitStateKey and read by
	 * isNotInitialized.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);

	public UiAutomatorDevice(DeviceInfoImpl deviceInfo, PortForwarder portForwarder, ShellRunner shellRunner,
							 StepReporter stepReporter, HashMap<String, String> options,
							 AndroidDevice androidDevice, StreamSettings streamSettings) {
		super(deviceInfo, portForwarder, shellRunner, stepReporter, options, androidDevice, streamSettings);
	}

	@Override
	protected String getRunnerName() {
		// Returns the package name, not RUNNER_CLASS.
		return UI_AUTOMATOR_PACKAGE;
	}

	@Override
	protected ArrayList<String> buildLaunchCommand() {
		// Builds the adb arguments "shell am instrument -w -r <extras>
		// com.torlelin.uiautomator.test/android.support.test.runner.AndroidJUnitRunner"; -w makes
		// am wait for the instrumentation to finish and -r asks for raw output.
		ArrayList<String> parts = new ArrayList<>();
		parts.add("shell");
		parts.add("am");
		parts.add("instrument");
		parts.add("-w");
		parts.add("-r");
		// Extras must come before the component argument, which am instrument takes last.
		parts.addAll(buildExtraArgs());
		parts.add(UI_AUTOMATOR_PACKAGE + "/" + RUNNER_CLASS);
		return parts;
	}

	@Override
	protected boolean isNotInitialized() {

		// True when this serial has never been seeded, or when this instance is already
		// initialized on a device with version below 7. So on a version 6 device every check after
		// ensureInitStateKey reports "not initialized".
		if (!retryCounts.containsKey(deviceInfo.getSerialNumber()) || (initialized.get()
				&& deviceInfo.getVersionNumber() < 7)) {
			return true;
		}
		try {
			// A missing package means setup must install it.
			if (!AndroidDeviceUtils.isUiAutomatorInstalled(shellRunner)) {
				return true;
			}
			uiAutomatorVersion = fetchUiAutomatorVersion();
			// Needs setup when compareVersions returns 1 for the bundled APK version against the
			// installed one; any exception during these queries also counts as "not initialized".
			if (uiAutomatorVersion != null && NumberUtils.compareVersions(uiAutomatorVersion,
					AndroidDeviceUtils.getAppVersionName(UI_AUTOMATOR_PACKAGE, shellRunner)) == 1) {
				return true;
			}

		} catch (Exception e) {
			_log.warn("Unable to fetch UiAutomator version name", e);
			return true;
		}
		return false;
	}

	@Override
	public boolean supportsLockScreen() {

		try {
			// Asks the device to skip the Chrome first-run screen and reports support only for the
			// exact reply "true"; a null or other reply, or an exception, gives false.
			final String skipFirstRunActivity = executeCommand(true, false, "skipChromeFirstRun", true);
			return skipFirstRunActivity != null && "true".equals(skipFirstRunActivity);
		} catch (Exception e) {
			_log.error("UiAutomator failed to skip chrome first run activity", e);
			return false;
		}
	}

	/**
	 * Reads the bundled APK version once and keeps it in the static field for later calls.
	 */
	private String fetchUiAutomatorVersion() {

		if (uiAutomatorVersion == null) {
			uiAutomatorVersion = InstrumentationUtils
					.getAppVersionName(AndroidDeviceUtils.getUiAutomatorApk());
		}
		return uiAutomatorVersion;
	}

	@Override
	protected void ensureInitStateKey() {
		// Seeds 0 only when absent, so an existing count for this serial is kept.
		if (!retryCounts.containsKey(deviceInfo.getSerialNumber())) {
			retryCounts.put(deviceInfo.getSerialNumber(), 0);
		}
		// Marks this instance, which on devices below version 7 makes isNotInitialized return true
		// from now on.
		initialized.set(true);
	}

	@Override
	protected Integer setInitState(int retries) {
		// Map.put returns the previous retry count, or null when the serial had no entry.
		return retryCounts.put(deviceInfo.getSerialNumber(), retries);
	}

	@Override
	protected Integer getInitState() {
		return retryCounts.get(deviceInfo.getSerialNumber());
	}

	@Override
	protected void pushAutomatorFile() {
		try {
			// Always uninstalls before installing. Any failure in the first attempt, including the
			// InternalException thrown below, leads to one more uninstall and install; a second
			// failure reaches the outer catch.
			stepReporter.startStep(" 3.5.2.1 Installing UIAutomator");
			_log.debug("Installing UiAutomation on " + deviceInfo.getSerialNumber());
			long startTime = System.currentTimeMillis();
			String installError = null;
			try {
				ApkInstaller.uninstallApp(shellRunner, UI_AUTOMATOR_PACKAGE, true);
				// The first attempt passes 360000L and the retry passes 420000L.
				installError = ApkInstaller.tryInstall(shellRunner,
						AndroidDeviceUtils.getUiAutomatorApk().getAbsolutePath(),
						false,360000L, false);
				// Success needs both a null error string from tryInstall and the package reported
				// as installed.
				if (installError != null || !AndroidDeviceUtils.isUiAutomatorInstalled(shellRunner)) {
					String failMessage = installError != null ? installError :
							"UiAutomator installation failed";
					throw new InternalException(null, failMessage, "OPERATION_FAILURE");
				}
			} catch (Exception e) {
				_log.warn("UiAutomation installation on " + deviceInfo.getSerialNumber() + " failed: " + e.getMessage() + "\n, Retrying ..");
				ApkInstaller.uninstallApp(shellRunner, UI_AUTOMATOR_PACKAGE, true);
				if (!AndroidDeviceUtils.isUiAutomatorInstalled(shellRunner)) {
					_log.debug("UiAutomation is successfully uninstalled");
				}
				installError = ApkInstaller.tryInstall(shellRunner,
						AndroidDeviceUtils.getUiAutomatorApk().getAbsolutePath(), false, 420000L, false);
				if (installError != null || !AndroidDeviceUtils.isUiAutomatorInstalled(shellRunner)) {
					String failMessage = installError != null ? installError :
							"UiAutomator installation failed";
					throw new InternalException(null, failMessage, "OPERATION_FAILURE");
				}
			}
			_log.debug("UiAutomation installation took: " + (System.currentTimeMillis() - startTime));
			stepReporter.endStep(" 3.5.2.1 Installing UIAutomator", "Success");
			// A fresh install starts with the flag cleared, so the next location call runs
			// applyLocation again.
			mockLocationEnabled.set(false);
		} catch (Exception e) {
			stepReporter.failStep(" 3.5.2.1 Installing UIAutomator", "Failure", e);
			// Every failure is rewrapped with a null cause; only the message of the original
			// exception survives.
			throw new InternalException(null,
					"Failed to install UIAutomator file " + e.getMessage(), "OPERATION_FAILURE");
		}
	}

	@Override
	public String getDeviceProp(UiAutomatorDeviceProp key) {

		try {
			// Sends the key's string form as the single argument; failures are logged and give
			// null.
			return executeCommand(true, false, "getDeviceProp", true,
					key.get());
		} catch (Exception e) {
			_log.error("Failed to get device " + key, e);
		}
		return null;
	}

	@Override
	public MockLocation getMockLocation() {
		try {
			// Same pattern in every location method: grant mock location once, then send the
			// command.
			if (!mockLocationEnabled.get()) {
				applyLocation();
			}
			final String location = executeCommand(true, false, "getLocation", true);
			// The reply is JSON; a null reply makes Gson return null.
			return new Gson().fromJson(location, MockLocation.class);
		} catch (Exception e) {
			_log.error("Failed to get location on " + deviceInfo.getSerialNumber(), e);
		}
		return null;
	}

	@Override
	public void setLocation(MockLocation location) {
		try {
			if (!mockLocationEnabled.get()) {
				applyLocation();
			}
			// Latitude, longitude and altitude are sent as three decimal strings in that order.
			executeCommand(true,
					false, "setLocation", true, String.valueOf(location.latitude()),
					String.valueOf(location.longitude()), String.valueOf(location.altitude()));
		} catch (Exception e) {
			_log.error("Failed to set location on " + deviceInfo.getSerialNumber(), e);
		}

	}

	@Override
	public String dumpAllWindowsHierarchy() {
		// No try block here, so executeCommand failures reach the caller.
		return executeCommand(true, false, "richDump", true);
	}

	@Override
	public void clearLocation() {
		try {
			if (!mockLocationEnabled.get()) {
				applyLocation();
			}
			executeCommand(true, false, "clearLocation", true);
		} catch (Exception e) {
			_log.error("Failed to clear location on " + deviceInfo.getSerialNumber(), e);
		}
	}

	@Override
	public boolean hasFingerprintHardware() {
		try {
			// A null reply parses as false.
			return Boolean.parseBoolean(executeCommand(true, false,
					"isFingerprintHardwareAvailable", true));
		} catch (Exception e) {
			_log.error("Failed to check hardware availabilty on device " + deviceInfo.getSerialNumber(), e);
		}
		return false;

	}

	@Override
	public boolean hasLocation() {
		// Always true for this driver.
		return true;
	}


	@Override
	public void applyLocation() {
		// Grants mock location to the UiAutomator package for this Android version, then sets the
		// flag so later location calls skip this step.
		mockLocationController.allowMockLocation(deviceInfo.getVersionNumber(), shellRunner,
				UI_AUTOMATOR_PACKAGE);
		mockLocationEnabled.set(true);
	}

	@Override
	public void setConnection(String connect, boolean bAllow) {
		try {
			// Passes false as the fourth argument, unlike the queries; failures are rethrown
			// rather than swallowed.
			executeCommand(true, false, "setConnection", false, connect,
					bAllow ? "true" : "false");
		} catch (Exception e) {
			_log.error("Failed to set connection: " + connect + "to " + bAllow, e);
			throw new InternalException(e, "setConnection " + connect + " to " + bAllow
					+ " is not supported from the old UiAutomator, command should use adb",
					"OPERATION_FAILURE");
		}

	}

	@Override
	public boolean getConnection(String connect) {
		try {
			// Boolean.valueOf gives false for a null or non-"true" reply.
			return Boolean.valueOf(executeCommand(true, false,
					"getConnectionStatus", true, connect));

		} catch (Exception e) {
			_log.error("Failed to get " + connect + " status", e);
		}
		return false;
	}

	@Override
	public UiObject[] findUiObjects(final String query, final boolean findAll) {
		try {
			// findAll goes as "true" or "false"; the reply is a JSON array mapped to UiObject[],
			// and any failure returns null.
			final String result = executeCommand(true, false, "findByUiAutomator", true,
					query, String.valueOf(findAll));
			final UiObject[] uiAutomatorObjects = new Gson()
					.fromJson(result, UiObject[].class);
			return uiAutomatorObjects;
		} catch (Exception e) {
			_log.error("Failed to find " + query, e);
		}
		return null;
	}

	@Override
	public OperationResult setWheelValue(String locator, String tagname, String index, String val) {
		// A null reply is reported as a timeout with the error flag set. The index is sent
		// hex-encoded with EncryptUtils.utf8ToHex.
		final String setWheelPickerResult = executeCommand(true, false, "setWheelPicker", true,
					locator, tagname, EncryptUtils.utf8ToHex(index), val);

			// No try block, so only a null reply is turned into a failed result; exceptions
			// propagate.
			if (setWheelPickerResult == null)
				return new OperationResult("Operation Timed-Out", true);
			else
				return new OperationResult(setWheelPickerResult, false);

	}

	@Override
	public OperationResult swipeWheelBySteps(String locator, String tagname, String startWheelItemName, String selectedWheelItemName, String steps) {
			// Same contract as setWheelValue; only the start item name is hex-encoded.
			final String swipeWheelPickerResult = executeCommand(true, false, "swipeWheelPicker", true,
					locator, tagname, EncryptUtils.utf8ToHex(startWheelItemName), selectedWheelItemName, steps);

			// Timeout handling is the same as in setWheelValue.
			if (swipeWheelPickerResult == null)
				return new OperationResult("Operation Timed-Out", true);
			else
				return new OperationResult(swipeWheelPickerResult, false);

	}

	@Override
	public void setLockScreenDisplay(boolean bOn) {
		try {
			if (bOn) {
				// The two commands differ in their first executeCommand argument, true for
				// keepScreenOn and false for releaseScreenOn.
				executeCommand(true, false, "keepScreenOn", false);
			} else {
				executeCommand(false, false, "releaseScreenOn", false);
			}
		} catch (Exception e) {
			_log.error("Failed to lock screen display " + (bOn ? "on" : "off"), e);
		}
	}

	@Override
	public void closeRecentApps() {
		long startTime = System.currentTimeMillis();
		// Sends the command, then polls once a second; after 60000 ms of polling it logs the time
		// since the command was sent and returns anyway, so the caller cannot tell a timeout from
		// success.
		executeCommand(true, false, "closerecentapps", true);
		long waitingSince = System.currentTimeMillis();
		while (!isRecentAppsClosed()) {
			if (System.currentTimeMillis() - waitingSince > 60000L) {
				_log.error("Close recent apps operation Timed-Out after " + (System.currentTimeMillis() - startTime) + "ms");
				break;
			}
			Waiter.sleep(1000);
		}
	}

	private boolean isRecentAppsClosed() {
		try {
			// A failed query counts as "not done", so the caller keeps polling until its timeout.
			return Boolean.valueOf(executeCommand(true, false,
					"isClearRecentAppsDone", true));
		} catch (Exception e) {
			_log.error("Failed to check if close recent apps operation is done", e);
		}
		return false;
	}

	@Override
	protected boolean pressHomeKey() {
		// Only the exact reply "true" counts as success.
		return "true".equals(executeCommand(true, false, "pressHome", true));

	}
	/**
	 * Holds the result of getScreenLockState, which sends the "isConventionalOrientation" query.
	 */
	private final AtomicReference<Ternary> orientationCache = new AtomicReference<>(null);
	@Override
	public Ternary getScreenLockState() {
		// A cached value is reused only while toCare() is true. A DONT_CARE result, including one
		// from a failed query, is queried again next time. updateAndGet may run this function more
		// than once under contention.
		return orientationCache.updateAndGet(e -> {
			if (e != null && e.toCare()) {
				return e;
			}
			try {
				return Ternary.parseString(executeCommand(true, false,
						"isConventionalOrientation", true));
			} catch (Exception ex) {
				_log.debug("Could not execute query 'isConventionalOrientation' on device# "
						+ deviceInfo.getSerialNumber());
				return Ternary.DONT_CARE;
			}
		});
	}

}

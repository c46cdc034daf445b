/*
 * Drives Windows Phone devices and emulators through two channels: a bundled command-line
 * executable, run either locally or relayed through a cloud agent service, and JSON commands sent
 * over HTTP to an agent listening on the device. Command-line operations build an argument array,
 * pass it to executeCommand, and turn the returned JSON text into message objects with Gson.
 * Gestures, element queries, app control and monitoring go through sendCommandToHost, which calls
 * the cloud service for remote devices and posts JSON straight to host and port for local ones.
 * One shared instance serves all callers, and the command-line entry points are synchronized on
 * it, so only one such command runs at a time. Coded UI tests run through vstest.console, with a
 * settings file copied and patched for each emulator.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.instrumentation.AppVersionUtils;
import com.torlelin.device.instrumentation.android.ApkBuildTools;
import com.torlelin.device.instrumentation.android.ProcessResult;
import com.torlelin.device.wp.messages.WPApplicationListMsg;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.device.wp.messages.WPGetMonitorDataMsg;
import com.torlelin.device.wp.messages.WPLaunchApplicationMsg;
import com.torlelin.image.agent.appiphone.uinative.SimpleHttpClient;
import com.torlelin.image.agent.wp.element.WpElement;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.ResourceDirs;
import com.google.gson.Gson;

import com.torlelin.imagestudio.model.FileUtils;
import imagestudio.model.ProgressTracker;

import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class WPDeviceManager {
	
	private Logger log = LoggerFactory.getLogger(WPDeviceManager.class);
	/**
	 * Eager singleton created at class load; the private constructor keeps it the only instance,
	 * and the static helpers below all delegate to it.
	 */
	private static WPDeviceManager instance = new WPDeviceManager();

	/**
	 * These paths are resolved against the working directory once, at class load, so changing
	 * user.dir later does not move them.
	 */
	private static File wp8Executable = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "WP8.exe");
	private static File stcuteDir = new File(new File(new File(System.getProperty("user.dir"), "bin"), "wp"), "STCUTe");
	private static File stcuteProjectDll = new File(stcuteDir, "STCUTeProject.dll");
	private static File settingsFile = new File(stcuteDir, "settings.xml");
	
	/**
	 * Numbers the temporary settings copies so that each emulator run in this process writes its
	 * own file instead of overwriting an earlier one.
	 */
	private static AtomicInteger tempFileCounter = new AtomicInteger();
	/**
	 * Built from the ProgramFiles environment variable; if that variable is unset, the File
	 * constructor treats the null parent as absent and the path becomes relative.
	 */
	private static File vstestConsole = new File(System.getenv("ProgramFiles"), "Microsoft Visual Studio 12.0\\Common7\\IDE\\CommonExtensions\\Microsoft\\TestWindow\\vstest.console.exe");
	
	private static Gson gson = new Gson();

	public static WPDeviceManager getInstance() {
		return instance;
	}

	private WPDeviceManager() {
	}

	/**
	 * Runs the test only for remote devices or when the device agent is unreachable; for a local
	 * device with a reachable agent nothing happens. unlockDevice calls this before sending its
	 * unlock command.
	 */
	public final synchronized void runCodedUITest(WindowsPhoneDevice device) {
		if (device.getDeviceInfo().isRemote() || !device.isAgentReachable()) // Coded UI is sent to remote devices or when the agent is not reachable
			runCodedUITestOnDevice(device);
	}
	
	/**
	 * SneakyThrows lets the checked exceptions from file copying and the Exception thrown on test
	 * output escape without a throws clause.
	 */
	@SneakyThrows
	private synchronized void runCodedUITestOnDevice(WindowsPhoneDevice device) {
		// Remote devices are handed to the cloud service with the loopback address and the device
		// name; any failure is logged rather than thrown, and the client is closed in the finally
		// block on both paths.
		if (device.getDeviceInfo().isRemote()) {
			WPDevicesService wpDevicesService = null;
			try {
				// Expects "host:port"; a value without a port fails on the array index and ends up
				// in the catch below.
				String[] cloudTokens = device.getDeviceInfo().getCloudHostAndPort().split(":");
				String cloudHostname = cloudTokens[0];
				int cloudPort = Integer.parseInt(cloudTokens[1]);
				
				log.info("Run coded UI test on WP cloud device");
				wpDevicesService = AgentManagementClientFactory.createWPService(cloudHostname, cloudPort, 30 * 1000);
				wpDevicesService.runCodedUITest("127.0.0.1", device.getDeviceInfo().getName(), device.isEmulator());
				return;
			} catch (Exception e) {
				log.warn("Could not run coded UI test on device " + device.getDeviceInfo().getCloudHostAndPort(), e);
			} finally {
				if (wpDevicesService != null)
					AgentManagementClientFactory.closeClient(wpDevicesService);
			}
			return;
		}
		String settingsPath = settingsFile.getAbsolutePath();
		// Emulators need the device named in the settings, so the settings file is copied to the
		// temp directory (for example temp_3_settings.xml) and its >Device< placeholder is
		// replaced with the full name minus any "wp:" prefix.
		if (device.isEmulator()) {
			WindowsPhoneDevice wpDevice = device;
			File src = new File(settingsPath);
			String tempFileName = "temp_" + tempFileCounter.incrementAndGet() + "_" + src.getName();
			File dst = new File(ResourceDirs.getTempDir().getCanonicalPath(), tempFileName);
			FileUtils.copyFile(src, dst);
			String deviceFullName = wpDevice.getFullName();
			if (deviceFullName.startsWith("wp:"))
				deviceFullName = ImageStudioHelpers.substringAfter(deviceFullName, "wp:"); 
			FileUtils.replaceInFile(dst, ">Device<", ">"+deviceFullName+"<");
			settingsPath = dst.getAbsolutePath();
		}
		String[] command = new String[] {
				vstestConsole.getAbsolutePath(),
				stcuteProjectDll.getAbsolutePath(),
				"/settings:" + settingsPath,
				"/InIsolation"
		};

		log.debug(Arrays.toString(command));
		
		// Any non-empty process output counts as failure: output containing the error-code phrase
		// is reported as a locked device, otherwise the whole output becomes the exception
		// message. Null or empty output means success.
		ProcessResult processResult = AppVersionUtils.runProcess(vstestConsole.getParentFile(), command);
		if (processResult.result != null && !processResult.result.isEmpty()) {
			log.debug(processResult.result);
			String result = processResult.result;
			throw new Exception(result.contains("the device side with error code ") ? "The device is locked" : result);
		}
	}

	/**
	 * Runs the device listing locally, without the cloud wrapper.
	 */
	public final synchronized WPDeviceListMsg getDeviceList() {
		return getDeviceList(false, null);
	}

	/**
	 * Lists only connected devices with a 40 second limit. If the command output is empty, Gson
	 * returns null rather than a message.
	 */
	public final synchronized WPDeviceListMsg getDeviceList(boolean useWrapper, String cloudHostAndPort) {
		String[] command = { wp8Executable.getAbsolutePath(), "devList", "-connectedOnly", "True" };
		String result = executeCommand(command, 40000, useWrapper, cloudHostAndPort);
		WPDeviceListMsg msg = gson.fromJson(result, WPDeviceListMsg.class);
		return msg;
	}
	
	public final synchronized WPDeviceListMsg getDeviceListWithIps() {
		return getDeviceListWithIpsInternal(false, null);
	}

	/**
	 * Same listing as getDeviceList, with the extra flag that makes the executable report each
	 * device's IP addresses.
	 */
	private synchronized WPDeviceListMsg getDeviceListWithIpsInternal(boolean useWrapper, String cloudHostAndPort) {
		String[] command = { wp8Executable.getAbsolutePath(), "devList", "-connectedOnly", "True",
				"-withIpAddresses", "True" };
		String result = executeCommand(command, 40000, false, null);
		WPDeviceListMsg msg = gson.fromJson(result, WPDeviceListMsg.class);
		return msg;
	}

	public final synchronized WPApplicationListMsg getApplicationList(String deviceId, boolean useWrapper,
			String cloudHostAndPort) {
		String[] command = { wp8Executable.getAbsolutePath(), "appList", "-device", deviceId };
		String result = executeCommand(command, 40000, useWrapper, cloudHostAndPort);
		WPApplicationListMsg msg = gson.fromJson(result, WPApplicationListMsg.class);
		return msg;
	}

	/**
	 * The boolean is passed as the literal text "true" or "false", because the executable takes
	 * every argument as a string.
	 */
	public final synchronized WPGeneralMsg instrumentApplication(String inputXapPath, String outputXapPath,
			boolean isSimulation, String seeTestVersion) {
		String isSimulationArg = "false";
		if (isSimulation)
			isSimulationArg = "true";

		String[] command = { wp8Executable.getAbsolutePath(), "appInstrument", "-xap", inputXapPath, "-outXap",
				outputXapPath, "-isSimulator", isSimulationArg, "-seeTestVersion", seeTestVersion };
		String result = executeCommand(command, 40000, false, null);
		WPGeneralMsg msg = gson.fromJson(result, WPGeneralMsg.class);
		return msg;
	}

	/**
	 * Installation gets 120 seconds, three times the 40 seconds used for the other commands.
	 */
	public final synchronized WPGeneralMsg installApplication(String deviceId, String xapPath, boolean useWrapper, String cloudHostAndPort) {
		String[] command = { wp8Executable.getAbsolutePath(), "appInstall", "-device", deviceId, "-xap", xapPath };
		String result = executeCommand(command, 120000, useWrapper, cloudHostAndPort);
		WPGeneralMsg msg = gson.fromJson(result, WPGeneralMsg.class);
		return msg;
	}
	
	/**
	 * The wrapper path runs the same argument array through the cloud service, using a 60 second
	 * client timeout and the command timeout converted to seconds (40000 becomes 40); its
	 * exceptions propagate. The local path runs the executable in its own directory and trims
	 * whatever it printed before the JSON.
	 */
	private synchronized String executeCommand(String[] command, int timeoutInMillis, boolean useWrapper, String cloudHostAndPort) {
		if (useWrapper) {
			WPDevicesService wpDevicesService = null;
			try {
				wpDevicesService = createServiceClient(60, cloudHostAndPort);
				String deviceCommandResult = wpDevicesService.runWP8Command(timeoutInMillis / 1000, command);
				return deviceCommandResult;
			} finally {
				if (wpDevicesService != null)
					AgentManagementClientFactory.closeClient(wpDevicesService);
			}
		} else {
			ProcessResult processResult = ApkBuildTools.runProcess(wp8Executable.getParentFile(), timeoutInMillis, command);
			String commandResult = processResult.result;
			// Trace: for output "Connecting...\n{...}" the brace is at 14, so the cut starts at 13
			// and keeps the newline, which Gson skips as whitespace. A brace at 0 stays at 0. With
			// no brace the text is cut at the first newline, and if there is no newline either,
			// substring(-1) throws StringIndexOutOfBoundsException.
			int jsonIndex = commandResult.indexOf("{");
			if (jsonIndex != -1) { 
				jsonIndex = Math.max(jsonIndex - 1, 0);
			} else { 
				jsonIndex = commandResult.indexOf("\n");
			}
			commandResult = commandResult.substring(jsonIndex);
			return commandResult;
		}
	}

	/**
	 * disableTimeout true sends "10 seconds" as the timeout argument, and false sends
	 * "DO_NOT_DISCOVER". After launching, local devices are also looked up so the instrumentation
	 * version can be logged; the launch message is returned whatever that lookup finds.
	 */
	public final synchronized WPLaunchApplicationMsg launchApplication(String deviceId, String app,
			boolean disableTimeout, boolean useWrapper, String cloudHostAndPort) {
		String timeoutValue = "DO_NOT_DISCOVER";
		if (disableTimeout) {
			timeoutValue = "10 seconds";
		}
		String[] command = { wp8Executable.getAbsolutePath(), "appLaunch", "-device", deviceId, "-app", app, "-timeout",
				timeoutValue };
		String result = executeCommand(command, 40000, useWrapper, cloudHostAndPort);
		WPLaunchApplicationMsg msg = gson.fromJson(result, WPLaunchApplicationMsg.class);
		// Runs a second devList command; because the monitor is reentrant, this nested
		// synchronized call does not block the launch call that holds it.
		AbstractDevice device = findDeviceById(deviceId, useWrapper, cloudHostAndPort);
		if (device != null) {
			if (device.getDeviceInfo().isRemote()) {
				return msg;
			}
			WindowsPhoneDevice wpDevice = (WindowsPhoneDevice) device;
			// The version query reaches the on-device agent, so it is attempted only when
			// requireBrowser(true) reports a connection; a RuntimeException from it is logged as
			// an application instrumented by an older version.
			if (wpDevice.requireBrowser(true)) {
				try {
					WPGeneralMsg versionMsg = getInstance().sendJsonCommand(device, "/json/instrumentVersion", null);
					log.info("Launch instrumented application : " + versionMsg.getValue());
				} catch (RuntimeException e) {
					// Old seeTest version
					log.info("Launch instrumented application : Application was instrumented via old seeTest version. "
							+ "Supported version are 7.3 and above.\r\n(To see Instrumentation Version please re-instrument application.)");
				}
			} else {
				log.error("launchApplication: Connection is unavailable to device, deviceId = " + deviceId);
			}
		} else {
			log.error("launchApplication: Can't find device by ID, deviceId = " + deviceId);
		}
		return msg;
	}

	/**
	 * A generic per-app command whose verb, such as one the executable accepts with -device and
	 * -app, arrives as the first argument.
	 */
	synchronized WPGeneralMsg runAppCommand(String command, String deviceId, String app, boolean useWrapper, String cloudHostAndPort) {
		String[] executionCommand = { wp8Executable.getAbsolutePath(), command, "-device", deviceId, "-app", app };
		String result = executeCommand(executionCommand, 40000, useWrapper, cloudHostAndPort);
		WPGeneralMsg msg = gson.fromJson(result, WPGeneralMsg.class);
		return msg;
	}

	/**
	 * Over the cloud wrapper, the service returns the log contents with a 120 second limit; they
	 * are written to logFilePath here, and a status of 0 (success) or 1 (failure) is built
	 * locally. Run locally, the executable writes the file itself through -path and reports its
	 * own status.
	 */
	public final synchronized WPGeneralMsg downloadAppLog(String deviceId, String applicationId, String logFilePath, boolean useWrapper, String cloudHostAndPort) {
		String[] command = { wp8Executable.getAbsolutePath(), "appDownloadLog", "-device", deviceId, "-app",
				applicationId, "-path", logFilePath };
		
		if (useWrapper) {
			WPDevicesService wpDevicesService = null;
			try {
				wpDevicesService = createServiceClient(60, cloudHostAndPort);
				String deviceLogCommandKey = wpDevicesService.getDeviceLog(120, command);
				// The commons-io write overload without a charset encodes with the platform
				// default.
				org.apache.commons.io.FileUtils.write(new File(logFilePath), deviceLogCommandKey);
				WPGeneralMsg msg = new WPGeneralMsg();
				msg.setStatusCode(0);
				msg.setStatusDescription("Downloaded log successfully");
				return msg;
			} catch (Exception e) {
				log.error("Cannot download log file from cloud Windows Phone device", e);
				WPGeneralMsg msg = new WPGeneralMsg();
				msg.setStatusCode(1);
				msg.setStatusDescription("Cannot download log");
				return msg;
			} finally {
				if (wpDevicesService != null)
					AgentManagementClientFactory.closeClient(wpDevicesService);
			}
		} else {
			String result = executeCommand(command, 40000, useWrapper, cloudHostAndPort);
			WPGeneralMsg msg = gson.fromJson(result, WPGeneralMsg.class);
			return msg;
		}
	}

	public final synchronized WPGeneralMsg clearAppLog(String deviceId, String applicationId, boolean useWrapper, String cloudHostAndPort) {
		String[] command = { wp8Executable.getAbsolutePath(), "appClearLog", "-device", deviceId, "-app",
				applicationId };
		String result = executeCommand(command, 40000, useWrapper, cloudHostAndPort);
		WPGeneralMsg msg = gson.fromJson(result, WPGeneralMsg.class);
		return msg;
	}

	/**
	 * Goes through sendCommandToDevice, so WP8 coordinates are transformed for orientation and the
	 * command goes to port 31213 on the device host.
	 */
	private static WPGeneralMsg sendCommand(AbstractDevice device, String path, WPCommandData data) {
		return instance.sendCommandToDevice(device, path, data);
	}

	private static WPGeneralMsg sendDeviceCommand(AbstractDevice device, String path, WPCommandData data) {
		return instance.sendCommandToDevice(device, path, data);
	}

	public static WPGeneralMsg swipe(AbstractDevice device, Point startPoint, Point endPoint) {
		WPCommandData data = new WPCommandData(startPoint, endPoint);
		return sendDeviceCommand(device, "/json/gesture.slide", data);
	}

	/**
	 * Length and duration are sent as strings because the command data fields are strings.
	 */
	public static WPGeneralMsg flick(AbstractDevice device, Point startPoint, int length, String direction, int duration) {
		WPCommandData data = new WPCommandData();
		data.startPoint = startPoint;
		data.flickLength = String.valueOf(length);
		data.flickDirection = direction;
		data.durationInMilliseconds = String.valueOf(duration);
		return sendDeviceCommand(device, "/json/gesture.flick", data);
	}

	/**
	 * Uses sendCommandRaw, which targets port 31343 on the Windows Phone host with no orientation
	 * transform. Element, app and monitoring queries use this route, while gestures, keys and
	 * buttons use sendCommandToDevice.
	 */
	public final WPGeneralMsg sendJsonCommand(AbstractDevice device, String path, WPCommandData data) { 
		return new Gson().fromJson(sendCommandRaw(device, path, data), WPGeneralMsg.class);
	}

	public final WPGeneralMsg sendCommandToDevice(AbstractDevice device, String path, WPCommandData data) {
		// Only WP8 devices have their command data rewritten by the current orientation before
		// sending.
		boolean bn = device.getDeviceInfo().getDeviceType() == DeviceType.WP8;
		if (bn) {
			WindowsPhoneDevice wpDevice = (WindowsPhoneDevice) device;
			wpDevice.orientation.transformCommand(data);
		}
		Gson gson = new Gson();
		String result = sendCommandToHost(device, path, data, device.getDeviceInfo().getHost(), 31213);
		WPGeneralMsg msg = gson.fromJson(result, WPGeneralMsg.class);
		return msg;
	}

	/**
	 * Returns null for devices that are not remote. Otherwise it picks either "/v" on port 31343
	 * at the Windows Phone host or "/vu" on port 31213 at the device host, and returns the raw
	 * response text.
	 */
	public final synchronized String getVersionUrl(AbstractDevice device, boolean windowsPhoneHost) {
		if (!device.getDeviceInfo().isRemote())
			return null;
		String path;
		int port;
		String host;
		if (windowsPhoneHost) {
			path = "/v";
			port = 31343;
			host = device.getDeviceInfo().getWindowsPhoneHost();
		} else {
			path = "/vu";
			port = 31213;
			host = device.getDeviceInfo().getHost();
		}
		String result = sendCommandToHost(device, path, null, host, port);
		return result;
	}

	String sendCommandRaw(AbstractDevice device, String path, WPCommandData data) {
		return sendCommandToHost(device, path, data, device.getDeviceInfo().getWindowsPhoneHost(), 31343);
	}

	/**
	 * Remote devices get the data serialized to JSON ("{}" when null) and sent through the cloud
	 * service together with host, path and port, so that the service can reach the device. Local
	 * devices get an HTTP JSON post to host, port and path, with null data replaced by an empty
	 * command object.
	 */
	String sendCommandToHost(AbstractDevice device, String path, WPCommandData data, String host, int port) {
		log.debug("Send command to Windows Phone device: " + path);
		String result;

		ProgressTracker progressTracker = new ProgressTracker(log);
		progressTracker.start();

		if (device.getDeviceInfo().isRemote()) {
			WPDevicesService wpDevicesService = null;
			try {
				String requestData = "{}";
				if (data != null) {
					requestData = gson.toJson(data);
				}
				// The cast assumes every remote device passed here is a WindowsPhoneDevice; any
				// other type throws ClassCastException.
				wpDevicesService = createServiceClient(60, ((WindowsPhoneDevice) device).getDeviceInfo().getCloudHostAndPort());
				result = wpDevicesService.runCommandOnDevice(host, path, requestData, port);
			} finally {
				if (wpDevicesService != null)
					AgentManagementClientFactory.closeClient(wpDevicesService);
			}
		} else {
			SimpleHttpClient httpClient = new SimpleHttpClient();
			String url = "http://" + host + ":" + port + path;
			if (data == null)
				data = new WPCommandData();
			result = httpClient.sendJsonCommand(url, data);
		}
		// Elapsed time is logged only when the send returns; an exception skips this line.
		progressTracker.logElapsed("Send command " + path, progressTracker.log);
		return result;
	}
	

	/**
	 * The element is resolved to an XPath locator first, so the device agent can find the control
	 * that receives the value.
	 */
	public final WPGeneralMsg setElementValue(AbstractDevice device, WpElement element, String value) {
		String xPath = buildElementLocator(element);
		WPCommandData data = new WPCommandData(xPath, value);
		return instance.sendJsonCommand(device, "/json/setValue", data); 
	}

	public static WPGeneralMsg getDeviceInfo(AbstractDevice device) {
		return instance.sendJsonCommand(device, "/json/getDeviceInfo", null);
	}

	public static WPGeneralMsg clearHybridCache(AbstractDevice device, boolean cookiesClear, boolean cacheClear) {
		WPCommandData data = new WPCommandData();
		data.CacheClear = Boolean.toString(cacheClear);
		data.CookiesClear = Boolean.toString(cookiesClear);
		return instance.sendJsonCommand(device, "/json/hybridClearCache", data);
	}

	/**
	 * Returns null for a null id, when no device matches, or when listing fails for any reason,
	 * including a null device list. Ids are compared without regard to case, and each match is
	 * wrapped in a new WindowsPhoneDevice.
	 */
	private AbstractDevice findDeviceById(String deviceId, boolean useWrapper, String cloudHostAndPort) {
		if (deviceId == null)
			return null;

		try {
			WPDeviceListMsg wpDeviceListMessage = getDeviceList(useWrapper, cloudHostAndPort);
			for (WPDeviceMsg wpDevice : wpDeviceListMessage.getDevices()) {
				if (deviceId.equalsIgnoreCase(wpDevice.getId())) {
					return new WindowsPhoneDevice(wpDevice);
				}
			}
			log.warn("Device not found: DeviceId = " + deviceId);
			return null;
		} catch (Exception e) {
			log.error("Could not get WPDeviceList: ", e);
			return null;
		}

	}

	static WPGeneralMsg getOrientation(AbstractDevice device) {
		WPGeneralMsg msg = instance.sendJsonCommand(device, "/json/getOrientation", null);
		return msg;
	}

	/**
	 * PORTRAIT and LANDSCAPE map to the strings the agent expects; any other value leaves
	 * supportedOrientations null. For WP8, portrait is cached directly, while other orientations
	 * are read back from the device, and the requested value is cached only if that read-back
	 * throws.
	 */
	public final WPGeneralMsg lockOrientation(AbstractDevice device, WPOrientation orientation) {
		WPCommandData data = new WPCommandData();
		if (orientation == WPOrientation.PORTRAIT) {
			data.supportedOrientations = "Portrait";
		} else if (orientation == WPOrientation.LANDSCAPE) {
			data.supportedOrientations = "Landscape";
		}
		WPGeneralMsg msg = instance.sendJsonCommand(device, "/json/lockOrientation", data);
		if (device.getDeviceInfo().getDeviceType() == DeviceType.WP8) {
			WindowsPhoneDevice wp8Device = (WindowsPhoneDevice) device;
			if (orientation == WPOrientation.PORTRAIT) {
				wp8Device.setOrientation(orientation);
			} else {
				try {
					wp8Device.updateOrientation(new ProgressTracker(log));
				} catch (Throwable t) {
					wp8Device.setOrientation(orientation);
				}
			}
		}
		return msg;
	}

	public final WPGeneralMsg executeJavaScript(AbstractDevice device, WpElement element, String script) {
		String xPath = buildElementLocator(element);
		WPCommandData data = new WPCommandData(xPath);
		data.script = script;
		return instance.sendJsonCommand(device, "/json/javaScript", data);
	}
	
	public static WPGeneralMsg getApplicationId(AbstractDevice device) {
		return instance.sendJsonCommand(device, "/json/applicationId", null);
	}

	public static WPGeneralMsg closeApp(AbstractDevice device) {
		return instance.sendJsonCommand(device, "/json/closeApp", null);
	}

	public static WPGeneralMsg getBatteryStatus(AbstractDevice device) {
		return instance.sendJsonCommand(device, "/json/batteryStatus", null);
	}

	/**
	 * The sample count and interval are sent as strings. Sampling ends with stopCpuUsage, and
	 * getCpuUsageData collects the results.
	 */
	public static WPGeneralMsg startCpuUsage(AbstractDevice device, int dataPointsCount, int intervalInSeconds) {
		WPCommandData data = new WPCommandData();
		data.samplesCount = String.valueOf(dataPointsCount);
		data.samplesFrequency = String.valueOf(intervalInSeconds);
		return instance.sendJsonCommand(device, "/json/cpuUsageBegin", data);
	}

	public static WPGeneralMsg stopCpuUsage(AbstractDevice device) {
		return instance.sendJsonCommand(device, "/json/cpuUsageEnd", null);
	}

	/**
	 * Parsed as WPGetMonitorDataMsg rather than the general message, since it carries monitor
	 * data.
	 */
	public final WPGetMonitorDataMsg getCpuUsageData(AbstractDevice device) { 
		return new Gson().fromJson(sendCommandRaw(device, "/json/cpuUsageGetData", null), WPGetMonitorDataMsg.class);
	}

	public final WPGeneralMsg scrollToListItem(AbstractDevice device, WpElement element, String itemXPath, int index,
			boolean isClick) {
		String xPath = buildElementLocator(element);
		String itemQuery;
		int propNameIndex;
		if ((propNameIndex = itemXPath.indexOf('=')) >= 0)
			itemQuery = buildElementXPath("Item", itemXPath.substring(0, propNameIndex), itemXPath.substring(propNameIndex + 1),
					index);
		else
			itemQuery = buildElementXPath("Item", null, null, index);
		WPCommandData data = new WPCommandData(xPath);
		data.itemQuery = itemQuery;
		if (isClick)
			data.isClick = "true";
		return instance.sendJsonCommand(device, "/json/scrollToListItem", data);
	}

	public final WPGeneralMsg getListItemCount(AbstractDevice device, WpElement element, boolean visible) {
		String xPath = buildElementLocator(element);
		WPCommandData data = new WPCommandData(xPath);
		data.isVisible = Boolean.toString(visible);
		return instance.sendJsonCommand(device, "/json/getListItemCount", data);
	}

	/**
	 * Keys go through sendCommandToDevice, to port 31213 on the device host.
	 */
	public static WPGeneralMsg sendKeys(AbstractDevice device, String keys) {
		WPCommandData data = new WPCommandData();
		data.keys = keys;
		return instance.sendCommandToDevice(device, "/json/keyboard.string", data);
	}

	public static WPGeneralMsg tap(AbstractDevice device, Point point) {
		return sendCommand(device, "/json/gesture.tap", new WPCommandData(point));
	}

	public static WPGeneralMsg pressAndHold(AbstractDevice device, Point point) {
		return sendCommand(device, "/json/gesture.pressandhold", new WPCommandData(point));
	}

	public static WPGeneralMsg pressBack(AbstractDevice device) {
		return instance.sendCommandToDevice(device, "/json/buttons.back", null);
	}

	public static WPGeneralMsg pressStart(AbstractDevice device) {
		return instance.sendCommandToDevice(device, "/json/buttons.start", null);
	}

	/**
	 * A failed coded UI run is only logged; the unlock command is sent in every case.
	 */
	public final WPGeneralMsg unlockDevice(WindowsPhoneDevice device) {
		try {
			runCodedUITest(device);
		} catch (Exception e) {
			log.error(e);
		}
		return instance.sendCommandToDevice(device, "/json/unlock", null);
	}

	private static String buildElementXPath(String elementType, String propName, String propValue, int index) {
		String identifierStr = "COMP_TYPE[@PROP_NAME=\"PROP_VALUE\"][ELEMENT_INDEX]";
		if (propName == null || propValue == null)
			identifierStr = "COMP_TYPE[ELEMENT_INDEX]";
		else {
			identifierStr = identifierStr.replaceFirst("PROP_NAME", Matcher.quoteReplacement(propName));
			identifierStr = identifierStr.replaceFirst("PROP_VALUE", Matcher.quoteReplacement(propValue));
		}
		identifierStr = identifierStr.replaceFirst("COMP_TYPE", Matcher.quoteReplacement(elementType));
		identifierStr = identifierStr.replaceFirst("ELEMENT_INDEX", String.valueOf(index));
		return identifierStr;
	}

	/**
	 * Locator precedence: screen rectangle when rawValue is set, then x:Name, then a positional
	 * index for editable or textless elements with no fallback text, then Content from the
	 * fallback text, then Text. Every branch except the positional one uses index 0. If
	 * fallbackText is null on the Content branch, buildElementXPath produces the positional form
	 * with index 0.
	 */
	public String buildElementLocator(WpElement element) {
		if (element.rawValue != null && !element.rawValue.isEmpty()) {
			return buildElementXPath(element.tagName, "et:screenRect", element.rawValue, 0);
		}
		if (element.name != null && !element.name.isEmpty()) {
			return buildElementXPath(element.tagName, "x:Name", element.name, 0);
		}
		else if ((ControlTypes.isEditable(element.textKey) || element.getText() == null || element.getText().isEmpty())
				&& (element.fallbackText == null || element.fallbackText.isEmpty())) {
			return buildElementXPath(element.tagName, null, null, element.index);
		} else if (ControlTypes.isClickable(element.textKey) || (element.fallbackText != null && !element.fallbackText.isEmpty() && element.getText().isEmpty())) {
			return buildElementXPath(element.tagName, "Content", element.fallbackText, 0);
		} else {
			return buildElementXPath(element.tagName, "Text", element.getText(), 0);
		}
	}

	/**
	 * Expects "host:port" and converts the timeout to milliseconds, so 60 becomes 60000. A value
	 * without a port throws on the array index.
	 */
	public static WPDevicesService createServiceClient(int commandTimeoutInSeconds, String cloudHostAndPort) {
		String[] cloudData = cloudHostAndPort.split(":");
		String cloudHostname = cloudData[0];
		int cloudPort = Integer.parseInt(cloudData[1]);
		WPDevicesService wpDevicesService = AgentManagementClientFactory.createWPService(cloudHostname, cloudPort, commandTimeoutInSeconds * 1000);
		return wpDevicesService;
	}
	
	public static void main(String... args) {
	}

}

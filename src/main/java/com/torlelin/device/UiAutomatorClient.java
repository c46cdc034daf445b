/*
 * Drives an Android UI automation server on a device over a line-based JSON socket and exposes
 * taps, swipes, key presses, gestures and screen frames to callers. startAutomator pushes the
 * automation jar when needed and kills any running instance. It then launches the server on
 * freshly found ports, forwards the command port and, optionally, wraps the screen port in a
 * ScreenSession. Every later command goes through sendCommand, which writes one JSON object per
 * line and, when a reply is wanted, reads one JSON line back under a shared lock. Most public
 * actions call init() first, so the server is started lazily on first use; close() tears down the
 * collector, the socket and both port forwards in that order.
 */
package com.torlelin.device;

import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.AutomatorLauncher;
import com.torlelin.device.android.AutomatorSync;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenImageResult;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.device.android.ShellExecutor;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.Waiter;
import com.google.common.base.CharMatcher;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class UiAutomatorClient implements ScreenRateController {
	/**
	 * Shared by all instances; logs carry the device serial only where it is added to the message.
	 */
	static Logger _log = Logger.getLogger(UiAutomatorClient.class);

	/**
	 * Local jar name, resolved under user.dir/bin/adb and pushed to /data/local/tmp on the device.
	 */
	private static String automatorJarName = "UIAutomator.jar";
	private final AndroidDevice device;
	private DeviceInfoImpl app;
	/**
	 * Set only at the very end of a successful startAutomator, so a failed start leaves it false
	 * and the next init() tries again.
	 */
	private boolean init = false;
	/**
	 * Command connection; sendCommand refuses to run while this is null or closed.
	 */
	private Socket socket = null;
	private BufferedWriter socketWriter = null;
	private BufferedReader socketReader = null;
	/**
	 * Serialises the write and the matching readLine in sendCommand so replies from concurrent
	 * callers cannot be paired with the wrong request.
	 */
	private final Lock commandLock = new ReentrantLock();
	/**
	 * Static, so it is shared by every client in the JVM: serials that already received the jar
	 * during this run, consulted by needsPush.
	 */
	private static HashSet<String> pushedApps = new HashSet<String>();;
	/**
	 * Forward identifiers passed to PortForwarder; close() removes forwards by these names.
	 */
	final String commandPortName = "ui_automator_command";
	final String screenPortName = "ui_automator_screen";
	/**
	 * Null until createScreenCollector runs; getCurrentApp, getCurrentActivity,
	 * isRestrictedActivity and getScreenImage dereference it directly.
	 */
	private ScreenSession screenCollector;

	public ScreenSession getScreenCollector() {
		return screenCollector;
	}

	private ShellExecutor deviceShell = null;
	/**
	 * When true, swipeSmooth skips building a point path and sends a plain swipe instead.
	 */
	private boolean fastSwipe = false;
	private PortForwarder portForwarder = null;
	private StepReporter reporter;
	private VideoQualityParams screenSettings;
	protected HashMap<String, String> properties;
	private DeviceMonitor collectorConfig;
	/**
	 * -1 until startAutomator picks free ports; the command and screen ports are derived from it
	 * as +1 and +2.
	 */
	private int basePort = -1;

	public UiAutomatorClient(DeviceInfoImpl app, PortForwarder portForwarder, ShellExecutor deviceShell, StepReporter reporter,
			VideoQualityParams screenSettings, DeviceMonitor collectorConfig, HashMap<String, String> properties,
			AndroidDevice device) {
		this.app = app;
		this.portForwarder = portForwarder;
		this.deviceShell = deviceShell;
		this.reporter = reporter;
		this.screenSettings = screenSettings;
		this.properties = properties;
		this.collectorConfig = collectorConfig;
		this.device = device;
	}

	@Deprecated
	private void init() {
		init(false);
	}

	/**
	 * The unsynchronised check is only a fast exit; startAutomator checks the flag again inside
	 * its lock.
	 */
	public void init(boolean isScreenEnabled) {
		if (init) {
			return;
		}

		_log.debug("init Automator" + app.getSerialNumber());

		startAutomator(true, isScreenEnabled);
	}

	/**
	 * Synchronised so two threads cannot launch the server twice; every Throwable, checked ones
	 * included, is rethrown unchanged through sneakyThrow.
	 */
	public synchronized void startAutomator(boolean collectScreen, boolean isScreenEnabled) {
		try {
			if (init) {
				return;
			}
			// kill old instances.
			killOldAutomator();
			// Random id shared by the launcher and the sync thread so the sync can tell that this
			// launch is the one that came up.
			String aiContextId = UUID.randomUUID().toString();
			if (needsPush()) {
				// push UI Automator:
				try {
					reporter.startStep(" 3.5.2.1 Push UI Automator file");
					pushAutomatorFile(automatorJarName);
					reporter.endStep(" 3.5.2.1 Push UI Automator file", "Success");
					// Both steps are ended here, so the connectivity step is only reported on the
					// push path.
					reporter.endStep("Device Host Machine Connectivity", "Success");
				} catch (RuntimeException e) {
					reporter.failStep(" 3.5.2.1 Push UI Automator file", "Failure", e);
					reporter.failStep("Device Host Machine Connectivity", "Failure", e);
					throw new RuntimeException("Failed to push UIAutomator file", e);
				}

				// Recorded only after a successful push; a failed push throws before this, so the
				// next start pushes again.
				pushedApps.add(app.getSerialNumber());
			}

			// Port layout example: if findFreePorts returns 5000, commands go to 5001 and the
			// screen stream to 5002.
			this.basePort = AndroidDeviceUtils.findFreePorts(deviceShell, null, true);
			int commandPort = basePort + 1;
			int screenPort = basePort + 2;
			int screenQuality = screenSettings.getQuality();
			int screenWidth = screenSettings.getWidth();
			int screenHeight = screenSettings.getHeight();
			int screenRate = screenSettings.getRate();

			// Start AutomatorLauncher.
			AutomatorLauncher automatorLauncher = new AutomatorLauncher(deviceShell, basePort, commandPort, screenPort,
					aiContextId, "true".equals(properties.get("emulator")), isScreenEnabled, app.toString(),
					screenQuality, screenWidth, screenHeight, screenRate);
			// Launcher and sync run as separate threads; the launcher is expected to keep running
			// the server while the sync waits for it to report ready.
			automatorLauncher.setPriority(Thread.MAX_PRIORITY);
			automatorLauncher.start();

			AutomatorSync syncAutomator = new AutomatorSync(deviceShell, aiContextId);
			syncAutomator.start();
			// maximum time to wait for the sync thread
			final long timeMs = 31200L;
			// Waits at most 31.2 seconds; whichever thread is still alive afterwards is
			// interrupted, and startup continues to the port forward regardless.
			syncAutomator.join(timeMs);
			if (syncAutomator.isAlive()) {
				_log.warn("syncAutomator will be interrupted after timeout");
				syncAutomator.interrupt();
			}
			if (automatorLauncher.isAlive()) {
				_log.warn("automatorLauncher will be interrupted after timeout");
				automatorLauncher.interrupt();
			}

			// Forward port for automator command.
			String commandPortName = "ui_automator_command";
			InetSocketAddress automatorCommandAddress = portForwarder.openForward(-1, commandPort, commandPortName);
			_log.debug("create port forward to automator: " + automatorCommandAddress);

			// Zero means no connect timeout, so this can block until the forwarded port answers.
			this.socket = portForwarder.connect(automatorCommandAddress, 0/* no timeout */);
			socketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			_log.debug("Init socket to automator: " + automatorCommandAddress);

			if (collectScreen) {
				Socket screenSocket = null;
				try {
					reporter.startStep(" 3.5.2.2 Screen Server Started");
					screenSocket = getScreenSocket();
					createScreenCollector(screenSocket);

					// Checked after createScreenCollector has already been called with the
					// returned socket.
					if (screenSocket == null) {
						throw new Exception("Failed to get automator socket");
					}
					reporter.endStep(" 3.5.2.2 Screen Server Started", "Success");
				} catch (Exception e) {
					// On any screen failure, the command socket and its forward are released
					// before rethrowing, so a later retry starts from a clean command port.
					reporter.failStep(" 3.5.2.2 Screen Server Started", "Failure", e);
					IOUtils.closeQuietly(socket);
					socket = null;
					try {
						portForwarder.removeForward(commandPortName);
					} catch (Exception removeError) {
						_log.warn("cannot close uiautomator forwarding", removeError);
					}
					throw e;
				}

				_log.debug("Start collecting screen");
			}

			// Signalled only after the command socket is open and, when requested, the screen
			// collector exists.
			reporter.setAutomatorReady(true);
			init = true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private void pushAutomatorFile(String automatorFileName) {
		// Resolved relative to the working directory of the host process, not the class location.
		File automatorFile = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"),
				automatorFileName);
		_log.debug("Pushing UiAutomation");
		long startTime = System.currentTimeMillis();
		try {
			device.pushFile(automatorFile.getAbsolutePath(), "/data/local/tmp/" + automatorFile.getName());
		} catch (Exception e) {
			String msg = "Failed to push uiautomator file" + e.getMessage();
			// Wraps any push error as a device interaction failure so startAutomator reports both
			// steps as failed.
			throw new InternalException(e, msg, InternalException.DEVICE_INTERACTION);
		}
		_log.info("push: " + (System.currentTimeMillis() - startTime));
	}

	/**
	 * Best effort: every error, including a non-numeric pid, is logged and ignored so startup
	 * continues.
	 */
	private void killOldAutomator() {
		try {
			int oldPid = -1;
			// The pipe is passed as separate arguments to the device shell, so grep runs on the
			// device side.
			final String result = deviceShell.run("shell", "ps", "|", "grep", "uiautomator");
			_log.info("found uiautomator process - " + result);
			if (result != null && !result.isEmpty()) {
				// Splitting on whitespace assumes ps columns of user then pid; only the first
				// matching line's pid is used, e.g. "shell 1234 1 ..." kills 1234.
				String[] parts = result.split("\\s+");
				// parts are user, pid, ...
				if (parts != null && parts.length > 2) {
					int pid = Integer.parseInt(parts[1]);
					_log.info("old uiautomator process is " + pid);
					if (pid > 0) {
						deviceShell.run("shell", "kill", parts[1]);
						// Short pause so the killed process can release its ports before a new
						// launch.
						Waiter.sleep(300);
					}
				}
			}
		} catch (Exception e) {
			_log.warn("cannot kill old uiautomator process", e);
		}
	}

	/**
	 * Opens a forward for the given device port and connects to it with no timeout; if opening the
	 * forward fails, the command socket field is closed before the error propagates.
	 */
	private Socket connectPort(int screenPort, final String portId) {
		Socket automatorScreenBaseSocket = null;
		InetSocketAddress automatorScreenAddress = null;
		try {
			automatorScreenAddress = portForwarder.openForward(-1, screenPort, portId);
		} catch (InternalException e) {
			IOUtils.closeQuietly(socket);
			throw e;
		}

		_log.debug("create port forward to automator: " + automatorScreenAddress);

		automatorScreenBaseSocket = portForwarder.connect(automatorScreenAddress, 0 /* no timeout */);
		return automatorScreenBaseSocket;
	}

	/**
	 * Connects using basePort and the screen forward name.
	 */
	public Socket getScreenSocket() {
		return connectPort(this.basePort, this.screenPortName);
	}

	/**
	 * Always true the first time a serial is seen in this JVM; afterwards the jar is pushed again
	 * only if the installed version is missing or differs from the local one, ignoring case.
	 */
	private boolean needsPush() {
		if (!pushedApps.contains(app.getSerialNumber())) {
			return true;
		}
		String localVersion = AndroidDeviceUtils.getAutomatorVersion();
		String devicePackageVersion = AndroidDeviceUtils.getInstalledAutomatorVersion(deviceShell);
		if (devicePackageVersion == null || !devicePackageVersion.equalsIgnoreCase(localVersion)) {
			return true;
		}
		return false;
	}

	@Override
	public void setScreenRate(ScreenRunMode screenFrequencyType) {
		if (screenCollector != null) {
			screenCollector.setScreenMode(screenFrequencyType);
		}
	}

	public String getCurrentApp() {
		return screenCollector.getCurrentApp();
	}

	public String getCurrentActivity() {
		return screenCollector.getCurrentActivity();
	}

	/**
	 * Prefix match in both directions of case, e.g. restricted "com.app.LoginActivity" and current
	 * "com.app.login" gives true; a null restricted activity gives false.
	 */
	public boolean isRestrictedActivity(String currentActivity) {
		String restrictedActivity = screenCollector.getRestrictActivity();
		if (restrictedActivity != null && restrictedActivity.toLowerCase().startsWith(currentActivity.toLowerCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Order matters: the exit command must go out while the socket is still open, and the socket
	 * is closed before its forwards are removed.
	 */
	public void close() {
		stopScreenCollection();

		try {
			// Sent without waiting for a reply, and any failure is ignored so teardown always
			// continues.
			sendCommand(false/* isMethod */, "exit", false/* returnValue */, new String[] {} /* params */);
			_log.info("exit Automator");
		} catch (Exception e) {
		}

		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			_log.warn("Failed to close uiautimator socket", e);
		}

		try {
			portForwarder.removeForward(commandPortName);
			portForwarder.removeForward(screenPortName);
		} catch (Exception e) {
			_log.warn("cannot close uiautomator forwarding", e);
		}
	}

	/**
	 * Screen depth falls back to 0 when the settings cannot supply one.
	 */
	public void createScreenCollector(Socket socket) throws IOException {
		int screenDepth = 0;
		try {
			screenDepth = screenSettings.getDepth();
		} catch (Exception e) {

		}

		this.screenCollector = new ScreenSession(socket, screenDepth, app, reporter, collectorConfig);
	}

	public void stopScreenCollection() {
		_log.info("Stop Screen Collection");
		if (screenCollector != null) {
			screenCollector.stop();
		}
	}

	/**
	 * Two strategies chosen by the click.useUiAutomatorClick property: a typed method call, or
	 * performClick with three extra values from click.value.
	 */
	public boolean click(int x, int y) {
		_log.info("Automator click at x: " + x + ", y: " + y);
		init();
		String response = null;
		String useUiAutomatorClick = properties.get("click.useUiAutomatorClick");

		if (useUiAutomatorClick != null && useUiAutomatorClick.equalsIgnoreCase("true")) {
			// The "i:" prefix marks each argument as an integer for method-style commands.
			response = invokeCommand(true, "click", "i:" + String.valueOf(x), "i:" + String.valueOf(y));
		} else {
			String value = properties.get("click.value");
			// Defaults used when click.value is absent or has fewer than three comma-separated
			// entries; extra entries beyond three are ignored.
			String[] values = { "1", "1", "0.5" };
			if (value != null) {
				String[] values_ = value.split(",");
				if (values_ != null && values_.length >= 3) {
					values = values_;
				} else {
					_log.warn("cannot get click values, will use the default values.");
				}
			}

			response = invokeCommand(false, "performClick", String.valueOf(x), String.valueOf(y), values[0], values[1],
					values[2]);

		}

		// Any reply other than "true", including null from a failed send, falls back to a 500 ms
		// long press; the method reports true on both paths.
		if (!"true".equalsIgnoreCase(response)) {
			_log.error("Failed to perform click");
			longClick(x, y, 500);
			return true;
		}

		return true;
	}

	public boolean doubleClick(int x, int y, long duration) {
		_log.info("Automator double click at x: " + x + ", y: " + y);
		init();
		String response = invokeCommand(false, "doubleClick", String.valueOf(x), String.valueOf(y),
				String.valueOf(duration));
		// This command signals success with "OK", not "true".
		if (!"OK".equalsIgnoreCase(response)) {
			_log.error("Failed to perform click");
			return false;
		}
		return true;
	}

	public boolean longClick(int x, int y, long duration) {
		init();
		return "true".equals(invokeCommand(false, "longClick", String.valueOf(x), String.valueOf(y),
				String.valueOf(duration)));
	}

	public boolean touchDown(int x, int y) {
		return this.touchDownSync(x, y, true);
	}

	/**
	 * With expectResponse false no reply is read, so the method reports true once the command is
	 * written.
	 */
	public boolean touchDownSync(int x, int y, boolean expectResponse) {
		init();
		String response = sendCommand(false, "touchDown", expectResponse, String.valueOf(x), String.valueOf(y));
		return !expectResponse || "true".equals(response);
	}

	public boolean touchUp(int x, int y) {
		return this.touchUpSync(x, y, true);
	}

	public boolean touchUpSync(int x, int y, boolean expectResponse) {
		init();
		String response = sendCommand(false, "touchUp", expectResponse, String.valueOf(x), String.valueOf(y));
		return !expectResponse || "true".equals(response);
	}

	public boolean touchMove(int x, int y) {
		return this.touchMoveSync(x, y, true);
	}

	public boolean touchMoveSync(int x, int y, boolean expectResponse) {
		init();
		String response = sendCommand(false, "touchMove", expectResponse, String.valueOf(x), String.valueOf(y));
		return !expectResponse || "true".equals(response);
	}

	public String getForegroundPackage() {
		init();
		return invokeCommand(false, "foregroundPackage");
	}

	/**
	 * Method-style call, so every coordinate and the duration carry the "i:" integer prefix.
	 */
	public boolean swipe(int x1, int y1, int x2, int y2, long duration) {
		init();
		return "true".equals(invokeCommand(true, "swipe", "i:" + String.valueOf(x1), "i:" + String.valueOf(y1),
				"i:" + String.valueOf(x2), "i:" + String.valueOf(y2), "i:" + String.valueOf(duration)));
	}

	/**
	 * The per-point duration is half of touchDownDelay, with 5 ms as the floor when that is zero
	 * or negative; the same value becomes the whole duration in the fast path.
	 */
	public boolean swipeSmooth(long duration, int x1, int y1, int x2, int y2,
			long touchDownDelay, boolean withTouchUp, Dimension screenDimensions) {
		_log.debug("Automator swipe from x: " + x1 + ", y: " + y1);

		long pointDuration = touchDownDelay / 2;
		if (pointDuration <= 0) {
			pointDuration = 5;
		}

		if (fastSwipe) {
			return swipe(x1, y1, x2, y2, pointDuration);
		}

		init();
		// Prevents a zero or negative hold time from producing no touch-down points at all.
		if (duration <= 0) {
			duration = 5;
		}
		String jsonPoints = buildSwipePath(x1, y1, x2, y2, duration, pointDuration, withTouchUp, screenDimensions);
		return "true".equals(invokeCommand(false, "swipe2", jsonPoints));
	}

	/**
	 * Builds a JSON array of points: the start point repeated for the hold time, then a
	 * straight-line path, then the end point repeated to pad the tail.
	 */
	private String buildSwipePath(int x1, int y1, int x2, int y2, long duration,
			final long pointDurationMs, boolean withTouchUp, Dimension screenDimensions) {

		Point startPoint = new Point(x1, y1);
		// One repeat of the start point per 10 ms of hold; e.g. duration 50 gives 5 repeats.
		int touchDownPoints = (int) (duration / 10); // every 10ms push the
		// same point
		int totalPoints = Math.max((int) (pointDurationMs / 100), 1);
		double dx = (double) (x2 - x1) / totalPoints;
		double dy = (double) (y2 - y1) / totalPoints;
		double xPos = x1;
		double yPos = y1;
		int pIndex = 0;

		// Six extra slots: the last four are always filled with the end point and the rest extend
		// the path.
		Point[] points = new Point[touchDownPoints + totalPoints + 6];
		for (int i = 0; i < touchDownPoints; i++) {
			points[pIndex++] = startPoint;
		}
		// Path slots end four before the end of the array; with 5 hold points and 2 steps the
		// array holds 13 entries and the path fills indices 5 to 8.
		int sumPoints = points.length - 4;
		double lowerX = Math.min(x1, x2);
		double lowerY = Math.min(y1, y2);
		double upperX = Math.max(x1, x2);
		double upperY = Math.max(y1, y2);
		// Example from (100,y) to (300,y) with 2 steps: dx is 100, so the path writes x = 100,
		// 200, 300, 300, and the tail adds four more 300s.
		while (pIndex < sumPoints) {
			points[pIndex++] = new Point((int) xPos, (int) yPos);
			// The position is only advanced when another path slot follows, and clamping to the
			// segment's box stops overshoot past the end point.
			if (pIndex < sumPoints) {
				xPos = clamp(xPos + dx, lowerX, upperX);
				yPos = clamp(yPos + dy, lowerY, upperY);
			}
		}
		while (pIndex < points.length) {
			points[pIndex++] = new Point(x2, y2);
		}

		// Keep the points within the screen bounds.
		for (Point p : points) {
			// Upper bound is the width or height itself, so a coordinate equal to the screen size
			// is kept.
			p.x = clamp(p.x, 0, screenDimensions.width);
			p.y = clamp(p.y, 0, screenDimensions.height);
		}

		return new Gson().toJson(points);
	}

	/**
	 * Generic over Comparable so one helper serves the boxed doubles of the path walk and the
	 * boxed ints of the screen clamp.
	 */
	private <T extends Comparable<T>> T clamp(T value, T lowerLimit, T upperLimit) {
		if (value.compareTo(lowerLimit) < 0) {
			return lowerLimit;
		} else if (value.compareTo(upperLimit) > 0) {
			return upperLimit;
		} else {
			return value;
		}
	}

	/**
	 * Shorthand for sendCommand that always waits for and returns the reply.
	 */
	public String invokeCommand(boolean isMethod, String command, String... args) {
		String result = sendCommand(isMethod, command, true, args);
		return result;
	}

	/**
	 * Request line: {"response":"true|false","command":...,"params":[...]}; method calls send
	 * command "method" with "method:<name>" as the first param.
	 */
	public String sendCommand(boolean isMethod, String command, boolean returnValue,
			String... args) {
		long startTime = System.currentTimeMillis();
		final JSONObject jsonObj = new JSONObject();
		final JSONArray params = new JSONArray();
		int i = 0;
		jsonObj.put("response", String.valueOf(returnValue));
		if (isMethod) {
			jsonObj.put("command", "method");
			params.put(i++, ("method:" + command));
		} else {
			jsonObj.put("command", command);
		}
		if (args != null) {
			for (int j = 0; j < args.length; j++) {
				// A leading "shell" argument is dropped, so runAdbCommand("shell","ls") sends only
				// "ls".
				if (j == 0 && "shell".equals(args[j])) {
					continue;
				}
				params.put(i++, args[j]);
			}
		}
		jsonObj.put("params", params);

		// Checked before taking the lock, so a closed socket throws instead of returning null like
		// the other failures.
		if (socket == null || socket.isClosed()) {
			throw new RuntimeException("The ui automation socket is closed.");
		}

		commandLock.lock();
		try {
			final String output = jsonObj.toString();
			socketWriter.write(output + "\n");
			socketWriter.flush();
			// Nothing is read for fire-and-forget commands, so the caller gets null.
			if (!returnValue) {
				return null;
			}

			String line = socketReader.readLine();
			if (line == null) {
				_log.error("UIAutomator reader failed");
				return null;
			}
			// Reply line must hold "result" and "status"; a false status, end of stream or any
			// parse or I/O error all yield null, with only the last logged at debug level.
			JSONObject result = new JSONObject(line);
			String returnValue_ = result.getString("result");
			boolean status = result.getBoolean("status");
			if (!status) {
				_log.error("Operation failed: " + returnValue_);
				return null;
			}

			return returnValue_;
		} catch (Exception e) {
			_log.debug("UIAutomator reader failed ", e);
			return null;
		} finally {
			commandLock.unlock();
		}
	}

	/**
	 * Click takes priority over send-text when both flags are set; the reply is four
	 * comma-separated integers.
	 */
	public Rectangle identifyElement(String type, String elementValue, int timeout, boolean isClick,
			boolean isSendText, String text) {
		String command = "identify";
		String textToDevice = null;
		if (isClick) {
			command = "identify_click";
		} else if (isSendText) {
			command = "identify_sendtext";
			// The text is sent encoded by EncryptUtils.toHex3; when no text is sent the param
			// becomes the string "null".
			textToDevice = EncryptUtils.toHex3(text);
		}

		String points = invokeCommand(
				false,
				command,
				type,
				elementValue,
				Integer.toString(timeout),
				String.valueOf(textToDevice)
		);
		if (points == null) {
			throw new RuntimeException("Failed to identify element: " + elementValue);
		}
		// Device-side errors arrive as normal results and are turned into exceptions here.
		if (points.startsWith("error:") || points.contains("object not exists")) {
			throw new RuntimeException(points);
		}

		// Example: "10,20,100,40" becomes a Rectangle at x 10, y 20 with width 100 and height 40.
		String[] split = points.split("\\,");
		return new Rectangle(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]));
	}

	/**
	 * Requires the screen collector; on timeout only running is set to false and no image is
	 * attached.
	 */
	public ScreenImageResult getScreenImage(long timeoutInMiliSeconds) {
		ScreenImageResult response = new ScreenImageResult();

		if (!screenCollector.awaitReady(timeoutInMiliSeconds)) {
			response.running = false;
			return response;
		}
		BufferedImage nextImage;

		try {
			nextImage = screenCollector.getNextImage();
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting the interruption into a stop-by-user
			// error.
			Thread.currentThread().interrupt();
			throw new InternalException(e, "Sleep was interrupted", InternalException.STOP_BY_USER);
		}

		response.failed = false;
		response.image = nextImage;

		return response;
	}

	/**
	 * Non-ASCII input is rejected before anything is sent to the device.
	 */
	public boolean injectText(String text) {
		// Only ASCII text is supported
		if (!isAscii(text)) {
			_log.warn("Sending non-ASCII letters to android device is not supported");
			return false;
		}

		return "true".equals(invokeCommand(false, "injectText", text));
	}

	public static boolean isAscii(String input) {
		return CharMatcher.ascii().matchesAllOf(input);
	}

	/**
	 * Keys that are not simple text, or any key when disable.fast.keyboard is "true", go through
	 * pressKeyCode and honour expectResponse; the fast path always waits for a reply and passes
	 * amount.
	 */
	public boolean pressKey(final AutomatorKey key, final boolean expectResponse, final int amount) {
		final long startTime = System.currentTimeMillis();
		String disableFastKeyboard = ImageStudioConfiguration.getInstance2()
				.getProperty("disable.fast.keyboard");
		disableFastKeyboard = Funcs.defaultIfNull(disableFastKeyboard, "false");
		final boolean disableFastKeyboard_ = disableFastKeyboard.equals("true");
		try {
			if (!key.simpleText || disableFastKeyboard_) {
				return "true".equals(sendCommand(
						false,
						"pressKeyCode",
						expectResponse,
						"" + key.keyCode,
						"" + key.metaState));
			} else {
				return "true".equals(
						invokeCommand(false,
								"pressKeyNew",
								Integer.toString(key.keyCode),
								Integer.toString(key.metaState),
								Integer.toString(amount))
				);
			}
		} finally {
			_log.debug("Operation time: " + (System.currentTimeMillis() - startTime));
		}
	}

	/**
	 * Retries about every 200 ms until more than delay ms have passed; with 1000 that allows
	 * roughly six attempts before giving up with false.
	 */
	private boolean pressKeyWithRetry(final KeyCode key, final long delay) {
		long startTime = System.currentTimeMillis();
		_log.debug("Key = " + key);
		while (!pressKeyOnce(key)) {
			_log.error("fail to send key, will retry soon");
			if (System.currentTimeMillis() - startTime > delay) {
				_log.error("send key timeout");
				return false;
			}
			Waiter.sleep(200);
		}
		return true;
	}

	public boolean unlock() {
		try {
			return "true".equals(invokeCommand(false, "unlock"));
		} catch (Exception e) {
			_log.error("Failed to unlock device");
			return false;
		}
	}

	/**
	 * Maps each supported key to a method-style command; an unsupported key throws inside the try
	 * and is reported as false like any send error.
	 */
	private boolean pressKeyOnce(KeyCode key) {
		try {
			final boolean invoke;
			switch (key) {
				case BACK:
					return "true".equals(invokeCommand(true, "pressBack"));
				case WAKE:
					return "true".equals(invokeCommand(true, "wakeUp"));
				case ENTER:
					return "true".equals(invokeCommand(true, "pressEnter"));
				case MENU:
					return "true".equals(invokeCommand(true, "pressMenu"));
				case HOME:
					return "true".equals(invokeCommand(true, "pressHome"));
				case DEL:
					return "true".equals(invokeCommand(true, "pressDelete"));
				case DOWN:
					return "true".equals(invokeCommand(true, "pressDPadDown"));
				case LEFT:
					return "true".equals(invokeCommand(true, "pressDPadLeft"));
				case UP:
					return "true".equals(invokeCommand(true, "pressDPadUp"));
				case RIGHT:
					return "true".equals(invokeCommand(true, "pressDPadRight"));
				case RECENT_APPS:
					return "true".equals(invokeCommand(true, "pressRecentApps"));
				case NOTIFICATION:
					return "true".equals(invokeCommand(true, "openNotification"));
				case SETTINGS:
					return "true".equals(invokeCommand(true, "openQuickSettings"));
				case SEARCH:
					invoke = "true".equals(invokeCommand(true, "pressSearch"));
					break;
				default:
					throw new RuntimeException("Unsupported key: " + key);
			}
			return invoke;
		} catch (Exception e) {
			_log.warn("Problem sending key", e);
			return false;
		}

	}


	/**
	 * Errors are swallowed, so callers get no signal if the device did not settle.
	 */
	public void waitForIdle() {

		try {
			invokeCommand(true, "waitForIdle");
		} catch (Exception ignore) {
			// ignore.
		}

	}

	public void performGesture(boolean pinch, boolean horizontal, int x, int y, int length) {
		if (horizontal) {
			performHorizontalGesture(pinch, x, y, length);
		} else {
			performVerticalGesture(pinch, x, y, length);
		}
	}

	/**
	 * Outer points lie radius pixels above and below the center.
	 */
	private void performVerticalGesture(boolean pinch, int centerX, int centerY, int radius) {
		Point upPoint = new Point(centerX, centerY - radius);
		Point centerPoint = new Point(centerX, centerY);
		Point downPoint = new Point(centerX, centerY + radius);
		performTwoPointers(pinch, upPoint, centerPoint, downPoint);
	}

	private void performHorizontalGesture(boolean pinch, int centerX, int centerY, int radius) {
		Point leftPoint = new Point(centerX - radius, centerY);
		Point centerPoint = new Point(centerX, centerY);
		Point rightPoint = new Point(centerX + radius, centerY);
		performTwoPointers(pinch, leftPoint, centerPoint, rightPoint);
	}

	/**
	 * For a pinch the two outer points are sent first and the center twice after them; otherwise
	 * the center is sent twice first and the outer points last. The trailing "10" is passed as the
	 * final gesture argument. No reply is awaited.
	 */
	private void performTwoPointers(boolean pinch, Point left, Point center, Point right) {
		String swipePointDuration = "10";

		if (pinch) {
			sendCommand(false, "performTwoPointerGesture", false,
					String.valueOf(left.x), String.valueOf(left.y),
					String.valueOf(right.x), String.valueOf(right.y),
					String.valueOf(center.x), String.valueOf(center.y),
					String.valueOf(center.x), String.valueOf(center.y),
					swipePointDuration);
		} else {
			sendCommand(false, "performTwoPointerGesture", false,
					String.valueOf(center.x), String.valueOf(center.y),
					String.valueOf(center.x), String.valueOf(center.y),
					String.valueOf(left.x), String.valueOf(left.y),
					String.valueOf(right.x), String.valueOf(right.y),
					swipePointDuration);
		}
	}

	/**
	 * The parameters become the command params, with a leading "shell" removed by sendCommand.
	 */
	public String runAdbCommand(String... params) {
		return invokeCommand(false, "runADBCommand", params);
	}

	/**
	 * Walks the text one character at a time, matching brace tokens case-insensitively against
	 * lowerText; each match advances i by the token length minus one because the loop adds the
	 * last step, e.g. "{enter}" adds 6.
	 */
	public void sendKeys(String text, int socketSoTimeout, boolean expectResponse) {
		String lowerText = text.toLowerCase();
		for (int i = 0; i < text.length(); i++) {
			if (lowerText.startsWith("{esc}", i)) {
				i += 4;
				pressKeyWithRetry(KeyCode.BACK, 1000);
				continue;
			}
			if (lowerText.startsWith("{wake}", i)) {
				i += 5;
				// Sent once with no retry, unlike the other named keys.
				pressKeyOnce(KeyCode.WAKE);
				continue;
			}

			if (lowerText.startsWith("{pinchin}", i)) {
				i += 8;
				// Waits up to 10 seconds for a frame to find the screen center; if none arrives
				// the token is skipped.
				ScreenImageResult pair = getScreenImage(10000);
				if (pair.image != null) {
					// Example for a 1080x1920 frame: x 540, y 960, so the points sent are
					// (540,480) and (540,1440), followed by (540,960) twice.
					final int y = pair.image.getHeight() / 2;
					final int x = pair.image.getWidth() / 2;
					try {
						sendCommand(false, "performTwoPointerGesture", false,
								String.valueOf(x), String.valueOf(y / 2),
								String.valueOf(x), String.valueOf(y + y / 2),
								String.valueOf(x), String.valueOf(y),
								String.valueOf(x), String.valueOf(y),
								"20");

					} catch (Exception e) {
						_log.warn("problem executing performTwoPointerGesture",
								e);
					}
				}
				continue;
			}

			if (lowerText.startsWith("{enter}", i)) {
				i += 6;
				pressKeyWithRetry(KeyCode.ENTER, 1000);
				continue;
			}
			if (lowerText.startsWith("{f2}", i)) {
				i += 3;
				pressKeyWithRetry(KeyCode.MENU, 1000);
				continue;
			}
			if (lowerText.startsWith("{menu}", i)) {
				i += 5;
				pressKeyWithRetry(KeyCode.MENU, 1000);
				continue;
			}

			// Only taken when the whole text ends in a brace; the part after the prefix is split
			// on commas into a command name and its params, and the method then returns.
			if (lowerText.startsWith("{script:", i) && lowerText.endsWith("}")) {
				String script = text.substring("{script:".length(),
						text.length() - 1);
				String[] split = script.split(",");
				String[] params = new String[split.length - 1];
				System.arraycopy(split, 1, params, 0, params.length);
				String result;
				try {
					result = invokeCommand(false, split[0], params);
					_log.info("result: " + result);
				} catch (Exception e) {
					_log.error("Unable to execute: " + text, e);
				}
				return;
			}

			if (lowerText.startsWith("{recent_apps}", i)) {
				i += 12;
				pressKeyWithRetry(KeyCode.RECENT_APPS, 1000);
				continue;
			}

			// Waits for idle before and after Home; a failed press adds a 500 ms pause.
			if (lowerText.startsWith("{home}", i)) {
				i += 5;
				waitForIdle();
				boolean result = pressKeyWithRetry(KeyCode.HOME, 1000);
				if (!result) {
					_log.error("");
					Waiter.sleep(500);
				}
				waitForIdle();
				continue;
			}

            if (lowerText.startsWith("{left}", i)) {
				i += 5;
				pressKeyWithRetry(KeyCode.LEFT, 1000);
				continue;
			}

            if (lowerText.startsWith("{search}", i)) {
				i += 7;
				pressKeyWithRetry(KeyCode.SEARCH, 1000);
				continue;
			}

			if (lowerText.startsWith("{right}", i)) {
				i += 6;
				pressKeyWithRetry(KeyCode.RIGHT, 1000);
				continue;
			}
			if (lowerText.startsWith("{up}", i)) {
				i += 3;
				pressKeyWithRetry(KeyCode.UP, 1000);
				continue;
			}
			if (lowerText.startsWith("{down}", i)) {
				i += 5;
				pressKeyWithRetry(KeyCode.DOWN, 1000);
				continue;
			}
			if (lowerText.startsWith("{bksp}", i)) {
				i += 5;
				pressKeyWithRetry(KeyCode.DEL, 1000);
				continue;
			}
			if (lowerText.startsWith("{volume_up}", i)) {
				i += 10;
				try {
					AutomatorKey key = KeyMapper.getKey("{volume_up}");
					pressKey(key, expectResponse, 1 /* amount */);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
				continue;
			}
			if (lowerText.startsWith("{volume_down}", i)) {
				i += 12;
				try {
					AutomatorKey key = KeyMapper.getKey("{volume_down}");
					pressKey(key, expectResponse, 1 /* amount */);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
				continue;
			}
			// A run such as "\b\b\b" is counted and sent as one key press with amount 3, then i
			// skips to the last backspace of the run.
			if (lowerText.startsWith("\b", i)) {
				try {
					// We need to handle multiple BKPSP chars like \b\b\b
					// together
					int repeats = countRepeatedChars(text, i);
					i += repeats - 1;

					AutomatorKey key = KeyMapper.getKey("\b");
					pressKey(key, expectResponse, repeats);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
				continue;
			}

			if (lowerText.startsWith("{paste}", i)) {
				i += 7;
				try {
					AutomatorKey key = KeyMapper.getKey("{paste}");
					pressKey(key, expectResponse, 1 /* amount */);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
				// Returns instead of continuing, so characters after this token are not sent.
				return;
			}
			if (lowerText.startsWith("{switch}", i)) {
				i += 8;
				try {
					AutomatorKey key = KeyMapper.getKey("{switch}");
					pressKey(key, expectResponse, 1 /* amount */);
				} catch (Exception e) {
					_log.error("Failed to send " + text, e);
				}
				return;
			}

			if (lowerText.startsWith("{notification}", i)) {
				i += 13;
				pressKeyWithRetry(KeyCode.NOTIFICATION, 1000);
				continue;
			}
			if (lowerText.startsWith("{settings}", i)) {
				i += 9;
				pressKeyWithRetry(KeyCode.SETTINGS, 1000);
				continue;
			}
			// Any other character is sent alone through KeyMapper; mapping or send errors are
			// logged and the loop moves on.
			try {
				final String keyName = text.substring(i, i+(1));
				AutomatorKey key = KeyMapper.getKey(keyName);
				boolean result = pressKey(key, expectResponse, 1 /* amount */);
				_log.debug("KEY return " + result);
			} catch (Exception e) {
				_log.error("Failed to send " + text, e);
			}
		}
	}

	/**
	 * Counts consecutive identical characters from i, including i itself; "\b\b\bx" from 0 gives
	 * 3.
	 */
	private int countRepeatedChars(String text, int i) {
		int amount = 1;
		int k = i;
		while (k < text.length() - 1 && text.charAt(k) == text.charAt(k + 1)) {
			k++;
			amount++;
		}
		return amount;
	}

	public void setAppBlock(BlockInstractions instBlockToServer) {
		Gson gson = new Gson();
		// A null block is sent as an empty string param; otherwise the block is serialised with
		// Gson.
		if (instBlockToServer == null) {
			invokeCommand(false, "appBlock", "");
		} else {
			String instBlockToDevice = gson.toJson(instBlockToServer);
			_log.debug("instBlockToDevice = " + instBlockToDevice);
			invokeCommand(false, "appBlock", instBlockToDevice);
		}
	}

	public void startBatteryMonitor() {
		invokeCommand(false, "startBatteryMonitor");
	}

	public void stopBatteryMonitor() {
		invokeCommand(false, "stopBatteryMonitor");
	}

	/**
	 * Requires the screen collector; an IOException from it is logged and dropped.
	 */
	public void setScreenshotStatus(boolean isEnabled) {
		try {
			getScreenCollector().setScreenshotEnabled(isEnabled);
		} catch (IOException e) {
			_log.warn("Failed to change uiautomator screenshot status");
		}
	}

	public String getDeviceTime() {
		try {
			return invokeCommand(false, "getDeviceTime");
		} catch (Exception e) {
			_log.error("Failed to get device time", e);
			return null;
		}
	}

	public void setQuality(int quality) {
		invokeCommand(false, "screenQuality", String.valueOf(quality));
	}

	public void setWindowSize(int windowSize) {
		invokeCommand(false, "windowSize", String.valueOf(windowSize));
	}

	public void setScreenDeltaDelay(int screenDeltaDelay) {
		invokeCommand(false, "screenDeltaDelay", String.valueOf(screenDeltaDelay));
	}

	/**
	 * Only read by swipeSmooth.
	 */
	public void setSwipeFast(boolean fastSwipe) {
		this.fastSwipe = fastSwipe;
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Casts to an inferred unchecked type so checked exceptions escape without a throws
		// clause; the returned type lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}

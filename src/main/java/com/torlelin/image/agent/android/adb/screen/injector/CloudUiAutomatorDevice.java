/*
 * Implements the automator interface for a device reached through a remote agent, forwarding
 * almost every action as a call on an agent service client keyed by the device serial number.
 * Screen frames and the current app package and activity come instead from a
 * UiAutomatorStreamClient built for the same agent. Its listeners start only after init has
 * created the automator on the agent and started the wake monitor. close stops the wake monitor,
 * closes the agent's automator and then stops the stream client. A few operations are refused with
 * an InternalException, and some touch and orientation calls turn agent errors into a false result
 * while the others let them propagate.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.Orientation;
import com.torlelin.device.ProgressReporter;
import com.torlelin.device.RemoteDevice;
import com.torlelin.device.android.Automator;
import com.torlelin.device.android.AutomatorBase;
import com.torlelin.device.android.ElementInfo;
import com.torlelin.device.android.ScreenFrame;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;

import java.awt.Dimension;

import org.apache.log4j.Logger;

public class CloudUiAutomatorDevice extends AutomatorBase implements Automator {

	private static Logger _log = Logger.getLogger(CloudUiAutomatorDevice.class);

	private final String agentHost;
	private final int agentPort;
	private final boolean agentSecured;
	private final AndroidDevicesService agentService;
	private final UiAutomatorStreamClient uiAutomatorClient;
	private final ProgressReporter progressReporter;

	/**
	 * The agent address must hold host and port separated by a colon; the part before the first
	 * colon is the host and the second field is parsed as the port, so a value without a colon or
	 * with a non-numeric port throws here.
	 */
	CloudUiAutomatorDevice(RemoteDevice androidDevice, ProgressReporter stage) {
		this.device = androidDevice;
		String agentAddr = androidDevice.getAgentAddress();

		this.agentHost = agentAddr.split(":")[0];
		this.agentPort = Integer.parseInt(agentAddr.split(":")[1]);
		this.agentSecured = androidDevice.isAgentSecured();
		this.progressReporter = stage;
		// The 60000 argument is passed to the service factory together with host, port and the
		// secured flag; every command below goes through this client.
		this.agentService = AgentManagementClientFactory.createAndroidService(agentHost, agentPort, 60000, agentSecured);
		this.uiAutomatorClient = new UiAutomatorStreamClient(agentHost, agentPort, agentSecured,
				androidDevice.getDeviceSerial(), agentService);
	}

	/**
	 * Reports two progress steps, creating the automator on the agent and starting the wake
	 * monitor; if either fails the failed step is reported, close runs, and the cause is rethrown
	 * wrapped in an InternalException.
	 */
	@Override
	public void init(Boolean useScreenReader) {
		String progressPhase = null;
		try {
			progressPhase = "1. Create uiautomator on agent";
			progressReporter.startStep(progressPhase);
			agentService.uiautomatorInit(device.getSerialNumber());
			progressReporter.endStep(progressPhase, "Success");

			progressPhase = "2, Init uiautomator wake monitor";
			progressReporter.startStep(progressPhase);
			startWakeMonitor();
			progressReporter.endStep(progressPhase, "Success");

		} catch (Exception e) {
			progressReporter.failStep(progressPhase, "Failure", e);
			String errMessage = "Failed to init remote automator";
			close();
			throw new InternalException(e, errMessage, InternalException.DEVICE_INTERACTION);
		}
		// Reached only after both steps succeed; a true useScreenReader also opens the screen
		// frame stream, and a null argument throws on unboxing.
		uiAutomatorClient.initListeners(useScreenReader.booleanValue(), progressReporter);
	}

	@Override
	public void close() {
		// The wake monitor is stopped outside the try, so its failure ends close before the agent
		// is contacted; failures of the agent calls are only logged.
		stopWakeMonitor();
		try {
			agentService.uiautomatorClose(device.getSerialNumber());
			uiAutomatorClient.stop();
		} catch (Exception e) {
			_log.error("Failed to close remote automator", e);
		}
	}

	@Override
	public void swipe(int dx, int x, int dy, int y, int duration, long wait, boolean swipes, Dimension dim) {
		// Swipe failures are logged and swallowed, unlike most forwarding methods here, which let
		// agent exceptions reach the caller.
		try {
			agentService.uiautomatorSwipe(device.getSerialNumber(), dx, x, dy, y, duration, wait, swipes, dim);
		} catch (Exception e) {
			_log.error("Failed to execute swipe ", e);
		}

	}

	@Override
	public void sendText(String txt, int x, boolean isComp) {
		agentService.uiautomatorSendText(device.getSerialNumber(), txt, x, isComp);
	}

	@Override
	public void injectText(String txt) {
		agentService.uiautomatorInjectText(device.getSerialNumber(), txt);
	}

	@Override
	public String getForegroundPackage() {
		return agentService.uiautomatorGetForegroundPackage(device.getSerialNumber());
	}

	/**
	 * This overload turns any agent failure into false, while the two-argument touchDown below
	 * lets the exception propagate.
	 */
	@Override
	public boolean touchDown(int x, int y, boolean combineSameKey) {
		try {
			agentService.uiautomatorTouchDown(device.getSerialNumber(), x, y);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Key presses are refused for this device type with an operation failure.
	 */
	@Override
	public void pressKey(int key) {
		throw new InternalException(null, "Command not supported",
				InternalException.OPERATION_FAILURE);

	}

	@Override
	public void setQuality(int x) {
		agentService.uiautomatorSetQuality(device.getSerialNumber(), x);
	}

	@Override
	public void setRefresh(int x) {
		agentService.uiautomatorSetRefresh(device.getSerialNumber(), x);
	}

	@Override
	public boolean touchUp(int x, int y, boolean combineSameKey) {
		try {
			agentService.uiautomatorTouchUp(device.getSerialNumber(), x, y);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void touchMove(int x, int y) {
		agentService.uiautomatorTouchMove(device.getSerialNumber(), x, y);
	}

	@Override
	public String getDeviceTime() {
		return agentService.uiautomatorGetDeviceTime(device.getSerialNumber());
	}

	/**
	 * Joins the arguments with a trailing space after each: {"ls", "-l"} becomes "ls -l ", and
	 * null or empty arguments send an empty command.
	 */
	@Override
	public String runAdbShell(String... args) {
		String command = "";
		int i = 0;
		while (args != null && i < args.length) {
			command += args[i++] + " ";
		}
		return agentService.uiautomatorRunAdbShell(device.getSerialNumber(), command);
	}

	@Override
	public ElementInfo findElement(String uniqueVal, String attributeName, int timeout) {
		throw new InternalException(null, "Command not supported",
				InternalException.OPERATION_FAILURE);
	}

	@Override
	public void pinch(boolean pinchOut, boolean isGesture, int centerX, int centerY, int span) {
		agentService.uiautomatorPinch(device.getSerialNumber(), pinchOut, isGesture, centerX, centerY, span);
	}

	@Override
	public void setFlickSwipe(boolean isGesture) {
		agentService.uiautomatorSetFlickSwipe(device.getSerialNumber(), isGesture);
	}

	@Override
	public void flickSwipe(int dx, int x, int dy, int y, int duration) {
		agentService.uiautomatorFlickSwipe(device.getSerialNumber(), dx, x, dy, y, duration);
	}

	@Override
	public void startBatteryMonitor(boolean isCharging) {
		agentService.uiautomatorStartBatteryMonitor(device.getSerialNumber(), isCharging);
	}

	@Override
	public void stopBatteryMonitor() {
		agentService.uiautomatorStopBatteryMonitor(device.getSerialNumber());
	}

	@Override
	public String dumpWindowHierarchy() {
		return agentService.uiautomatorDumpWindowHierarchy(device.getSerialNumber());
	}

	/**
	 * Only a string equal to the landscape key name requests landscape; any other value, including
	 * null, is sent as portrait. Agent errors yield false.
	 */
	@Override
	public boolean changeOrientation(String orientation) {
		try {
			agentService.uiautomatorChangeOrientation(device.getSerialNumber(),
					Orientation.LANDSCAPE.getKeyName().equals(orientation));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void doubleClick(int x, int y, long interval) {
		agentService.uiautomatorDoubleClick(device.getSerialNumber(), x, y, interval);
	}

	@Override
	public void click(int x, int y) {
		agentService.uiautomatorClick(device.getSerialNumber(), x, y);
	}

	@Override
	public void longClick(int x, int y, int interval) {
		agentService.uiautomatorLongClick(device.getSerialNumber(), x, y, interval);
	}

	/**
	 * Unlike the three-argument overload, agent exceptions propagate from here.
	 */
	@Override
	public void touchDown(int x, int y) {
		agentService.uiautomatorTouchDown(device.getSerialNumber(), x, y);
	}

	@Override
	public void touchUp(int x, int y) {
		agentService.uiautomatorTouchUp(device.getSerialNumber(), x, y);

	}

	/**
	 * Uses the node's "class" property and bounding box, and sends only the first string of txt;
	 * an empty array throws.
	 */
	@Override
	public OperationResult sendText(ViewNode dumpContext, String[] txt) {
		DumpProperty webElemClass = (DumpProperty) dumpContext
				.getProperties().get("class");
		return agentService.uiautomatorSendText(device.getSerialNumber(), webElemClass.getValue(),
				dumpContext.getBounds().x, dumpContext.getBounds().y,
				dumpContext.getBounds().width, dumpContext.getBounds().height, txt[0]);
	}

	/**
	 * Follows the same rules as sendText with a view node, using the class property, the bounds
	 * and txt[0] only.
	 */
	@Override
	public OperationResult swipeText(ViewNode dumpContext, String[] txt) {
		DumpProperty webElemClass = (DumpProperty) dumpContext
				.getProperties().get("class");
		return agentService.uiautomatorSwipeText(device.getSerialNumber(), webElemClass.getValue(),
				dumpContext.getBounds().x, dumpContext.getBounds().y,
				dumpContext.getBounds().width, dumpContext.getBounds().height, txt[0]);
	}

	@Override
	public void setCustomKeyboard(String input) {
		throw new InternalException(null, "Custom Keyboard is not supported for cloud devices",
				InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void unlockDevice() {
		agentService.uiautomatorUnlockDevice(device.getSerialNumber());
	}

	@Override
	public String getCurrentAppPackage() {
		return uiAutomatorClient.getCurrentAppPackage();
	}

	@Override
	public String getCurrentAppActivity() {
		return uiAutomatorClient.getCurrentAppActivity();
	}

	@Override
	public boolean isAppRestricted(String packageName) {
		return agentService.isAppRestricted(device.getSerialNumber(), packageName);
	}

	@Override
	public void setScreenMode(ScreenRunMode mode) {
		agentService.setScreenMode(device.getSerialNumber(), mode);
	}
	
	/**
	 * Starts or stops the stream client's screen listener thread; ScreenCaptureThread calls this
	 * before polling.
	 */
	@Override
	public void setScreenStreaming(boolean val) {
		uiAutomatorClient.setScreenStreaming(val);
	}
	
	/**
	 * The frame's image is null when no frame arrives within the timeout or the stream client has
	 * stopped.
	 */
	@Override
	public ScreenFrame pollFrame(long timeout) {
		ScreenFrame frame = new ScreenFrame();
		frame.img = uiAutomatorClient.pollImage(timeout);
		return frame;
	}
	
	@Override
	public void setBlockInstractions(BlockInstractions blockInstractions) {
		
	}
}

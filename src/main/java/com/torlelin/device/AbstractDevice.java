/*
 * Base behaviour shared by every device type: the connection state, reboot, window and monitor
 * lifecycle, plus default answers for the many Device and DeviceController operations. The
 * lifecycle state lives in an atomic DeviceStatus guarded by statusLock, and every change to it
 * goes through setState, which notifies DeviceManager. A ScreenHandler (currentState) owns the
 * device window that most display and recording calls reach through getDeviceWindow. Web lookups
 * go through findWebView and HybridWebElement. Performance monitors share one MonitorManager
 * sampling thread, which stopMonitorAndExport stops and turns into CSV text. Audio play and record
 * use local audio lines, or a remote agent found through the cloud server session when the device
 * is remote.
 */
package com.torlelin.device;

import com.torlelin.audio.AudioInput;
import com.torlelin.audio.AudioManager;
import com.torlelin.audio.AudioOutput;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.cloudserver.api.AudioLineInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.mirror.Screen;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.device.ios.IosVersionParser;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.InputDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudserver.CloudServerController;
import com.torlelin.image.agent.cloudserver.CloudServerMonitor;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.elements.ElementCollector;
import com.torlelin.image.xpath.ElementQuery;
import com.torlelin.image.monitor.Monitor;
import com.torlelin.image.monitor.MonitorData;
import com.torlelin.image.monitor.MonitorManager;
import com.torlelin.image.monitor.MonitorThread;
import com.torlelin.imagestudio.ComponentRegistry;
import com.torlelin.imagestudio.ComponentType;
import com.torlelin.imagestudio.DeviceSessionRegistry;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.ImageStudioListener;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppLaunchType;
import com.torlelin.imagestudio.apps.AppRepository;
import com.torlelin.imagestudio.apps.AppUsageTracker;
import com.torlelin.imagestudio.audio.lines.AudioLineLookup;
import com.torlelin.imagestudio.logcat.LogBuffer;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import imagestudio.LicenseFeature;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.MonitorRegistry;
import com.torlelin.recorder.Recorder;
import com.torlelin.recorder.data.NativeData;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.utils.Callback;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.FileDownloader;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.Waiter;

import imagestudio.ImageStudioApp;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONObject;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebElement;

/**
 * Unsupported operations throw InternalException. The error code string differs by group:
 * USER_INPUT_ERROR, INTERNAL_ERROR, OPERATION_FAILURE or DEVICE_INTERACTION. Subclasses override
 * whatever their platform supports.
 */
public abstract class AbstractDevice implements Device, com.torlelin.image.ScreenProvider {
	public static Logger _log = LoggerFactory2.getLogger(AbstractDevice.class);
	/**
	 * Only the constructor and setDeviceInfo assign this. Many methods dereference it without a
	 * null check, including getDeviceInfo, getHost, toString and putProperty.
	 */
	protected DeviceInfoImpl deviceInfo = null;
	/**
	 * reboot clears this while it waits for boot and sets it again once boot succeeds. isActive
	 * reports true only while it is set.
	 */
	protected boolean running = false;
	/**
	 * Set for the whole of reboot(timeout) and cleared in its finally block. isBusy and
	 * getStateDescription read it.
	 */
	private AtomicBoolean rebooting = new AtomicBoolean(false);
	/**
	 * Set from outside through setInitializing. In getStateDescription it takes precedence over
	 * both the reboot flag and the stored state.
	 */
	private AtomicBoolean initializing = new AtomicBoolean(false);
	/**
	 * isOnline checks the runtime type of this object (AndroidDevice or IosDevice) to decide how
	 * to ask whether the device is online.
	 */
	protected Object controlObject;
	/**
	 * getLastResult reads this element's location and size, so it must be set before that method
	 * is called on a device whose isScreenOn is false.
	 */
	protected WebElement webElement =null;
	/**
	 * Holds the device location control, if exists
	 */
	protected MockLocationHolder locationControl = null;
	/**
	 * Starts as Unknown. setState is the only writer, and it compares and stores while holding
	 * statusLock.
	 */
	private AtomicReference<DeviceStatus> state = new AtomicReference<>(DeviceStatus.Unknown);
	/**
	 * acquireStateLock locks this and hands it to the caller, who owns the unlock. setState
	 * unlocks it in a finally block.
	 */
	private Lock statusLock = new ReentrantLock();
	/**
	 * Plain value store behind setImageRate and getImageRate. It is independent of
	 * imageRateOverride.
	 */
	private int imageRate = 500;
	/**
	 * -1 means "not read yet". getDisplayRotation fills it from the WEBVIEW_TIMEOUT setting on
	 * first use.
	 */
	private int webviewTimeout = -1;
	/**
	 * -1 means no override, so getDensity falls back to the QUALITY_OTHER setting. resetCounters
	 * puts -1 back when the device closes.
	 */
	private int screenQuality = -1;
	public boolean flagged = false;

	@Override
	public String getSerialNumber() {
		return getDeviceInfo().getSerialNumber();
	}

	@Override
	public boolean captureArea(Rectangle area, ElementQuery match, boolean exact) {
		return true;
	}

	public MockLocationHolder getLocationControl() {
		return locationControl;
	}

	/**
	 * Checks in a fixed order: initializing first, then rebooting, then the stored DeviceStatus. A
	 * reboot started during initialization is therefore still shown as "Initializing Connection
	 * ...".
	 */
	public String getStateDescription() {
		if (initializing.get()) {
			return "Initializing Connection ...";
		}
		if (rebooting.get()) {
			return "Device Rebooting ...";
		}
		switch (getState()) {
		case Unreserved:
			return "Device not Reserved";
		case InUse:
			return "Device not Reserved";
		case Offline:
			return "Device Disconnected";
		case Locked:
			return "Device Locked";
		case Unknown:
			return "Device Disconnected";
		case Error:
			return "Connection Error";
		case Unauthorized:
			return "Device Unauthorized";
		default:
			return "Display Unavailable";
		}
	}

	@Override
	final public boolean reboot(long timeout) {
		// A zero or negative timeout becomes Integer.MAX_VALUE, which waitForBoot receives as an
		// effectively unlimited wait.
		if (timeout <= 0) {
			timeout = Integer.MAX_VALUE;
		}

		try {
			// The flag goes up before the wait so that isBusy and getStateDescription show the
			// reboot the whole time. The finally block clears it on success, on failure and on an
			// exception.
			rebooting.set(true);
			// Visibility is read before running is cleared, so the window is reopened afterwards
			// only if it was showing before the reboot.
			boolean wasVisible = isConnected();
			running = false;
			// On failure the method returns false with running still false, so isActive stays
			// false until a later successful reboot.
			boolean success = waitForBoot(timeout);
			if (!success) {
				return false;
			}
			running = true;
			// A fixed five-second pause after boot, before the window is reopened and the state is
			// set.
			Waiter.sleep(5000);
			if (wasVisible) {
				openDevice();
			}
			// The final state depends on the window. A visible window gives Open, and anything
			// else, including no window, gives Ready.
			setState((getDeviceWindow() != null && getDeviceWindow().isVisible()) ? DeviceStatus.Open : DeviceStatus.Ready);
			return true;
		}
		catch (Exception e) {
			_log.error("Failed to reboot device: " + this, e);
			// The try block throws no checked exceptions, so this rethrow can only pass on
			// unchecked exceptions after they are logged.
			throw e;
		}
		finally {
			rebooting.set(false);
		}
	}

	@Override
	public boolean isBusy() {
		// Only the reboot flag counts; initialization does not make the device busy.
		return rebooting.get();
	}

	public boolean isInitializing() {
		return initializing.get();
	}

	public void setInitializing(boolean initializing) {
		this.initializing.set(initializing);
	}

	/**
	 * Called by reboot(timeout) with a positive timeout. It returns true once the device has come
	 * back, and false makes reboot give up.
	 */
	abstract public boolean waitForBoot(long timeout);

	/**
	 * Created in the constructor and returned by getImageProvider. countElementsInRect uses it to
	 * convert zones into local coordinates.
	 */
	private WebElementMapper webHelper = null;

	/**
	 * The steps run in this order. The info is stored first, then the video recorder is
	 * registered, then audio support is looked up from the serial number, then the helper and the
	 * executor are created.
	 */
	public AbstractDevice(DeviceInfoImpl info) {
		deviceInfo = info;
		registerVideoListener();
		// With null info, audio is reported as unsupported without consulting AudioLineLookup.
		audioSupported = deviceInfo != null && AudioLineLookup.INSTANCE.isDeviceAudioSupported(deviceInfo.getSerialNumber());

		webHelper = new WebElementMapper(this);
		// One single-thread executor per device, so the tasks submitted to it run one at a time in
		// order.
		executor = Executors.newSingleThreadExecutor(new com.torlelin.utils.NamedThreadFactory(
				deviceInfo != null && deviceInfo.getName() != null ? deviceInfo.getName() + "-mt-" : "dv-mtpl-q"));
	}

	/**
	 * Builds a placeholder DeviceInfoImpl from two nulls so that deviceInfo itself is never null
	 * on this path.
	 */
	public AbstractDevice() {
		this(new DeviceInfoImpl(null, null));
	}

	public void registerVideoListener() {
		// The recorder is registered under this device object. stopMonitorAndExport and
		// setDeviceInfo later fetch it with the serial number as the key.
		VideoRecorder videoRec = new VideoRecorder(this);
		ComponentRegistry.getInstance().register(this, ComponentType.VideoCore, videoRec);
	}

	@Override
	public JComponent getDeviceScreen() {
		// Each call goes back through getDeviceState().getScreen(), so the null check and the use
		// both read the current handler's window.
		if (getDeviceWindow() != null) {
			return getDeviceWindow().getDeviceScreen();
		}

		return null;
	}

	@Override
	public Screen getScreenInFullQuality() {
		// The value is saved before being overwritten, and that includes a -1 meaning "no
		// override".
		int quality = screenQuality;
		// Afterwards screenQuality holds its earlier value again, so getDensity() returns what
		// it returned before this call.
		setScreenQuality(100);
		Screen sc = getScreen(true);
		setScreenQuality(quality);
		return sc;
	}

	@Override
	public JavaScriptUtils findElement(Object id, ViewNode dumpContainer, int screenRotation) {
		// Builds a fresh script context for each call from the given id, dump and rotation. No
		// lookup happens here.
		return new WebViewScriptContext(this,dumpContainer,screenRotation,id);
	}

	/**
	 * Extracts the webview id that follows ";__webview=" in the attribute selector.
	 * A trailing ';' is ignored.
	 * Returns null if no id is found.
	 * @param attribute
	 * @return
	 */
	protected static String extractWebviewId(String attribute) {
		// Example: "x;__webview=abc;" contains the marker, trims to itself, loses the trailing ';'
		// to give "x;__webview=abc", and returns "abc". If the marker occurs twice, everything
		// after the first occurrence is returned.
		if (attribute == null) {
			return null;
		}

		if (!attribute.contains(";__webview=")) {
			return null;
		}
		attribute = attribute.trim();
		if (attribute.endsWith(";")) {
			attribute = attribute.substring(0, attribute.length() - 1);
		}
		return attribute.substring(attribute.indexOf(";__webview=") + ";__webview=".length());
	}

	protected void requestDumpIfEnabled() {
		try {
			// The dump is taken only when the global flag is on. It uses zero timeout and zero
			// interval, and any failure is logged rather than passed to the caller.
			if (ImageStudioApp.requestDumpEnabled) {
				captureScreenshot(0, 0);
			}
		}
		catch (Exception e) {
			_log.error("Request dump thrown exception", e);
		}
	}

	@Override
	public ViewNode captureScreenshot(long timeoutInMillis, long intervalInMillis) {
		// Each call goes through DumpProducer for this device, with the given timeout and polling
		// interval.
		return DumpProducer.forDevice(this).getDump(timeoutInMillis, intervalInMillis);
	}

	protected static String resolveAppFile(String appPath) {
		// The stored path is resolved together with the trust.ignore switch.
		return FileUtils.resolveStoredAppPath(appPath, isTrustIgnored());
	}

	public static boolean isTrustIgnored() {
		// The comparison is case-sensitive, so only the exact text "true" enables the switch, and
		// "TRUE" or a missing property leave it off.
		return "true".equals(ImageStudioConfiguration.getInstance2().getProperty3("trust.ignore"));
	}

	/* Getters */

	//get a string array of attributes name in the dump View
	@Override
	public String[] getNodePath(ViewNode currentDump, int attributesDepth) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public abstract InetAddress getIpAddress();

	@Override
	public void clickNode(ViewNode currentDump, int currentRotation, String elementPath, int value) {
		throw new InternalException(null, "This option is not supported on this device", "INTERNAL_ERROR");
	}

	@Override
	public void sendMultiGesture(int numOfCommands, int cmdType, int x, int y, int timeStep, int direction, int touchSensitivity) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public Rectangle getScreenRectangle() {
		// Asks waitForZone with a null element path, which stands for the whole screen here. Both
		// this and getZoneRectangle pass -1 as the second argument.
		return waitForZone(null, -1);
	}

	@Override
	public Rectangle getZoneRectangle(String elementPath) {
		return waitForZone(elementPath, -1);
	}

	@Override
	public String getCurrentBrowserTabId() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	//return array of string with the current tab list
	@Override
	public List<String> getBrowserTabs() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public boolean selectBrowserTab(String tabName) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public abstract boolean updateStatus(Object status, boolean silent);

	@Override
	public String getFullName() {
		// The prefix depends on the device type, with no prefix for any other type. For example,
		// an ANDROID device named "Pixel" gives "adb:Pixel" and an IOS_APP device gives
		// "ios_app:Pixel".
		String name = "";
		if (getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
			name += "adb:";
		}
		else if (getDeviceInfo().getDeviceType() == DeviceType.IOS) {
			name += "ios:";
		}
		else if (getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
			name += "ios_app:";
		}
		else if (getDeviceInfo().getDeviceType() == DeviceType.BB) {
			name += "bb:";
		}
		else if (getDeviceInfo().getDeviceType() == DeviceType.WP8) {
			name += "wp:";
		}
		name += getDeviceInfo().getName();
		return name;
	}

	public String getDeviceName() {
		return getDeviceInfo().getName();
	}

	@Override
	public boolean isAvailable() {
		String host = getHost();
		// Only a host of "usb", in any letter case, counts as available. A null or any other host
		// gives false.
		if (host != null && host.equalsIgnoreCase("usb")) {
			return true;
		}
		return false;
	}

	@Override
	public DeviceStatus getState() {
		return state.get();
	}

	@Override
	public void setState(DeviceStatus status) {
		// A null status is ignored completely: nothing is stored and nobody is notified.
		if (status != null) {
			try {
				// The lock is held across the compare, the store and the notification, so
				// concurrent callers cannot interleave. It is reentrant, so a listener that calls
				// setState again on the same thread will not deadlock.
				acquireStateLock();
				boolean unchanged = status.equals(state.get());
				if (!unchanged) {
					// When a remote device moves to Open, the cloud monitor is told a reservation
					// is in progress for its serial. This happens before the new state is stored.
					if (DeviceStatus.Open == status && getDeviceInfo().isRemote()) {
						CloudServerMonitor.MONITOR.setStatusReservationInProgressForDevice(getDeviceInfo().getSerialNumber());
					}
					_log.debug("Device " + deviceInfo.toString() + " status changed from " + state.get() + " to " + status);
					state.set(status);
				}
				// With alwaysNotifyStatus on, DeviceManager hears about the status even when it
				// did not change. Otherwise it is told only about real changes. Either way the
				// notification runs while the lock is still held.
				if (ImageStudioApp.alwaysNotifyStatus() || !unchanged) {
					DeviceManager.getInstance().deviceStatusChange(this, status);
				}
			}
			finally {
				statusLock.unlock();
			}
		}
	}

	@Override
	public Lock acquireStateLock() {
		statusLock.lock();
		return statusLock;
	}

	@Override
	public abstract String getPlatformName();

	@Override
	public abstract boolean isConfigured();

	@Override
	public abstract boolean isRooted();

	@Override
	public abstract void reboot();

	@Override
	public void setTimeout(long timeout) {
		throw new InternalException(null, "This property is not supported for this device.", "USER_INPUT_ERROR");
	}

	@Override
	public long getTimeout() {
		return 0;
	}

	@Override
	public void sendTouchDown(int x, int y) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void sendTouchMove(int x, int y) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void sendTouchCancel(int x, int y) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	public void sendTouchUp(int x, int y) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void touchUp() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	/**
	 * null means no finger is down. The three synchronized accessors below keep the set, the test
	 * and the read consistent across threads.
	 */
	private Point lastTouchPoint = null;

	@Override
	public synchronized void setTouchPoint(final Point lastPoint) {
		if (lastPoint != null) {
			// A copy is stored, so later changes by the caller to its Point do not move the
			// recorded touch.
			lastTouchPoint = new Point(lastPoint);
		}
		else {
			lastTouchPoint = null;
		}
		_log.debug("Set last touchDown at point: " + lastPoint);
	}

	@Override
	public synchronized Point getTouchPoint() {
		if (isTouchDown()) {
			// A copy is returned, so callers cannot change the stored point.
			return new Point(this.lastTouchPoint);
		}
		return null;
	}

	@Override
	public synchronized boolean isTouchDown() {
		return lastTouchPoint != null;
	}

	public String getHost() {
		return deviceInfo.getHost();
	}

	@Override
	public abstract boolean isReady() throws Exception;

	/**
	 * Starts as a UilessPort handler with no window. openScreen swaps in the factory's handler
	 * type.
	 */
	private ScreenHandler currentState = new UilessPort();

	public ScreenHandler getDeviceState() {
		return currentState;
	}

	@Override
	public abstract Pair<LicenseFeature, String> getLicenseInfo();

	protected boolean openScreen(ScreenFactory factory) {
		_log.debug("Open device");

		// Replace the current state only when it is not of the factory's screen type
		if (!factory.getScreenClass().isInstance(getDeviceState())) {
			// The current handler is kept when it is already of the factory's class, so repeated
			// opens reuse its window. Any other handler is replaced by a new one from the factory.
			currentState = factory.createScreen(this);
		}

		// The result is the activity of whichever handler is current after the check, whether it
		// was just created or reused.
		return currentState.isActive();
	}

	@Override
	public boolean isConnected() {
		return getDeviceWindow() != null && getDeviceWindow().isVisible();
	}

	@Override
	public void close() {
		// Listeners are told first, each in its own try block, so a failing listener does not stop
		// the others or the cleanup.
		for (ImageStudioListener lis : deviceListeners) {
			try {
				lis.onDeviceClosed(getDeviceInfo().getSerialNumber());
			}
			catch (Exception e) {
				_log.warn("Exception caught during device listener close", e);
			}
		}

		// Cleanup runs in order: dispose the display, stop the monitors and video (the CSV is
		// discarded), drop the session entry, reset quality counters. Any Throwable is logged, and
		// the steps after the failing one are skipped.
		try {
			disposeDisplay();
			stopMonitorAndExport();
			DeviceSessionRegistry.getInstance().removeDevice(getDeviceInfo().getSerialNumber());
			resetCounters();
		}
		catch (Throwable e) {
			_log.warn("Got exception during close()", e);
		}
	}

	@Override
	public void closeDeviceAction() {
		closeDevice();
	}

	@Override
	public void closeDeviceReflection() {
		// Only the display is disposed. Monitors, video, the session entry and the counters stay
		// as they are.
		disposeDisplay();
	}

	private void resetCounters() {
		// Puts back the -1 "no override" markers read by getSdkVersion and getDensity.
		imageRateOverride = -1;
		screenQuality = -1;
	}

	@Override
	public void openDeviceSession() {
		// Only hides the current window, without disposing it or clearing the handler's screen.
		if (getDeviceWindow() != null) {
			getDeviceWindow().setVisible(false);
		}
	}

	@Override
	public void disposeDisplay() {
		// The window is read once. Its dispose is queued on the Swing event thread, but the
		// handler's screen is cleared at once, so getDeviceWindow returns null before the dispose
		// actually runs.
		final DeviceWindow r = getDeviceWindow();

		if (r != null) {
			SwingUtilities.invokeLater(r::dispose);
		}

		getDeviceState().setScreen(null);
	}

	@Override
	public void disconnect() {
		// Monitors and video are stopped and the state becomes Offline. The exported CSV text is
		// discarded.
		stopMonitorAndExport();
		this.setState(DeviceStatus.Offline);
	}

	@Override
	public void setApplicationTitle(String title) {
	}

	@Override
	public String toString() {
		return deviceInfo.toString();
	}

	@Override
	public DeviceWindow getDeviceWindow() {
		// The device window always comes from the current ScreenHandler, so it changes whenever
		// openScreen replaces that handler.
		return getDeviceState().getScreen();
	}

	/** The studio window that a device opened for itself (setWindow), or null. */
	private imagestudio.panels.DeviceWindow window;

	/**
	 * Returns the separately stored studio window from setWindow, which is not the handler's
	 * DeviceWindow used by getDeviceWindow.
	 */
	public imagestudio.panels.DeviceWindow getWindow() {
		return window;
	}

	public void setWindow(imagestudio.panels.DeviceWindow window) {
		this.window = window;
	}

	/**
	 * The screen image panel of the device's window, or null while none is open.
	 */
	public com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel getAndroidScreen() {
		return window == null ? null : window.getScreenPanel();
	}

	@Override
	public void openDevice() {
		// Devices whose feature the license lacks are refused before the device is opened.
		Pair<LicenseFeature, String> license = getLicenseInfo();
		// When license info is null, the message names the device type. Otherwise it uses the
		// right-hand text of the pair. In both cases the window is never opened.
		if (license == null || !com.torlelin.License.LicenseManager.getInstance().getAllFeatures().contains(license.getLeft())) {
			throw new InternalException(null, "Your current license doesn't include "
					+ (license == null ? getDeviceType() : license.getRight()) + " devices.", InternalException.USER_INPUT_ERROR);
		}
		try {
			// Failures while opening the window go to ErrorReporter and are not thrown, so the
			// caller cannot tell from this method whether the window opened.
			Dialogs.getInstance().openDeviceWindow(this);
		}
		catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}
	}

	/**
	 * The pause starts at 1000 ms and grows by 200 ms per round up to 2000 ms. With a 5000 ms
	 * timeout, queries run at about 0, 1200, 2600 and 4200 ms. After that the next 1800 ms pause
	 * would pass the deadline, so the loop stops. The time spent inside each query is not included
	 * in these figures.
	 */
	public boolean waitForState(String required, long timeout, boolean strict) {
		long endTime = System.currentTimeMillis() + timeout;
		long wait = 1000;
		String state = null;
		do {
			// Each query is given the time left before the deadline, so one slow query can use up
			// the rest of the wait.
			long time = endTime - System.currentTimeMillis();
			try {
				// A websocket that is not connected is ignored. In that case state keeps the
				// answer from the previous round, or null in the first round.
				state = queryReadyState(required, time);
			}
			catch (WebsocketNotConnectedException e) {
			}
			// "complete", in any case, ends the wait with true at once.
			if (state != null && state.equalsIgnoreCase(ReadyState.COMPLETE.toString())) {
				return true;
			}

			if (wait < 2000) {
				wait += 200;
			}

			if (wait + System.currentTimeMillis() > endTime) {
				break;
			}

			Waiter.sleep(wait);
		} while (System.currentTimeMillis() < endTime);

		// After a timeout, strict callers always get false. Non-strict callers get true when the
		// last answer seen was "interactive" or "complete".
		return !strict && (state != null && (state.equalsIgnoreCase(ReadyState.INTERACTIVE.toString()) || state.equalsIgnoreCase(ReadyState.COMPLETE.toString())));
	}

	@Override
	public boolean waitForElement(String cssOrId, long msec) {
		// Strict mode: only a "complete" ready state counts as the element being there.
		return waitForState(cssOrId, msec, true);
	}

	private String queryReadyState(String cssOrId, long timeout) {
		String attribute = HybridWebElement.getReadyState();

		// The ready-state script is sent as the attribute and 0 as the second argument, with the
		// remaining time as the timeout.
		String result = getElementText(cssOrId, 0, attribute, timeout);
		String data = null;
		try {
			// The answer must be JSON with a string "result" field. Unparsable text, a missing
			// field or a null answer all end in null, which waitForState treats as not ready.
			JSONObject jsonObject = new JSONObject(result);
			data = jsonObject.getString("result");
		}
		catch (Exception e1) {
		}
		return data;
	}

	public Recorder getRecorder() {
		// The device window acts as the recorder, so this is null while no window is open.
		return getDeviceWindow();
	}

	@Override
	public void startActivity(String packageName, String activity, String category, String action, String flags, String dataURI, String extraData, final String extraDatas, boolean reinstall, long timeoutInMillis) {
		throw new InternalException(null, "startActivity is supported only for Android devices", "USER_INPUT_ERROR");
	}

	@Override
	public Object getControlObject() {
		return controlObject;
	}

	public void setControlObject(Object controlObject) {
		this.controlObject = controlObject;
	}

	@Override
	public String getDeviceProperty(final String key) {
		// Lookup is delegated for this device's info, with the third argument set to true.
		return DeviceUtils.getDeviceProperty(this.deviceInfo, key, true);
	}

	@Override
	public String getStringProperty(ProjectProperty key) {
		final String value = this.getDeviceProperty(key.toString());
		// The raw device property is validated by the ProjectProperty key, which supplies its own
		// default when the value is missing or unusable.
		return key.validateOrGetDefaultStringValue(value);
	}

	@Override
	public int getIntProperty(ProjectProperty key) {
		final String value = this.getDeviceProperty(key.toString());
		return key.validateOrGetDefaultIntegerValue(value);
	}

	boolean getDevicePropertyBool(ProjectProperty key) {
		final String value = this.getDeviceProperty(key.toString());
		return key.validateOrGetDefaultBooleanValue(value);
	}

	@Override
	public boolean isIdleAssertEnabled() {
		return ImageStudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.ASSERT_ELEMENT_IDLE);
	}

	@Override
	public void setKeyboardOpen(boolean v) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public boolean isIdleAssertEnabledAlt() {
		return isIdleAssertEnabled();
	}

	@Override
	public void putProperty(String key, String value) {
		// Only non-null values are logged, but a null value is still stored. The key is namespaced
		// as "<serial>.<key>", for example "ABC123.timeout".
		if (value != null) {
			_log.debug(deviceInfo.getSerialNumber() + "." + key + "=" + value);
		}
		ImageStudioConfiguration.getInstance2().setProperty(deviceInfo.getSerialNumber() + "." + key, value);
	}

	/**
	 * Returns the area of the current Web element,
	 * or null when isScreenOn() is true
	 *
	 * @return
	 */
	@Override
	public IdentifiedElement getLastResult() {
		// isScreenOn is false by default, so unless a subclass overrides it this always goes on to
		// read webElement.
		if (isScreenOn()) {
			return null;
		}

		final org.openqa.selenium.Point point = webElement.getLocation();
		final Dimension size = webElement.getSize();

		// The rectangle is built from the element's location and size. For example, location (10,
		// 20) and size 100x40 give Rectangle(10, 20, 100, 40).
		IdentifiedElement element = new IdentifiedElement(null, new Rectangle(point.x, point.y, size.width, size.height));
		element.setHybridElement(webElement);
		return element;
	}

	@Override
	public void registerCommandHandler(String commandEventName, ArgumentMap argumentMap) {
	}

	@Override
	public WebElement findWebElement(String property, String value, int index, long frameTimeout, Rectangle webZone, boolean takeSnapShot, Rectangle cloneZone) {
		return null;
	}

	@Override
	public List<WebElement> getWebElements(String contentUrl, String validators) {
		return null;
	}

	@Override
	public boolean setBooleanFlag(String name, boolean b) {
		return false;
	}

	@Override
	public void closeDevice() {
		this.close();
	}

	@Override
	public String getProperty(String key) {
		// Keys are matched case-insensitively. An unknown key is logged as a warning and returns
		// null.
		if ("orientation".equalsIgnoreCase(key)) {
			return isLandscape() ? "Landscape" : "Portrait";
		}
		else if ("device.remote".equalsIgnoreCase(key)) {
			return String.valueOf(this.getDeviceInfo().isRemote());
		}
		else if ("device.name".equalsIgnoreCase(key)) {
			return getDeviceName();
		}
		else if ("device.sn".equalsIgnoreCase(key)) {
			return this.getDeviceInfo().getSerialNumber();
		}
		else if ("device.os".equalsIgnoreCase(key)) {
			return String.valueOf(this.getDeviceInfo().getDeviceType());
		}
		else if ("device.version".equalsIgnoreCase(key)) {
			// Any non-Android type gets the parsed OS version, while Android gets the version
			// number.
			if (!DeviceType.ANDROID.equals(getDeviceType())) {
				return String.valueOf(IosVersionParser.parseVersion(this.getDeviceInfo().getOsVersion()));
			}
			return String.valueOf(this.getDeviceInfo().getVersionNumber());
		}
		else if ("device.host".equalsIgnoreCase(key)) {
			// A device with no agent host is reported as "usb", the same value isAvailable checks
			// for.
			final String result = this.getDeviceInfo().getAgentHost();
			return result == null ? "usb" : result;
		}
		else if ("app.version".equalsIgnoreCase(key) || IosDumpConstants.APP_VERSION_KEY.equalsIgnoreCase(key)
				|| IosDumpConstants.APP_SHORT_VERSION_KEY.equalsIgnoreCase(key)) {
			// The key itself is passed along so that getAppVersion can tell the plain version from
			// the iOS short version.
			return this.getAppVersion(key);
		}
		else if ("instrumentation.version".equalsIgnoreCase(key)) {
			return this.getInstrumentationVersion();
		}
		else if ("automator.version".equalsIgnoreCase(key)) {
			return this.getBuildId();
		}
		else if ("device.manufacture".equalsIgnoreCase(key))
			return this.getDeviceInfo().getManufacturer();

		else if ("device.model".equalsIgnoreCase(key))
			return this.getDeviceInfo().getModel();

		else if ("device.screensize".equalsIgnoreCase(key))
			return this.getDeviceInfo().getScreenSize();

		else if ("device.time".equalsIgnoreCase(key)) {
			return this.getManufacturer();
		}
		else if ("device.category".equalsIgnoreCase(key)) {
			return this.getSettings().toString();
		}
		else if ("device.modelname".equalsIgnoreCase(key)) {
			return this.getDeviceInfo().getDisplayModel();
		}

		_log.warn("The Property key " + key + " is not supported.");
		return null;
	}

	@Override
	public String getAppVersion(String key) {
		return "UNKNOWN";
	}

	@Override
	public String getManufacturer() {
		return "UNKNOWN";
	}

	@Override
	public String getInstrumentationVersion() {
		return "UNKNOWN";
	}

	@Override
	public String getBuildId() {
		return "UNKNOWN";
	}

	@Override
	public void applicationClearData(final String appPackage) {
	}

	@Override
	abstract public boolean isLandscape();

	@Override
	public boolean setFlagPair(boolean flag1, boolean flag2) {
		return false;
	}

	@Override
	public void clearDeviceLog() {
	}

	@Override
	public boolean isElementVisible(final String property, final boolean isOn, final boolean isOff) {
		return false;
	}

	@Override
	public void setConfig(StepReporter config) {
		// Replaces the reporter that getConnectionState returns. Once one is set, getDeviceInfo no
		// longer creates its own.
		this.deviceInfoCache = config;
	}

	/*Private*/

	@Override
	public String readElement(String contentUrl, int timeoutInMillis, long frameId) {
		// Builds the dump script (key "dump", action "dumpHtml") for the current browser kind and
		// returns the result extracted from the JSON-style answer.
		return JSResult.extractResult(getElementText(contentUrl, timeoutInMillis, HybridWebElement.initScript(this, null, "dump", "dumpHtml", "", 0, null, isChrome()).toString(), frameId));
	}

	@Override
	public void sendElementData(String contentURL, int timeoutInMillis, String key, final String value, final String validate, final long frameId) {
		// Sends a "select" script on every element ("*") with the key, value and validation. The
		// extracted result is only logged, not returned.
		final String result = getElementText(contentURL, timeoutInMillis, HybridWebElement.initScript(this, "*", key, "select", value, timeoutInMillis, validate, isChrome()).toString(), frameId);
		final String ret = JSResult.extractResult(result);
		_log.debug(ret);
	}

	public NativeData getRecorderAt(Point point) {
		// Uses a fresh dump taken with the default code location. The point is expected in the
		// same coordinates as that dump.
		return getRecorderAtDump(point, getDump(DumpCodeLocs.getDefault()));
	}

	public NativeData getRecorderAtDump(Point point, ViewNode dump) {
		// Collects the visible elements under the point and keeps the topmost. It returns null
		// when nothing is under the point.
		ViewNode found = com.torlelin.image.deviceactions.analyzer.ElementLocator.findTopElement(
				com.torlelin.image.xpath.ElementLocator.getInstance().findVisibleElementsAt(point, dump, true, false), point, this);
		return found == null ? null : new NativeData(found, point);
	}

	public abstract boolean isCloudDevice();

	public abstract boolean isLocal();

	@Override
	public void setRedToBlue(boolean enableBlueChannel) {
	}

	public HybridWebElement selectWebElementInView(String contentUrl, int timeoutInMillis, String key, String keyValue, int frameId, boolean isChrome, Rectangle rect, boolean uniqueValues, boolean consolidated) {
		// An empty content URL is turned into null before the web view lookup, so "" and null
		// behave the same.
		if (contentUrl != null && contentUrl.isEmpty()) {
			contentUrl = null;
		}

		// The web view is found with the full "key=value" text, including any ";__webview="
		// suffix. The element itself is then searched with the value before that suffix. For
		// example, "login;__webview=3" finds the view with "id=login;__webview=3" and the element
		// with "login".
		WebElement mainWeb = findWebView(contentUrl, timeoutInMillis, key + "=" + keyValue);

		String value = keyValue;
		if (keyValue.contains(";__webview=")) {
			value = keyValue.split(Pattern.quote(";__webview="))[0];
		}
		HybridWebElement hWebElement = new HybridWebElement(this, key, value, frameId, mainWeb, isChrome);
		hWebElement.setAutoScroll(consolidated);
		hWebElement.setChrome(isChrome());
		// Without a rectangle, the element's single location is resolved and the element is
		// returned. With a rectangle, getLocations returns the matches inside it.
		if (rect == null) {
			hWebElement.getLocation();
			return hWebElement;
		}
		return hWebElement.getLocations(rect, uniqueValues, frameId);
	}

	@Override
	public WebElementMapper getImageProvider() {
		return webHelper;
	}

	@Override
	public int countElements(String contentUrl, int timeoutInMillis, String key, String keyValue) {
		if (contentUrl != null && contentUrl.isEmpty()) {
			contentUrl = null;
		}
		WebElement mainWeb = findWebView(contentUrl, timeoutInMillis, key + "=" + keyValue);
		String value = keyValue;
		if (keyValue.contains(";__webview=")) {
			value = keyValue.split(Pattern.quote(";__webview="))[0];
		}

		// The count always uses frame 0, whatever frame the selector may have come from.
		HybridWebElement hWebElement = new HybridWebElement(this, key, value, 0, mainWeb, false);
		hWebElement.setChrome(isChrome());
		return hWebElement.getElementCount();
	}

	@Override
	public int countElementsInRect(String contentUrl, int timeoutInMillis, String key, String keyValue, Rectangle zone) {
		if (contentUrl != null && contentUrl.isEmpty()) {
			contentUrl = null;
		}
		WebElement mainWeb = findWebView(contentUrl, timeoutInMillis, key + "=" + keyValue);
		String value = keyValue;
		if (keyValue.contains(";__webview=")) {
			value = keyValue.split(Pattern.quote(";__webview="))[0];
		}

		HybridWebElement hWebElement = new HybridWebElement(this, key, value, 0, mainWeb, false);
		hWebElement.setChrome(isChrome());
		// The zone is converted into the web view's local coordinates through the image provider
		// before counting. The last two arguments are fixed at 1 and 1.
		Rectangle local = getImageProvider().toLocalRectangle(zone);
		return hWebElement.getElementCountIn(local.x, local.y, local.width, local.height, 1, 1);
	}

	@Override
	public void displayTmpRectangle(Rectangle rect) {
		if (getDeviceWindow() != null) {
			getDeviceWindow().displayTmpRectangle(rect);
		}
	}

	@Override
	public void displayTmpArrow(Point p1, Point p2, boolean toFront, boolean isRight) {
		if (getDeviceWindow() != null) {
			getDeviceWindow().displayTmpArrow(p1, p2, toFront, isRight);
		}
	}

	@Override
	public void displayTmpSight(Point p, int diam, int time) {
		if (getDeviceWindow() != null) {
			getDeviceWindow().displayTmpSight(p, diam, time);
		}
	}

	/**
	 * Returns the device info, creating the step reporter for its serial number on first use
	 *
	 * @return
	 */
	@Override
	public DeviceInfoImpl getDeviceInfo() {
		// The step reporter is created on first access from the serial number. getConnectionState()
		// returns null until this or setConfig has run.
		if (deviceInfoCache == null) {
			deviceInfoCache = new StepReporterImpl(deviceInfo.getSerialNumber());
		}
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfoImpl deviceInfo) {
		// setDeviceInfo needs a non-null info, because its serial number is used at once to find
		// the registered video recorder and point it at this device.
		this.deviceInfo = deviceInfo;
		VideoRecorder videoRec = (VideoRecorder) ComponentRegistry.getInstance().get(deviceInfo.getSerialNumber(), ComponentType.VideoCore);
		if (videoRec != null)
			videoRec.setDevice(this);
	}

	@Override
	public boolean hasPermission(String device) {
		if (device == null) {
			return false;
		}

		// An exact match on the full toString text is accepted first.
		if (deviceInfo.toString().equals(device)) {
			return true;
		}

		String deviceSN = device;
		// A leading getDevicePrefix() value is stripped before comparing. The serial is compared
		// case-insensitively and the name exactly.
		if (device.startsWith(this.getDevicePrefix())) {
			// Example with prefix "adb:": "adb:ABC123" becomes "ABC123", which matches a serial of
			// "abc123" because serials are compared without regard to case.
			deviceSN = device.substring(this.getDevicePrefix().length());
		}

		if (deviceSN.equalsIgnoreCase(deviceInfo.getSerialNumber()) || deviceSN.equals(deviceInfo.getName())) {
			return true;
		}

		return false;
	}

	@Override
	public boolean requestPermission(String device) {
		if (device == null) {
			return false;
		}
		// Compared with hasPermission this is more lenient: toString is matched without regard to
		// case, both sides are trimmed, and a null serial or name is skipped instead of being
		// compared.
		if (deviceInfo.toString().equalsIgnoreCase(device)) {
			return true;
		}

		String deviceSN = device;
		if (device.startsWith(this.getDevicePrefix())) {
			deviceSN = device.substring(this.getDevicePrefix().length());
		}

		deviceSN = deviceSN.trim();
		if ((deviceInfo.getSerialNumber() != null && deviceSN.equalsIgnoreCase(deviceInfo.getSerialNumber().trim()))
				|| deviceInfo.getName() != null && deviceSN.trim().equals(deviceInfo.getName().trim())) {
			return true;
		}

		return false;
	}

	@Override
	public abstract String getDevicePrefix();

	@Override
	public abstract String getLog();

	@Override
	public boolean isEnabled() {
		return false;
	}

	protected boolean isUrlUnsupported(String url) {
		// A URL is unsupported only while the EXPERIBROWSER_DEFAULT project setting is off. A
		// non-URL path is never unsupported.
		return FileUtils.isUrl(url) && !ImageStudioConfiguration.getInstance2().getBooleanProperty(ProjectProperty.EXPERIBROWSER_DEFAULT);
	}

	protected String normalizeBrowserUrl(String url) {
		if (url == null) {
			return null;
		}

		String lou = url.toLowerCase();
		// Prefixes are matched without regard to case, but the rest of the URL keeps its original
		// case.
		if (lou.startsWith("http://") || lou.startsWith("https://")) {
			return url;
		}
		else if (lou.startsWith("chrome:") || lou.startsWith("safari:")) {
			return url.substring("chrome:".length());
		}

		//trim schemes  that starts with experibrowser: , chromebeta: etc.
		if (url.toLowerCase().startsWith("experibrowser:")) {
			return url.substring("experibrowser:".length());
		}
		else if (url.toLowerCase().startsWith("chromebeta:")) {
			return url.substring("chromebeta:".length());
		}
		else if (url.toLowerCase().startsWith("firefox:")) {
			return url.substring("firefox:".length());
		}
		else if (url.toLowerCase().startsWith("xwalk:")) {
			return url.substring("xwalk:".length());
		}
		return url;
	}

	protected String ensureHttpScheme(String url) {
		if (url == null) {
			return null;
		}

		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null) {
				url = "http://" + url;
			}
		}
		catch (URISyntaxException e) {
			// Text that cannot be parsed, for example text with a leading space, is only logged.
			// It is returned trimmed but without an added scheme.
			_log.debug("Could not parse " + url + " . Url invalid syntax error ", e);
		}

		return url.trim();
	}

	boolean isValidUrl(String url) {
		try {
			// Only the URI syntax is checked; nothing is resolved or connected.
			new URI(url);
			return true;
		}
		catch (URISyntaxException e) {
			_log.error("invalid url " + url);
		}
		return false;
	}

	@Override
	public StepReporter getConnectionState() {
		// This can be null until getDeviceInfo or setConfig has run.
		return deviceInfoCache;
	}

	/**
	 * One manager per device holds the monitor list, the per-group map, the sampling thread and
	 * its start and stop flags. startMonitor, getMonitorLog and stopMonitorAndExport all share it.
	 */
	private MonitorManager monitor = new MonitorManager();

	@Override
	public void startMonitor(String content) {
		// Every new monitor goes into both the flat list and the map keyed by its group, so the
		// two must be cleared together, as stopMonitorAndExport does.
		Monitor created = MonitorManager.createMonitor(this, content, monitor);
		monitor.monitors.add(created);
		monitor.monitorsByName.computeIfAbsent(created.group(), k -> new ArrayList<>()).add(created);
		// The shared sampling thread starts with the first monitor.
		if (!monitor.started) {
			// After stopMonitorAndExport, started is false again, so the next startMonitor clears
			// the stop flag, resets the start time and starts a new thread.
			monitor.stop = false;
			monitor.startTime = System.currentTimeMillis();
			monitor.thread = new MonitorThread(monitor, "Device Monitors Thread");
			monitor.thread.start();
			monitor.started = true;
		}
	}

	@Override
	public abstract InputDevice getLogWriter();

	@Override
	public void setMonitorDuration(long duration) {
		if (deviceInfo != null) {
			// This sets the polling interval of the registry's DeviceMonitor for this serial, not
			// the sampling thread above. Nothing happens when the info or the registry entry is
			// missing.
			final DeviceMonitor dm = MonitorRegistry.getInstance().getMonitor(deviceInfo.getSerialNumber());
			if (dm != null) {
				dm.setPollingInterval(duration);
			}
		}
	}

	@Override
	public String getMonitorLog() {
		// Returns null before any monitor has started. Afterwards it returns the latest values,
		// for example "CPU: 12, Memory: 300". Monitors with no data yet are left out without an
		// extra separator.
		if (!monitor.started) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Monitor series : monitor.monitors) {
			if (series.getLastData() != null) {
				if (first) {
					first = false;
				}
				else {
					result.append(", ");
				}
				result.append(series.getTitle()).append(": ").append(series.getLastData().data);
			}
		}
		return result.toString();
	}

	@Override
	public boolean isEmulator2() {
		return false;
	}

	@Override
	public boolean isSimulator() {
		return false;
	}

	@Override
	public void shake() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public boolean isKeyboardOpen() {
		throw new InternalException(null, "This option is not supported on this device", "OPERATION_FAILURE");
	}

	@Override
	public final void resetLocation() {
		// The location methods are final and share one rule: there must be a holder that reports
		// hasLocation, or the call throws OPERATION_FAILURE.
		MockLocationHolder locationHolder = getLocationControl();

		if (locationHolder != null && locationHolder.hasLocation()) {
			locationHolder.applyLocation();
		}
		else {
			throw new InternalException(null, "This option is not supported on this device", "OPERATION_FAILURE");
		}
	}

	@Override
	final public MockLocation getLocation() {
		MockLocationHolder locationHolder = getLocationControl();

		if (locationHolder != null && locationHolder.hasLocation()) {
			return locationHolder.getMockLocation();
		}
		else {
			throw new InternalException(null, "This option is not supported on this device", "OPERATION_FAILURE");
		}
	}

	@Override
	final public void setLocation(MockLocation location) {
		MockLocationHolder locationHolder = getLocationControl();

		if (locationHolder != null && locationHolder.hasLocation()) {
			locationHolder.setLocation(location);
		}
		else {
			throw new InternalException(null, "This option is not supported on this device", "OPERATION_FAILURE");
		}
	}

	@Override
	public final void clearLocation() {
		MockLocationHolder locationHolder = getLocationControl();

		if (locationHolder != null && locationHolder.hasLocation()) {
			locationHolder.clearLocation();
		}
		else {
			throw new InternalException(null, "This option is not supported on this device", "OPERATION_FAILURE");
		}
	}

	@Override
	public String stopMonitorAndExport() {
		// The video recorder is found by serial number and stopped before the monitor data is
		// exported.
		VideoRecorder videoRec = (VideoRecorder) ComponentRegistry.getInstance().get(deviceInfo.getSerialNumber(), ComponentType.VideoCore);

		if (videoRec != null) {
			videoRec.stop();
		}

		StringBuilder result = new StringBuilder();
		if (monitor != null) {
			// The sampling thread is given up to two seconds to finish before its data is read.
			monitor.stop = true;
			if (monitor.thread != null) {
				try {
					monitor.thread.join(2000L);
				}
				catch (InterruptedException e) {
				}
			}
			// The manager is marked stopped and its source name cleared even if the thread
			// outlived the two-second join.
			monitor.started = false;
			monitor.sourceName = null;
		}
		if (monitor != null && monitor.monitors.size() > 0) {
			// The "Step Info" column is added only when some sample of the first monitor has a
			// source name.
			boolean hasStep = false;
			ArrayList<Monitor> series = monitor.monitors;
			if (series.size() > 0) {
				Monitor item = series.get(0);
				ArrayList<MonitorData> samples = item.getDataList();
				for (MonitorData sample : samples) {
					if (sample.sourceName != null) {
						hasStep = true;
					}
				}
				result.append("Date,");
				if (hasStep) {
					result.append("Step Info,");
				}
				for (Monitor ins : series) {
					result.append(ins.getName()).append(',');
				}
				result.append('\n');
				// Write values
				for (int i = 0; i < samples.size(); i++) {
					// Each timestamp is formatted in the default time zone, as in "2024.01.31
					// 14:05:09 UTC", with a new formatter for every row.
					result.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date(samples.get(i).time))).append(',');
					if (hasStep) {
						String currentStep = "";
						if (samples.get(i).sourceName != null) {
							currentStep = samples.get(i).sourceName;
						}
						result.append(currentStep).append(',');
					}
					for (Monitor ser : series) {
						ArrayList<MonitorData> m = ser.getDataList();
						if (i < m.size())
							result.append(m.get(i).data);
						result.append(',');
					}
					result.append('\n');
				}
			}
		}
		if (monitor != null) {
			// Both collections are replaced even when there was nothing to export, so the next
			// monitoring session starts empty. With no monitors the result is an empty string.
			monitor.monitors = new ArrayList<>();
			monitor.monitorsByName = new HashMap<>();
		}
		return result.toString();
	}

	protected File resolveApplicationFile(String instrumentedFile) {
		File file = new File(instrumentedFile);
		// A path that does not exist is treated as an app name in AppRepository. The repository is
		// loaded only if it is still empty.
		if (!file.exists()) {
			if (AppRepository.getInstance().size() == 0) {
				AppRepository.getInstance().load();
			}

			AppData app = AppRepository.getInstance().getApp(instrumentedFile);
			if (app != null) {
				file = app.getFile();
				instrumentedFile = file.getAbsolutePath();
			}
		}

		// If neither the path nor the repository entry gives an existing file, the method throws,
		// and the message names the path it tried last.
		if (!file.exists()) {
			throw new RuntimeException("Failed to find application file: " + instrumentedFile);
		}
		return file;
	}

	public abstract BaseDevice getAgent();

	@Override
	public void setMonitorTestState(String testState) {
		MonitorRegistry.getInstance().recordTestState(testState);
	}

	private boolean checkReservation(boolean background, boolean refresh) {
		// Local devices always count as reserved. This first getDeviceInfo call also creates the
		// step reporter, so getConnectionState below is not null unless setConfig cleared it.
		if (!getDeviceInfo().isRemote()) {
			return true;
		}
		CloudServerClient connections = CloudServerClient.getInstance();
		String cloudServerAddress = CloudServerController.CONTROLLER.getCloudServerAddress();
		CloudServerUserInfo cloudServerUserInfo = CloudCacheHolder.CACHE.getCloudServerUserInfo();
		CloudServerLogic server = connections.getCloudServerLogic(cloudServerAddress);
		if (cloudServerUserInfo == null) {
			// Missing user info is reported as a failed connectivity step but does not stop the
			// method, and the check below then returns false.
			getConnectionState().reportStep("Cloud Server Connectiivity", "Failure");
		}
		// The cached reservation check receives the background and refresh flags. tryReserve
		// refreshes, and assertReserved does not.
		if (cloudServerUserInfo != null && server.isReservedForMeCached(getDeviceInfo().getSerialNumber(), background, refresh)) {
			_log.debug("Device " + getDeviceInfo().getSerialNumber() + " reserved for current user.");
			return true;
		}
		_log.debug("Device " + getDeviceInfo().getSerialNumber() + " not reserved for current user.");
		return false;
	}

	@Override
	public boolean tryReserve(boolean checkReservationInBackGroundThread) {
		return checkReservation(checkReservationInBackGroundThread, true);
	}

	@Override
	public boolean isReserved() {
		if (!getDeviceInfo().isRemote()) {
			return true;
		}
		CloudServerClient connections = CloudServerClient.getInstance();
		String cloudServerAddress = CloudServerController.CONTROLLER.getCloudServerAddress();
		CloudServerUserInfo cloudServerUserInfo = CloudCacheHolder.CACHE.getCloudServerUserInfo();
		// The reservation is queried from the server even when no user info is cached. The result
		// needs both the user info and the reservation.
		boolean reserved = connections.getCloudServerLogic(cloudServerAddress).isReservedForMe(getDeviceInfo().getSerialNumber());
		return cloudServerUserInfo != null && reserved;
	}

	@Override
	public void assertReserved() {
		// Unlike tryReserve, this checks in the background without a refresh.
		if (!checkReservation(true, false)) {
			throw new RuntimeException("The device " + getDeviceInfo().getName() + " is not reserved for the current user.");
		}
	}

	@Override
	public void setScreenRunMode(ScreenRunMode mode) {
	}

	@Override
	public int getElementCoordinate(String contentUrl, int timeoutInMillis, boolean refresh) {
		return 0;
	}

	public void collectWebDumps(ElementCollector collector, ProgressReporter options) {
		// Each web dump is added with the current screen rectangle, which is recomputed for every
		// node.
		List list = createWebDumps(isChrome(), collector, options);
		if (list != null && list.size() > 0) {
			// The raw list is cast to WebDumpNode. An element of another type would fail here with
			// ClassCastException.
			for (WebDumpNode node : (List<WebDumpNode>) list) {
				collector.addNode(node, getScreenRectangle());
			}
		}
	}

	@Override
	public List<Object> listApps(boolean fromBrowser, ProgressReporter options) {
		return createWebDumps(fromBrowser, null, options);
	}

	private List<Object> createWebDumps(boolean fromBrowser, ElementCollector collector, ProgressReporter options) {
		List dumps = new ArrayList<>();
		List webViews;
		// Outside the browser all web views are dumped. In the browser, only the single view from
		// the four-argument findWebView is dumped, and that method throws here unless it is
		// overridden.
		if (!fromBrowser) {
			webViews = getWebViews();
		}
		else {
			WebElement element = findWebView(null, 0, null, collector != null ? collector.getWebViewKey() : null);
			webViews = new ArrayList<>(1);
			webViews.add(element);
		}
		if (webViews != null && webViews.size() > 0) {
			// The scripts are set up once before the loop. An element that fails is logged and
			// skipped, so the result can be shorter than the list of views.
			HybridWebElement.initScripts();
			for (WebElement element : (List<WebElement>) webViews) {
				try {
					dumps.add(HybridWebElement.createWebDump(this, element, fromBrowser, Callback.of(options)));
				}
				catch (Exception e) {
					_log.error("Failed To create web dump", e);
				}
			}
		}
		return dumps;
	}

	@Override
	public boolean isEmulator() {
		return false;
	}

	@Override
	public OperationResult performWebAction(String contentUrl, int timeoutInMillis, int operation, WebElement element) {
		return null;
	}

	@Override
	public boolean isScreenOn() {
		return false;
	}

	@Override
	public boolean isNativeWebView() {
		return false;
	}

	@Override
	public ViewNode getDump(DumpOptions options) {
		// Only instrumented dumps are allowed. These go to the varargs getDump with the default
		// code location and no methods, which throws here unless it is overridden.
		if (options.isNonInstrumentedOnly()) {
			throw new InternalException(null, "Non instrumentation native is not supported", "USER_INPUT_ERROR");
		}
		return getDump(DumpCodeLocs.getDefault(), new String[0]);
	}

	protected AppInfo installCloudApplication(String application, String version, String activity, boolean instrument, boolean keepData, KeystoreConfig settings) {
		// The "cloud:" prefix is removed before anything else, so "cloud:com.app" installs
		// "com.app".
		String packageName = stripCloudPrefix(application);
		if (!getDeviceInfo().isRemote()) {
			throw new InternalException(null, "Cloud applications must not be installed on local devices", "USER_INPUT_ERROR");
		}
		CloudServerLogic server = CloudServerLogic.getSessionInstance();
		try {
			server.installCloudApplication(packageName, version, getDeviceInfo().getSerialNumber(), instrument, keepData, settings);
		}
		catch (Exception e) {
			// The message uses the exception text or, when that is null, its cause.
			String message = "Failed to install cloud application: " + (e.getMessage() != null ? e.getMessage() : e.getCause());
			throw new InternalException(e, message, "OPERATION_FAILURE");
		}
		// The returned AppInfo is built from the arguments, not from anything the server reported.
		AppInfo packageVersion = new AppInfo();
		packageVersion.setPackageName(packageName);
		packageVersion.setVersion(version);
		packageVersion.setActivityName(activity);
		// Counts one use of the package, recorded as INSTRUMENTED or DEBUG according to the
		// instrument flag.
		AppUsageTracker.track(packageName, getPlatformName(), instrument ? AppLaunchType.INSTRUMENTED : AppLaunchType.DEBUG, 1);
		return packageVersion;
	}

	protected String stripCloudPrefix(String application) {
		if (application != null && application.startsWith("cloud:")) {
			return application.substring("cloud:".length());
		}
		return application;
	}

	/**
	 * Devices that remove applications themselves override this; here a cloud application is
	 * removed from a remote device, and a local device throws.
	 */
	@Override
	public boolean uninstallApplication(String application, boolean keepData) {
		return uninstallCloudApplication(application);
	}

	boolean uninstallCloudApplication(String application) {
		if (!getDeviceInfo().isRemote()) {
			throw new InternalException(null, "Cloud applications must not be uninstalled from local devices", "USER_INPUT_ERROR");
		}
		CloudServerLogic server = CloudServerLogic.getSessionInstance();
		try {
			// The application name loses its "cloud:" prefix, and false is passed as the third
			// argument. The method returns true only when the server call did not throw.
			server.uninstallCloudApplication(stripCloudPrefix(application), getDeviceInfo().getSerialNumber(), false);
			return true;
		}
		catch (Exception e) {
			String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
			throw new InternalException(e, "Failed to install cloud application: " + message, "OPERATION_FAILURE");
		}
	}

	@Override
	public boolean isDebugging() {
		return false;
	}

	@Override
	public int getSdkVersion() {
		// -1 in imageRateOverride means no override, so the IMAGE_RATE_OTHER setting is returned
		// instead.
		return imageRateOverride != -1 ? imageRateOverride : getDefaultImageRate();
	}

	@Override
	public int getDisplayRotation() {
		if (webviewTimeout < 0) {
			// The WEBVIEW_TIMEOUT setting is read once and cached. A negative stored value is read
			// again on every call, because negative still means "not read".
			webviewTimeout = DeviceSetting.WEBVIEW_TIMEOUT.readAsIntProperty(this);
		}
		return webviewTimeout;
	}

	@Override
	public void setWindowSize(int size) {
		throw new InternalException(null, "Cannot set the window size for this device", "USER_INPUT_ERROR");
	}

	@Override
	public void setScreenRefresh(int x) {
		throw new InternalException(null, "Cannot set the screen refresh for this device", "USER_INPUT_ERROR");
	}

	@Override
	public void setScreenRefreshFlag(boolean var) {
		throw new InternalException(null, "Cannot set the screen refresh for this device", "USER_INPUT_ERROR");
	}

	@Override
	public void setImageRate(int x) {
		this.imageRate = x;
	}

	@Override
	public int getImageRate() {
		return imageRate;
	}

	@Override
	public void sendGesture(int cmdType, int x, int y, int timeStep, int gestureID) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	@Override
	public List<String> listAppNames() {
		return listInstalledApps(true);
	}

	@Override
	public List<String> listInstalledApps(boolean applyDeviceSpecific) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	@Override
	public AppInfo getForegroundPackage() {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	@Override
	public double getScaleX() {
		return 1D;
	}

	@Override
	public double getScaleY() {
		return 1D;
	}

	@Override
	public DeviceCategory getSettings() {
		if (getDeviceInfo() != null && getDeviceInfo().getCategory() != null) {
			return getDeviceInfo().getCategory();
		}
		return DeviceCategory.UNKNOWN;
	}

	private String recordingPath = null;

	@Override
	public void simulateCapture(String path) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/**
	 * -1 means no override. resetCounters restores it when the device closes.
	 */
	protected int imageRateOverride = -1;

	@Override
	public void setScreenQuality(int imageQuality) {
		this.screenQuality = imageQuality;
	}

	@Override
	public int getDensity() {
		// Inside getScreenInFullQuality screenQuality is 100, so 100 is returned. At -1 the
		// QUALITY_OTHER setting is returned.
		return screenQuality != -1 ? screenQuality : getDisplayWidth();
	}

	@Override
	public int getDisplayWidth() {
		return DeviceSetting.QUALITY_OTHER.readAsIntProperty(deviceInfo);
	}

	int getDefaultImageRate() {
		return DeviceSetting.IMAGE_RATE_OTHER.readAsIntProperty(deviceInfo);
	}

	private static final int DEFAULT_QUALITY = 90;

	@Override
	public int getDisplayHeight() {
		// A constant 90 for every device here.
		return DEFAULT_QUALITY;
	}

	@Override
	public int getNoDumpValue() {
		return -1;
	}

	@Override
	public void setVolume(int volume) {
		throw new InternalException(null, "This property is not supported for this device.", "USER_INPUT_ERROR");
	}

	public int getPort() {
		return -1;
	}

	@Override
	public abstract ViewNode getLastImage();

	@Override
	public abstract boolean writeWith(DeviceKey key);

	@Override
	public abstract boolean appendWith(DeviceKey key);

	@Override
	public abstract boolean replaceWith(DeviceKey key);

	@Override
	public abstract boolean sendKey(KeyEvent e);

	@Override
	public void clearState() {
		_log.info("Recent Apps operation not available on this device");
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	protected boolean audioSupported = false;
	/**
	 * The step reporter. getDeviceInfo creates it from the serial number on first use, or
	 * setConfig supplies it.
	 */
	private StepReporter deviceInfoCache;

	@Override
	public boolean isAudioSupported() {
		return audioSupported;
	}

	@Override
	public void setAudioSupported(boolean audioSupported) {
		this.audioSupported = audioSupported;
	}

	@Override
	public void startAudioPlay(final String recordingPath) {
		File file = new File(recordingPath);
		// A missing file is rejected, except that an empty path on a local device means "stop
		// playing". For example, "" on a remote device throws, because new File("") does not
		// exist.
		if (!file.exists() && (getDeviceInfo().isRemote() || !recordingPath.isEmpty())) {
			throw new InternalException(null, "File not found: " + recordingPath, "USER_INPUT_ERROR");
		}
		if (getDeviceInfo().isRemote()) {
			// A remote device gets its out-line address from the cloud session and uploads the
			// file there with a 180-second timeout. The agent then plays the uploaded name on that
			// line.
			AudioLineInfo audioLineInfo = CloudServerLogic.getSessionInstance().getAudioLineInfo(getDeviceInfo().getSerialNumber());
			String agentHostFullPath = audioLineInfo.getOutLineFullPath();
			// The address is split into host, port and path. The second part must be numeric, or
			// parseInt throws NumberFormatException.
			String[] splitHostAndPort = RemoteAgentManager.splitHostAndPort(agentHostFullPath);
			File audioFile = new File(recordingPath);
			UploadFileLogic uploadLogic = new UploadFileLogic(audioFile, splitHostAndPort[0], Integer.parseInt(splitHostAndPort[1]), splitHostAndPort[2], 180L * 1000L, deviceInfo.isSecured());
			String uploadedFileName;
			try {
				uploadedFileName = uploadLogic.upload();
			} catch (IOException e) {
				throw new InternalException(e, "Could not upload the audio file to the audio device host machine: " + e.getMessage(), "OPERATION_FAILURE");
			}
			getAgentService(agentHostFullPath, getDeviceInfo().isSecured()).startAudioPlay(uploadedFileName, audioLineInfo.getOutLineName());
			return;
		}

		String sn = getDeviceInfo().getSerialNumber();
		String outline = AudioLineLookup.INSTANCE.getDeviceOutline(sn);

		if (outline == null) {
			throw new InternalException(null, "No out audio line for device " + sn, "USER_INPUT_ERROR");
		}
		if (recordingPath.isEmpty()) {
			// The empty path checked above arrives here and stops playback on the device's out
			// line.
			AudioManager.getInstance().stopPlay(outline);
		}
		else {
			AudioOutput audioOut = AudioManager.getInstance().getOutput(outline);
			// A running playback is stopped before the new file starts, so only one file plays on
			// the line at a time.
			if (audioOut.isPlaying()) {
				audioOut.setStop();
			}
			audioOut.play(new File(recordingPath));
		}
	}

	@Override
	public boolean isAudioPlaying() {
		if (getDeviceInfo().isRemote()) {
			AudioLineInfo audioLineInfo = CloudServerLogic.getSessionInstance().getAudioLineInfo(getDeviceInfo().getSerialNumber());
			// For a remote device the agent answers for the out line. A local device asks
			// AudioManager, and a device with no out line throws.
			return getAgentService(audioLineInfo.getOutLineFullPath(), getDeviceInfo().isSecured()).isAudioPlaying(audioLineInfo.getOutLineName());
		}

		String sn = getDeviceInfo().getSerialNumber();
		String outline = AudioLineLookup.INSTANCE.getDeviceOutline(sn);

		if (outline == null) {
			throw new InternalException(null, "No out audio line for device " + sn, "USER_INPUT_ERROR");
		}
		return AudioManager.getInstance().isPlaying(outline);
	}

	@Override
	public boolean isAudioRecording() {
		if (getDeviceInfo().isRemote()) {
			AudioLineInfo audioLineInfo = CloudServerLogic.getSessionInstance().getAudioLineInfo(getDeviceInfo().getSerialNumber());
			// Remote recording state comes from the agent serving the in line. Locally,
			// AudioManager is asked about the device's in line.
			return getAgentService(audioLineInfo.getInLineFullPath(), getDeviceInfo().isSecured()).isAudioRecording(audioLineInfo.getInLineName());
		}

		String sn = getDeviceInfo().getSerialNumber();
		String inLine = AudioLineLookup.INSTANCE.getDeviceInline(sn);

		if (inLine == null) {
			throw new InternalException(null, "No out audio line for device " + sn, "USER_INPUT_ERROR");
		}
		return AudioManager.getInstance().isRecording(inLine);
	}

	@Override
	public void startAudioRecording(final String recordingPath) {

		if (getDeviceInfo().isRemote()) {
			AudioLineInfo audioLineInfo = CloudServerLogic.getSessionInstance().getAudioLineInfo(getDeviceInfo().getSerialNumber());
			// Recording happens on the remote agent. The local path is only remembered, so that
			// getRecordingPath can later download into it.
			getAgentService(audioLineInfo.getInLineFullPath(), getDeviceInfo().isSecured()).startAudioRecording(audioLineInfo.getInLineName());
			this.recordingPath = recordingPath;
			return;
		}

		String sn = getDeviceInfo().getSerialNumber();
		String inline = AudioLineLookup.INSTANCE.getDeviceInline(sn);

		if (inline == null) {
			throw new InternalException(null, "No in audio line for device " + sn, "USER_INPUT_ERROR");
		}
		AudioInput audioIn = AudioManager.getInstance().getInput(inline);
		// A recording already running on the line is stopped before recording into the new file
		// starts.
		if (audioIn.isRecording()) {
			audioIn.setStop();
		}
		audioIn.record(new File(recordingPath));
	}

	@Override
	public String getRecordingPath() {
		if (getDeviceInfo().isRemote()) {
			AudioLineInfo audioLineInfo = CloudServerLogic.getSessionInstance().getAudioLineInfo(getDeviceInfo().getSerialNumber());
			String agentHostFullPath = audioLineInfo.getInLineFullPath();
			// For a remote device, recording stops on the agent first, and then the file is
			// downloaded into the remembered path.
			getAgentService(agentHostFullPath, getDeviceInfo().isSecured()).stopAudioRecording(audioLineInfo.getInLineName());
			String url = null;
			try {
				url = (getDeviceInfo().isSecured() ? "https://" : "http://") + agentHostFullPath + "/remoting/downloadAudioFile?audioLineName=" + URLEncoder.encode(audioLineInfo.getInLineName(), "UTF-8");
				FileDownloader.downloadFile(new URL(url), recordingPath);
			}
			catch (Exception e) {
				_log.error("Cannot download recorded audio file from audio device host machine: " + url + "; " + e.getMessage());
			}
		}
		else {
			String sn = getDeviceInfo().getSerialNumber();
			String inLine = AudioLineLookup.INSTANCE.getDeviceInline(sn);

			if (inLine == null) {
				throw new InternalException(null, "No in audio line for device " + sn, "USER_INPUT_ERROR");
			}
			AudioInput audioIn = AudioManager.getInstance().getInput(inLine);
			// Locally, the recording is stopped only if it is still running. The remembered path
			// is returned either way.
			if (audioIn.isRecording()) {
				AudioManager.getInstance().stopRecording(inLine);
			}
		}

		return recordingPath;
	}

	@Override
	public void stopAudioPlay() {
		if (getDeviceInfo().isRemote()) {
			AudioLineInfo audioLineInfo = CloudServerLogic.getSessionInstance().getAudioLineInfo(getDeviceInfo().getSerialNumber());
			// Remote playback is stopped on the agent for the out line. Locally, it is stopped
			// only when the line is playing.
			getAgentService(audioLineInfo.getOutLineFullPath(), getDeviceInfo().isSecured()).stopAudioPlay(audioLineInfo.getOutLineName());
			return;
		}

		String sn = getDeviceInfo().getSerialNumber();
		String outline = AudioLineLookup.INSTANCE.getDeviceOutline(sn);

		if (outline == null) {
			throw new InternalException(null, "No in audio line for device " + sn, "USER_INPUT_ERROR");
		}

		AudioOutput audioOut = AudioManager.getInstance().getOutput(outline);
		if (audioOut.isPlaying()) {
			AudioManager.getInstance().stopPlay(outline);
		}
	}

	private AgentManagementService getAgentService(String fullAgentPath, boolean isSecure) {

		// Agents are cached by their full path. A missing one is created and fetched again, and a
		// failure to create it is only logged.
		CloudAgentClient agent = RemoteAgentManager.getInstance().getAgent(fullAgentPath);
		try {
			if (agent == null) {
				RemoteAgentManager.getInstance().createAgent(fullAgentPath, isSecure);
				agent = RemoteAgentManager.getInstance().getAgent(fullAgentPath);
			}
		}
		catch (Exception e) {
			_log.error("Cannot add remote audio agent for device: " + deviceInfo.getSerialNumber());
		}
		// Still having no agent after creation turns into an INTERNAL_ERROR that names the path.
		if (agent == null) {
			throw new InternalException(null, "Could not create connection to agent at " + fullAgentPath, "INTERNAL_ERROR");
		}
		return agent.getAgentManagementService();
	}

	/**
	 * Listeners are added in order and close notifies them in that order. Nothing ever removes
	 * one.
	 */
	private ArrayList<ImageStudioListener> deviceListeners = new ArrayList<>();

	@Override
	public void addStudioListener(ImageStudioListener lis) {
		deviceListeners.add(lis);
	}

	@Override
	public LogBuffer getLogger() {
		return null;
	}

	protected LogBuffer logger = null;

	@Override
	public boolean isOnline() {
		// The value comes through getControlObject, so an override of that getter decides here.
		// Any type other than the two handled ones counts as offline.
		Object controlObject = getControlObject();
		if (controlObject == null) {
			return false;
		}
		if (controlObject instanceof AndroidDevice) {
			return ((AndroidDevice) controlObject).isOnline();
		}
		if (controlObject instanceof IosDevice) {
			return ((IosDevice) controlObject).isConnected();
		}
		return false;
	}

	@Override
	public void handleAuthentication(MockAuthenticationResponse response, int timeout) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	@Override
	public StepReporter getCapabilities() {
		// A new reporter wraps this device on every call. It is separate from the one
		// getConnectionState returns.
		return new StepReporterImpl(this);
	}

	@Override
	public String getNotes() {
		return notes;
	}

	@Override
	public void setNotes(String notes) {
		this.notes = notes;
	}

	private String notes = null;

	@Override
	public void setLabel(String label) {
		_log.info("Start Monitoring for app: " + label);
	}

	/**
	 * The licence must allow a device of this type; it throws otherwise.
	 */
	@Override
	public void validateLicense() {
		// The check uses the device type and null as the second argument, and throws if the
		// license does not allow the type.
		LicenseManager2.getInstance().validateLicense(getDeviceType(), null);
	}

	@Override
	public boolean isOffline() {
		return !isOnline();
	}

	@Override
	public String getDeviceVersion() {
		return getDeviceInfo().getOsVersion();
	}

	@Override
	public boolean hasPackageActivity(String packageName, boolean refresh) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void setPosition(int position) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void fingerDown(int finger) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void fingerUp(int finger) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void setMultiTouch(boolean multi) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void fingerMove(int finger) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public int getFingerCount() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void performTouches(List<TouchEvent> touchEvent) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void setBoolean(String feature, Boolean enable) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public boolean isAppSupported(String param) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void startRecording() {
	}

	@Override
	public void stopRecording() {
	}

	@Override
	public WebElement findHybridElement(String contentUrl, int timeoutInMillis, String key, String keyValue, int frameId, boolean isChrome, Rectangle rect, boolean uniqueValues, boolean consolidated) {
		return selectWebElementInView(contentUrl, timeoutInMillis, key, keyValue, frameId, isChrome, rect, uniqueValues, consolidated);
	}

	/**
	 * Returns the recorder element at the given point of the view
	 *
	 * @param point
	 * @return
	 */
	@Override
	public Object getColorAt(Point point) {
		return getRecorderAt(point);
	}

	/**
	 * Returns the recorder element at the given point of the given dump
	 *
	 * @param point   position
	 * @param dumpImg given dump
	 * @return
	 */
	@Override
	public Object tapAt(Point point, ViewNode dumpImg) {
		return getRecorderAtDump(point, dumpImg);
	}

	@Override
	public InputDevice getLogWriterDevice() {
		return getAgent();
	}

	@Override
	public boolean isActive() {
		// For example, Locked with running set gives true, while Error, Offline or any state
		// during a reboot (running cleared) gives false.
		DeviceStatus status = getState();
		if (status == DeviceStatus.Open || status == DeviceStatus.Ready || status == DeviceStatus.Unknown
				|| status == DeviceStatus.Locked) {
			if (this.running) {
				return true;
			}
		}
		return false;
	}

	private boolean recording = false;

	@Override
	public boolean isRecording() {
		return this.recording;
	}

	public void setRecording(boolean newRecording) {
		this.recording = newRecording;
	}

	/**
	 * The members below are declared by Device and DeviceController; a device type that supports
	 * one overrides it, the others keep the defaults (an InternalException for an operation the
	 * device lacks, false or nothing for a state it does not have).
	 */
	@Override
	public void open() {
		openDevice();
	}

	@Override
	public boolean isRotationLocked() {
		return false;
	}

	@Override
	public void releaseReservation() {
	}

	@Override
	public boolean isFavorite() {
		return false;
	}

	@Override
	public void resetWebSession() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void setSearchResult(String type, IdentifiedElement searchResult) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public String getCurrentUrl() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public String openUrl(String type, String url) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public boolean launchApplication(String bundleId, String bundleName, int flags) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public void dismissKeyboard() {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public String evaluate(String text) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	@Override
	public String getDeviceId() {
		return getSerialNumber();
	}

	/** The screen bounds: the zone rectangle of the whole screen. */
	public Rectangle getScreenBounds() {
		return getScreenRectangle();
	}

	/**
	 * Lookup order: "<device>.<key>", then "<serial>.<key>", then "default.<key>". The first
	 * non-null value wins, so a device value can hide a value written by saveSetting.
	 */
	public final String getSetting(String key) {
		imagestudio.model.AppSettings settings = imagestudio.model.AppSettings.getInstance();
		String value = settings.getProperty(deviceInfo.toString() + "." + key);
		if (value == null) {
			value = settings.getProperty(deviceInfo.getSerialNumber() + "." + key);
		}
		if (value == null) {
			value = settings.getDefaultProperty(key);
		}
		return value;
	}

	public final void saveSetting(String key, String value) {
		_log.debug(deviceInfo.getSerialNumber() + "." + key + "=" + value);
		// The value is always written under "<serial>.<key>", and null values are logged too.
		imagestudio.model.AppSettings.getInstance().setProperty(deviceInfo.getSerialNumber() + "." + key, value);
	}

	public static File getApkDirectory() {
		// The "apk" folder under the data directory is created when it is missing. The result of
		// mkdirs is not checked.
		File dir = new File(imagestudio.model.AppSettings.getDataDirectory(), "apk");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Whether the device shows a Chrome web context: Chrome is in its foreground. */
	public boolean isChrome() {
		// Only a device that implements AndroidDeviceApi can answer true, and only while Chrome is
		// in its foreground.
		return this instanceof AndroidDeviceApi && ((AndroidDeviceApi) this).isChromeInForeground();
	}

	/**
	 * Launches the named application (or task); devices that can launch override it.
	 */
	public void setMonitoring(String monitor, boolean on, boolean internal) {
	}

	public boolean isRemoteOnly() {
		return false;
	}

	public double getZoom() {
		return 0;
	}

	public double getPixelRatio() {
		return 1;
	}

	public double getDefaultScale() {
		return 1;
	}

	/** The screen size, as the size of the screen bounds. */
	public java.awt.Dimension getScreenBoundsSize() {
		Rectangle bounds = getScreenBounds();
		// Returns null when there are no screen bounds, and otherwise their width and height.
		return bounds == null ? null : bounds.getSize();
	}

	/**
	 * The element tree of the screen; devices that can dump their elements override it.
	 */
	public com.torlelin.image.tree.UiNode getFrame2(boolean recursive) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	/**
	 * The element tree of the screen for the given sources. Only non-instrumentation dumps are
	 * served here, taken from the frame source.
	 */
	public com.torlelin.image.tree.UiNode captureFrame(boolean instrumentation, boolean screen, boolean webview, boolean forceScreen) {
		// The requested sources other than instrumentation are ignored. The frame comes from
		// getFrame2(true), which throws here unless it is overridden.
		if (instrumentation) {
			throw new InternalException(null, "Non instrumentation native is not supported", "USER_INPUT_ERROR");
		}
		return getFrame2(true);
	}

	/**
	 * The 002 device members below are overridden by the device types that support them; the
	 * others keep these defaults.
	 */
	public com.torlelin.image.multiplier.Role role = com.torlelin.image.multiplier.Role.NO_ROLL;

	public void setRole(com.torlelin.image.multiplier.Role role) {
		// The role chooses the " - Leader" or " - Follower" suffix in getStatusLabel.
		this.role = role;
	}

	/** The address the device was last reached at, as its own code discovered it. */
	private String address = "";

	public final String getAddress() {
		// Starts as an empty string, not null.
		return address;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	/**
	 * The single-thread executor created in the constructor, so submitted tasks run one at a time
	 * in submission order.
	 */
	public ExecutorService executor;

	/**
	 * Opens the URL in the device's browser; relaunch starts the browser anew. Devices with a
	 * browser override it.
	 *
	 * @return whether the URL was opened
	 */
	public boolean openUrl(String url, boolean relaunch, boolean instrumented) {
		throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
	}

	/** The thread that takes element dumps of this device, once started. */
	public com.torlelin.device.ScreenDumpThread frameGrabber = null;

	public final void ensureFrameGrabber() {
		// The dump thread is created and started only once. Later calls reuse it, and getRootNode
		// relies on that.
		if (this.frameGrabber == null) {
			this.frameGrabber = new com.torlelin.device.ScreenDumpThread(this);
			this.frameGrabber.start();
		}
	}

	public boolean isWindowVisible() {
		return getWindow() != null && getWindow().isVisible();
	}

	/**
	 * One support per capability. Registering a capability again replaces the earlier support.
	 */
	private final java.util.Map<DeviceCapability, LocationSource> deviceSupport = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Registers the job that serves a capability of this device, e.g. its mock location sender.
	 */
	protected void addDeviceSupport(DeviceCapability capability, LocationSource support) {
		deviceSupport.put(capability, support);
	}

	public boolean hasCapability(DeviceCapability capability) {
		return deviceSupport.containsKey(capability);
	}

	/**
	 * An http or https path is downloaded to a temporary file, whose path is returned; user info
	 * in the URL ("user:pass@host") is sent as HTTP Basic authorization. Any other path, or a
	 * failed download, is returned unchanged.
	 */
	public static String downloadIfUrl(String fname) {
		if (fname == null)
			return null;
		if (!fname.toLowerCase().startsWith("http://") && !fname.toLowerCase().startsWith("https://"))
			return fname;
		_log.info("File path is a URL will try to download: " + fname);
		try {
			File file = new File(fname);
			URL url = new URL(fname);
			// The temp file name takes the last path segment with unsafe characters replaced. For
			// example, ".../a b.apk" gives a suffix of "a_b.apk". The file is deleted when the JVM
			// exits.
			File temp = File.createTempFile("file", file.getName().replaceAll("[^a-zA-Z0-9.-]", "_"));
			temp.deleteOnExit();
			String uinfo = url.getUserInfo();
			java.nio.channels.ReadableByteChannel rbc;
			if (uinfo != null) {
				// The user info is Base64-encoded from its bytes in the platform default charset.
				byte[] enBytes = org.apache.commons.codec.binary.Base64.encodeBase64(uinfo.getBytes());
				java.net.URLConnection urlConnection = url.openConnection();
				urlConnection.setRequestProperty("Authorization", "Basic " + new String(enBytes));
				rbc = java.nio.channels.Channels.newChannel(urlConnection.getInputStream());
			} else {
				rbc = java.nio.channels.Channels.newChannel(url.openStream());
			}
			// Both the download channel and the file stream are closed when the copy finishes or
			// fails. A malformed URL is an IOException too, so it also falls back to the original
			// path.
			try (rbc; java.io.FileOutputStream fos = new java.io.FileOutputStream(temp)) {
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			}
			return temp.getAbsolutePath();
		} catch (java.io.IOException e) {
			_log.error("Failed to download file", e);
		}
		return fname;
	}

	/** Whether the device matches the given device filter; none by default. */
	public boolean matchesFilter(Object filter) {
		return false;
	}

	/** The text of the selected element. */
	public String getReport() {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/** Scrolls the list (or, with no list, the screen) until the element is shown. */
	public boolean scrollToElement(String listLocator, String elementLocator, int index) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	public OperationResult runCommand(com.torlelin.image.tree.UiNode node, com.torlelin.image.ElementOperation commandType, String... args) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	public void stopAll() {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/**
	 * Defaults of Device and DeviceController members for the device types that lack them: an
	 * InternalException for an operation, and for a state the answer of a device without it.
	 */
	@Override
	public AppInfo findPackageActivity(String pkgActivity, boolean search, String toFind) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	@Override
	public Date getLastUsedDate() {
		return null;
	}

	@Override
	public boolean isZonePresent(String name) {
		return false;
	}

	@Override
	public ViewNode getDump(com.torlelin.device.dump.CodeLoc dumpSource, String... methods) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	@Override
	public WebElement findWebView(String type, int index, String url, ViewNode node) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	@Override
	public OperationResult performAction(ViewNode elementId, com.torlelin.image.ElementOperation actionType, String... actionParams) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	@Override
	public boolean pinch(boolean in, int touches, int finger1, int finger2, boolean diagonal) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/** A pinch at x, y with the given radius; in zooms in, else out. */
	public boolean pinch(boolean in, int x, int y, int radius) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/** A device that does not report being busy is idle. */
	@Override
	public boolean waitForIdle(long flags) {
		return true;
	}

	/** The element tree of the screen without instrumentation. */
	public com.torlelin.image.tree.UiNode getFrameSource() {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/** The multiplier sync state of a follower (a MultiplierEvent constant). */
	public int syncState = com.torlelin.image.multiplier.MultiplierEvent.LEADER_SET;

	public final void setSyncState(int interrupted_state) {
		// The window title is refreshed at once, so the sync text appears as soon as the state
		// changes.
		syncState = interrupted_state;
		if (getWindow() != null) {
			getWindow().setTitle(getStatusLabel());
		}
	}

	public final String getStatusLabel() {
		String syncStateStr = "";
		// For example, with info shown as "Pixel", a FOLLOWER role and COMMAND_SUCCESS give "Pixel
		// - Follower: SYNCED". A LEADER gives "Pixel - Leader" with no sync text.
		boolean follower = role == com.torlelin.image.multiplier.Role.FOLLOWER;
		if (follower) {
			if (syncState == com.torlelin.image.multiplier.MultiplierEvent.LEADER_SET) {
				syncStateStr = ": UNKNOWN";
			} else if (syncState == com.torlelin.image.multiplier.MultiplierEvent.COMMAND_FAILURE) {
				syncStateStr = ": OUT OF SYNC";
			} else if (syncState == com.torlelin.image.multiplier.MultiplierEvent.COMMAND_SUCCESS) {
				syncStateStr = ": SYNCED";
			} else if (syncState == com.torlelin.image.multiplier.MultiplierEvent.ALL_FOLLOW) {
				syncStateStr = ": RUNNING";
			}
		}
		return getDeviceInfo().toString()
				+ (role == com.torlelin.image.multiplier.Role.LEADER ? " - Leader" : follower ? " - Follower" : "") + syncStateStr;
	}

	/**
	 * Types the text into the focused element (objectId null) or the given one, waiting delay ms
	 * first; devices that can type override it.
	 */
	public void sendText(String value, String objectId, int delay, boolean instr, int cachingInterval, int typingDelay) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/**
	 * The element tree of the screen from the dump thread: a dump at most maxAge ms old, waiting up
	 * to maxWaitTime ms for one.
	 */
	public com.torlelin.image.tree.UiNode getRootNode(long maxAge, long maxWaitTime) {
		ensureFrameGrabber();
		// The dump thread is started if needed, and the request is answered with its dump under
		// the given age and wait limits.
		return frameGrabber.getDump(maxAge, maxWaitTime);
	}

	/** Draws the session video of the device's screens; made on first use. */
	private VideoBuilder videoBuilder;

	public final synchronized VideoBuilder getVideoBuilder() {
		// Created once per device from its info. The method is synchronized so concurrent first
		// calls still share one builder.
		if (videoBuilder == null) {
			videoBuilder = new VideoBuilder(getDeviceInfo());
		}
		return videoBuilder;
	}

	/** Whether the device is a phone or tablet: not the Windows desktop nor a placeholder device. */
	public boolean isMobileDevice() {
		DeviceType type = getDeviceType();
		// Every other type, including types added later, counts as a mobile device.
		return type != DeviceType.WINDOWS && type != DeviceType.DUMMY && type != DeviceType.UNKNOWN;
	}

	/** The name of the application in the foreground; devices that can tell override it. */
	public String getCurrentApplicationName() {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/** The current value of a monitor counter ("cpu", "memory", "battery", with ":package"). */
	public String readCounter(String counter) {
		throw new InternalException(null, "Command is not supported for this device", "DEVICE_INTERACTION");
	}

	/** The counter's value as the monitors show it; unchanged by default. */
	public String formatCounter(String counter, String value) {
		// Returns the value as given, so monitors show the raw counter text.
		return value;
	}
}

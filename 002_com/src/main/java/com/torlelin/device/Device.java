/*
 * Abstract base for a connected device. It holds the device's per-device state: role and sync
 * state, status, window, web driver, monitor manager, frame grabber and setting lookups. It
 * supplies default behaviour for the device interface, and many of those defaults are no-ops,
 * return null or throw InternalException. Subclasses supply booting, reconnecting and platform
 * details. waitForDevice runs bootDevice and then setStatus, and open checks the licence and
 * reservation before reconnecting and marking the device Open; every status change goes through
 * setStatus to DeviceRegistry. Web-view commands build a script with HybridWebElement.initScript,
 * run it through evaluateScriptOn and unwrap the answer with JSResult. startMonitor starts one
 * shared sampling thread, and exportMonitorCsv stops it and resets the monitor lists.
 */
package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InputController;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.AndroidScreenPanel;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.cloud2.CloudDeviceManager;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.multiplier.MultiplierEvent;
import com.torlelin.image.multiplier.Role;
import com.torlelin.utils.Callback;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.MockLocation;

import imagestudio.ImageStudioApp;
import imagestudio.LicenseFeature;
import imagestudio.actions.ActionRunner2;
import com.torlelin.imagestudio.apps.AppData;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.python.jline.internal.Log;

/**
 * Represents a generic device container. The implementation can vary based on
 * the type of device that is connected to the host.
 */
public abstract class Device implements com.torlelin.image.Device {
	/**
	 * Shared by every device instance; exceptions from background paths such as dumpOnRequest and
	 * getFullHtmlDump are logged here rather than thrown.
	 */
	public static Logger _log = com.torlelin.logging.LoggerFactory.getLogger(Device.class);
	private static int yOffset = 36;
	/**
	 * Read by getStatusLabel and isFollower; equality against Role.LEADER and Role.FOLLOWER
	 * decides the title suffix.
	 */
	public Role role = Role.NO_ROLL;
	/**
	 * Cleared at the start of waitForDevice and set again only after a successful boot, so
	 * isActive reports false while a boot is in progress.
	 */
	public boolean running = false;
	/**
	 * Only shown in the status label when the role is FOLLOWER; setSyncState writes it and
	 * refreshes the window title.
	 */
	public int syncState = MultiplierEvent.LEADER_SET;
	/**
	 * A single-thread executor, so tasks submitted to it run one at a time in submission order.
	 */
	public ExecutorService executor;
	private imagestudio.panels.DeviceWindow window;
	public Object controlObject;
	private boolean recording = false;
	public WebElement element = null;
	public imagestudio.DeviceInfo deviceInfo = null;
	/**
	 * One manager per device, shared by startMonitor, getMonitorValues, setSampleInterval and
	 * exportMonitorCsv.
	 */
	private com.torlelin.image.monitor.MonitorManager monitor = new com.torlelin.image.monitor.MonitorManager();
	private boolean enabled = true;
	private boolean pendingOpen = false;
	public com.torlelin.device.VideoBuilder controller = null;
	private String address = "";
	public WebDriver driver = null;
	/**
	 * Set by getElement when a lookup succeeds, together with lastMethod and lastValue, and read
	 * later by highlightElement.
	 */
	private WebElement foundElement = null;
	private String lastMethod = null;
	private String lastValue = null;
	/**
	 * Starts as Unknown, which isActive counts as an active state once running is true.
	 */
	public DeviceStatus status = DeviceStatus.Unknown;
	/**
	 * Created lazily by ensureFrameGrabber, so at most one grabber thread is started per device
	 * through that method.
	 */
	public ScreenDumpThread frameGrabber = null;
	/**
	 * Written by setZoom and returned by getCount; 100 until setZoom is called.
	 */
	private int refreshRate = 100;
	/**
	 * A negative value means the setting has not been loaded yet; getWebviewTimeoutValue fills it
	 * on first use.
	 */
	private int webviewTimeout = -1;

	/**
	 * Executor threads are named from the device name plus "-mt-", and the VideoBuilder is built
	 * from the same DeviceInfo.
	 */
	public Device(imagestudio.DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		executor = Executors.newSingleThreadExecutor(new com.torlelin.utils.NamedThreadFactory(deviceInfo.getName() + "-mt-"));
		controller = new VideoBuilder(deviceInfo);
	}

	/**
	 * Uses a DeviceInfo with all-null fields and a fixed thread-name prefix, for devices created
	 * before any info is known.
	 */
	public Device() {
		deviceInfo = new imagestudio.DeviceInfo(null, null, null);
		executor = Executors.newSingleThreadExecutor(new com.torlelin.utils.NamedThreadFactory("dv-mtpl-q"));
		controller = new VideoBuilder(deviceInfo);
	}

	/**
	 * The session is built with a fixed 0 as its third argument; gestureTime is not passed on.
	 */
	public final com.torlelin.session.Session newSession(Object dump, com.torlelin.image.dump.ScreenDump agentFetcher, int gestureTime) {
		return new WebViewJavaScriptUtils(this, agentFetcher, 0, dump);
	}

	/**
	 * Returns the text after the first ";__webview=" marker, after trimming and dropping one
	 * trailing semicolon, or null when there is no marker. Example: "//div;__webview=3; " trims to
	 * "//div;__webview=3;", loses the semicolon, and the 11-character marker is skipped to give
	 * "3".
	 */
	public static String getWebviewId(String it) {
		if (it == null) {
			return null;
		}
		if (!it.contains(";__webview=")) {
			return null;
		}
		it = it.trim();
		if (it.endsWith(";")) {
			it = it.substring(0, it.length() - 1);
		}
		it = it.substring(it.indexOf(";__webview=") + 11);
		return it;
	}

	/**
	 * Called by waitForDevice with the caller's timeout; returning false leaves running false and
	 * the status unchanged.
	 */
	public abstract boolean bootDevice(long timeout);

	/**
	 * Fetches a dump with zero timeout and sleep only when the global request-dump flag is on; any
	 * failure is logged, never thrown.
	 */
	public final void dumpOnRequest() {
		try {
			if (ImageStudioApp.requestDumpEnabled) {
				this.getDump(0, 0);
			}
		} catch (Exception e) {
			_log.error("Request dump thrown exception", e);
		}
	}

	@Override
	public final boolean waitForDevice(long timeout) {
		try {
			running = false;
			if (!this.bootDevice(timeout)) {
				return false;
			}
			running = true;

			setStatus(window != null && window.isVisible() ? DeviceStatus.Open : DeviceStatus.Ready);
			return true;
		} catch (Exception e) {
			Log.error("Failed to reboot device: " + this, e);
			return false;
		}
	}

	/**
	 * Non-URL paths and null are returned unchanged; only an http or https prefix, matched
	 * ignoring case, triggers a download. The temp file suffix is the last path segment with
	 * characters other than letters, digits, dot and dash replaced, so "a b.apk" becomes
	 * "a_b.apk". On an IOException the original URL string is returned.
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
			File temp = java.io.File.createTempFile("file", file.getName().replaceAll("[^a-zA-Z0-9.-]", "_"));
			// The downloaded copy is removed when the JVM exits, so callers must not rely on the
			// path after shutdown.
			temp.deleteOnExit();
			String uinfo = url.getUserInfo();
			ReadableByteChannel rbc;
			// User info embedded in the URL, such as user:pass@host, is sent as a Basic
			// Authorization header built from its Base64 encoding.
			if (uinfo != null) {
				byte[] enBytes = Base64.encodeBase64(uinfo.getBytes());
				String stringEn = new String(enBytes);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setRequestProperty("Authorization", "Basic " + stringEn);
				rbc = Channels.newChannel(urlConnection.getInputStream());
			} else {
				rbc = Channels.newChannel(url.openStream());
			}
			try (ReadableByteChannel in = rbc; FileOutputStream fos = new FileOutputStream(temp)) {
				// A count of Long.MAX_VALUE asks transferFrom to copy from offset 0 until the
				// input reaches end of stream.
				fos.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
			}
			return temp.getAbsolutePath();
		} catch (IOException e) {
			_log.error("Failed to download file", e);
		}
		return fname;
	}

	/**
	 * Builds the window title from DeviceInfo text, a role suffix and, for followers only, a
	 * sync-state suffix. Example: a follower whose syncState is SYNC_ACQUIRED gets "<info> -
	 * Follower: SYNCED". A syncState that matches none of the four cases adds nothing.
	 */
	public final String getStatusLabel() {
		String syncStateStr = "";
		if (isFollower()) {
			switch (syncState) {
			case MultiplierEvent.LEADER_SET:
				syncStateStr = ": UNKNOWN";
				break;
			case MultiplierEvent.NOT_SYNCED:
				syncStateStr = ": OUT OF SYNC";
				break;
			case MultiplierEvent.SYNC_ACQUIRED:
				syncStateStr = ": SYNCED";
				break;
			case MultiplierEvent.RUNNING:
				syncStateStr = ": RUNNING";
				break;
			}
		}
		return this.deviceInfo.toString()
				+ (role.equals(Role.LEADER) ? " - Leader" : isFollower() ? " - Follower" : "") + syncStateStr;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean value) {
		this.enabled = value;
	}

	/**
	 * Delegates with a null image name and index -1, which getElementBounds also passes as the
	 * index.
	 */
	@Override
	public Rectangle getScreenBounds() {
		return getElementBoundsAt(null, -1);
	}

	@Override
	public final Rectangle getElementBounds(String imageName) {
		return getElementBoundsAt(imageName, -1);
	}

	public abstract boolean matchesFilter(Object filter);

	public abstract String getPlatform();

	/**
	 * Prefixes the device name with a short type tag, e.g. an Android device named "emulator-5554"
	 * gives "adb:emulator-5554". Types not listed get the bare name.
	 */
	public final String getFullName() {
		String s = "";
		if (this.deviceInfo.getDeviceType() == DeviceType.ANDROID) {
			s += "adb:";
		} else if (this.deviceInfo.getDeviceType() == DeviceType.IOS) {
			s += "ios:";
		} else if (this.deviceInfo.getDeviceType() == DeviceType.IOS_APP) {
			s += "ios_app:";
		} else if (this.deviceInfo.getDeviceType() == DeviceType.BB) {
			s += "bb:";
		} else if (this.deviceInfo.getDeviceType() == DeviceType.WP8) {
			s += "wp:";
		}
		s += this.deviceInfo.getName();
		return s;
	}

	/**
	 * A null host counts as USB only when the platform is Android, compared ignoring case;
	 * otherwise the host must equal "usb", also ignoring case.
	 */
	public boolean isUsbConnected() {
		String host = deviceInfo.getHost();
		if (host == null && getPlatform().equalsIgnoreCase("Android")) {
			return true;
		}
		if (host != null && host.equalsIgnoreCase("usb")) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the device is running and its status is Open, Ready, Unknown or Locked;
	 * Offline and any other status give false.
	 */
	public final boolean isActive() {
		if (this.status == DeviceStatus.Open || this.status == DeviceStatus.Ready || this.status == DeviceStatus.Unknown
				|| this.status == DeviceStatus.Locked) {
			if (this.running) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null is ignored. The old status is saved before the assignment so that the comparison sees
	 * it. The registry is notified only on a real change, unless the global always-notify flag
	 * asks for every call.
	 */
	public void setStatus(DeviceStatus aStatus) {
		if (null != aStatus) {
			if (!this.status.equals(aStatus)) {
				_log.debug("Device " + this.deviceInfo.toString() + " status changed from " + this.status + " to " + aStatus);
			}
			DeviceStatus previous = this.status;
			this.status = aStatus;
			if (ImageStudioApp.alwaysNotifyStatus() || !aStatus.equals(previous)) {
				DeviceRegistry registry = DeviceRegistry.getInstance();
				registry.notifyDeviceStatus(this, aStatus);
			}
		}
	}

	public abstract boolean isConnected2();

	public abstract boolean isOnline2();

	public abstract void reconnect();

	public final boolean isRecording() {
		return this.recording;
	}

	public final void setRecording(boolean newRecording) {
		this.recording = newRecording;
	}

	public final String getHost() {
		return this.deviceInfo.getHost();
	}

	/**
	 * The open-requested preference is set to true before any check, so it stays set even if a
	 * check below throws.
	 */
	public boolean open() {
			_log.debug("Open device");
			boolean shouldReboot = true;
			imagestudio.model.AppSettings.getInstance().getPreferences().openDeviceRequested = shouldReboot;
		// An already open device with a window is just brought to the front on the Swing event
		// thread, skipping the licence, reservation and reconnect steps.
		if (status == DeviceStatus.Open && window != null) {
			SwingUtilities.invokeLater(new FrontWindowTask(this));
			return true;
		}
		// Throws a user-input InternalException when the licence's feature set lacks this
		// subclass's feature, naming the type from getTypeName.
		if (!com.torlelin.License.LicenseManager.getInstance().getAllFeatures().contains(getLicenseFeature())) {
			String typeName = getTypeName();
			throw new InternalException(null,
					"Your current license doesn't include " + typeName + " devices.",
					InternalException.USER_INPUT_ERROR);
		}
		try {
			this.checkReservation();
		} catch (Exception e) {
			ImageStudioHelpers.reportError("Cannot validate device reservation: " + e.getMessage(), "Open Device");
			throw e;
		}
		try {
			this.reconnect();
		} catch (Exception ee) {
			this.reconnect();
		}
		setStatus(DeviceStatus.Open);
		return true;
	}

	public abstract String getTypeName();

	public abstract LicenseFeature getLicenseFeature();

	public final boolean isWindowVisible() {
		return this.window != null && this.window.isVisible();
	}

	/**
	 * Disposes the window, drops the reference and exports the monitor CSV, discarding the text.
	 * Any Throwable is swallowed; if dispose throws, the window reference is kept and the export
	 * is skipped.
	 */
	public void close() {
		try {
			if (this.window != null) {
				this.window.dispose();
			}
			this.window = null;
			exportMonitorCsv();
		} catch (Throwable e) {
		}
	}

	/**
	 * Exports first, which also stops the video controller and the monitor thread, and then marks
	 * the device Offline, which notifies the registry.
	 */
	public void disconnect() {
		exportMonitorCsv();
		setStatus(DeviceStatus.Offline);
	}

	@Override
	public String toString() {
		return this.deviceInfo.toString();
	}

	public final String getAddress() {
		return address;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final imagestudio.panels.DeviceWindow getWindow() {
		return window;
	}

	public final void setWindow(imagestudio.panels.DeviceWindow window) {
		this.window = window;
	}

	/**
	 * Runs the DeviceList action asynchronously; a failure to launch it goes to the error reporter
	 * instead of the caller.
	 */
	@Override
	public final void openDevice() {
		try {
			ActionRunner2.runAsync(new DeviceList(this));
		} catch (Exception e) {
			com.torlelin.imagestudio.ErrorReporter.getInstance().report(e);
		}
	}

	/**
	 * Returns the window itself, so the DeviceWindow type is used as the Recorder.
	 */
	public final com.torlelin.recorder.Recorder getAndroidScreenRecorder() {
		return this.window;
	}

	public Object getControlObject() {
		return controlObject;
	}

	public void setControlObject(Object controlObject) {
		this.controlObject = controlObject;
	}

	/**
	 * Looks up in order: the preference keyed "<deviceInfo>.<key>", then the application property
	 * keyed "<serial>.<key>", then the preference "default.<key>". Returns null if none is set.
	 * Example: key "zoom" on serial "ABC" is read from "ABC.zoom" when no device-name preference
	 * exists.
	 */
	public final String getSetting(String key) {
		String value = imagestudio.model.AppSettings.getInstance().getPreferences().getValue(deviceInfo.toString() + "." + key);
		if (value != null) {
			_log.debug(deviceInfo.toString() + "." + key + value);
		}
		if (value == null) {
			value = imagestudio.model.AppSettings.getInstance().getProperty(deviceInfo.getSerialNumber() + "." + key);
			if (value != null) {
				_log.debug(deviceInfo.toString() + "." + key + "=" + value);
			}
		}
		if (value == null) {
			value = imagestudio.model.AppSettings.getInstance().getPreferences().getValue("default." + key);
			if (value != null) {
				_log.debug("default." + key + "=" + value);
			}
		}
		return value;
	}

	/**
	 * Writes only the serial-number key, so a preference under the device's info string still
	 * takes precedence in getSetting.
	 */
	public final void saveSetting(String key, String value) {
		_log.debug(deviceInfo.getSerialNumber() + "." + key + "=" + value);
		imagestudio.model.AppSettings.getInstance().setProperty(deviceInfo.getSerialNumber() + "." + key, value);
	}

	/**
	 * Compares against FOLLOWER only; LEADER and NO_ROLL both give false.
	 */
	private boolean isFollower() {
		return this.role.equals(Role.FOLLOWER);
	}

	@Override
	public void setMonitoring(String monitor, boolean on, boolean internal) {
	}

	@Override
	final public void setSampleInterval(long sampleInterval) {
		// Stored straight on the shared manager; its effect depends on how the monitor thread
		// reads it.
		this.monitor.sampleInterval = sampleInterval;
	}

	@Override
	final public void setMonitorTestState(String ts) {
		if (this.monitor != null) {
			this.monitor.sourceName = ts;
		}
	}

	/**
	 * Returns null before startMonitor has run. Otherwise it joins "Label: data" for every monitor
	 * that has data with ", ", e.g. "CPU: 12, Memory: 300". The result is empty when no monitor
	 * has data yet.
	 */
	@Override
	final public String getMonitorValues() {
		if (!this.monitor.started) {
			return null;
		}
		StringBuffer values = new StringBuffer();
		boolean first = true;
		for (com.torlelin.image.monitor.Monitor m : this.monitor.monitors) {
			if (m.getLastData() != null) {
				if (!first) {
					values.append(", ");
				}
				first = false;
				values.append(m.getLabel() + ": " + m.getLastData().data);
			}
		}
		return values.toString();
	}

	/**
	 * The method name is matched ignoring case and mapped to a Selenium locator. An unknown name
	 * throws before any lookup is tried. lastMethod and lastValue are recorded before the search
	 * starts, so they hold the request even when the search fails.
	 */
	public final WebElement getElement(String byMethod, String byValue, int elementIndex, long time, boolean search) {
		this.setLastMethodNoWeb(false);
		lastMethod = byMethod;
		lastValue = byValue;
		_log.debug("Set lastMethod: " + lastMethod + ", lastValue: " + lastValue);
		By by = null;
		if ("name".equalsIgnoreCase(byMethod)) {
			by = By.name(byValue);
		} else if ("id".equalsIgnoreCase(byMethod)) {
			by = By.id(byValue);
		} else if ("xpath".equalsIgnoreCase(byMethod)) {
			by = By.xpath(byValue);
		} else if ("class".equalsIgnoreCase(byMethod)) {
			by = By.className(byValue);
		} else if ("css".equalsIgnoreCase(byMethod)) {
			by = By.cssSelector(byValue);
		} else if ("link".equalsIgnoreCase(byMethod)) {
			by = By.linkText(byValue);
		} else if ("link_part".equalsIgnoreCase(byMethod)) {
			by = By.partialLinkText(byValue);
		} else if ("tag".equalsIgnoreCase(byMethod)) {
			by = By.tagName(byValue);
		} else {
			throw new RuntimeException("Unknown by method, could be: name, id, xpath, class, css, link, link_part or tag");
		}
		// The first attempt runs at once, and the elapsed time is checked only after a failed
		// attempt and a 500 ms pause. With time 1200 the attempts run at about 0, 500 and 1000 ms,
		// and the exception is thrown at about 1500 ms. A zero time still allows one attempt.
		long start = System.currentTimeMillis();
		while (true) {
			try {
				WebElement found = driver.findElement(by);
				foundElement = found;
				return found;
			} catch (Exception e) {
				// A lost browser calls onBrowserLost, but the loop keeps retrying until the time
				// runs out.
				if (e instanceof UnreachableBrowserException) {
					onBrowserLost();
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
				if ((System.currentTimeMillis() - start) > time) {
					throw new RuntimeException("Failed to find element, " + byMethod + ": " + byValue);
				}
			}
		}
	}

	public final void highlightElement() {
		setLastMethodNoWeb(true);
		String className = foundElement.getAttribute("id");
		if (className != null && !className.isEmpty()) {
			((JavascriptExecutor) null).executeScript("arguments[0].style.backgroundColor = \"#FDFF47\";", foundElement);
		} else if ("link".equalsIgnoreCase(lastMethod) || "link_part".equalsIgnoreCase(lastMethod)) {
			((JavascriptExecutor) null).executeScript(
					"var linkArray = document.getElementsByTagName('a'); for(var i=0; i<linkArray.length; i++){ var linkTarget = linkArray[i].innerHTML; if(linkTarget.toLoserCase().indexOf(\""
							+ lastValue.toLowerCase() + "\") >= 0){ linkArray[i].style.backgroundColor = \"#FDFF47\"; return; } }");
		}
	}

	private void setLastMethodNoWeb(boolean b) {
		throw new RuntimeException("The web browser wasn't initialized, please use WebLaunch.");
	}

	public abstract void onBrowserLost();

	/**
	 * Chrome devices get null. Otherwise the region comes from the current element field's
	 * location and size, and the centre uses integer halves. Example: location (10,20) and size
	 * 101x50 give centre (60,45). The webElements flag is not read.
	 */
	@Override
	public final com.torlelin.image.SearchRegion getRegion(boolean webElements) {
		if (isChrome()) {
			return null;
		}
		final Point location = element.getLocation();
		final Dimension size = element.getSize();
		final com.torlelin.image.SearchRegion region = com.torlelin.image.SearchRegion.builder()
				.position(location.x, location.y).width(size.width).height(size.height)
				.center(new java.awt.Point(location.x + size.width / 2, location.y + size.height / 2)).element(element).build();
		return region;
	}

	@Override
	public Object getElementValue(String evaluate, String propName, int timeout, long retryIntervalMs, Rectangle regionInScreenCoords, boolean useWebView, Rectangle videoRect) {
		return null;
	}

	@Override
	public List<WebElement> findElements(String method, String value) {
		return null;
	}

	@Override
	public boolean isPropertyEnabled(String propName, boolean useVideo) {
		return false;
	}

	@Override
	public final void closeDevice() {
		close();
	}

	/**
	 * Only "orientation", matched ignoring case, is recognised, giving "Landscape" or "Portrait"
	 * from isLandscape; any other name gives null.
	 */
	@Override
	public String getProperty(String name) {
		String propertyValue = null;
		if ("orientation".equalsIgnoreCase(name)) {
			if (isLandscape()) {
				propertyValue = "Landscape";
			} else {
				propertyValue = "Portrait";
			}
		}
		return propertyValue;
	}

	@Override
	public void applicationClearData(String value) {
	}

	public abstract boolean isLandscape();

	/**
	 * Like the other script commands below, this builds a HybridWebElement script (here the
	 * "sendText" operation carrying the text) and runs it through evaluateScriptOn with the
	 * caller's timeout. The extracted result is only logged, not returned.
	 */
	@Override
	public void typeText(String xpath, int i, String method, String value, String text, long overTimeout) {
		String results = evaluateScriptOn(xpath, i, HybridWebElement.initScript(this, "*", method, "sendText", value, i, text, isChrome()).toString(),
				overTimeout);
		String extractedResults = JSResult.extractResult(results);
		_log.debug(extractedResults);
	}

	/**
	 * Runs the "mark" operation with the colour "#FDFF47" as its argument; xIndex is used both for
	 * script placement and as the element index.
	 */
	@Override
	public void tapText(String xpath, int xIndex, String className, String text, long overTimeout) {
		String results = evaluateScriptOn(xpath, xIndex,
				HybridWebElement.initScript(this, "*", className, "mark", text, xIndex, "#FDFF47", isChrome()).toString(), overTimeout);
		String extractedResults = JSResult.extractResult(results);
		_log.debug(extractedResults);
	}

	/**
	 * Arguments are passed on under other roles: timeout is used as the element index, swipeDest
	 * as the evaluation timeout, and swipeDir and swipeSrc are joined as "dir,src" for the "drag"
	 * operation.
	 */
	@Override
	public void swipeRegion(String xpath, int timeout, String swipeId, String class_, int swipeDir, int swipeSrc, long swipeDest) {
		String results = evaluateScriptOn(xpath, timeout,
				HybridWebElement.initScript(this, "*", swipeId, "drag", class_, timeout, swipeDir + "," + swipeSrc, isChrome()).toString(), swipeDest);
		String extractedResults = JSResult.extractResult(results);
		_log.debug(extractedResults);
	}

	@Override
	public boolean hasWebContent(boolean scroll, boolean onlyVisible) {
		return false;
	}

	/**
	 * The index and overTimeout parameters are not used; the script runs at index 0 with a fixed
	 * 2000 ms timeout, and the extracted HTML is returned.
	 */
	public String getHtmlDump(String parentXpath, int index, long overTimeout) {
		String results = evaluateScriptOn(parentXpath, 0, HybridWebElement.initScript(this, null, "dump", "dumpHtml", "", 0, null, isChrome()).toString(),
				2000);
		String extractedResults = JSResult.extractResult(results);
		return extractedResults;
	}

	/**
	 * Android devices get a javascript: URL that calls prompt('see:true'), while others get a
	 * plain expression whose value is 'see:true'. The url is placed inside single quotes as given.
	 */
	@Override
	public void setLocationUrl(String xpath, int stringIndex, String url, long overTimeout) {
		String results = evaluateScriptOn(xpath, stringIndex, (this instanceof AbstractAndroidDevice
				? "javascript:(function() { window.location.replace('" + url + "'); prompt('see:true'); })()"
				: "window.location.replace('" + url + "'); 'see:true'"), overTimeout);
		String extractedResults = JSResult.extractResult(results);
		_log.debug(extractedResults);
	}

	@Override
	public void clearDeviceLog() {
	}

	@Override
	public void clickEvent(String xpath, int stringIndex, String className, String value, long overTimeout) {
		String results = evaluateScriptOn(xpath, stringIndex, HybridWebElement.initScript(this, "*", className, "clickEvent", value, stringIndex, "", isChrome()).toString(),
				overTimeout);
		String extractedResults = JSResult.extractResult(results);
		_log.debug(extractedResults);
	}

	@Override
	public void selectOption(String xpath, int stringIndex, String className, String value, String option, long overTimeout) {
		String results = evaluateScriptOn(xpath, stringIndex, HybridWebElement.initScript(this, "*", className, "select", value, stringIndex, option, isChrome()).toString(),
				overTimeout);
		String extractedResults = JSResult.extractResult(results);
		_log.debug(extractedResults);
	}

	@Override
	public void configureLogging(String logLevel, boolean resetcounts, boolean suspend) {
	}

	@Override
	public void setValue(String xpath, int stringIndex, String className, String text, String value, long overTimeout) {
		String results = evaluateScriptOn(xpath, stringIndex, HybridWebElement.initScript(this, "*", className, "setValue", text, stringIndex, value, isChrome()).toString(),
				overTimeout);
		String extractedResults = JSResult.extractResult(results);
		_log.debug(extractedResults);
	}

	@Override
	public InetSocketAddress forwardPort(int localPort, int number, String className){
		return null;
	}

	public com.torlelin.recorder.model.RecordedElement getElementAt(java.awt.Point loc) {
		return null;
	}

	public com.torlelin.recorder.model.RecordedElement findElementAt(java.awt.Point loc, com.torlelin.image.dump.ScreenDump dumpProvider) {
		return null;
	}

	@Override
	public void setRedToBlue(boolean b) {
	}

	public abstract boolean isTouchEnabled();

	/**
	 * An empty parentXpath is treated as null. The parent web view is looked up at index 0, so
	 * parentIndex is not read. Any ";__webview=" suffix is cut from xpath, e.g.
	 * "//input;__webview=2" becomes "//input". Without a search area the single location is
	 * resolved at once and the same element is returned.
	 */
	@Override
	public HybridWebElement findHybridElement(String parentXpath, int parentIndex, String value, String xpath, int index, boolean normalizedRelativeBounds,
			Rectangle search, boolean single, boolean autoScroll) {
		if (parentXpath != null && parentXpath.isEmpty()) {
			parentXpath = null;
		}
		final WebElement parentElement = getWebViewElement(parentXpath, 0, value + "=" + xpath);
		String visibleOnlySelector = ";__webview=";
		if (xpath.contains(visibleOnlySelector)) {
			final String[] split = xpath.split(Pattern.quote(visibleOnlySelector));
			xpath = split[0];
		}
		HybridWebElement wel = new HybridWebElement(this, value, xpath, index, parentElement, normalizedRelativeBounds);
		wel.setAutoScroll(autoScroll);
		wel.setChrome(isChrome());
		if (search == null) {
			wel.getLocation();
			return wel;
		} else {
			return wel.getLocations(search, single, index);
		}
	}

	@Override
	public final int countMatches(String parentXpath, int parentIndex, String value, String xpath) {
		if (parentXpath != null && parentXpath.isEmpty()) {
			parentXpath = null;
		}
		WebElement parentElement = getWebViewElement(parentXpath, 0, value + "=" + xpath);
		String visibleOnlySelector = ";__webview=";
		if (xpath.contains(visibleOnlySelector)) {
			final String[] split = xpath.split(Pattern.quote(visibleOnlySelector));
			xpath = split[0];
		}
		HybridWebElement wel = new HybridWebElement(this, value, xpath, 0, parentElement, false);
		wel.setChrome(isChrome());
		return wel.getElementCount();
	}

	@Override
	public final int countMatchesInArea(String parentXpath, int parentIndex, String value, String xpath, Rectangle search, double dx, double dy) {
		if (parentXpath != null && parentXpath.isEmpty()) {
			parentXpath = null;
		}
		WebElement parentElement = getWebViewElement(parentXpath, 0, value + "=" + xpath);
		String visibleOnlySelector = ";__webview=";
		if (xpath.contains(visibleOnlySelector)) {
			final String[] split = xpath.split(Pattern.quote(visibleOnlySelector));
			xpath = split[0];
		}
		HybridWebElement wel = new HybridWebElement(this, value, xpath, 0, parentElement, false);
		wel.setChrome(isChrome());
		final Point elementLocation = parentElement.getLocation();
		search.x = search.x - elementLocation.x;
		search.y = search.y - elementLocation.y;
		return wel.getElementCountIn(search.x, search.y, search.width, search.height, dx, dy);
	}

	@Override
	public final void setScreenRegion(Rectangle screenSize) {
		if (window != null) {
			window.setScreenRegion(screenSize);
		}
	}

	public abstract boolean matchesLogLine(String logLine);

	@Override
	public final double computeDistance(java.awt.Point fromXY, java.awt.Point toXY, boolean scaleByDpi, boolean width) {
		if (window != null) {
			return window.computeDistance(fromXY, toXY, scaleByDpi, width);
		}
		return 0;
	}

	@Override
	final public void tapPoint(java.awt.Point point, int mouseDownDelay,
			int mouseUpDelay) {
		if (window != null) {
			window.tapPoint(point, mouseDownDelay, mouseUpDelay);
		}
	}

	public final imagestudio.DeviceInfo getDeviceInfo2() {
		return deviceInfo;
	}

	/**
	 * Tries an exact match on the DeviceInfo text first, then strips getIdPrefix if present and
	 * compares with the serial ignoring case, and finally with the name exactly. Example: if the
	 * prefix were "adb:", "adb:ABC123" would match serial "abc123". Null never matches.
	 */
	public boolean matchesId(String serialId) {
		if (serialId == null) {
			return false;
		}
		if (deviceInfo.toString().equals(serialId)) {
			return true;
		}
		final String valueWithoutPrefix = serialId.startsWith(getIdPrefix()) ? serialId.substring(getIdPrefix().length())
				: serialId;
		if (valueWithoutPrefix.equalsIgnoreCase(deviceInfo.getSerialNumber())) {
			return true;
		}
		if (valueWithoutPrefix.equals(deviceInfo.getName())) {
			return true;
		}
		return false;
	}

	public abstract String getIdPrefix();

	public abstract String getLog();

	/**
	 * Removes every character except letters and digits from the name and prefixes the device
	 * type. "Pixel 7" gives "<type>_Pixel7_yyyy-MM-dd_HH-mm-ss.log", with the current local time
	 * filled in.
	 */
	public final String buildLogFileName() {
		final String name = this.deviceInfo.getName();
		final String deviceName = name.replaceAll("[^a-zA-Z0-9]", "").replaceAll("\\s+", "_");
		final String prefix = this.getDeviceType() + "_" + deviceName;
		final SimpleDateFormat format = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss");
		final String date = format.format(new Date());
		final String logName = prefix + date + ".log";
		return logName;
	}

	public boolean isRemoteOnly() {
		return false;
	}

	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		url = url.trim();
		return url;
	}

	/**
	 * The new monitor goes both into the flat list and into a group list keyed by its group, with
	 * the group list created on first use. The stop flag is reset before the thread starts so the
	 * thread does not exit at once.
	 */
	@Override
	public void startMonitor(String monitor) {
		com.torlelin.image.monitor.MonitorManager manager = this.monitor;
		com.torlelin.image.monitor.Monitor created = com.torlelin.image.monitor.MonitorManager.createMonitor(this, monitor, this.monitor);
		com.torlelin.image.monitor.MonitorManager.log.info("Add monitor " + created);
		manager.monitors.add(created);
		if (!manager.monitorGroups.containsKey(created.group())) {
			manager.monitorGroups.put(created.group(), new ArrayList<>());
		}
		manager.monitorGroups.get(created.group()).add(created);
		// Start the shared sampling thread on the first monitor
		if (!manager.started) {
			manager.stop = false;
			manager.startTime = System.currentTimeMillis();
			manager.thread = new com.torlelin.image.monitor.MonitorThread(manager, "Device Monitors Thread");
			manager.thread.start();
			manager.started = true;
		}
	}

	public boolean isSimulated() {
		return false;
	}

	@Override
	public void shake() {
		throw new InternalException(null, "This option is not supported on this device",
				InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setLocation(MockLocation location) {
		throw new InternalException(null, "This option is not supported on this device",
				InternalException.OPERATION_FAILURE);
	}

	@Override
	public void clearLocation() {
		throw new InternalException(null, "This option is not supported on this device",
				InternalException.OPERATION_FAILURE);
	}

	/**
	 * Stops the video controller, signals the monitor thread and waits up to 2 s for it, then
	 * marks the manager as not started and clears the step name.
	 */
	public String exportMonitorCsv() {
		if (this.controller != null) {
			this.controller.stop();
		}
		StringBuffer result = new StringBuffer();
		if (this.monitor != null) {
			this.monitor.stop = true;
			if (this.monitor.thread != null) {
				try {
					this.monitor.thread.join(2000L);
				} catch (InterruptedException e) {
				}
			}
			this.monitor.started = false;
			this.monitor.sourceName = null;
		}
		// The header is "Date," plus "Step Info," when any sample of the first monitor has a step
		// name, followed by each monitor name and a comma. The first monitor's sample count sets
		// the row count, and shorter monitors leave empty cells. Example: CPU and MEM give
		// "Date,CPU,MEM," then rows like "<time>,12,300,".
		if (this.monitor != null && this.monitor.monitors.size() > 0) {
			ArrayList<com.torlelin.image.monitor.Monitor> mlist = this.monitor.monitors;
			ArrayList<com.torlelin.image.monitor.MonitorData> list = mlist.get(0).getDataList();
			boolean hasSourceName = false;
			for (com.torlelin.image.monitor.MonitorData mdata : list) {
				if (mdata.sourceName != null) {
					hasSourceName = true;
				}
			}
			result.append("Date,");
			if (hasSourceName) {
				result.append("Step Info,");
			}
			for (com.torlelin.image.monitor.Monitor m : mlist) {
				result.append(m.getName());
				result.append(',');
			}
			result.append('\n');
			for (int i = 0; i < list.size(); i++) {
				result.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date(list.get(i).time)));
				result.append(',');
				if (hasSourceName) {
					String sourceName = "";
					if (list.get(i).sourceName != null) {
						sourceName = list.get(i).sourceName;
					}
					result.append(sourceName);
					result.append(',');
				}
				for (com.torlelin.image.monitor.Monitor m : mlist) {
					ArrayList<com.torlelin.image.monitor.MonitorData> mlist2 = m.getDataList();
					if (i < mlist2.size()) {
						result.append(mlist2.get(i).data);
					}
					result.append(',');
				}
				result.append('\n');
			}
		}
		// Fresh lists and groups are installed so the next startMonitor begins from nothing; with
		// no monitors the method returns an empty string.
		if (this.monitor != null) {
			this.monitor.monitors = new ArrayList<>();
			this.monitor.monitorGroups = new HashMap<>();
		}
		return result.toString();
	}

	@Override
	public void performGesture(final int type, final int timeout, int timeout2, final int index, final int count)
	{
		throw new InternalException(null, "Command is not supported for this device",
				InternalException.DEVICE_INTERACTION);
	}

	@Override
	public ArrayList<String> listDevices()
	{
		throw new InternalException(null, "Command is not supported for this device",
				InternalException.DEVICE_INTERACTION);
	}

	@Override
	public String getCurrentApplicationName()
	{
		throw new InternalException(null, "Command is not supported for this device",
				InternalException.DEVICE_INTERACTION);
	}

	public abstract InputController getAgent();

	public abstract AndroidScreenPanel getScreenPanel();

	public abstract void setRole(Role leader);

	/**
	 * Refreshes the window title so it shows the new sync state straight away.
	 */
	public final void setSyncState(int interrupted_state) {
		syncState = interrupted_state;
		if (window != null) {
			window.setTitle(getStatusLabel());
		}
	}

	/**
	 * Local devices always count as reserved. For remote devices only the first cloud server is
	 * consulted, and it needs both a logged-in user and a reservation held by that user; the &&
	 * means the connection is not queried without a user.
	 */
	public final boolean isReservedByUser() {
		if (!deviceInfo.isRemote()) {
			return true;
		}
		// Must check whether the current user has reserved the given device.
		CloudDeviceManager devs;
		CloudServerManager instance = CloudServerManager.getInstance();
		String serverName = instance.getFirstServerName();
		CloudServerUserInfo user = instance.getUser(serverName);
		devs = instance.getConnection(serverName);
		if (user != null && devs.isReservedByCurrentUser(deviceInfo.getSerialNumber())) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike isReservedByUser, this accepts a reservation by anyone. It scans the first server's
	 * device list for a matching ID marked as reserved, and gives false when no user is logged in.
	 */
	public final boolean isReserved() {
		if (!deviceInfo.isRemote()) {
			return true;
		}
		CloudDeviceManager devs;
		CloudServerManager instance = CloudServerManager.getInstance();
		String serverName = instance.getFirstServerName();
		CloudServerUserInfo user = instance.getUser(serverName);
		devs = instance.getConnection(serverName);
		if (user != null) {
			boolean found = false;
			String serialNumber = deviceInfo.getSerialNumber();
			Collection<CloudServerDeviceInfo> list = devs.getDevices();
			for (CloudServerDeviceInfo itemInfo : list) {
				if (serialNumber.equals(itemInfo.getDeviceId()) && CloudDeviceManager.isReservedEntry(itemInfo)) {
					found = true;
					break;
				}
			}
			if (found) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Called by open; throws a RuntimeException naming the device when the current user holds no
	 * reservation.
	 */
	public final void checkReservation() {
		if (!isReservedByUser()) {
			throw new RuntimeException(
					"The device " + this.deviceInfo.getName() + " is not reserved for the current user.");
		}
	}

	@Override
	public void setDeviceListener(DeviceListener dl) {
	}

	public final boolean isPendingOpen() {
		return pendingOpen;
	}

	public final void setPendingOpen(boolean pendingOpen) {
		this.pendingOpen = pendingOpen;
	}

	@Override
	public int startLogcat(String aLogcatCommand, final boolean aCreateWindow) {
		return 0;
	}

	/**
	 * getScreenBounds is called again for each dump, so every dump is placed with the bounds
	 * current at that moment.
	 */
	@Override
	public void addWebDumps(final com.torlelin.image.dump.DumpBuilder dump, final Callback reportServiceHelper) {
		final List<WebDump> dumps = getFullHtmlDump(isChrome(), reportServiceHelper);
		if (dumps.size() > 0) {
			for (com.torlelin.image.agent.android.adb.screen.ui.WebDump aWebDump : dumps) {
				dump.addWebDump(aWebDump, getScreenBounds());
			}
		}
	}

	/**
	 * findWebElements returning null or an empty list gives an empty result. Scripts are prepared
	 * once before the loop. An element whose dump fails is logged and skipped, so the returned
	 * list may be shorter than the element list.
	 */
	public List<com.torlelin.image.agent.android.adb.screen.ui.WebDump> getFullHtmlDump(final boolean devtools,
			final Callback reportServiceHelper) {
		List<com.torlelin.image.agent.android.adb.screen.ui.WebDump> dumps = new ArrayList<>();
		final List<WebElement> elements = findWebElements();
		if (elements != null && elements.size() > 0) {
			HybridWebElement.initScripts();
			for (WebElement e : elements) {
				try {
					dumps.add(HybridWebElement.createWebDump(this, e, devtools, reportServiceHelper));
				} catch (Exception ex) {
					_log.error("Failed To create web dump", ex);
				}
			}
		}
		return dumps;
	}

	/**
	 * Needs the "network.server" property. A null, empty or "none" profile sends disableprofile. A
	 * profile with "=" is read as comma-separated key=value pairs; unknown keys, malformed pairs
	 * and non-integer values are ignored. Example: "uploadbandwidth=500,downloadlatancy=40" sends
	 * "setprofile&uploadbandwidth=500&downloadlatancy=40&name=<device>".
	 */
	@Override
	public final void setNetworkConditions(String profile) {
		final String server = imagestudio.model.AppSettings.getInstance().getProperty("network.server");
		if (server == null) {
			throw new InternalException(null, "Please set the network condition server host",
					InternalException.USER_INPUT_ERROR);
		}
		if (profile == null || profile.isEmpty() || profile.equalsIgnoreCase("none")) {
			this.runNetworkCommand("http://" + server + "/index?command=disableprofile");
			return;
		}
		if (profile.contains("=")) {
			int uploadbandwidth = -1;
			int downloadbandwidth = -1;

			int uploadlatancy = -1;
			int downloadlatancy = -1;
			for (String kv : profile.split(",")) {
				String[] kva = kv.split("=");
				if (kva.length == 2) {
					if ("uploadbandwidth".equalsIgnoreCase(kva[0])) {
						try {
							uploadbandwidth = Integer.parseInt(kva[1]);
						} catch (Exception e) {

						}
					} else if ("downloadbandwidth".equalsIgnoreCase(kva[0])) {
						try {
							downloadbandwidth = Integer.parseInt(kva[1]);
						} catch (Exception e) {

						}
					} else if ("uploadlatancy".equalsIgnoreCase(kva[0])) {
						try {
							uploadlatancy = Integer.parseInt(kva[1]);
						} catch (Exception e) {

						}
					} else if ("downloadlatancy".equalsIgnoreCase(kva[0])) {
						try {
							downloadlatancy = Integer.parseInt(kva[1]);
						} catch (Exception e) {

						}
					}
				}
			}
				StringBuffer arguments = new StringBuffer();
				// foundCustomParam starts true and is cleared by each accepted non-negative value,
				// so true here means nothing usable was parsed.
				boolean foundCustomParam = true;
				if (uploadbandwidth >= 0) {
					foundCustomParam = false;
					arguments.append("&uploadbandwidth=");
					arguments.append(uploadbandwidth);
				}
				if (downloadbandwidth >= 0) {
					foundCustomParam = false;
					arguments.append("&downloadbandwidth=");
					arguments.append(downloadbandwidth);
				}
				if (uploadlatancy >= 0) {
					foundCustomParam = false;
					arguments.append("&uploadlatancy=");
					arguments.append(uploadlatancy);
				}
				if (downloadlatancy >= 0) {
					foundCustomParam = false;
					arguments.append("&downloadlatancy=");
					arguments.append(downloadlatancy);
				}
				if (!foundCustomParam) {
					this.runNetworkCommand(
							"http://" + server + "/index?command=setprofile" + arguments.toString() + "&name=" + deviceInfo.getName());
					return;
				}
		}
		// Reached for a named profile, or when a key=value profile held no usable value; the raw
		// profile text is then sent as the profile name, e.g. "uploadbandwidth=abc" is passed as
		// is.
		this.runNetworkCommand("http://" + server + "/index?command=setprofile&profile=" + profile + "&name=" + deviceInfo.getName());
	}

	/**
	 * The base version always throws, so setNetworkConditions only works on subclasses that
	 * override this.
	 */
	public void runNetworkCommand(String command) {
		throw new InternalException(null, "Not implemented for this device", InternalException.USER_INPUT_ERROR);
	}

	@Override
	public boolean isEmulator() {
		return false;
	}

	@Override
	public final com.torlelin.device.VideoBuilder getVideoBuilder() {
		return this.controller;
	}

	@Override
	public OperationResult performAction(String xpath, int actionSelector, int timeout, WebElement element) {
		return null;
	}

	public boolean isChrome() {
		return false;
	}

	public boolean isWebOnly() {
		return false;
	}

	/**
	 * Instrumentation dumps are rejected. The screen and webview flags are not read, and only
	 * forceScreen reaches getFrameSource.
	 */
	@Override
	public com.torlelin.image.dump.ScreenDump createDumpSource(final boolean instrumentation, final boolean screen, final boolean webview, boolean forceScreen) {
		if (instrumentation) {
			throw new InternalException(null, "Non instrumentation native is not supported",
					InternalException.USER_INPUT_ERROR);
		}
		return getFrameSource(forceScreen);
	}

	/**
	 * Allowed only on remote devices. The "cloud:" prefix is removed before calling the first
	 * server's client, and any failure is wrapped in an operation-failure InternalException. The
	 * returned info keeps the unstripped app name and the app's version.
	 */
	public final AppInfo installApp(AppData app, boolean doSend, boolean doReinstall) {
		if (!deviceInfo.isRemote()) {
			throw new InternalException(null, "Cloud applications must not be installed on local devices",
					InternalException.USER_INPUT_ERROR);
		}
		CloudDeviceManager devs;
		CloudServerManager instance = CloudServerManager.getInstance();
		String serverName = instance.getFirstServerName();
		devs = instance.getConnection(serverName);
		try {
			devs.client.installCloudApplication(cloudAppName(app.getName()), deviceInfo.getSerialNumber(), doSend, doReinstall);
		} catch (Exception e) {
			throw new InternalException(e, "Failed to install cloud application: ",
					InternalException.OPERATION_FAILURE);
		}
		AppInfo info = new AppInfo();
		info.packageName = app.getName();
		info.version = app.getVersion();
		return info;
	}

	/**
	 * Strips the "cloud:" scheme, e.g. "cloud:myapp" becomes "myapp"; other values, including
	 * null, are returned unchanged.
	 */
	public static String cloudAppName(String cloudId) {
		if (cloudId != null && cloudId.startsWith("cloud:")) {
			return cloudId.substring("cloud:".length());
		} else {
			return cloudId;
		}
	}

	/**
	 * Same server selection and prefix handling as installApp, with the client's third argument
	 * fixed to false; returns true whenever the call does not throw.
	 */
	protected final boolean uninstallApp(String id, boolean b) {
		if (!deviceInfo.isRemote()) {
			throw new InternalException(null, "Cloud applications must not be uninstalled from local devices",
					InternalException.USER_INPUT_ERROR);
		}
		CloudDeviceManager devs;
		CloudServerManager instance = CloudServerManager.getInstance();
		String serverName = instance.getFirstServerName();
		devs = instance.getConnection(serverName);
		try {
			devs.client.uninstallCloudApplication(cloudAppName(id), deviceInfo.getSerialNumber(), false);
		} catch (Exception e) {
			throw new InternalException(e, "Failed to install cloud application: ",
					InternalException.OPERATION_FAILURE);
		}
		return true;
	}

	public boolean isPlaceholder() {
		return false;
	}

	/**
	 * The base class reports every device as a cloud device unless a subclass overrides this.
	 */
	@Override
	public boolean isCloud() {
		return true;
	}

	/**
	 * Creates the "apk" folder under the settings directory on first use.
	 */
	public static File getApkDirectory() {
		File dir = new File(imagestudio.model.AppSettings.getDirectory(), "apk");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Only builds the path; unlike getApkDirectory it does not create the folder.
	 */
	public static File getOriginalApksDirectory() {
		File dir = new File(imagestudio.model.AppSettings.getDirectory(), "original-apks");
		return dir;
	}

	/**
	 * Called before every getDump, so the first dump request starts the grabber thread.
	 */
	public final void ensureFrameGrabber() {
		if (this.frameGrabber == null) {
			this.frameGrabber = new ScreenDumpThread(this);
			this.frameGrabber.start();
		}
	}

	/**
	 * Blocks in the grabber for up to the given timeout, with threadSleep passed through as the
	 * polling pause.
	 */
	public final com.torlelin.image.dump.ScreenDump getDump(long timeout, long threadSleep) {
		ensureFrameGrabber();
		return frameGrabber.waitForDump(timeout, threadSleep);
	}

	@Override
	public void setWindowSize(int delay) {
		throw new InternalException(null, "Cannot set the window size for this device",
				InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setScreenRefresh(int timeout) {
		throw new InternalException(null, "Cannot set the screen refresh for this device",
				InternalException.USER_INPUT_ERROR);
	}

	@Override
	public void setScreenRefreshEnabled(boolean mode) {
		throw new InternalException(null, "Cannot set the screen refresh for this device",
				InternalException.USER_INPUT_ERROR);
	}

	/**
	 * The rate is stored in refreshRate and read back through getCount.
	 */
	@Override
	public final void setZoom(int rate) {
		this.refreshRate = rate;
	}

	@Override
	public final int getCount() {
		return this.refreshRate;
	}

	/**
	 * Loads the WEBVIEW_TIMEOUT setting for this device once and caches it; a negative stored
	 * value would be reloaded on every call.
	 */
	protected final int getWebviewTimeoutValue() {
		if (webviewTimeout < 0) {
			webviewTimeout = com.torlelin.device.ImageSetting.WEBVIEW_TIMEOUT.getIntValue(this);
		}
		return webviewTimeout;
	}

	@Override
	public void setInputMode(int mode) {
	}

	/**
	 * Default scaling values for devices without zoom: a zoom of 0, and a pixel ratio and default
	 * scale of 1.
	 */
	public double getZoom() {
		return 0;
	}

	public double getPixelRatio() {
		return 1;
	}

	public double getDefaultScale() {
		return 1;
	}

	public abstract com.torlelin.image.dump.ScreenDump getAndroidScreen();

	/**
	 * Devices that cannot report rotation give UNKNOWN.
	 */
	public com.torlelin.device.DeviceCategory getRotation() {
		return com.torlelin.device.DeviceCategory.UNKNOWN;
	}
}

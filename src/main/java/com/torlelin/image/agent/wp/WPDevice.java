/*
 * Adapts a Windows Phone device to the generic device model. Taps, typing, button presses,
 * installs and log requests go to the WPDeviceManager singleton, screenshots come from a lazily
 * created screen reader, and element trees come from XML fetched from the UI port (31213) and the
 * instrumentation port (31343). Those trees are flattened into WPWebElement lists that the locator
 * search works on. A successful find stores the match in currentElement, which the click, text and
 * property methods then act on, so a find must come first. isInstrumentedConnected sets
 * instrumentedFlag, which decides whether drag, getDump and updateOrientation use the
 * instrumentation, and the orientation mapper is applied to each dump before it is prepared.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceButton;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DevicePaths;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DumpElement;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.ImageStudioResources;
import com.torlelin.device.IndexedPath;
import com.torlelin.device.AppInfo;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.VideoRecorder;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.instrumentation.AppVersions;
import com.torlelin.device.mirror.Screen;
import com.torlelin.device.wp.WPPackageInfo;
import com.torlelin.device.wp.WPPackageReader;
import com.torlelin.device.wp.messages.WPApplicationListMsg;
import com.torlelin.device.wp.messages.WPApplicationMsg;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.device.wp.messages.WPGetMonitorDataMsg;
import com.torlelin.device.wp.messages.WPLaunchApplicationMsg;
import com.torlelin.device.wp.messages.WPSampleMsg;
import com.torlelin.device.wp.messages.WPScriptMethodMsg;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.diagnostics.checks.Checks;
import com.torlelin.factory.DumpContextFactory;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.KeyType;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.CommandHandler;
import com.torlelin.image.agent.DeviceCommandHandler;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.commands.CommandOptions;
import com.torlelin.image.agent.remote.RemoteAgentInfo;
import com.torlelin.image.agent.wp.connectivity.WPConnectivityUtil;
import com.torlelin.image.agent.wp.element.WPWebElement;
import com.torlelin.image.engine.ElementSearch;
import com.torlelin.image.engine.Snapshot;
import com.torlelin.imagestudio.ComponentRegistry;
import com.torlelin.imagestudio.ComponentType;
import com.torlelin.imagestudio.StudioSettings;
import com.torlelin.imagestudio.apps.Application;
import com.torlelin.imagestudio.apps.ApplicationManager;
import com.torlelin.imagestudio.apps.ApplicationResolver;
import com.torlelin.imagestudio.gesture.Direction;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.imagestudio.model.Stopwatch;
import com.torlelin.installation.Installation;
import com.torlelin.javascript.ScriptSyntaxChecker;
import com.torlelin.licenseutil.LicenseFeature;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.recorder.model.RecordedElement;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.TextUtils;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.XMLUtils;
import com.torlelin.config.AgentFlags;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class WPDevice extends AbstractDevice implements WPDeviceOperations {

	private static Logger log = LoggerFactory2.getLogger(WPDevice.class);
	/**
	 * Holds the screen reader that getScreenReader creates on first use; closeScreenReader closes
	 * it and clears it so the next call builds a new one.
	 */
	private AtomicReference<ScreenReader> screenReader = new AtomicReference<ScreenReader>();
	/**
	 * Copied from the discovery message in the message constructor; kept beside the serial number
	 * that getDeviceId derives from the same message.
	 */
	private String coreConName;
	private String coreConGuid;
	/**
	 * Timeout passed to nativeFind when locating lists, where the caller falls back to a second
	 * list class if the first is absent.
	 */
	private static final int SHORT_TIMEOUT_MS = 2000;
	/**
	 * Timeout used when locating web views, the browser address field and the Go button, which can
	 * take longer to appear.
	 */
	private static final int LONG_TIMEOUT_MS = 10000;
	/**
	 * Port of the local screen reader created in getScreenReader; remote devices use
	 * RemoteScreenReader and do not use this port.
	 */
	private static final int SCREEN_READER_PORT = 31313;
	/**
	 * Searched for as a substring in a reply's status description; when present,
	 * describeLockedDeviceError replaces the description with a readable message.
	 */
	private static final String LOCKED_DEVICE_ERROR_CODE = "0x89740006";

	/**
	 * Attribute names that getElementProperty and setProperty compare case-insensitively before
	 * falling back to the element's raw property lookup.
	 */
	private static final String X_ATTRIBUTE = "x"; // WebElement attribute
	private static final String Y_ATTRIBUTE = "y";
	private static final String CLASS_ATTRIBUTE = "class";
	private static final String BASE_CLASS_ATTRIBUTE = "baseClass";
	private static final String SLIDE_ATTRIBUTE = "slide";
	private static final String DATE_ATTRIBUTE = "date";
	private static final String TIME_ATTRIBUTE = "time";
	private static final String ON_ATTRIBUTE = "on";
	private static final String DATETIME_ATTRIBUTE = "datetime";
	/**
	 * Prefix a caller puts before a property name to skip the special cases; after the prefix is
	 * stripped the name goes straight to the raw property, so "custom:date" reads the real "date"
	 * property instead of the date reformatting.
	 */
	private static final String CUSTOM_PREFIX = "custom:";

	/**
	 * Application id that launchUrl looks for in the installed list and then passes to
	 * launchApplication.
	 */
	private static final String DEMO_APP_ID = "d58c9126-0936-4949-8e4b-c6e92e75ca4a";
	/**
	 * Demo package descriptors read once when the class loads, so the install directory must be
	 * resolvable at that time; the browser package lives in the wp directory and the other three
	 * in its sample subdirectory.
	 */
	final private static AppPackageInfo simpleBrowserApp = new AppPackageInfo("SimpleBrowser", WPDevice.getWpDirectory(), false);
	final private static AppPackageInfo eriBankApp = new AppPackageInfo("EriBank", WPDevice.getSampleDirectory(), false);
	final private static AppPackageInfo uiCatalogApp = new AppPackageInfo("UICatalog", WPDevice.getSampleDirectory(), false);
	final private static AppPackageInfo uiCatalogManagedApp = new AppPackageInfo("UICatalog-81-managed", WPDevice.getSampleDirectory(), true);
	/**
	 * Default locators used when no web view locator is given: WebView for applications reported
	 * as APPX, WebBrowser for everything else.
	 */
	private static final String WEB_BROWSER_SELECTOR = "class=WebBrowser";
	private static final String WEB_VIEW_SELECTOR = "class=WebView";

	static {
		// UIManager defaults are global to the JVM, so this static block right-aligns the option
		// pane buttons in every dialog the process shows, not only in this class's dialogs.
		UIManager.getDefaults().put("OptionPane.buttonOrientation", SwingConstants.RIGHT);
	}

	/**
	 * Reset to 10 each time a visual or instrumented dump is taken; the getter and setter expose
	 * it to other code.
	 */
	private int retryCount = 10;

	@Override
	public int getRetryCount() {
		return retryCount;
	}

	@Override
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Cleared to null by each dump fetch so a stored dump does not outlive a newer one taken from
	 * the device.
	 */
	private WPDumpElement lastDump = null;

	@Override
	public WPDumpElement getLastDump() {
		return lastDump;
	}

	@Override
	public void setLastDump(WPDumpElement lastDump) {
		this.lastDump = lastDump;
	}

	/**
	 * Also cleared by each dump fetch, together with lastDump.
	 */
	private WPDumpElement pendingDump = null;

	@Override
	public WPDumpElement getPendingDump() {
		return pendingDump;
	}

	@Override
	public void setPendingDump(WPDumpElement pendingDump) {
		this.pendingDump = pendingDump;
	}

	/**
	 * Start coordinates kept for other code through the interface accessors; both are set back to
	 * 0 whenever a dump is taken.
	 */
	private int startX = 0;
	private int startY = 0;

	@Override
	public int getStartX() {
		return startX;
	}

	@Override
	public void setStartX(int startX) {
		this.startX = startX;
	}

	@Override
	public int getStartY() {
		return startY;
	}

	@Override
	public void setStartY(int startY) {
		this.startY = startY;
	}

	/**
	 * Per instance, set true once launchUrl has installed the browser demo; launchUrl still
	 * reinstalls when the device no longer lists the application.
	 */
	private boolean demoInstalled = false;

	/**
	 * Created during field initialization with this instance, so it exists before any constructor
	 * body runs; getLastCommandTime reads from it.
	 */
	private WPCommandHandler commandRunner = new WPCommandHandler(this);

	private Snapshot screenState = null;

	/**
	 * Builds the device from a discovery message. A physical device is reached on the loopback
	 * host. An emulator with switch IPs uses the first one as host and the first "other" IP as
	 * instrumentation host, which requires that array to be non-empty. An emulator without that
	 * status gets the local machine address as instrumentation host, or the fixed fallback address
	 * when that lookup fails. Once identity and host are set, the status goes to Offline and the
	 * device registers with any video recorder stored under its serial number.
	 */
	public WPDevice(WPDeviceMsg msg) {
		deviceInfo.setEmulator(msg.isEmulator());
		setCoreConGuid(msg.getCoreConGuid());
		setCoreConName(msg.getCoreConName());
		deviceInfo.setDeviceType(DeviceType.WP8);
		// The serial is the message id for emulators and the CoreCon GUID for physical devices,
		// the same rule isDeviceConnectedViaUsb uses to find this device in later device lists.
		deviceInfo.setSerialNumber(getDeviceId(msg));
		deviceInfo.setName(getDeviceName(msg));
		if (!msg.isEmulator()) { // Physical device
			deviceInfo.setHost("127.0.0.1");
		} else if ((msg.getStatus() != null) && (msg.getStatus().getSwitchIPs().length > 0)) {
			deviceInfo.setHost(msg.getStatus().getSwitchIPs()[0]);
			deviceInfo.setInstrumentationHost(msg.getStatus().getOtherIPs()[0]);
		} else {
			try {
				deviceInfo.setInstrumentationHost(InetAddress.getLocalHost().getHostAddress());
			} catch (UnknownHostException e) {
				deviceInfo.setInstrumentationHost("169.254.80.80");
				log.warn("Can't retrieve emulator's instrumentation IP address, Setting by default '169.254.80.80'");
			}
		}
		// Routed through this class's setStatus override, which only does extra work for the Ready
		// status, so this just records Offline.
		setStatus(DeviceStatus.Offline);
		initDevice();
		// The recorder is looked up by serial number, so the serial must be set before this line;
		// without a registered recorder the lookup returns null and nothing is linked.
		VideoRecorder vr = (VideoRecorder) ComponentRegistry.getInstance().get(deviceInfo.getSerialNumber(), ComponentType.VideoCore);
		if (vr != null) {
			vr.setDevice(this);
		}
	}

	/**
	 * Wraps an existing device info object and does nothing else: no initDevice call and no video
	 * recorder link, unlike the other two constructors.
	 */
	public WPDevice(DeviceInfoImpl deviceInfo) {
		super(deviceInfo);
	}

	/**
	 * Builds the device from cloud server data, treating it as a physical device on the loopback
	 * host, then runs the same initDevice and video recorder link as the message constructor.
	 */
	public WPDevice(CloudServerDeviceInfo info) {
		initFromCloudInfo(info);
		initDevice();
		VideoRecorder vr = (VideoRecorder) ComponentRegistry.getInstance()
				.get(deviceInfo.getSerialNumber(), ComponentType.VideoCore);
		if (vr != null) {
			vr.setDevice(this);
		}
	}

	private void initFromCloudInfo(CloudServerDeviceInfo info){
		deviceInfo.setSerialNumber(info.getDeviceId());
		deviceInfo.setName(info.getDescription());
		deviceInfo.setDeviceType(DeviceType.WP8);
		deviceInfo.setHost("127.0.0.1");
		deviceInfo.setEmulator(false);
		// A null audio support value makes booleanValue throw, and the catch then records audio as
		// unsupported.
		try{
			setAudioSupported(info.getAudioSupport().booleanValue());
		}catch(Exception e){
			setAudioSupported(false);
		}
		setStatus(DeviceStatus.Unknown);
	}

	private boolean pressButton(DeviceButton button) {
		return pressButton(button.getName());
	}

	/**
	 * Maps a button name to a device action by testing names in a fixed order. Handled names
	 * return true, including power, wake, menu, paste and volume buttons, which are only logged as
	 * unsupported; a name that matches nothing returns false. Any exception from the manager is
	 * logged and rethrown wrapped in a RuntimeException.
	 */
	@Override
	public boolean pressButton(String buttonName) {
		try {
			if (DeviceButton.HOME.matchString(buttonName)) {
				WPDeviceManager.getInstance().pressHome(this);
				return true;
			} else if (DeviceButton.CHANGE_ORIENTATION.matchString(buttonName)) {
				// Rotation is a toggle decided from the orientation the device reports: only
				// PORTRAIT rotates to LANDSCAPE, and any other answer, including a second
				// landscape variant or null, rotates to PORTRAIT.
				WPOrientation orientation = WPDeviceManager.getInstance().readOrientation(this);
				WPGeneralMsg msg = null;
				if (WPOrientation.PORTRAIT.equals(orientation)) {
					msg = WPDeviceManager.getInstance().rotate(this, WPOrientation.LANDSCAPE);
				} else {
					msg = WPDeviceManager.getInstance().rotate(this, WPOrientation.PORTRAIT);
				}
				WPMessageChecker.check(msg);
				return true;
			} else if (DeviceButton.LANDSCAPE.matchString(buttonName)) {
				WPGeneralMsg msg = WPDeviceManager.getInstance().rotate(this, WPOrientation.LANDSCAPE);
				WPMessageChecker.check(msg);
				return true;
			} else if (DeviceButton.PORTRAIT.matchString(buttonName)) {
				WPGeneralMsg msg = WPDeviceManager.getInstance().rotate(this, WPOrientation.PORTRAIT);
				WPMessageChecker.check(msg);
				return true;
			} else if (DeviceButton.RECENT_APPS.matchString(buttonName)) {
				showRecentApps();
				return true;
			} else if (DeviceButton.UNLOCK.matchString(buttonName)) {
				WPGeneralMsg msg = WPDeviceManager.getInstance().unlock(this);
				WPMessageChecker.check(msg);
				return true;
			} else if (DeviceButton.BACK.matchString(buttonName)) {
				WPDeviceManager.getInstance().pressBack(this);
				return true;
			} else if (DeviceButton.POWER.matchString(buttonName) || DeviceButton.WAKE.matchString(buttonName) || DeviceButton.MENU.matchString(buttonName)
					|| DeviceButton.PASTE.matchString(buttonName) || DeviceButton.VOLUME_UP.matchString(buttonName) || DeviceButton.VOLUME_DOWN.matchString(buttonName)) {
				_log.info("Operation " + buttonName + " not supported on this device");
				return true;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return false;
	}

	/**
	 * Walks the key string from the front, at each position testing the special tokens in a fixed
	 * order against a lowercased copy, so tokens match in any letter case. A match performs its
	 * action and skips past the token. When no token matches at the current position, everything
	 * that is left is sent as plain text in one chunk, so tokens are recognized only at the start
	 * of the remaining text. For example, "{UNLOCK}abc" unlocks and then sends "abc", while
	 * "abc{unlock}" is sent entirely as literal text.
	 */
	@Override
	public void typeText(String keys, String startLocator, int startIndex, boolean baseClass, int startX, int startY) {
		try {
			// Matching uses the lowercased copy, but the chunk that is sent is cut from the
			// original string so the typed text keeps its case; both strings have the same length,
			// so offsets agree.
			String keysLower = keys.toLowerCase();
			int i = 0;
			while (i < keys.length()) {
				if (keysLower.startsWith(SpecialKey.ESC.getSpecialEvent().toLowerCase(), i)) {
					i += SpecialKey.ESC.getSpecialEvent().length();
					pressButton(DeviceButton.BACK);
					continue;
				}
				if (keysLower.startsWith(SpecialKey.HOME.getSpecialEvent().toLowerCase(), i)) {
					i += SpecialKey.HOME.getSpecialEvent().length();
					pressButton(DeviceButton.HOME);
					continue;
				}
				if (keysLower.startsWith(SpecialKey.PORTRAIT.getSpecialEvent().toLowerCase(), i)) {
					i += SpecialKey.PORTRAIT.getSpecialEvent().length();
					pressButton(DeviceButton.PORTRAIT);
					continue;
				}
				if (keysLower.startsWith(SpecialKey.LANDSCAPE.getSpecialEvent().toLowerCase(), i)) {
					i += SpecialKey.LANDSCAPE.getSpecialEvent().length();
					pressButton(DeviceButton.LANDSCAPE);
					continue;
				}
				if (keysLower.startsWith(SpecialKey.ORIENTATION.getSpecialEvent().toLowerCase(), i)) {
					i += SpecialKey.ORIENTATION.getSpecialEvent().length();
					pressButton(DeviceButton.CHANGE_ORIENTATION);
					continue;
				}
				if (keysLower.startsWith(SpecialKey.RECENT_APPS.getSpecialEvent().toLowerCase(), i)) {
					i += SpecialKey.RECENT_APPS.getSpecialEvent().length();
					pressButton(DeviceButton.RECENT_APPS);
					continue;
				}
				if (keysLower.startsWith(SpecialKey.CLOSEKEYBOARD.getSpecialEvent().toLowerCase(), i)) {
					i += SpecialKey.CLOSEKEYBOARD.getSpecialEvent().length();
					closeKeyboard();
					continue;
				}
				// The unlock token is a literal here rather than a SpecialKey, and it is matched
				// the same case-insensitive way.
				if (keysLower.startsWith("{unlock}", i)) {
					i += "{unlock}".length();
					pressButton(DeviceButton.UNLOCK);
					continue;
				}
				if (keysLower.startsWith(SpecialKey.BKSP.getSpecialEvent().toLowerCase(), i)) {
					i += SpecialKey.BKSP.getSpecialEvent().length();
					// Backspace is delivered as the "\b" character through sendText rather than as
					// a button press.
					sendText("\b");
					continue;
				}
				// Default implementation, send the rest as text
				String defaultChunk = keys.substring(i);
				sendText(defaultChunk);
				i += defaultChunk.length();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Chooses the gesture from the duration: above 300 ms it is a long tap, otherwise a normal
	 * tap. A non-negative coordinate pair is tapped directly. Otherwise the current element is
	 * used: a long tap goes to its last web view and a short tap clicks the element. With negative
	 * coordinates and no current element nothing happens. The locator, index, endX and baseClass
	 * arguments are not read.
	 */
	@Override
	public void click(String startLocator, int startIndex, int startX, int startY, int endX, boolean baseClass, int duration) {
		if (duration > 300) {
			if (startX >= 0 && startY >= 0) {
				WPDeviceManager.getInstance().longTap(this, new Point(startX, startY));
			} else if (currentElement != null) {
				tapWebView();
			}
		} else {
			// Perform tap on the coordinates or on the active element
			if (startX >= 0 && startY >= 0) {
				WPDeviceManager.getInstance().tap(this, new Point(startX, startY));
			} else if (currentElement != null) {
				clickCurrentElement();
			}
		}
	}

	/**
	 * When instrumentation is connected and the foreground application reports type "XAP", finds
	 * the element under the start point. If that element's base class is WebBrowser, it scrolls it
	 * in script by the signed distance along the main axis, and otherwise it performs a normal
	 * drag. A RuntimeException during this detection, including the one from a null target when
	 * nothing lies under the point, falls back to the normal drag between the two points.
	 */
	@Override
	public void drag(int startX, int startY, int endX, int endY, int stepNum, long interval) {

		// JS TIS logic should supersede all other logic
		boolean jsTisExecuted = false;

		if (instrumentedFlag) {
			WebElement element;

			try {

				WPGeneralMsg result = WPDeviceManager.getInstance().queryApplicationType(this);
				log.debug("Current application type : " + result.getValue());

				if (!result.isError() && result.getValue().equals("XAP")) {
					Direction direction = getDirection(startX, startY, endX, endY);

					// Signed distance along the gesture's main axis: from (100,500) to (100,200)
					// the direction is Up and the distance is -300.
					int dragDistance = direction == Direction.Up || direction == Direction.Down ?
							endY - startY : endX - startX;

					element = findSwipeTarget(direction, startX, startY);
					if ("WebBrowser".equals(((WPWebElement) element).getBaseClass())) {
						WPWebElement webElement = (WPWebElement) element;
						webElement.scroll(direction, dragDistance);
						jsTisExecuted = true;
					} else {
						log.debug("Current element is not WebView : " + ((WPWebElement) element).getBaseClass() + ",  Using regular swipe logic.");
					}
				}
			} catch (RuntimeException e) {
				log.error("Current application type is unknown, Using regular swipe logic");
			}
		}
		if (!jsTisExecuted) {
			Point startPoint = new Point(startX, startY);
			Point endPoint = new Point(endX, endY);
			WPDeviceManager.getInstance().performDrag(this, startPoint, endPoint);
		}
	}

	/**
	 * Sends a swipe with a positive distance and a direction name. From (100,500) to (100,200),
	 * |dx|=0 is not greater than |dy|=300, so the swipe is vertical; dy is negative, so the
	 * direction is Up and the distance is 300. The orientation code is passed through unchanged.
	 */
	@Override
	public void swipe(int startX, int startY, int endX, int endY, int orientation) {
		Point startPoint = new Point(startX, startY);
		Direction direction = getDirection(startX, startY, endX, endY);

		int swipeDistance = direction == Direction.Up || direction == Direction.Down ?
				endY - startY : endX - startX;
		if (swipeDistance < 0) {
			swipeDistance *= -1;
		}
		WPDeviceManager.getInstance().performSwipe(this, startPoint, swipeDistance, direction.name(), orientation);
	}

	/**
	 * Ignores both image arguments and returns the bounds of a full screen capture placed at the
	 * origin. A capture with no image is retried up to ten times with a one-second sleep after
	 * each failure, so it waits about ten seconds at most before throwing. Because the screen
	 * reader is created on demand, the first call can also trigger its creation.
	 */
	@Override
	public Rectangle getImageBounds(String imageName, int imageIndex) {
		Screen screenshot;
		ScreenReader sr = getScreenReader();
		BufferedImage image = null;
		int sleepTime = 1000;
		for (int tries = 0; tries < 10; tries++) {
			screenshot = sr.capture(true);
			if (screenshot != null && screenshot.getImage() != null) {
				image = screenshot.getImage();
				break;
			}
			log.debug("Give Windows Phone screen reader time to initialize. Iteration: " + tries + " sleeping for: " + sleepTime + " milliseconds.");
			Waiter.sleep(sleepTime);
		}
		if (image == null) {
			throw new RuntimeException("Cannot get the screen image from Windows Phone device");
		}
		return new Rectangle(0, 0, image.getWidth(), image.getHeight());
	}

	@Override
	public Rectangle getScreenBounds() {
		// Passes null and -1 because getImageBounds ignores its arguments and only measures the
		// captured screen.
		return getImageBounds(null, -1);
	}

	@Override
	public void clickImage(String imageName, int index, int startX, int startY, int radius) {
	}

	@Override
	public ArrayList<String> listTexts() {
		return null;
	}

	@Override
	public void playRecording(String cgzPath, int toTime) {
	}

	@Override
	public boolean accept(String clipboardText) {
		return false;
	}

	@Override
	public boolean checkTimeout(long toAvoidTimeoutOnDataChannel) {
		return false;
	}

	/**
	 * Lets shared code tag recorded actions and settings as coming from a Windows Phone device.
	 */
	@Override
	public Originator getOriginator() {
		return Originator.WINDOWS_PHONE;
	}

	/**
	 * Builds a devices service for the given port using this device's agent address and
	 * credentials, so remote and local devices go through the same call.
	 */
	@Override
	public WPDevicesService getDevicesService(int port) {
		return WPDeviceManager.getInstance().createDevicesService(port, getDeviceInfo().getAgentAddress(), getDeviceInfo()
				.getAgentCredentials());
	}

	// App related operations
	// Format : [package name]
	public AppInfo installApp(String filePathOrPackageName, boolean reinstall, boolean showInstrument, String password) {
		// It can be both file path and package name
		File app = null;
		// The argument may be a file path or a registered package name, and is resolved first.
		// ensureDeviceConnected throws for a local device that is missing from the USB device
		// list, before any file work starts. A blacklisted application is rejected with an
		// InternalException; a known package takes its package name from the registry, and
		// anything else is read from the package file.
		String pathOrPackageName = resolveApplicationPath(filePathOrPackageName);
		ensureDeviceConnected();
		WPPackageInfo pInfo = null;
		boolean foundPackageName = false;
		WPGeneralMsg msg = null;
		Application application = ApplicationResolver.resolve(pathOrPackageName, password);
		if ((application != null) && (application.isBlacklisted())) // If the application is blocked 
		{
			throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), "OPERATION_FAILURE");
		}
		if ((application != null) && (application.isKnownPackage())) {
			foundPackageName = true;
		}
		try {
			String pn;
			if (foundPackageName) {
				pn = application.getPackageName();
			} else {
				app = getApplicationFile(pathOrPackageName);
				pInfo = WPPackageReader.read(app);
				pn = pInfo.getPackageName();
			}
			// Removes any existing copy before installing. Validation is off here, and
			// uninstallApplication returns false instead of throwing when the application is
			// absent, so a first install still goes ahead; only a missing package file stops the
			// install.
			uninstallApplication(pn, false);
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Install phase. A known package goes through installKnownApplication. A file is
		// optionally imported for instrumentation, renamed for emulators, uploaded for remote
		// agents and deployed. Success is confirmed by finding the package id in the device's
		// application list, and the result carries the package title and version. Every failure is
		// rethrown as an InternalException carrying the deploy reply's status description when one
		// exists.
		try {
			if (foundPackageName) {
				return installKnownApplication(application.getAppName(), application.getLaunchActivity(), "", reinstall, false, null);
			} else if ((app != null) && (app.isFile()) && (app.exists())) {
				if (showInstrument) {
					// With instrumentation requested, the import must succeed, and the install
					// then uses the file the import produced instead of the original.
					if (ApplicationManager.getInstance().importApplication(app, null) == null) {
						log.error("Cannot import application: " + pInfo.getTitle());
						throw new Exception("Cannot import application: " + pInfo.getTitle());
					}
					app = ApplicationManager.getInstance().getLastImported().getFile();
				}
				// Emulators install a sibling file with a prefixed name: "Foo.xap" in a directory
				// becomes "__wp_emulator.Foo.xap" in the same directory.
				if (getDeviceInfo().isEmulator() == true) {
					app = new File(app.getParentFile(), "__wp_emulator." + app.getName());
				}
				String remoteFile = uploadToAgent(app.getAbsolutePath());
				msg = WPDeviceManager.getInstance().deployApplication(getDeviceInfo().getWpIdentifier(), remoteFile, getDeviceInfo().isRemote(), getDeviceInfo().getAgentAddress(), getDeviceInfo()
						.getAgentCredentials());
				if (msg.isError()) {
					throw new RuntimeException("Cannot install Windows Phone application: " + msg.getStatusDescription());
				}
				// The install counts only when the package name resolves to an id that the device
				// lists; otherwise the locked or developer-mode message is raised.
				if ((pInfo != null) && (isApplicationInstalled(resolveAppId(pInfo.getPackageName())) == true)) {
					AppVersions.register(ApplicationManager.getInstance().getLastImported());
					AppInfo v = new AppInfo();
					v.setPackageName(pInfo.getTitle());
					v.setVersion(pInfo.getVersion());
					return v;
				} else {
					throw new Exception("\nPlease verify that device is not locked or is not activated as developer mode.");
				}
			} else {
				throw new Exception("\nPlease verify that device is not locked or is not activated as developer mode.");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String statusDescription = "";
			if (msg != null) {
				if (msg.getStatusDescription() != null) {
					statusDescription = "\nStatusDescription:" + msg.getStatusDescription().trim();
				}
			}
			throw new InternalException(e, statusDescription, "DEVICE_INTERACTION");
		}
	}

	/**
	 * Same as installApp without a password.
	 */
	public AppInfo installAppFile(String filePathOrPackageName, boolean reinstall, boolean showInstrument) {
		return installApp(filePathOrPackageName, reinstall, showInstrument, null);
	}


	/**
	 * Returns the local path unchanged for local devices. For remote devices it reuses the agent
	 * record kept under the agent address, connecting first if there is none, and uploads the file
	 * to the host part of that address at the agent's remote port. The path returned by the upload
	 * replaces the local one; any failure is logged and rethrown as a RuntimeException.
	 */
	private String uploadToAgent(String appPath) {
		if (!deviceInfo.isRemote()) {
			return appPath;
		}
		try {
			File app = new File(appPath);
			String deviceId = deviceInfo.getAgentAddress();
			RemoteAgentInfo rai = RemoteAgentManager.getInstance().getAgentInfo(deviceId);
			if (rai == null) {
				RemoteAgentManager.getInstance().connect(deviceId, deviceInfo.getAgentCredentials());
				rai = RemoteAgentManager.getInstance().getAgentInfo(deviceId);
			}
			// The host is the part of the agent address before the first colon; the upload timeout
			// is 600000 ms, which is ten minutes.
			UploadFileLogic ufl = new UploadFileLogic(app, deviceInfo.getAgentAddress().split(":")[0], rai.getRemotePort(), 600000L, deviceInfo
					.getAgentCredentials());
			appPath = ufl.upload();
		} catch (Exception e) {
			_log.error("Failed to upload file to agent", e);
			throw new RuntimeException(e);
		}
		return appPath;
	}

	/**
	 * A path that is already a registered application is installed as is; any other path is first
	 * imported for instrumentation (showInstrument true). The password argument is not passed on.
	 */
	@Override
	public AppInfo install(String fullPath, boolean reinstall, String password) {
		boolean isAppXChosen = true;
		if (null != ApplicationManager.getInstance().findApplication(fullPath)) {
			isAppXChosen = false;
		}
		return installAppFile(fullPath, reinstall, isAppXChosen);
	}

	@Override
	public AppInfo installApplication(String fullPath, boolean showInstrument) {
		return install(fullPath, showInstrument, null);
	}

	/**
	 * Always validates the connection first; keepData is not used.
	 */
	@Override
	public boolean uninstall(String packageName, boolean keepData) {
		return uninstallApplication(packageName, true);
	}

	@Override
	public List<String> getInstalledApplications() {
		return listApplicationIds(true);
	}

	/**
	 * Returns the ids of all installed applications in the order the device reports them, or null
	 * when the list request fails or has no applications; the nativeApp flag is not used.
	 */
	public ArrayList<String> listApplicationIds(boolean nativeApp) {
		ArrayList<String> appIdsArr = new ArrayList<>();
		String appId; // Will contain value if exists
		try {
			WPApplicationListMsg answer = getApplicationList();
			WPMessageChecker.check(answer);
			if (answer == null || answer.getApplications() == null) {
				log.info("Failure: Applications are not installed on the device");
				return null;
			}
			for (WPApplicationMsg appInfo : answer.getApplications()) {
				appId = appInfo.getAppId();
				appIdsArr.add(appId);
			}
		} catch (Exception e) {
			log.error("Failed to get list of applications:\n" + e.getMessage(), e);
			return null;
		}
		return appIdsArr;
	}

	/**
	 * Requires a prior successful find; clicks whatever nativeFind or setCurrentElement last
	 * stored.
	 */
	@Override
	public void clickCurrentElement() {
		ensureCurrentElement();
		currentElement.click();
	}

	/**
	 * Taps the web view that is the current element.
	 */
	public void tapWebView() {
		// The current element must be a WPWebElement, because the cast fails for any other element
		// type.
		ensureCurrentElement();
		WPWebElement webView = (WPWebElement) currentElement;
		webView.tapLastWebView();
	}

	@Override
	public void sendKeysToElement(String keys, KeyType key) {
		ensureCurrentElement();
		String s = keys.replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
		currentElement.sendKeys(s);
	}

	/**
	 * Send text without any key check (redundant to other similar methods)
	 * 
	 * @param text
	 */
	public void sendText(String text) {
		// Injects text at the device level, pausing 50 ms before the first attempt and retrying
		// once after 100 ms. If both attempts fail, it takes a fresh dump and appends the text to
		// the first WebBrowser or WebView element found. With no such element it throws an
		// InternalException that includes the reply value.
		String s = text.replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
		Waiter.sleep(50);
		WPGeneralMsg answer = WPDeviceManager.getInstance().injectText(this, s);
		if (answer.isError()) {
			Waiter.sleep(100); // Give it another go
			answer = WPDeviceManager.getInstance().injectText(this, s);
		}
		if (answer.isError()) {
			// Try and send keys from active web element
			List<WebElement> uiElements = getUiElements();
			WebElement activeElement = getActiveWebView(uiElements);
			if (activeElement == null) {
				throw new InternalException(null, "Error sending text: '" + s + "', " + answer.getValue(), "OPERATION_FAILURE");
			} else {
				new HybridWebElement(this, "active", "", 0, activeElement, false).appendKeys(s);
			}
		}
	}

	/**
	 * Append text to the current element
	 * 
	 * @param text
	 */
	public void appendText(String text) {
		// Appends rather than replaces, and uses the same newline handling as sendText.
		ensureCurrentElement();
		String s = text.replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
		((WPWebElement) currentElement).appendKeys(s);
	}

	@Override
	public String getElementText() {
		ensureCurrentElement();
		return ((WPWebElement) currentElement).getElementText();
	}

	/**
	 * Reads a property of the current element. x, y, class and baseClass come from the element's
	 * fields; slide and on return the raw value. date keeps the first 10 characters and time keeps
	 * characters 11 to 16 with colons turned into dots, so "20.05.2014 13:45" gives date
	 * "20.05.2014" and time "13.45". A value too short to cut is logged and returned unchanged.
	 * Any other name, after any custom: prefix is stripped, goes to the element's raw property
	 * lookup.
	 */
	@Override
	public String getElementProperty(String property, String index) {
		WPWebElement elem = (WPWebElement) currentElement;
		String elemProperty = null;
		if (X_ATTRIBUTE.equalsIgnoreCase(property)) {
			return elem.getX() + "";
		} else if (Y_ATTRIBUTE.equalsIgnoreCase(property)) {
			return elem.getY() + "";
		} else if (CLASS_ATTRIBUTE.equalsIgnoreCase(property)) {
			return elem.getElementClass();
		} else if (BASE_CLASS_ATTRIBUTE.equalsIgnoreCase(property)) {
			return elem.getBaseClass();
		} else if (SLIDE_ATTRIBUTE.equalsIgnoreCase(property)) {
			return elem.getValue();
		} else if (DATE_ATTRIBUTE.equalsIgnoreCase(property)) {
			elemProperty = elem.getValue();
			try {
				elemProperty = elemProperty.substring(0, 10);
			} catch (Exception ex) {
				log.error("Cannot convert following date to ProbeKit format: " + elemProperty, ex);
			}
			return elemProperty;
		} else if (TIME_ATTRIBUTE.equalsIgnoreCase(property)) {
			elemProperty = elem.getValue();
			try {
				elemProperty = elemProperty.substring(11, 16);
				elemProperty = elemProperty.replaceAll(":", ".");
			} catch (Exception ex) {
				log.error("Cannot convert following time to ProbeKit format: " + elemProperty, ex);
			}
			return elemProperty;
		} else if (ON_ATTRIBUTE.equalsIgnoreCase(property)) {
			elemProperty = elem.getValue();
			return elemProperty;
		} else if (property.startsWith(CUSTOM_PREFIX)) {
			property = property.substring(CUSTOM_PREFIX.length());
		}
		elemProperty = elem.getPropertyValue(property);
		return elemProperty;
	}

	/**
	 * Writes a property of the current element and always returns an empty string. time turns dots
	 * into colons ("13.45" becomes "13:45"). datetime is validated as "dd.MM.yyyy HH.mm" and its
	 * time part converted the same way, so "20.05.2014 13.45" becomes "20.05.2014 13:45". on
	 * accepts only true or false, and slide goes through the slider setter. Both the custom:
	 * branch and the default branch write the raw property.
	 */
	@Override
	public String setProperty(String property, String value) {
		WPWebElement elem = (WPWebElement) currentElement;
		if (SLIDE_ATTRIBUTE.equalsIgnoreCase(property)) {
			elem.setSliderValue(value);
		} else if (DATE_ATTRIBUTE.equalsIgnoreCase(property)) {
			elem.setValue(value);
		} else if (TIME_ATTRIBUTE.equalsIgnoreCase(property)) {
			/* Converting time from HH.MM format to HH:MM */
			elem.setValue(value.replaceAll("\\.", ":"));
		} else if (DATETIME_ATTRIBUTE.equalsIgnoreCase(property)) {
			validateDatetime(value);
			// Position 11 is just after the 10-character date and its separating space, which the
			// validation above guarantees.
			String timeOnly = value.substring(11, 16).replaceAll("\\.", ":");
			value = value.substring(0, 11) + timeOnly;
			elem.setValue(value);
		} else if (ON_ATTRIBUTE.equalsIgnoreCase(property)) {
			validateBoolean(value);
			elem.setValue(value);
		} else if (property.startsWith(CUSTOM_PREFIX)) {
			property = property.substring(CUSTOM_PREFIX.length());
			elem.setPropertyValue(property, value);
		} else { // Default to regular property
			elem.setPropertyValue(property, value);
		}
		return "";
	}

	@Override
	public boolean isNativeSupported() {
		return true;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.WP8;
	}

	@Override
	public boolean scrollToItem(String locatorText, String startLocator, int startIndex) {
		return scrollListToItem(locatorText, startLocator, startIndex, false);
	}

	public boolean scrollToItemCheckingParents(String locatorText, String startLocator, int startIndex) {
		return scrollListToItem(locatorText, startLocator, startIndex, true);
	}

	// Support list and column expansions on application
	// There are 2 use cases:
	// 1. list is set as start element (relevant to list scrolling cases)
	// 2. list is not set as start element (relevant to application scrolling)
	private boolean scrollListToItem(String type, String locatorText, int startIndex, boolean bCheckParents) {
		try {
			// Use case 1, set list as start (if exists)
			if (type == null || type.isEmpty()) {
				try {
					nativeFind(CLASS_ATTRIBUTE, "ListBox", 0, SHORT_TIMEOUT_MS, null, false, null);
				} catch (Exception e) {
					nativeFind(CLASS_ATTRIBUTE, "Microsoft.Phone.Controls.LongListSelector", 0, SHORT_TIMEOUT_MS, null, false, null);
				}
			} else {
				nativeFind(null, type, 0, SHORT_TIMEOUT_MS, null, false, null);
			}
			// Use case 2
			WPWebElement elem = (WPWebElement) currentElement;
			if (locatorText.startsWith(CLASS_ATTRIBUTE + "=")) {
				// Removes the six characters of "class=", so "class=ListBoxItem" becomes
				// "ListBoxItem".
				locatorText = locatorText.substring(6);
			}
			WPGeneralMsg answer = WPDeviceManager.getInstance().scrollTo(this, elem, locatorText, startIndex, bCheckParents);
			return WPMessageChecker.check(answer);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Returns the foreground application type reported over the UI port, or null when that port
	 * does not answer or the query throws. An error reply is logged, but its value is still
	 * returned.
	 */
	public String getApplicationType() {
		try {

			if (!isVisualConnected()) {
				return null;
			}

			WPGeneralMsg answer = WPDeviceManager.getInstance().queryApplicationType(this);

			if (answer.isError()) {
				log.error("Can't detect application type: " + answer.toString());
			}

			return answer.getValue();
		} catch (Exception e) {
			log.error("Can't detect application type on device: " + getDeviceInfo().getName(), e);
			return null;
		}
	}

	@Override
	public String runJavascript(String locatorText, int startIndex, String script, long timeOut) {
		if (locatorText == null || locatorText.isEmpty()) {
			if ("APPX".equals(getApplicationType())) {
				locatorText = WEB_VIEW_SELECTOR;
			} else {
				locatorText = WEB_BROWSER_SELECTOR;
			}

		}
		nativeFind(null, locatorText, startIndex, timeOut, null, false, null);
		return runJavascriptOnElement(currentElement, startIndex, script, timeOut);
	}

	/**
	 * Builds the final script: it adds a timestamp and checks the syntax, rejecting bad input as a
	 * user input error, then adds variable declarations. The logging function is inserted only
	 * when the script does not already define it, and the post script is appended only when its
	 * marker is missing, so running the same text again does not add them twice. The device reply
	 * with status code 1 and the exact "gave up waiting" text returns an empty string instead of
	 * failing; other errors are wrapped in a RuntimeException.
	 */
	@Override
	public String runJavascriptOnElement(WebElement webView, int index, String script, long timeOut) {
		// Preparing JS script - the TIS part of the command
		String finalScript = HybridWebElement.addTimeStamp(script);

		final Exception syntexException = ScriptSyntaxChecker.INSTANCE.getSyntexException(finalScript);

		if (syntexException != null) {
			throw new InternalException(syntexException, syntexException.getMessage(), "USER_INPUT_ERROR");
		}

		try {
			if (false) {
				throw (IOException) null;
			}
			finalScript = "var result = null; var element = \"\";" + finalScript; // creating an element variable that will be assigned if needed

			// Appending post script - the one that assigns 'element'
			if (!finalScript.contains("function seelogger(value) {")) {
				// Send the function only when it is not in the script yet
				String ident = HybridWebElement.initAndCompress("/com/torlelin/device/js/postIdentIOS.js");
				// When the logging function is inserted, the declaration prefix is written again
				// in front of it, so the script declares the same variables twice, which
				// JavaScript var declarations allow.
				finalScript = "var result = null; var element = \"\";" + ident + finalScript;
			}
			if (!finalScript.contains("var postScriptLoaded = true;")) { // Pointless to attach it again
				String postScript = HybridWebElement.initAndCompress("/com/torlelin/device/js/postIOS.js");
				finalScript += postScript;
			}
		} catch (IOException e) {
			// If a resource cannot be loaded, only this is logged and the script runs without the
			// missing part.
			log.debug("Cannot load or compress post script");
		}

		try {
			WPGeneralMsg msg = WPDeviceManager.getInstance().executeScript(this, (WPWebElement) webView, finalScript);
			if ((msg.getStatusCode() == 1) && (msg.getStatusDescription().equals("The request took too long: gave up waiting"))) {
				log.debug("The javascript request took too long: gave up waiting");
				return "";
			} else { // Regular success path
				WPMessageChecker.check(msg);
				String result = msg.getValue();
				log.debug("Javascript result: " + result);
				return result;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public WebElement getWebView(String script, int index, String translationUrl) {
		return findWebView(script, index, translationUrl, (ViewNode) null);
	}

	@Override
	public WebElement findWebView(String script, int index, String translationUrl, ViewNode dump) {

		if (script != null && script.matches("-?\\d+")) {
			index = Integer.parseInt(script);
			script = null;
		}

		if (script == null || script.isEmpty()) {
			script = getWebViewLocator(translationUrl);

			if (script == null) {
				if ("APPX".equals(getApplicationType())) {
					script = WEB_VIEW_SELECTOR;
				} else {
					script = WEB_BROWSER_SELECTOR;
				}

			}

		}

		nativeFind(null, script, index, LONG_TIMEOUT_MS, null, false, null);
		return currentElement;
	}

	@Override
	public String readNotification(long toAvoidTimeoutOnDataChannel) {
		return null;
	}

	@Override
	public void clearAllSms() {
	}

	public Screen getScreenshot(boolean getCachedImage) {
		// Passes the caching flag straight to the screen reader, creating the reader on first use.
		return getScreenReader().capture(getCachedImage);
	}

	@Override
	public Dimension getScreenSize() {
		BufferedImage img = getScreenReader().capture(false).getImage();
		return new Dimension(img.getWidth(), img.getHeight());
	}

	@Override
	public boolean updateResource(Object resource, boolean isToAdd) {
		return false;
	}

	@Override
	public String getPlatformName() {
		return "Windows Phone";
	}

	@Override
	public boolean isTestModeEnabled() {
		return true;
	}

	@Override
	public boolean isAvailable() {
		return isReady();
	}

	@Override
	public Date getLastCommandTime() {
		// The time of the last command comes from the command handler built for this device.
		return commandRunner.getLastCommandTime();
	}

	@Override
	public void startCodedUiTest() {
		try {
			getProgressLog().start("3.1 Coded UI test is running on device");
			WPDeviceManager.getInstance().runCodedUiTest(this);
			running = true;
			getProgressLog().success("3.1 Coded UI test is running on device", "Success");
		} catch (Exception e) {
			running = false;
			getProgressLog().failure("3.1 Coded UI test is running on device", "Failure", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void hover(int x, int y) {}

	@Override
	public void release(int x, int y) {}

	@Override
	public boolean isLandscape() {
		try {
			updateOrientation(new Stopwatch(log));
			return !(getOrientation() instanceof PortraitMapper);
		} catch (Throwable e) {
			// In case taking the orientation from the dump failed, ask the device
			return (WPDeviceManager.getInstance().readOrientation(this) == WPOrientation.LANDSCAPE);
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean supportsDeviceLog() {
		return true;
	}

	@Override
	@SneakyThrows
	public String getLog() {
		File file = TempFileManager.getInstance().createTempFile();
		if (!downloadLog(file.getAbsolutePath(), false)) {
			throw new RuntimeException("Cannot download device log");
		}
		return FileUtils.readFileToString(file);
	}

	/*
	 * Automatic installation of the demo applications on a WP device
	 */

	private static File importDemoApplication(AppPackageInfo appInfo) {
		File rawFile = appInfo.getSourceFile();
		File versionedFile = new File(DevicePaths.getApplicationsDir(), appInfo.getFileName());
		if (StudioSettings.isDemoReimportRequired() || !versionedFile.exists()) {
			if (rawFile.exists()) {
				if (isWindowsPhoneSdkInstalled(false)) {
					try {
						ApplicationManager.getInstance().importApplication(rawFile, NoOpProgressMonitor.getInstance());
					} catch (Exception e) {
						_log.warn("Could not import demo app " + rawFile, e);
					}
				} else {
					_log.warn("Windows Phone 8.1 SDK was not found.");
					versionedFile = copyPreInstrumentedApplication(appInfo);
					ApplicationManager.getInstance().getLastImported();
				}
			} else {
				throw new RuntimeException("File not found: " + rawFile.getAbsolutePath());
			}
		} else {
			_log.debug("Demo applications has the same version as the current installation.");
		}
		return versionedFile;
	}

	/**
	 * Copies the pre-instrumented package and its certificate from the sample_instrumented
	 * directory into the applications directory under the same names, and returns the copied
	 * package. A copy failure is logged and rethrown as a RuntimeException.
	 */
	private static File copyPreInstrumentedApplication(AppPackageInfo appInfo) {
		/* get pre-instrumented application */
		File srcApp = new File(getInstrumentedSampleFile(), appInfo.getFileName());
		File srcCert = new File(getInstrumentedSampleFile(), appInfo.getCertificateName());
		/* create new versioned file with pre-instrumented application */
		File dstApp = new File(DevicePaths.getApplicationsDir(), appInfo.getFileName());
		File dstCert = new File(DevicePaths.getApplicationsDir(), appInfo.getCertificateName());
		try {
			if (false) {
				throw (IOException) null;
			}
			com.torlelin.imagestudio.model.FileUtils.copyFile(srcApp, dstApp);
			com.torlelin.imagestudio.model.FileUtils.copyFile(srcCert, dstCert);
			return dstApp;
		} catch (IOException e) {
			log.error("Cannot copy pre-instrumented app files " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Turns any import failure into a logged error and a null result, so one bad demo package does
	 * not stop the others.
	 */
	private static File tryImportDemoApplication(AppPackageInfo appInfo) {
		try {
			return importDemoApplication(appInfo);
		} catch (Exception e) {
			_log.error("Error importing " + appInfo.getSourceFile().getAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * Each demo package is attempted on its own, and their results are not collected.
	 */
	public static void importDemoApplications() {
		tryImportDemoApplication(simpleBrowserApp);
		tryImportDemoApplication(eriBankApp);
		tryImportDemoApplication(uiCatalogApp);
		tryImportDemoApplication(uiCatalogManagedApp);
	}

	@Override
	public void startMonitor(String counter) {
		super.startMonitor(counter);
		if ("memory".equalsIgnoreCase(counter) || "cpu".equalsIgnoreCase(counter)) {
			startMonitoring();
		}
	}

	/**
	 * Starts the device performance monitor only when the UI port answers, and sets
	 * monitoringActive only on a reply without error; everything else is logged, so the caller
	 * gets no failure signal.
	 */
	private void startMonitoring() {
		String errorMsg = "Cannot start monitoring process on Windows Phone device: ";
		try {
			if (isVisualConnected()) {
				WPGeneralMsg answer = WPDeviceManager.getInstance().startPerformanceMonitor(this, 1, 1);
				if (!answer.isError()) {
					monitoringActive = true;
				} else {
					log.error(errorMsg + answer.toString());
				}
			}
		} catch (Exception e) {
			log.error(errorMsg + getDeviceInfo().getName(), e);
		}
	}

	@Override
	public String stopMonitor() {
		// Stops the device monitor only if this class started one, and returns the base class
		// result unchanged.
		String $ = super.stopMonitor();
		if (monitoringActive) {
			stopMonitoring();
		}
		return $;
	}

	/**
	 * monitoringActive is cleared in finally, so a failed stop is not retried and a later start
	 * begins from a clean state.
	 */
	private void stopMonitoring() {
		String errorMsg = "Cannot stop monitoring process on Windows Phone device: ";
		try {
			if (isVisualConnected()) {
				WPGeneralMsg answer = WPDeviceManager.getInstance().stopPerformanceMonitor(this);
				if (answer.isError()) {
					log.error(errorMsg + answer.toString());
				}
			}
		} catch (Exception e) {
			log.error(errorMsg + getDeviceInfo().getName(), e);
		} finally {
			monitoringActive = false;
		}
	}

	@Override
	public String getCounterValue(String counter) {
		String $ = "";
		// Counters need the UI connection
		if (("memory".equalsIgnoreCase(counter) || "battery".equalsIgnoreCase(counter) || "cpu".equalsIgnoreCase(counter))
				&&
				!isVisualConnected()) {
			throw new RuntimeException("Cannot start monitor: " + counter + ", (no instrumented application running on device)");
		}
		// Windows Phone start monitoring process
		boolean monitoringStartedNow = false; // This value indicates whether the process was started by this call
		if (("memory".equalsIgnoreCase(counter) || "cpu".equalsIgnoreCase(counter)) && !monitoringActive) {
			startMonitoring();
			monitoringStartedNow = true;
			log.info("Starting temporary monitoring on Windows Phone device");
			Waiter.sleep(1000); // Give the device a chance to create results
		}
		// Windows Phone MEMORY
		if ("memory".equalsIgnoreCase(counter)) {
			WPGetMonitorDataMsg answer = WPDeviceManager.getInstance().getMonitorData(this);
			try {
				WPSampleMsg[] samples = answer.getSamples();
				if ((samples != null) && (samples.length > 0)) {
					$ = samples[0].getMemory();
				}
			} catch (Exception e) {
				log.error("Cannot parse Memory Usage data", e);
			}
			return $;
		}
		// Windows Phone BATTERY
		if ("battery".equalsIgnoreCase(counter)) {
			WPGeneralMsg answer = WPDeviceManager.getInstance().getBatteryLevel(this);
			return answer.getValue();
		}
		// Windows Phone CPU
		if ("cpu".equalsIgnoreCase(counter)) {
			WPGetMonitorDataMsg answer = WPDeviceManager.getInstance().getMonitorData(this);
			try {
				WPSampleMsg[] samples = answer.getSamples();
				if ((samples != null) && (samples.length > 0)) {
					String kernel = samples[0].getCpuKernel();
					String user = samples[0].getCpuUser();
					$ = String.valueOf(Double.parseDouble(kernel) + Double.parseDouble(user));
				}
			} catch (Exception e) {
				log.error("Cannot parse CPU Usage data", e);
			}
			return $;
		}
		// Stop running process if it was started by this call
		if (("memory".equalsIgnoreCase(counter) || "cpu".equalsIgnoreCase(counter)) && monitoringStartedNow) {
			if (monitoringActive) {
				stopMonitoring();
				log.info("Stopping temporary monitoring on Windows Phone device");
			}
		}
		throw new RuntimeException("Unknown counter: " + counter + ", (memory, cpu and battery counters are supported for Windows Phone)");
	}

	@Override
	public String filterCounterValue(String counterName, String counterValue) {
		if ("memory".equalsIgnoreCase(counterName) || "battery".equalsIgnoreCase(counterName) || "cpu".equalsIgnoreCase(counterName)) {
			return counterValue;
		}
		return "";
	}

	@Override
	public void launchApplication(String cmd, CommandOptions processWaitAndLog) {
		throw new InternalException(null, "Method not implemented in WP8", "OPERATION_FAILURE");
	}

	private WPLaunchApplicationMsg createLaunchMessage(String commandRequest) {
		throw new InternalException(null, "Method not implemented in WP8", "OPERATION_FAILURE");
	}

	/**
	 * Takes a BundleId or a windows app guid
	 * 
	 * @param identifier
	 * @return the application id, or null
	 */
	private String resolveAppId(String identifier) {
		// Looks the identifier up as a registered application, then under its "cloud:" name, and
		// returns that application's package name. Otherwise it accepts the identifier only if it
		// parses as a UUID, returning the standard lowercase form, so an uppercase GUID comes back
		// in lowercase; anything else gives null.
		Application app = ApplicationManager.getInstance().findApplication(identifier);
		if (app == null) { // Also look for the "cloud:" prefixed registration
			app = ApplicationManager.getInstance().findApplication("cloud:" + identifier);
		}
		String pn = null;
		if (app != null) {
			pn = app.getPackageName();
		}
		else {
			try {
				pn = UUID.fromString(identifier).toString();
			} catch (IllegalArgumentException e) {
				pn = null;
			}
		}
		return pn;
	}

	@Override
	public boolean isReady() {
		return getStatus() == DeviceStatus.Ready || getStatus() == DeviceStatus.Open;
	}

	private WPLaunchApplicationMsg describeLaunchError(WPLaunchApplicationMsg msg) {
		// Replaces the description for one specific status code with connection advice, then
		// applies the locked-device replacement as well.
		if (msg.getStatusCode() == -2146233083) {
			msg.setStatusDescription("Device host cannot be automatically discovered.\nFailure. Wi-Fi connectivity must be enabled on the device in order for it to be connected.\nPlease set the device host in the Edit Device dialog, then try again.");
		}
		describeLockedDeviceError((WPGeneralMsg) msg);
		return msg;
	}

	/**
	 * Replaces the description only when it contains the locked-device code; any other description
	 * is left unchanged.
	 */
	private void describeLockedDeviceError(WPGeneralMsg msg) {
		String error;
		error = msg.getStatusDescription();
		if (error != null && error.contains(LOCKED_DEVICE_ERROR_CODE)) {
			msg.setStatusDescription("Failure. Cannot launch application.\nPlease verify that the device is not locked.");
		}
	}

	@Override
	public boolean applicationClose(String packageName) {
		packageName = normalizePackageName(packageName);
		ensureDeviceConnected();
		String appId = resolveAppId(packageName);
		try {
			if (isInstrumentedConnected(false) == true) { // Terminate app if it is running
				try {
					WPGeneralMsg ai = WPDeviceManager.getInstance().getRunningApplication(this);
					if (ai != null && ai.getValue().equals(appId)) {
						WPDeviceManager.getInstance().closeRunningApplication(this);
					}
				} catch (Exception ex) { // Do nothing here
				}
			}
			WPGeneralMsg ans = WPDeviceManager.getInstance().closeApplication(getDeviceInfo()
					.getWpIdentifier(), appId, getDeviceInfo().isRemote(), getDeviceInfo()
					.getAgentAddress(), getDeviceInfo().getAgentCredentials());
			describeLockedDeviceError(ans);
			WPMessageChecker.check(ans);
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return false;
		}
	}

	@Override
	public void applicationClearData(String packageName) {
	}

	@Override
	public String getPackagePrefix() {
		return "wp:";
	}

	@Override
	public boolean open() {
		setStatus(UiPortRegistry.getInstance().getDeviceStatus(this));
		if (isOpen() == true) {
			return true;
		}
		reportMissingPorts();
		if (isVisualConnected()) {
			WPDeviceManager.getInstance().unlock(this);
		}
		getScreenManager().initScreen();
		setStatus(DeviceStatus.Open);
		return true;
	}

	// If the screen reader exists, returns it. If no screen reader exists this
	// method will create one.
	public synchronized ScreenReader getScreenReader() {
		// Synchronized so concurrent callers create only one reader. A remote device gets a
		// RemoteScreenReader. A local device gets a reader on its host at SCREEN_READER_PORT, and
		// only the local reader is initialized here. When configured, the device is unlocked first
		// so the first capture is not of the lock screen.
		if (screenReader.get() == null) {
			ScreenReader sr = null;
			if (AppConfig.isUnlockOnStart() && isVisualConnected()) {
				WPDeviceManager.getInstance().unlock(this);
			}
			if (getDeviceInfo().isRemote()) {
				sr = new RemoteScreenReader(this);
				screenReader.set(sr);
			} else {
				sr = new WPScreenReaderLocal(deviceInfo.getHost(), SCREEN_READER_PORT, deviceInfo, this);
				screenReader.set(sr);
				screenReader.get().init();
			}
			screenReaderReady.set(true);
		}
		return screenReader.get();
	}

	private boolean closeScreenReader() {
		// Returns whether a reader existed; the reference is cleared in either case so the next
		// getScreenReader builds a new one.
		boolean $ = screenReader.get() != null;
		if ($) {
			screenReader.get().close();
		}
		screenReader.set(null);
		return $;
	}

	@Override
	public List<WebElement> toWebElements(ViewNode usDump) {

		LinkedList<WebElement> returnList = new LinkedList<WebElement>();

		// buffer for cycles over elements
		Stack<ViewNode> stack = new Stack<ViewNode>();

		// retained for calculations of index values
		HashMap<String, Integer> indexByType = new HashMap<String, Integer>();
		HashMap<String, Integer> indexByText = new HashMap<String, Integer>();
		HashMap<String, Integer> indexByName = new HashMap<String, Integer>();
		HashMap<String, Integer> indexByClass = new HashMap<String, Integer>();

		if (usDump != null) {
			stack.push(usDump);

			while (!stack.isEmpty()) {
				ViewNode elem = stack.pop();
				// Get children from pseudo dump (Depth First Search implementation)
				List<ViewNode> children = elem.getChildren();
				if ((children != null) && (children.size() > 0)) {
					/*
					 * Pushing in reverse order so that the children are popped in their original order.
					 */
					for (int i = children.size() - 1; i >= 0; i--) {
						stack.push(children.get(i));
					}
				}

				WPDumpElement uiElement = (WPDumpElement) elem;

				HashMap<String, Integer> indicies = new HashMap<String, Integer>();
				// Set all indexes according to the matching attribute
				indicies.put(WPDumpElement.CLASS_PROPERTY, nextIndex(uiElement, indexByType, WPDumpElement.CLASS_PROPERTY));
				indicies.put(WPDumpElement.NAME_PROPERTY, nextIndex(uiElement, indexByName, WPDumpElement.NAME_PROPERTY));
				indicies.put("text", nextIndex(uiElement, indexByText, "text"));
				indicies.put("content", nextIndex(uiElement, indexByClass, "content"));
				WPWebElement wpWebElement = toWebElementWithIndexes(elem, indicies);
				returnList.add(wpWebElement);
			}
		}
		return returnList;
	}

	/**
	 * Returns the index of this element according to the attribute
	 * 
	 * @param uiElement
	 * @param indexMap
	 *        hashmap with indexes according to attribute
	 * @param attribute
	 *        the attribute
	 * @return the index
	 */

	private Integer nextIndex(WPDumpElement uiElement, HashMap<String, Integer> indexMap, String attribute) {

		// The counter is keyed by the property's value; HashMap allows a null key, so all elements
		// without the property share one counter. A first occurrence gets 0, and each later one
		// gets the previous value plus one.
		String attributeValue = uiElement.getPropertyValue(attribute);
		Integer currentIndex = indexMap.get(attributeValue);
		// Not in map
		Integer value = 0;
		if (currentIndex != null) {
			value = currentIndex + 1;
		}
		indexMap.put(attributeValue, value);

		return value;
	}

	/**
	 * Copies the dump element's properties and identity into a new WPWebElement bound to this
	 * device. Position, size and visibility are set only when the element has bounds, so an
	 * element without bounds keeps the WPWebElement defaults.
	 */
	private WPWebElement createWebElement(ViewNode elem) {
		WPDumpElement uiElement = (WPDumpElement) elem;
		WPWebElement wpWebElement = new WPWebElement();
		wpWebElement.setDevice(this);
		wpWebElement.setElementClass(uiElement.getPropertyValue(WPDumpElement.CLASS_PROPERTY));
		wpWebElement.setName(uiElement.getPropertyValue(WPDumpElement.NAME_PROPERTY));
		wpWebElement.setText(uiElement.getPropertyValue("text"));
		wpWebElement.setContent(uiElement.getPropertyValue("content"));
		wpWebElement.setBaseClass(uiElement.getPropertyValue("baseClass"));
		wpWebElement.setViewportHeight(uiElement.getPropertyValue("ViewportHeight"));
		wpWebElement.setVerticalOffset(uiElement.getPropertyValue("VerticalOffset"));
		wpWebElement.setIsSelected(uiElement.getPropertyValue("IsSelected"));
		wpWebElement.setElementId(uiElement.getElementId());
		wpWebElement.setChildCount(elem.getChildren().size());
		wpWebElement.setProperties(uiElement.getProperties());
		Rectangle rect = uiElement.getBounds();
		if (rect != null) {
			wpWebElement.setX(rect.x);
			wpWebElement.setY(rect.y);
			wpWebElement.setHeight(rect.height);
			wpWebElement.setWidth(rect.width);
			wpWebElement.setVisible(uiElement.isVisible());
		}
		return wpWebElement;
	}

	@Override
	public WPWebElement toIndexedWebElement(ViewNode elem, Integer counter) {
		WPWebElement wpWebElement = createWebElement(elem);
		wpWebElement.setIndex(counter);
		return wpWebElement;
	}

	@Override
	public WPWebElement toWebElementWithIndexes(ViewNode elem, HashMap<String, Integer> indicies) {
		WPWebElement wpWebElement = createWebElement(elem);
		wpWebElement.setIndexes(indicies);
		return wpWebElement;
	}

	public List<WebElement> getUiElements() {
		// Returns a flat list of all the elements of current view,
		// the hierarchy is not kept, but is created according to the elements properties
		return toWebElements(getDump(DumpContextFactory.createDefault()));

	}

	/**
	 * Checks the UI port (31213)
	 */
	@Override
	public boolean isVisualConnected() {
		// Waits with timing logged (isWaitFor true); remote devices use the manager's connectivity
		// check instead of a direct HTTP probe.
		return isPortReachable(31213, true);
	}

	/**
	 * Checks the instrumentation port (31343)
	 */
	@Override
	public boolean isInstrumentedConnected(boolean isWaitFor) {
		// This is where instrumentedFlag is written, and drag, getDump and updateOrientation read
		// whatever the last probe found.
		instrumentedFlag = isPortReachable(31343, isWaitFor);
		return instrumentedFlag;
	}

	/**
	 * Verifies that the given port answers.
	 */
	private boolean isPortReachable(int port, boolean isWaitFor) {
		// Any exception from the probe, checked or not, counts as unreachable.
		try {
			checkPort(port, isWaitFor);
			return true;
		} catch (Exception ex) { // Failed answer will throw relevant exception
			return false;
		}
	}

	public String getCoreConName() {
		return coreConName;
	}

	public void setCoreConName(String coreConName) {
		this.coreConName = coreConName;
	}

	public String getCoreConGuid() {
		return coreConGuid;
	}

	public void setCoreConGuid(String coreConGuid) {
		this.coreConGuid = coreConGuid;
	}

	// ########################
	// #### Find Sections #####
	// ########################

	@Override
	public WebElement nativeFind(String type, String locator, int startIndex, long timeout, Rectangle rect, boolean checkSameColor, Rectangle baseRectangle) {

		log.info("Start native Find");

		// Polls findElement, sleeping 500 ms between tries, and returns the stored current element
		// on the first hit. The timeout is checked only after a failed try, so even a zero timeout
		// makes one attempt. With a 2000 ms timeout and fast lookups about six tries run before
		// the elapsed time passes 2000. Runtime exceptions stop the loop at once, and other
		// exceptions are retried until the timeout. With checkSameColor set, baseRectangle limits
		// the search instead of rect.
		int tryCount = 1;
		long t0 = System.currentTimeMillis();
		while (true) {
			try {
				log.info("Native find try number: " + tryCount++ + "Timeout: " + timeout);
				if (findElement(type, locator, startIndex, checkSameColor ? baseRectangle : rect, checkSameColor))
					return currentElement;
				log.info("Native find not found: " + tryCount);
				if (System.currentTimeMillis() - t0 > timeout) {
					throw new ElementNotFoundException("Failed to find element, " + type + ": " + locator);
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				log.warn(e);
				if (System.currentTimeMillis() - t0 > timeout) {
					throw e;
				}
			}
			Waiter.sleep(500);
		}

	}

	/**
	 * Returns the swipeable elements on screen whose bounds contain the given point
	 */
	private List<WebElement> getElementsAtPoint(int x, int y) {
		// Keeps only elements whose base class is swipeable and whose bounds contain the point at
		// the current scale; if the dump fails, an empty list is returned.
		List<WebElement> uiElements = new LinkedList<WebElement>();
		try {
			uiElements = getUiElements();
		} catch (Exception ex) {
			log.error("Cannot get UI elements " + ex.getMessage());
			return uiElements;
		}
		List<WebElement> included = new LinkedList<WebElement>();
		for (WebElement elem : uiElements) {
			WPWebElement webElement = (WPWebElement) elem;
			if (WPElementTypes.isSwipeable(webElement.getBaseClass()) && webElement.contains(x, y, getScale())) {
				included.add(webElement);
			}
		}
		return included;
	}

	@Override
	public WebElement getActiveWebView(List<WebElement> elements) {
		for (WebElement currElem : elements) {
			WPWebElement elem = (WPWebElement) currElem;
			if (elem != null && elem.getBaseClass() != null && (elem.getBaseClass().equals("WebBrowser") || elem.getBaseClass().equals("WebView"))) {
				return elem;
			}
		}

		return null;
	}

	/**
	 * Picks the element a gesture at a point should act on. A WebBrowser or WebView is returned at
	 * once. Vertical views are skipped for up and down gestures and horizontal views for left and
	 * right, and horizontal views whose navigation index is not numeric are skipped as well. The
	 * smallest remaining area wins: 480x100 (48000) beats 480x800 (384000). If every candidate is
	 * skipped, the first element at the point is used; with no element at the point the result is
	 * null.
	 */
	private WebElement findSwipeTarget(Direction direction, int tx, int ty) {
		WebElement nearestElement = null;
		List<WebElement> uiElements = getElementsAtPoint(tx, ty);

		int bestScore = Integer.MAX_VALUE;
		if (uiElements != null && !uiElements.isEmpty()) {

			for (WebElement uiElement : uiElements) {
				WPWebElement wpWebElement = (WPWebElement) uiElement;
				if ("WebBrowser".equals(wpWebElement.getBaseClass()) ||
						"WebView".equals(wpWebElement.getBaseClass())) {
					return uiElement;
				}

				boolean isHorizontalView = WPElementTypes.isHorizontalView(wpWebElement.getBaseClass());

				if ((WPElementTypes.isVerticalView(wpWebElement.getBaseClass()) && (direction == Direction.Up || direction == Direction.Down)) ||
						(isHorizontalView && (direction == Direction.Left || direction == Direction.Right))) {
					continue;
				}

				if (isHorizontalView && wpWebElement.getNavigationIndex() != null) {
					String navigationIndex = wpWebElement.getNavigationIndex();
					if (!isNumeric(navigationIndex)) {
						continue;
					}
				}

				// Smallest element wins
				int score = wpWebElement.getWidth() * wpWebElement.getHeight();
				if (score < bestScore) {
					nearestElement = wpWebElement;
					bestScore = score;
				}
			}
			if (nearestElement == null) {
				nearestElement = uiElements.get(0);
			}
		}

		return nearestElement;
	}

	/**
	 * Double.parseDouble accepts forms such as "1e3", "NaN" and surrounding whitespace; null and
	 * any other parse failure return false.
	 */
	public static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	/**
	 * Filters the given list, or a fresh dump when it is null. A bare locator value is split into
	 * method and value, and a "regexp:" prefix selects regular expression matching. Method names
	 * are matched without regard to case. text and content each test both fields, partial_text is
	 * a case-sensitive substring test on either field, and an unknown method throws when the first
	 * element is examined. With neither method nor value, every element is returned.
	 */
	public List<WebElement> findElements(String identifier, String value, List<WebElement> elements) {

		List<WebElement> uiElements = new LinkedList<WebElement>();

		try {
			if (elements != null) {
				uiElements = elements;
			} else {
				uiElements = getUiElements();
			}
		} catch (Exception ex) {
			log.error("Cannot get UI elements " + ex.getMessage());
			return uiElements;
		}

		LinkedList<WebElement> included = new LinkedList<WebElement>();

		if ((identifier == null) && (value != null)) {
			String[] parsedLocatorArray = parseLocator(value);
			identifier = parsedLocatorArray[0];
			value = parsedLocatorArray[1];
		}
		String lowerIdentifier = null;
		if (identifier != null) {
			lowerIdentifier = identifier.toLowerCase();
		}

		ValueMatcher matcher;
		if ((value != null) && (value.startsWith("regexp:"))) {
			matcher = new RegexMatcher(this);
			value = TextUtils.substringAfter(value, "regexp:");
		} else {
			matcher = new ExactMatcher(this);
		}

		for (WebElement cur : uiElements) {

			WPWebElement predicate = (WPWebElement) cur;

			if ((identifier == null) && (value == null)) {
				included.add(predicate);
				continue;
			}

			if (lowerIdentifier.equals("text")) {
				if (matcher.matches(value, predicate.getText()) || matcher.matches(value, predicate.getContent())) {
					included.add(predicate);
				}
				continue;
			}

			if (lowerIdentifier.equals(CLASS_ATTRIBUTE)) {
				if (matcher.matches(value, predicate.getElementClass())) {
					included.add(predicate);
				}
				continue;
			}

			if (lowerIdentifier.equals(BASE_CLASS_ATTRIBUTE.toLowerCase())) {
				if (matcher.matches(value, predicate.getBaseClass())) {
					included.add(predicate);
				}
				continue;
			}

			if (lowerIdentifier.equals("name")) {
				if (matcher.matches(value, predicate.getName())) {
					included.add(predicate);
				}
				continue;
			}

			if (lowerIdentifier.equals("content")) {
				if (matcher.matches(value, predicate.getContent()) || matcher.matches(value, predicate.getText())) {
					included.add(predicate);
				}
				continue;
			}

			if (lowerIdentifier.equals("partial_text")) {

				// both text and content are searched, the element is added only once
				if ((predicate.getText() != null && predicate.getText().indexOf(value) != -1) ||
						(predicate.getContent() != null && predicate.getContent().indexOf(value) != -1)) {
					included.add(predicate);
				}
				continue;
			}

			throw new RuntimeException("unsupported method: " + identifier);
		}
		return included;

	}

	@Override
	public List<WebElement> getElements(String identifier, String value) {
		return findElements(identifier, value, null);
	}

	/**
	 * Splits a locator into its method and value; defaults to text
	 *
	 * @param invokeValue
	 * @return method and value
	 */
	private String[] parseLocator(String invokeValue) {
		// Checks every known locator type as a "type=" prefix, ignoring case, and strips the one
		// that matches, so "name=btnGo" gives ["name","btnGo"]. Without a known prefix the whole
		// value is searched as text: "Login" gives ["text","Login"].
		String parsedMethod = null;
		boolean supplied = false;
		for (String methodName : WPMessageChecker.LOCATOR_TYPES) {
			if (invokeValue.toLowerCase().startsWith(methodName.toLowerCase() + "=")) {
				parsedMethod = methodName;
				invokeValue = invokeValue.substring(methodName.length() + 1);
				supplied = true;
			}
		}
		if (!supplied) {
			parsedMethod = "text"; /* Default to text */
		}
		return new String[] { parsedMethod, invokeValue };
	}

	/**
	 * With no type given, splits at the first '=': "text=a=b" gives type "text" and locator "a=b".
	 * An index carried by the locator replaces startIndex. Only elements inside rect, or inside
	 * the screen bounds when rect is null, are counted, and the element at position startIndex
	 * among them becomes current. The screen bounds are captured once per call and only when first
	 * needed.
	 */
	private boolean findElement(String type, String locator, int startIndex, Rectangle rect, boolean check) {
		if (type == null) {
			int i = locator.indexOf('=');
			if (i >= 0) {
				type = locator.substring(0, i);
				locator = locator.substring(i + 1);
			}
		}

		IndexedPath indexedPath = new IndexedPath(locator);
		if (indexedPath.hasIndex) {
			locator = indexedPath.value;
			startIndex = indexedPath.index;
		}

		List<WebElement> webElements = getElements(type, locator);
		int index = 0;
		Rectangle screenRect = null;
		for (WebElement webElement : webElements) {
			org.openqa.selenium.Point location = webElement.getLocation();
			org.openqa.selenium.Dimension size = webElement.getSize();
			Rectangle elRect = new Rectangle(location.x, location.y, size.width, size.height);
			if (rect != null) {
				if (!ElementSearch.getInstance().isInside(rect, elRect, check))
					continue;
			} else {
				if (null == screenRect) {
					screenRect = getScreenBounds();
				}
				if (!ElementSearch.getInstance().isInside(screenRect, elRect, check))
					continue;
			}
			if (index == startIndex) {
				setCurrentElement(webElement);
				return true;
			}
			index++;
		}
		return false;
	}

	/**
	 * Guards the element operations that depend on a previous successful find.
	 */
	private void ensureCurrentElement() {
		if (currentElement == null) {
			throw new RuntimeException("Before you can operate on an object you should use nativeFind.");
		}
	}

	/**
	 * A scale of 1 leaves point and bounds arithmetic unchanged wherever this factor is applied.
	 */
	public double getScale() {
		return 1;
	}

	private List<WebElement> filterElementsAtPoint(List<WebElement> elements, int x, int y) {
		LinkedList<WebElement> included = new LinkedList<WebElement>();
		for (WebElement currElem : elements) {
			WPWebElement elem = (WPWebElement) currElem;
			if (elem.contains(x, y, getScale())) {
				included.add(elem);
			}
		}
		return included;
	}

	@Override
	public RecordedElement findElementAt(Point p) {
		return findElementAtInDump(p, null);
	}

	@Override
	public RecordedElement findElementAtInDump(Point p, ViewNode dump) {
		WebElement foundElement = null;
		double ratio = getScale();
		int goodX = (int) (p.x / ratio);
		int goodY = (int) (p.y / ratio);
		List<WebElement> uiElements = null;
		try {
			List<WebElement> elements = null;
			if (dump != null) {
				elements = toWebElements(dump);
			} else {
				elements = getUiElements();
			}
			uiElements = filterElementsAtPoint(elements, goodX, goodY);
		} catch (Exception ex) {
			log.error("Cannot get UI elements", ex);
		}
		if ((uiElements == null) || (uiElements.size() == 0) || (uiElements.get(0) == null)) {
			return null;
		}
		foundElement = selectBestElement(uiElements);
		WPWebElement wpWebElement = (WPWebElement) foundElement;
		RecordedElement myFoundElement = new RecordedElement();
		myFoundElement.setClickPoint(p);
		Rectangle rect = new Rectangle();
		rect.x = (int) (wpWebElement.getX() * ratio);
		rect.y = (int) (wpWebElement.getY() * ratio);
		rect.width = (int) (wpWebElement.getWidth() * ratio);
		rect.height = (int) (wpWebElement.getHeight() * ratio);
		myFoundElement.setBounds(rect);
		String elementClass = wpWebElement.getElementClass();
		String elementName = wpWebElement.getName();
		String elementText = wpWebElement.getText();
		String elementContent = wpWebElement.getContent();
		String indexByText = String.valueOf(wpWebElement.getIndex("text"));
		String indexByContent = String.valueOf(wpWebElement.getIndex("content"));
		String indexByName = String.valueOf(wpWebElement.getIndex("name"));
		String indexByClass = String.valueOf(wpWebElement.getIndex("class"));
		if ((elementText != null) && (!elementText.isEmpty())) {
			myFoundElement.addProperty("text", elementText);
			if ((indexByText != null) && (!indexByText.isEmpty())) {
				myFoundElement.addProperty("indexByText", indexByText);
			}

		}
		if ((elementContent != null) && (!elementContent.isEmpty())) {
			myFoundElement.addProperty("content", elementContent);
			if ((indexByContent != null) && (!indexByContent.isEmpty())) {
				myFoundElement.addProperty("indexByContent", indexByContent);
			}

		}
		if ((elementName != null) && (!elementName.isEmpty())) {
			myFoundElement.addProperty("name", elementName);
			if ((indexByName != null) && (!indexByName.isEmpty())) {
				myFoundElement.addProperty("indexByName", indexByName);
			}
		}
		
		if ((elementClass != null) && (!elementClass.isEmpty())) {
			myFoundElement.addProperty("class", elementClass);
			if ((indexByClass != null) && (!indexByClass.isEmpty())) {
				myFoundElement.addProperty("indexByClass", indexByClass);
			}
		}

		if (WPElementTypes.isListItem(wpWebElement.getElementClass())){
			WPWebElement listElement = (WPWebElement) findSmallestList(uiElements);
			if (null != listElement){
				myFoundElement.addProperty("listClass", listElement.getElementClass());
				myFoundElement.addProperty("listName", listElement.getName());
			}
		}
		return myFoundElement;

	}

	
	/**
	 * Scans from the end, so later elements in pre-order, which are usually deeper, are seen
	 * first. The first preferred target found wins. Otherwise the element with the smallest area
	 * wins, and on equal areas the one later in the list stays, because only a strictly smaller
	 * area replaces it.
	 */
	private WebElement selectBestElement(List<WebElement> uiElements) {

		// search from end to start
		WebElement foundElement = null;
		WPWebElement smallestElement = null;

		for (int i = uiElements.size() - 1; i >= 0; i--) {

			WPWebElement wpWebElement = (WPWebElement) uiElements.get(i);

			if (WPElementTypes.isPreferredTarget(wpWebElement.getBaseClass())) {
				foundElement = wpWebElement;
				break;
			}
			if (smallestElement == null) {
				smallestElement = wpWebElement;
			} else if (smallestElement.getArea() > wpWebElement.getArea()) { // The current element is smaller than the smallest so far
				smallestElement = wpWebElement;
			}
		}

		if (foundElement == null) {
			foundElement = smallestElement;
		}
		return foundElement;
	}
	
	/**
	 * Among list-class elements, the smallest by width times height wins; without any, null.
	 */
	private WebElement findSmallestList(List<WebElement> uiElements) {
		WPWebElement smallestElement = null;
		int score = Integer.MAX_VALUE;

		for (WebElement uiElement : uiElements) {
			WPWebElement wpWebElement = (WPWebElement) uiElement;
			if (!WPElementTypes.isList(wpWebElement.getBaseClass())) {
				continue;
			}
			int currScore = wpWebElement.getWidth() * wpWebElement.getHeight();
			if (currScore < score) {
				score = currScore;
				smallestElement = wpWebElement;
			}
		}
		return smallestElement;
	}

	/**
	 * Horizontal only when |dx| is strictly greater than |dy|, so a diagonal from (0,0) to (10,10)
	 * counts as Down; no movement at all gives Up.
	 */
	private Direction getDirection(int startX, int startY, int endX, int endY) {
		Direction type = null;
		int deltaX = endX - startX;
		int deltaY = endY - startY;
		if (Math.abs(deltaX) > Math.abs(deltaY)) { // Horizontal
			if (deltaX > 0) { // Left to right
				type = Direction.Right;
			} else { // Right to left
				type = Direction.Left;
			}
		}
		else { // Vertical
			if (deltaY > 0) { // Upper to lower
				type = Direction.Down;
			} else { // Lower to upper
				type = Direction.Up;
			}
		}
		return type;
	}

	@Override
	public boolean waitForPageLoad(String localizedText, long timeout) {
		try {
			getWebView(localizedText, 0, null);
			if ("OK".equals(getElementProperty("web.wait:" + timeout, null))) {
				return true;
			}
		} catch (RuntimeException e) {
			// no action
		}
		return false;
	}

	@Override
	public DeviceCommandHandler getCommandHandler() {
		return commandRunner;
	}

	@Override
	public String getConnectionDescription() {
		return ImageStudioResources.getConnectionDescription(getDeviceType(), getDeviceInfo().isRemote(),
				isInstrumented(), isCloudMode());
	}

	@Override
	public boolean startCodedUi(boolean isToReplaceExistingInstrumentedApplication, boolean launch) {
		try {
			checkPort(31343, true);
			WPMessageChecker.check(WPDeviceManager.getInstance().launchCodedUi(this, isToReplaceExistingInstrumentedApplication, launch));
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public boolean launchUrl(String link, boolean urlApp, boolean relaunch) {
		final String errorMsg = "Error in Launch URL: ";
		String url = normalizeUrl(expandUrl(link));
		// Make sure the demo browser application is imported
		tryImportDemoApplication(simpleBrowserApp);
		boolean demoAppRunning = false;
		try {
			demoAppRunning = isApplicationInstalled(DEMO_APP_ID);
		} catch (Exception ex) {
			throw new RuntimeException(errorMsg + "Cannot check if application is installed: " + ex.getMessage());
		}
		// Equivalent to: not installed by this instance, or not listed on the device.
		if ((demoInstalled == false) || ((demoInstalled == true) && (demoAppRunning == false))) { // Installing...
			File app = new File(DevicePaths.getApplicationsDir(), simpleBrowserApp.getFileName());
			if (!app.exists()) {
				throw new RuntimeException(errorMsg + "File not found: " + app.getAbsolutePath());
			} else {
				installAppFile(app.getAbsolutePath(), false, false);
				demoInstalled = true;
			}
		}
		// Launching app
		launchApplication(DEMO_APP_ID, CommandOptions.create().with("relaunch", relaunch).with("instrumented", true));
		// Type URL in URL textbox
		try {
			nativeFind(null, "name=tbAddress", 0, LONG_TIMEOUT_MS, null, false, null);
			currentElement.sendKeys(url);
		} catch (RuntimeException e) {
			log.error(errorMsg + "Cannot find address field " + e.getMessage());
			throw e;
		}
		// Press GO button
		try {
			nativeFind(null, "name=btnGo", 0, LONG_TIMEOUT_MS, null, false, null);
			currentElement.click();
		} catch (RuntimeException e) {
			log.error(errorMsg + "Cannot press Go button" + e.getMessage());
			throw e;
		}
		// Waiting for URL page to open...
		waitForPageLoad(null, LONG_TIMEOUT_MS);
		return true;
	}

	public boolean isApplicationRunning(String packageName) {
		// Reads the running application over the UI port and compares its id with the resolved
		// package without regard to case; no UI connection, an error reply, an unresolvable
		// package or any exception all give false.
		try {
			String appId = resolveAppId(packageName);
			WPGeneralMsg ai;
			if (!isVisualConnected()) {
				return false;
			}
			ai = WPDeviceManager.getInstance().getRunningApplication(this);
			if (ai.isError()) {
				return false;
			}
			String installedApplicationName = ai.getValue();
			if ((appId == null) || (!appId.equalsIgnoreCase(installedApplicationName))) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			log.warn("Cannot check if application " + packageName + " is running", ex);
			return false;
		}
	}

	/**
	 * appId must not be null, because it is the receiver of equals; the comparison is exact and
	 * case-sensitive, unlike isApplicationRunning.
	 */
	private boolean isApplicationInstalled(String appId) {
		WPApplicationListMsg answer = getApplicationList();
		if (answer == null || answer.getApplications() == null) {
			return false;
		}
		// Let's search for the app in the installed list
		for (WPApplicationMsg app : answer.getApplications()) {
			if (appId.equals(app.getAppId())) {
				return true;
			}
		}
		return false;
	}

	private WPApplicationListMsg getApplicationList() {
		// Asks the manager for the installed list with this device's identifier, remote flag and
		// agent access, so local and remote devices use the same call.
		return WPDeviceManager.getInstance().requestApplicationList(getDeviceInfo().getWpIdentifier(), getDeviceInfo().isRemote(), getDeviceInfo().getAgentAddress(),
				getDeviceInfo().getAgentCredentials());
	}

	/**
	 * Resolves to the "bin/wp" directory under the installation directory; the sample and
	 * sample_instrumented directories sit beneath it.
	 */
	private static File getWpDirectory() {
		return new File(new File(Installation.getInstallDir().getAbsolutePath(), "bin"), "wp");
	}

	private static File getSampleDirectory() {
		return new File(WPDevice.getWpDirectory(), "sample");
	}

	private static File getInstrumentedSampleFile() {
		return new File(WPDevice.getWpDirectory(), "sample_instrumented");
	}

	/**
	 * Fails when the port does not answer within the connect and read timeouts.
	 * 
	 * @param port
	 * @param isWaitFor
	 */
	@SneakyThrows
	private void checkPort(int port, boolean isWaitFor) {
		String ip = null;
		if (port == 31343) {
			ip = deviceInfo.getInstrumentationHost(); // Connecting via instrumentation IP if available
		} else {
			ip = deviceInfo.getHost();
		}
		if (getDeviceInfo().isRemote() == true) {
			WPDeviceManager.getInstance().checkConnectivity(this, (port == 31343));
			return;
		}
		URL object = new URL("http://" + ip + ":" + port + "/");
		URLConnection conn = null;
		Stopwatch f = null;
		if (isWaitFor == false) {
			f = new SilentStopwatch();
		} else {
			f = new Stopwatch(log);
		}
		f.start("Northwind demo page: " + object.toString());
		conn = object.openConnection();
		conn.setConnectTimeout(500);
		conn.setReadTimeout(2000);
		closeConnection(Pair.of(conn.getInputStream(), conn));
		f.stop("Check Connectivity Windows Phone", _log);
	}

	public void ensureDeviceConnected() {
		// Remote devices pass without a check. A local device must appear in the device manager's
		// list, otherwise the USB or lock message is thrown.
		if (getDeviceInfo().isRemote() == true) {
			return;
		} else {
			if (isDeviceConnectedViaUsb() == true) {
				return;
			} else {
				String message = "Cannot identify device: " + getDeviceInfo().getName() + "\nPlease verify that the device is connected via USB and that it is not locked";
				throw new RuntimeException(message);
			}
		}
	}

	public boolean isDeviceConnectedViaUsb() {
		// Lists the devices the manager sees and looks for one whose derived id equals this
		// device's serial number; a failed request is logged and gives false.
		log.debug("Check if following device connected via USB: " + getDeviceInfo());
		WPDeviceListMsg devicesDetailsAnswer = null;
		try {
			devicesDetailsAnswer = WPDeviceManager.getInstance().getDeviceList(getDeviceInfo().isRemote(), getDeviceInfo().getAgentAddress(),
					getDeviceInfo().getAgentCredentials());
		} catch (Exception e) {
			log.error("Failed to get the device list", e);
			return false;
		}

		WPDeviceMsg[] devices = devicesDetailsAnswer.getDevices();
		if (devices != null) {
			for (WPDeviceMsg device : devices) { // Search for our WP device
				String deviceId = getDeviceId(device);
				if ((deviceId != null) && (deviceId.equals(getDeviceInfo().getSerialNumber())))
					return true;
			}
		}
		return false;
	}

	/**
	 * Identifier method for WP8 devices.
	 * 
	 * @param msg
	 * @return physical serial id
	 */
	public static String getDeviceId(WPDeviceMsg msg) {
		// Emulators use the message id and physical devices the CoreCon GUID, the same choice the
		// constructor makes for the serial number.
		if (msg.isEmulator()) {
			return msg.getId();
		} else {
			return msg.getCoreConGuid();
		}
	}

	/**
	 * Returns the device representation
	 * 
	 * @return the device name
	 */
	public static String getDeviceName(WPDeviceMsg msg) {
		if (msg.isEmulator()) {
			return msg.getName();
		} else {
			return msg.getCoreConName();
		}
	}

	@Override
	public String[] readNotifications(long toAvoidTimeoutOnDataChannel) {
		return null;
	}

	/**
	 * Divides 480 by the page's client width, so a client width of 960 gives 0.5.
	 */
	public static final String DEVICE_WIDTH_SCRIPT = "480 / document.documentElement.clientWidth;";
	private static final String DEVICE_WIDTH_RESULT_SCRIPT = "result = 480 / document.documentElement.clientWidth;";

	@Override
	public double getDeviceWidthRatio(WPWebElement webView) {
		WPGeneralMsg msg = WPDeviceManager.getInstance().executeScript(this, webView, DEVICE_WIDTH_RESULT_SCRIPT);

		return Double.parseDouble(msg.getValue());
	}

	/**
	 * Same download as getLog, but errors are also shown in a dialog.
	 */
	public boolean saveDeviceLog(String filePath) {
		return downloadLog(filePath, true);
	}

	/**
	 * Downloading log file to provided file path. Getting AUT package id and querying the device for the logs
	 * 
	 * @param filePath
	 * @param displayErrors
	 *        should the method display error dialog
	 * @return whether the log was downloaded
	 */
	private boolean downloadLog(String filePath, boolean displayErrors) {

		/* Making sure instrumented application is running */
		try {
			// The instrumentation port must answer first; if it does not, this throws instead of
			// returning false, regardless of displayErrors.
			checkPort(31343, true);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new RuntimeException("Please verify that instrumented application is running on the device.");
		}

		try {
			WPGeneralMsg getCurrentAppAnswer = null;

			String appId = null;
			// The log is tied to the running application, so its id comes from the device; without
			// one, the download is reported as failed.
			getCurrentAppAnswer = WPDeviceManager.getInstance().getRunningApplication(this);
			if (!getCurrentAppAnswer.isError()) {
				appId = getCurrentAppAnswer.getValue();
			}
			if (appId != null) {
				WPGeneralMsg msg = WPDeviceManager.getInstance().fetchLog(getDeviceInfo().getWpIdentifier(), appId, filePath, getDeviceInfo().isRemote(), getDeviceInfo()
						.getAgentAddress(), getDeviceInfo().getAgentCredentials());
				if (msg.isError()) {
					String errorMessage = "Cannot download device log.\n" + msg.getStatusDescription();
					log.error(errorMessage);
					if (displayErrors)
						Dialogs.reportError(errorMessage, "Device Log");
					return false;
				}
			} else {
				String errorMessage = "Cannot identify currently running application.\nPlease launch the application from application manager, then try to download device log";
				log.error(errorMessage);
				if (displayErrors)
					Dialogs.reportError(errorMessage, "Device Log");
				return false;
			}
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			// A RuntimeException caused by a SocketException is replaced by the localized message
			// for failed log retrieval; everything else is wrapped with its own message.
			if (ex instanceof RuntimeException) {
				if (ex.getCause() instanceof SocketException) {
					throw new InternalException(null, MessageBundle.getString("device.wp8.log.get.message"), "INTERNAL_ERROR");
				}
			}
			throw new InternalException(ex, ex.getMessage(), "INTERNAL_ERROR");
		}
	}

	@Override
	public void clearDeviceLog() {

		/* Making sure instrumented application is running */
		try {
			// Same checks and id lookup as downloadLog, but each failure throws an
			// InternalException instead of returning false.
			checkPort(31343, true);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new InternalException(ex, "Please verify that instrumented application is running on the device.", "INTERNAL_ERROR");
		}

		try {

			WPGeneralMsg getCurrentAppAnswer = null;

			String appId = null;
			getCurrentAppAnswer = WPDeviceManager.getInstance().getRunningApplication(this);
			if (!getCurrentAppAnswer.isError()) {
				appId = getCurrentAppAnswer.getValue();
			}
			if (appId != null) {
				WPGeneralMsg msg = WPDeviceManager.getInstance().clearLog(getDeviceInfo().getWpIdentifier(), appId, getDeviceInfo().isRemote(), getDeviceInfo()
						.getAgentAddress(), getDeviceInfo().getAgentCredentials());
				if (msg.isError()) {
					String errorMessage = "Cannot clear device log.\n" + msg.getStatusDescription();
					log.error(errorMessage);
					throw new Exception(errorMessage);
				}
			} else {
				String errorMessage = "Cannot identify currently running application.\nPlease launch the application from application manager, then try to clear device log";
				log.error(errorMessage);
				throw new Exception(errorMessage);
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			if (ex instanceof RuntimeException) {
				if (ex.getCause() instanceof SocketException) {
					throw new InternalException(null, MessageBundle.getString("device.wp8.log.clear.message"), "INTERNAL_ERROR");
				}
			}
			throw new InternalException(ex, ex.getMessage(), "INTERNAL_ERROR");
		}
	}

	private boolean reinstrumentApplication(String pathOrPackageName, boolean checkForDevice) {
		// Finds the registered application, fills in its original name from its file when missing,
		// and re-imports the original package kept in the original applications directory. Returns
		// true only when that import succeeds; a missing application, missing original or any
		// exception gives false.
		try {
			if (checkForDevice) {
				ensureDeviceConnected();
			}
			Application app = ApplicationManager.getInstance().findApplication(pathOrPackageName);
			if (null == app) {
				log.error("Re-Instrument - Application not installed: " + pathOrPackageName);
				return false;
			}
			if (app.getOriginalName() == null) {
				app.setOriginalName(app.getFile().getName());
			}
			File originalApp = new File(DevicePaths.getOriginalApplicationsDir(), app.getOriginalName());
			if ((originalApp != null) && (originalApp.exists()) && (ApplicationManager.getInstance().importApplication(originalApp,
					null) != null)) {
				return true;
			}
			// cannot find original application
			log.error("Re-Instrument - Failed to import application: " + pathOrPackageName);
			return false;
		} catch (Exception ex) {
			log.error("Failed to re-instrument application: " + pathOrPackageName + "\n" + ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * Normalizes and resolves the package to an application id. Local devices must list the
	 * application, or the call fails with the not-installed, locked or not-activated message;
	 * remote devices skip that check. Then the device is asked to remove the application. Failures
	 * are logged and give false rather than throwing, which installApp relies on.
	 */
	private boolean uninstallApplication(String appId, boolean enableValidation) {

		try {
			appId = normalizePackageName(appId);
			if (enableValidation) {
				ensureDeviceConnected();
			}
			// Convert name to package name, if necessary
			String pn = resolveAppId(appId);
			boolean isInstalled = false;
			if (!getDeviceInfo().isRemote()) { // Check is done on local devices only
				isInstalled = isApplicationInstalled(pn);
			}
			if ((isInstalled == false) && (!getDeviceInfo().isRemote())) {
				String message = "Cannot uninstall the application: " + appId + " because the application is not installed on the device or the device (screen) is locked or the device is not activated.";
				log.info("Failure:" + message);
				throw new Exception(message);
			}

			WPGeneralMsg answer = WPDeviceManager.getInstance().removeApplication(getDeviceInfo().getWpIdentifier(), pn, getDeviceInfo().isRemote(), getDeviceInfo()
					.getAgentAddress(), getDeviceInfo().getAgentCredentials());
			return WPMessageChecker.check(answer);
		} catch (Exception e) {
			log.error("Failed to uninstall application: " + appId + "\n" + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		return isDeviceConnectedViaUsb();
	}

	/**
	 * Takes the non-instrumented dump and, when the instrumentation is connected, attaches its
	 * non-instrumented parts to the instrumented dump.
	 * 
	 * @return the dump
	 */
	@Override
	public ViewNode getDump(CodeLoc context, String...script) {
	
		// Starts from the visual dump from the UI port; if it fails, the dump stays null. When
		// instrumentation is connected, the instrumented dump becomes the result, and any failure
		// on that path falls back to the visual dump alone.
		VisualNode nonInstDump = null;
		try {
			nonInstDump = takeVisualDump(mode, new Stopwatch(log));
		} catch (Throwable t) {
			_log.error("Failed to take non-instrumented dump", t);
		}
		try {
			if (instrumentedFlag) {
				InstrumentedNode instDump = takeInstrumentedDump();
				//Try and retrieve system tray
				ViewNode[] systemTrayElements = findSystemTray(nonInstDump);
	
				// The orientation mapper is applied to the visual dump before its nodes are moved
				// into the instrumented tree.
				orientation.apply(nonInstDump, true);
				// Runs only when a tray holder was found. It hides the instrumented application
				// bar that has text, moves the visual root's XAML-framework children into the
				// instrumented tree, and adds the tray holder itself.
				if ((systemTrayElements != null) && (systemTrayElements[0] != null)) {
					ViewNode applicationBar = findSingleNode(instDump, "//*[@text and @class='ApplicationBar']", null);
					if (applicationBar != null && applicationBar instanceof InstrumentedNode) {
						((InstrumentedNode) applicationBar).hide();
					}
					for (ViewNode child : nonInstDump.getChildren()) {
						if (child instanceof VisualNode && "XAML".equalsIgnoreCase(((VisualNode) child).getFramework())) {
							instDump.addChild(child);
						}
					}
	
					instDump.addChild(systemTrayElements[0]);
				}
	
				DumpElement.prepare(instDump);
	
				return instDump;
			}
		} catch (Throwable t) {
			_log.error("Failed to take instrumented dump", t);
		}
		orientation.apply(nonInstDump, true);
		DumpElement.prepare(nonInstDump);
	
		return nonInstDump;
	
	}

	/**
	 * Looks first for a Window containing an element named systemtray, and failing that for a
	 * Window containing an ApplicationBar. It returns the holder and that child, the child limited
	 * to the holder's bounds and possibly null, or null when neither is found.
	 */
	private ViewNode[] findSystemTray(ViewNode nonInstDump) {
		//Try and retrieve the system tray
		ViewNode systemTrayHolder = findSingleNode(nonInstDump, "//*[@class='Window' and ./*[@name='systemtray']]", null);

		if (systemTrayHolder != null) {
			return new ViewNode[] { systemTrayHolder, findSingleNode(systemTrayHolder, "/*/*[@name='systemtray']",
					systemTrayHolder) };
		}
		//Try and retrieve the application bar
		ViewNode applicationBarXAML = findSingleNode(nonInstDump, "//*[@class='Window' and ./*[@class='ApplicationBar']]", null);

		return (applicationBarXAML != null) ? (new ViewNode[] { applicationBarXAML,
				findSingleNode(applicationBarXAML, "/*/*[@class='ApplicationBar']", applicationBarXAML) }) : null;
	}

	/**
	 * Runs an XPath from base and keeps the hits lying inside the parent's bounds, or every hit
	 * when parent is null. A null base or an XPath error gives null. The check records when more
	 * than one node survives, and the first one is returned.
	 */
	private ViewNode findSingleNode(ViewNode base, String xPath, ViewNode parent) {
		if (base == null) {
			return null;
		}

		ViewNode[] holders;
		try {
			holders = ElementSearch.getInstance().findByXPath(xPath, base, false, false);
		} catch (InternalException ie) {
			return null;
		}
		// Take only those elements that lie inside the parent element
		List<ViewNode> acceptedHolders = new ArrayList<ViewNode>();

		Rectangle parentBoundry = parent == null ? null : parent.getBounds();
		for (ViewNode elem : holders) {
			if (parentBoundry == null || parentBoundry.contains(elem.getBounds())) {
				acceptedHolders.add(elem);
			}
		}

		Checks.check(acceptedHolders
				.size() <= 1, "There are more than one element meeting xpath=" + xPath, LoggerFactory.getLogger(AbstractDevice.class));
		return (acceptedHolders.isEmpty()) ? null : acceptedHolders.get(0);
	}

	@Override
	public void close() {
		super.close();
		closeScreenReader();
		if (!screenReaderReady.get()) {
			return; // already closed
		}
		screenReaderReady.set(false);
	}

	/**
	 * 
	 * @param mode
	 *        - used for turning on and off instrumentation visual dump
	 * @param metric
	 * @return the visual dump, or null
	 */
	private VisualNode takeVisualDump(DumpMode mode, Stopwatch metric) {
		// Fetches the UI tree as XML: none in DISABLE mode, "/vu" in full mode and "/vs"
		// otherwise. Remote devices fetch the same XML as a string through the manager. The XML is
		// parsed without validation, with namespaces and with this class's entity resolver; the
		// local stream is closed even when parsing fails. An IOException gives null, and any other
		// failure is rethrown as a RuntimeException.
		try {
			if (mode == DumpMode.DISABLE) {
				return null;
			}
			metric.start();
			URL u;
			if (mode == DumpMode.FULL_MODE) {
				u = new URL("http://" + deviceInfo.getHost() + ":" + 31213 + "/vu");
			} else {
				u = new URL("http://" + deviceInfo.getHost() + ":" + 31213 + "/vs");
			}

			Pair<InputStream, URLConnection> inputStreamAndUrlConnection = null;
			String xmlStr = null;
			if (getDeviceInfo().isRemote() == true) {
				if (mode == DumpMode.FULL_MODE) {
					xmlStr = WPDeviceManager.getInstance().getVisualDump(this, false, false);
				} else {
					xmlStr = WPDeviceManager.getInstance().getVisualDump(this, false, true);
				}
			} else {
				inputStreamAndUrlConnection = openStream(u);
			}
			metric.stop("Take non instrumented visual dump from Windows Phone", log);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(false);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setNamespaceAware(true);

			DocumentBuilder builder = null;
			builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new WPEntityResolverNonInstrumented(this));
			Document doc = null;
			if (getDeviceInfo().isRemote() == true) {
				doc = builder.parse(new InputSource(new StringReader(xmlStr)));
			} else {
				try {
					doc = builder.parse(inputStreamAndUrlConnection.getLeft());
				} finally {
					closeConnection(inputStreamAndUrlConnection);
				}
			}
			Element main = doc.getDocumentElement();

			// Each new dump resets the stored dumps, the retry count and the start coordinates to
			// their initial values.
			lastDump = null;
			pendingDump = null;
			retryCount = 10;
			startX = 0;
			startY = 0;

			String pathWithPid = XMLUtils.toXmlString(doc);
			return new VisualNode(main, this, pathWithPid);
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fetches "/v" from the instrumentation host, locally or through the manager for remote
	 * devices, and parses it like the visual dump. It also moves the CPU totals on: the previous
	 * total takes the current one and the current one takes the root origin's y, so y values of
	 * 120 and then 150 give getCpuDelta() 30. Every failure is rethrown as a RuntimeException,
	 * including IOExceptions.
	 */
	private InstrumentedNode takeInstrumentedDump() {
		try {
			URL u = new URL("http://" + deviceInfo.getInstrumentationHost() + ":" + 31343
					+ "/v");
			Stopwatch metric = new Stopwatch(log);
			metric.start();
			Pair<InputStream, URLConnection> inputStreamAndUrlConnection = null;
			String xmlStr = null;
			if (getDeviceInfo().isRemote() == true) {
				xmlStr = WPDeviceManager.getInstance().getInstrumentedDump(this, true);
			} else {
				inputStreamAndUrlConnection = openStream(u);
			}
			metric.stop("Take visual dump from Windows Phone", log);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(false);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setNamespaceAware(true);

			DocumentBuilder builder = null;
			builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new WPEntityResolverInstrumented(this));
			Document doc = null;
			if (getDeviceInfo().isRemote() == true) {
				doc = builder.parse(new InputSource(new StringReader(xmlStr)));
			} else {
				try {
					doc = builder.parse(inputStreamAndUrlConnection.getLeft());
				} finally {
					closeConnection(inputStreamAndUrlConnection);
				}
			}
			Element main = doc.getDocumentElement();

			lastDump = null;
			pendingDump = null;
			retryCount = 10;
			startX = 0;
			startY = 0;

			String pathWithPid = XMLUtils.toXmlString(doc);
			InstrumentedNode currentDump = new InstrumentedNode(main, this, pathWithPid);
			previousCpuTotal = currentCpuTotal;
			currentCpuTotal = currentDump.getOrigin().y;
			return currentDump;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SneakyThrows
	private Pair<InputStream, URLConnection> openStream(URL u) {
		IOException lastException = null;
		URLConnection conn = null;
		for (int i = 1; i >= 0; i--) {
			conn = u.openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(10000);
			try {
				return Pair.of(conn.getInputStream(), conn);
			} catch (IOException e) {
				lastException = e;
			}
			closeConnection(Pair.of((InputStream) null, conn));
		}
		throw lastException;
	}

	void closeConnection(Pair<InputStream, URLConnection> inputStreamAndUrlConnection) {
		// Closes the stream when there is one, logging rather than throwing on failure, and
		// disconnects HTTP connections so the socket is released.
		if (inputStreamAndUrlConnection.getLeft() != null) {
			try {
				inputStreamAndUrlConnection.getLeft().close();
			} catch (IOException e) {
				log.error("Failed to close the input stream of URLConnection " + inputStreamAndUrlConnection.getRight(), e);
			}
		}
		if (inputStreamAndUrlConnection.getRight() instanceof HttpURLConnection) {
			((HttpURLConnection) inputStreamAndUrlConnection.getRight()).disconnect();
		}
	}

	@Override
	public OperationResult performAction(ViewNode context, ElementOperation action, String...parameters) {
		switch (action) {
			case SEND_TEXT:{
				String text = parameters[0].replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
				ViewNode realContext = rootOf(context);
				try {
					List<WebElement> uiElements = toWebElements(realContext);
					WebElement webElement = findMatchingElement(uiElements, context);
					webElement.sendKeys(text);
				} catch (Exception exception) {
					log.error("Cannot send text", exception);
					throw new RuntimeException(exception);
				}
			}
			return new OperationResult(null, false);

			case SET_PROPERTY:{
				String property = parameters[0];
				String propertyValue = parameters[1];
				ViewNode realContext = rootOf(context);
				try {
					List<WebElement> uiElements = toWebElements(realContext);
					WebElement webElement = findMatchingElement(uiElements, context);
					// setProperty acts on the current element, so the matched element is stored
					// there first; the previous current element is replaced.
					setCurrentElement(webElement);
					setProperty(property, propertyValue);
				} catch (Exception exception) {
					log.error("Cannot set property", exception);
					throw new RuntimeException(exception);
				}
			}
			return new OperationResult(null, false);

			case GET_PROPERTY:{
				String result;
				// Properties stored on the dump node are answered without touching the device.
				// "locationSize" joins four of them, for example "10,20,100,40".
				if (context.containsProperty(parameters[0])) {
					return new OperationResult(context.getPropertyValue(parameters[0]), false);
				}
				else if ("locationSize".equals(parameters[0])) {
					return new OperationResult(context.getPropertyValue("x") + "," + context.getPropertyValue("y") + "," + context.getPropertyValue("width") + "," + context.getPropertyValue("height"), false);
				}
	
				String propertyString = parameters[0];
				ViewNode realContext = rootOf(context);
				try {
					List<WebElement> uiElements = toWebElements(realContext);
					WPWebElement webElement = findMatchingElement(uiElements, context);
					setCurrentElement(webElement);
					// Both "reflect" and "reflect:" ask the device to describe the element.
					if ((propertyString.equals("reflect:")) || (propertyString.equals("reflect"))) {
						result = WPDeviceManager.getInstance().reflect(this, webElement);
					}
					else if (propertyString.startsWith("jsExe:")) {
						// Removes every occurrence of "jsExe:", not just the leading one. The
						// remainder must be JSON for a method message, whose name and arguments
						// are invoked on the element; a parse failure is reported as a syntax
						// error.
						String elementScript = propertyString.replace("jsExe:", "");
	
						WPScriptMethodMsg scriptMethodMsg;
						Gson gson = new Gson();
						try {
							scriptMethodMsg = gson.fromJson(elementScript, WPScriptMethodMsg.class);
						} catch (Exception ex) {
							throw new Exception("Incorrect Natvie API Call script syntax", ex);
						}
						result = WPDeviceManager.getInstance().invokeMethod(this, webElement, scriptMethodMsg.getName(), scriptMethodMsg.getArguments()).getValue();
					}
					else {
						result = getElementProperty(propertyString, null);
					}
				}
				catch (Exception ex) {
					log.error("Cannot get property", ex);
					throw new RuntimeException(ex);
				}
			}
			return new OperationResult(result, false);

			case TABLE_GET_ROWS:{
				// Any value other than "true" (ignoring case) parses as false, and this flag goes
				// to the row count.
				boolean wantsVisible = Boolean.parseBoolean(parameters[0]);
	
				ViewNode realContext = rootOf(context);
				String result;
				try {
					List<WebElement> uiElements = toWebElements(realContext);
					WPWebElement webElement = findMatchingElement(uiElements, context);
					result = WPDeviceManager.getInstance().countRows(this, webElement, wantsVisible).getValue();
				} catch (Exception ex) {
					log.error("Cannot get row count", ex);
					throw new RuntimeException(ex);
				}
			}
			return new OperationResult(result, false);

			case TABLE_SCROLL_TO_ROW:{
	
				int rowIndex = Integer.parseInt(parameters[0]);
	
				ViewNode realContext = rootOf(context);
				String result;
				try {
					List<WebElement> uiElements = toWebElements(realContext);
					WPWebElement webElement = findMatchingElement(uiElements, context);
					// Scrolls the matched list to the row index with no item locator.
					result = WPDeviceManager.getInstance().scrollTo(this, webElement, null, rowIndex, false).getValue();
				} catch (Exception ex) {
					log.error("Cannot scroll to row", ex);
					throw new RuntimeException(ex);
				}
			}
			return new OperationResult(result, false);
			
			default:
				throw new RuntimeException("Operation " + action + " is not supported");
		}
	}

	private void validateDatetime(String value) {
		// Parses strictly, with leniency off, so an impossible date such as "31.02.2014 10.00" is
		// rejected; the error message shows the pattern in upper case.
		String dateFormat = "dd.MM.yyyy HH.mm";
		String errorMsg = "Datetime is invalid. Please use valid datetime in format " + dateFormat.toUpperCase();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			sdf.setLenient(false);
			sdf.parse(value); // throws exception in case value and format do not match
		} catch (ParseException pe) {
			throw new RuntimeException(errorMsg);
		}
	}

	private void validateBoolean(String value) {
		String errorMsg = "Value is invalid. Please use true / false value";
		// Accepts only true or false, ignoring case.
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			throw new RuntimeException(errorMsg);
		}
	}

	@Override
	public void closeKeyboard() {
		try {
			VisualNode visualDump;
			// Uses the short visual dump; without one there is no way to know whether a keyboard
			// is open, so the call fails instead of guessing.
			visualDump = takeVisualDump(DumpMode.SHORT_MODE, new Stopwatch(log));
			if (visualDump == null) {
				String message = "In WPDevice.closeKeyboardIfOpen(): cannot take visual dump for detecting whether the keyboard is on";
				log.error(message);
				throw new InternalException(null, message, "DEVICE_INTERACTION");
			}
			// The attribute that holds the keyboard name depends on AgentFlags.uftAddon.
			String nameAttribute = AgentFlags.uftAddon ? "identifier" : "name";
			ViewNode[] keyboard = ElementSearch.getInstance().findByXPath("//*[@" + nameAttribute + "='Keyboard' and @class='Pane']",
					visualDump, false, false);
			if (keyboard.length == 0) {
				// no keyboard identified
				log.info("There is no keyboard found to close");
				return;
			}
			// Relies on typeText recognizing "{ESC}" as the ESC special key, which it presses as
			// BACK to dismiss the keyboard.
			typeText("{ESC}", null, -1, false, -1, -1);
		} catch (RuntimeException e) {
			log.error("Cannot close keyboard" + e.getMessage());
			throw e;
		}
	}

	private static ViewNode rootOf(ViewNode dump) {
		// Null-safe, so operations given a null context pass a null root on instead of failing
		// here.
		return dump == null ? null : dump.getRoot();
	}

	private WPWebElement findMatchingElement(List<WebElement> uiElements, ViewNode dump) {
		// Returns the first element with the same class as the dump node and exactly equal
		// position and size, or null; elements missing location, size or class are skipped.
		for (WebElement currElem : uiElements) {
			WPWebElement elem = (WPWebElement) currElem;
			if ((currElem.getLocation() != null) && (dump.getBounds() != null) && (elem.getElementClass() != null)) {
				if ((currElem.getSize() != null)
						&& (elem.getElementClass().equals(dump.getPropertyValue(WPDumpElement.CLASS_PROPERTY)))
						&& (currElem.getLocation().getX() == dump.getBounds().getX())
						&& (currElem.getLocation().getY() == dump.getBounds().getY())
						&& (currElem.getSize().getWidth() == dump.getBounds().getWidth())
						&& (currElem.getSize().getHeight() == dump.getBounds().getHeight())) {
					return (WPWebElement) currElem;
				}
			}
		}
		return null;
	}

	public Snapshot getScreenState() {
		return screenState;
	}

	public void setScreenState(Snapshot screenState) {
		this.screenState = screenState;
	}

	public static void reportMissingPorts() {
		// Static so it can run before a device opens; shows a dialog telling the user to reinstall
		// and reconnect when the Windows Phone port definitions are missing.
		if (WPConnectivityUtil.getInstance().arePortsMissing() == true) {
			String $ = "Ports definitions were not found for Windows Phone devices." + System.getProperty("line.separator") + 
					"This may happen if Windows Phone SDK was installed after " + AppConfig.pname + System.getProperty("line.separator")
					+ "Please reinstall " + AppConfig.pname + System.getProperty("line.separator") + 
					"Then disconnect Windows Phone device from USB and connect it again.";
			log.error($);
			Dialogs.reportError($, "Windows Phone Support");
		}
	}

	public static boolean isWindowsPhoneSdkInstalled(boolean withError) {
		// False on non-Windows hosts and when the 8.1 SDK directory under ProgramFiles is missing,
		// in which case a dialog is shown if withError is set. If the ProgramFiles variable is
		// unset, the path begins with the text "null" and the check fails.
		if (OsUtils2.isNonWindows() == true) {
			return false;
		}
		String programFiles = System.getenv("ProgramFiles");
		String wpSDKPath = programFiles + "\\Microsoft SDKs\\Windows Phone\\v8.1";
		File wpSDKDir = new File(wpSDKPath);
		if (!wpSDKDir.exists()) {
			String $ = "<html><body>Windows Phone devices can be connected only to a Windows 8 machine with Windows Phone 8.1 SDK installed<br>Directory was not found:<br><b>"
					+ wpSDKPath + "</b><br>\nPlease install Windows Phone SDK ver 8.1 in order to connect Windows Phone 8 device.</body></html>";
			log.warn($);
			if (withError)
				Dialogs.reportError($, "Windows Phone SDK");
			return false;
		}
		log.info("Verified Windows Phone 8.1 SDK directory: " + wpSDKDir);
		return true;
	}

	@Override
	public boolean pinch(boolean pinchOut, int x1, int y1, int steps, boolean byPercent) {
		throw new RuntimeException("pinch is not supported on this device");
	}

	@Override
	public int getRowCount(String type, int timeToWaitForUiElements, boolean includeDisabledElements) {

		// The type may not exist on all apps, so the list is searched by class as a fallback
		if (type != null && !type.isEmpty()) {
			nativeFind(null, type, 0, SHORT_TIMEOUT_MS, null, false, null);
		} else {
			try {
				nativeFind(CLASS_ATTRIBUTE, "ListBox", 0, SHORT_TIMEOUT_MS, null, false, null);
			} catch (Exception e) {
				nativeFind(CLASS_ATTRIBUTE, "Microsoft.Phone.Controls.LongListSelector", 0, SHORT_TIMEOUT_MS, null, false, null);
			}
		}

		WPWebElement elem = (WPWebElement) currentElement;

		WPGeneralMsg answer = WPDeviceManager.getInstance().countRows(this, elem, includeDisabledElements);

		return Integer.parseInt(answer.getValue());
	}

	@Override
	public OperationResult scrollToRow(String type, int timeToWaitForUiElements, int rowIndex, WebElement container) {

		// The type may not exist on all apps, so the list is searched by class as a fallback
		if (type != null && !type.isEmpty()) {
			nativeFind(null, type, 0, SHORT_TIMEOUT_MS, null, false, null);
		} else {
			try {
				nativeFind(CLASS_ATTRIBUTE, "ListBox", 0, SHORT_TIMEOUT_MS, null, false, null);
			} catch (Exception e) {
				nativeFind(CLASS_ATTRIBUTE, "Microsoft.Phone.Controls.LongListSelector", 0, SHORT_TIMEOUT_MS, null, false, null);
			}
		}

		WPWebElement elem = (WPWebElement) currentElement;

		WPGeneralMsg answer = WPDeviceManager.getInstance().scrollTo(this, elem, "Row", rowIndex, false);

		if (answer.getStatusCode() != 0) {
			return new OperationResult(answer.getStatusDescription(), true);
		}

		return new OperationResult(answer.getStatusDescription(), false);
	}

	@Override
	public Pair<LicenseFeature, String> getLicenseType() {
		return Pair.of(LicenseFeature.WINDOWS_PHONE, "Windows Phone");
	}

	/**
	 * Filled by setSnapshot or setCachedElements and read by getWebViews; while it is null,
	 * findElements takes a fresh dump instead.
	 */
	private List<WebElement> cachedElements;

	/**
	 * True only between a successful startMonitoring and the next stopMonitoring.
	 */
	private boolean monitoringActive = false;

	/**
	 * CPU totals moved on by each instrumented dump; getCpuDelta returns their difference.
	 */
	private double previousCpuTotal = 0;

	private double currentCpuTotal = 0;

	/**
	 * Set when getScreenReader creates a reader and cleared by close.
	 */
	private AtomicBoolean screenReaderReady = new AtomicBoolean(false);

	/**
	 * Decides which visual dump getDump and getNativeDump request; it starts in full mode.
	 */
	private DumpMode mode = DumpMode.FULL_MODE;

	/**
	 * Written only by isInstrumentedConnected, so its value reflects the last probe of the
	 * instrumentation port.
	 */
	private boolean instrumentedFlag = false;

	@Override
	public synchronized void setSnapshot(Snapshot ds, ProgressReporter progressReporter) {
		cachedElements = toWebElements(ds.getDumpRoot());
		super.setSnapshot(ds, progressReporter);
	}

	@Override
	public void setCachedElements(List<WebElement> elements) {
		cachedElements = elements;
	}

	@Override
	public List<WebElement> getWebViews() {

		// Some applications may have more than 1 web view
		if ("APPX".equals(getApplicationType())) {
			return findElements(BASE_CLASS_ATTRIBUTE, "WebView", cachedElements);
		} else {
			return findElements(BASE_CLASS_ATTRIBUTE, "WebBrowser", cachedElements);
		}

	}

	public double getCpuDelta() {
		// Difference between the last two instrumented dump totals; 0 until two dumps have been
		// taken.
		return currentCpuTotal - previousCpuTotal;
	}

	@Override
	public void setCurrentElement(WebElement currentElement) {
		if (null != currentElement) {
			this.currentElement = currentElement;
		}
	}

	/**
	 * Applied to every dump before it is prepared; it starts as the portrait mapper until an
	 * orientation is set.
	 */
	private OrientationMapper orientation = new PortraitMapper(); // Set to portrait by default

	@Override
	public synchronized void updateOrientation(Stopwatch metric) {

		try {
			if (!instrumentedFlag) {
				return;
			}
			WPGeneralMsg curOrientationAnswer = WPDeviceManager.getInstance().sendInstrumentationRequest(this, "/json/getOrientation", null);
			if (curOrientationAnswer != null){
				String curOrientation = curOrientationAnswer.getValue();
				if (curOrientation != null){
					switch(curOrientation) {
						case "PortraitUp":
						case "Portrait": {
							setOrientation(WPOrientation.PORTRAIT);
							return;
						}
						case "LandscapeLeft":
						case "Landscape": {
							setOrientation(WPOrientation.LANDSCAPE2);
							return;
						}
						case "LandscapeRight":
						case "LandscapeFlipped": {
							setOrientation(WPOrientation.LANDSCAPE);
							return;
						}
					}
					Checks.fail("Orientation '" + curOrientation + "' is not supported.", LoggerFactory.getLogger(AbstractDevice.class));
				}
			}
		}
		catch(Exception e){
			log.error("An error occurred while trying to get the WP device's orientation", e);
		}

		// This heuristic reads the tray's text element and uses its bounds only if its name
		// contains a colon, otherwise the tray child's bounds. A box wider than it is tall means
		// portrait; otherwise a text box starting right of mid-screen gives LANDSCAPE2 and
		// anything else LANDSCAPE. For example, a 480x32 tray is portrait, and a 32x480 tray whose
		// text sits at x 700 on an 800-wide screen is LANDSCAPE2.
		ViewNode[] systemTrayElements = getSystemTrayElements(metric);
		//Try and retrieve the text element in the system tray

		ViewNode textElement = findSingleNode(systemTrayElements[0], "/*/*[@class='Text']", systemTrayElements[1]);
		String elementText = textElement == null ? null : textElement.getPropertyValue(WPDumpElement.NAME_PROPERTY);
		Rectangle textElementBoundary = elementText != null && elementText.contains(":") ? textElement.getBounds() : null;

		boolean rightSideTimeBar = textElementBoundary != null
				&& textElementBoundary.x > getScreenSize().width / 2;
		if (textElementBoundary == null) {
			textElementBoundary = systemTrayElements[1].getBounds();
		}
		if (textElementBoundary.height < textElementBoundary.width) {
			setOrientation(WPOrientation.PORTRAIT);
		} else {
			if (rightSideTimeBar) {
				setOrientation(WPOrientation.LANDSCAPE2);
			} else {
				setOrientation(WPOrientation.LANDSCAPE);
			}
		}

	}

	@Override
	@Deprecated
	public synchronized void setOrientation(WPOrientation nOrientation) {

		switch (nOrientation) {
			case PORTRAIT:
				orientation = new PortraitMapper();
				break;
			case LANDSCAPE:
				orientation = new FlippedLandscapeMapper(getScreenSize()); //flipped landscape
				break;
			case LANDSCAPE2:
				orientation = new LandscapeMapper(getScreenSize()); // native landscape
				break;
			default:
				Checks.fail("Unsupported orientation: " + nOrientation.toString(), LoggerFactory.getLogger(AbstractDevice.class));
				break;

		}
	}

	@Override
	public synchronized void setOrientationCode(int orientation, Dimension dimension) {
		switch (orientation) {
			case 0:
				this.orientation = new PortraitMapper();
				break;
			case 1:
				this.orientation = new LandscapeMapper(dimension);
				break;
			case 3:
				this.orientation = new FlippedLandscapeMapper(dimension); //flipped landscape
				break;
			default:
				Checks.fail("Unsupported orientation: " + orientation, LoggerFactory.getLogger(AbstractDevice.class));
				break;

		}
	}

	@Override
	public OrientationMapper getOrientation() {
		return orientation;
	}

	/**
	 * Takes a native dump and extracts the system tray holder and the system tray holder's text element
	 * @param telemetry
	 * @return the system tray holder and its text element
	 */
	private ViewNode[] getSystemTrayElements(Stopwatch telemetry) {
		// Both the short visual dump and the tray lookup must succeed, which the checks assert.
		VisualNode nativeDump = takeVisualDump(DumpMode.SHORT_MODE, telemetry);
		Checks.checkNotNull(nativeDump, "dumpUISearch(false) returned null", LoggerFactory.getLogger(AbstractDevice.class));
		ViewNode[] systemTrayElements = findSystemTray(nativeDump);

		Checks.checkNotNull(systemTrayElements, "System tray holder could not be found in the visual dump", LoggerFactory.getLogger(AbstractDevice.class));
		return systemTrayElements;
	}

	public int getSystemTrayHeight() {
		// Landscape reports 0. In portrait the height is the smaller side of the tray child, so
		// 480x32 gives 32; any failure, including a missing child, falls back to 32.
		try {
			if (isLandscape()) {
				return 0;
			}
			ViewNode[] systemTrayElements = getSystemTrayElements(new Stopwatch(_log));
			return Math.min(systemTrayElements[1].getBounds().height, systemTrayElements[1].getBounds().width);
		} catch (Exception e) {
			_log.error("Could not retrieve the system tray. Assuming its width is 32", e);
			return 32;
		}
	}

	@Override
	public boolean keepAlive(long toAvoidTimeoutOnDataChannel) {
		return true;
	}

	@Override
	public boolean supportsSms() {
		return false;
	}

	@Override
	public boolean isEmulator() {
		return deviceInfo.isEmulator();
	}

	@Override
	public ViewNode getNativeDump() {
		VisualNode visualDump = null;
		visualDump = takeVisualDump(mode, new Stopwatch(log));

		orientation.apply(visualDump, true);
		DumpElement.prepare(visualDump);

		return visualDump;
	}

	@Override
	public void setStatus(DeviceStatus status) {
		if (!getStatus().equals(status)) {
			if ((status != null) && (status == DeviceStatus.Ready) && (!getDeviceInfo().isRemote()) &&
					(!getDeviceInfo().isEmulator())
					) {
				try {
					WPDeviceManager.getInstance().runCodedUiTest(this);
				} catch(Exception e) {
					_log.error("Cannot run coded ui test on Windows Phone device", e);
				}
			}
		}
		if (!getStatus().equals(status) && status != null) {
			super.setStatus(status);
		}
	}

	@Override
	public void initInjector() {
		try {
			getScreenReader();
		} catch (Exception e) {
			throw new InternalException(e, "Failed to init injector", "INTERNAL_ERROR");
		}
	}

	@Override
	public InetAddress getWifiAddress() {
		throw new InternalException(null, "Retrieval of the local WiFi address of a WP device is to be implemented", "INTERNAL_ERROR");
	}

	@Override
	@SneakyThrows
	public boolean pressKey(DeviceKey key) {
		switch (key) {
			case CloseKeyboard:
				closeKeyboard();
				return true;
			case Home:
				if (isVisualConnected()) {
					WPGeneralMsg msg = WPDeviceManager.getInstance().sendUiRequest(this, "/json/buttons.start", null);
					if (msg.isError()){
						log.error("Go Home is not supported on current page: " + msg.getStatusDescription());
						throw new Exception(msg.getStatusDescription());
					}
					return msg.getStatusCode() == 0;
				}
				throw new Exception("UI Connection is unavailable");
			case Back:
				if (isVisualConnected()) {
					WPGeneralMsg msg = WPDeviceManager.getInstance().sendUiRequest(this, "/json/buttons.back", null);
					if (msg.isError()) {
						log.error("Go Back is not supported on current page: " + msg.getStatusDescription());
						throw new Exception(msg.getStatusDescription());
					}
					return msg.getStatusCode() == 0;
				}
				throw new Exception("UI Connection is unavailable");
			case ChangeOrientation:
				// Same toggle as in pressButton, but the result is reported through the status
				// code and not checked here.
				if (isInstrumentedConnected(true) == true) {
					WPOrientation orientation = WPDeviceManager.getInstance().readOrientation(this);
					WPGeneralMsg msg = null;
					if (WPOrientation.PORTRAIT.equals(orientation)) {
						msg = WPDeviceManager.getInstance().rotate(this, WPOrientation.LANDSCAPE);
					} else {
						msg = WPDeviceManager.getInstance().rotate(this, WPOrientation.PORTRAIT);
					}
					return msg.getStatusCode() == 0;
				}
				throw new Exception("Instrumentation Connection is unavailable");
			case Landscape:
				if (isInstrumentedConnected(true) == true) {
					WPGeneralMsg msg = WPDeviceManager.getInstance().rotate(this, WPOrientation.LANDSCAPE);
					return msg.getStatusCode() == 0;
				}
				throw new Exception("Instrumentation Connection is unavailable");

			case Portrait:
				if (isInstrumentedConnected(true) == true) {
					WPGeneralMsg msg = WPDeviceManager.getInstance().rotate(this, WPOrientation.PORTRAIT);
					return msg.getStatusCode() == 0;
				}
				throw new Exception("Instrumentation Connection is unavailable");
			default:
				return false;
		}
	}

	@Override
	public boolean multiClickKey(DeviceKey key) {
		throw new InternalException(null, "Button Multi Click is not supported in WP","INTERNAL_ERROR");
	}

	@Override
	public boolean longClickKey(DeviceKey key) {
		throw new InternalException(null,"Button Long Click is not supported in WP","INTERNAL_ERROR");
	}

	@Override
	public boolean preKeyTyped(KeyEvent e) {
		_log.warn("Method preKeyTyped() is not supported for WP devices");
		return false;
	}

	@Override
	public List listApplications(boolean isNativeApp) {
		return listApplicationIds(isNativeApp);
	}

	@Override
	public Screen getScreen(boolean setCachedImage){
		return getScreenshot(setCachedImage);
	}

	@Override
	public Object identifyElement(Point p){
		return findElementAt(p);
	}

	@Override
	public Object identifyElementInDump(Point p, ViewNode dump){
		return findElementAtInDump(p, dump);
	}

	@Override
	public CommandHandler getCommands(){
		return getCommandHandler();
	}
}

/*
 * Drives one Windows Phone device or emulator for the studio through the WPDeviceManager
 * singleton: it installs, launches, closes and uninstalls apps, sends taps, swipes, flicks and
 * typed text, reads screen images, and reads element trees. Element lookup dumps the system
 * automation tree from the host port and, when the instrumentation port answers, the XAML tree. It
 * merges the two and flattens them into WpElement objects that carry per-attribute occurrence
 * indexes. One match is then stored in the webElement field, and later calls such as refresh,
 * getReport, attach and the property methods act on it, so a find must run first. Remote devices
 * go through an agent address; local ones are reached over HTTP on fixed ports.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.NativeElementNode;
import com.torlelin.device.IndexedName;
import com.torlelin.device.AppInfo;
import com.torlelin.device.RemoteDeviceManager;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.wp.AppPackageInfo;
import com.torlelin.device.wp.AppManifestReader;
import com.torlelin.device.instrumentation.AppVersionUtils;
import com.torlelin.device.wp.messages.WPApplicationListMsg;
import com.torlelin.device.wp.messages.WPApplicationMsg;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.device.wp.messages.WPGetMonitorDataMsg;
import com.torlelin.device.wp.messages.WPLaunchApplicationMsg;
import com.torlelin.device.wp.messages.WPSampleMsg;
import com.torlelin.device.wp.messages.WPScriptMethodMsg;
import com.torlelin.image.OperationResult;
import com.torlelin.image.XmlUtils;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.agent.wp.element.WpElement;
import com.torlelin.image.agent.wp.connectivity.WPConnectivityUtil;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.recorder.element.ElementInfo;
import com.torlelin.utils.Callback;
import com.torlelin.utils.ResourceDirs;
import com.torlelin.utils.WindowsRegistry;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.licenseutil.LicenseManager3;
import com.google.gson.Gson;

import imagestudio.ImageStudioApp;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;
import imagestudio.app.controller.ApplicationController;
import imagestudio.DemoSettings;
import com.torlelin.device.DeviceInfoImpl;
import imagestudio.LicenseFeature;
import imagestudio.Messages;
import imagestudio.model.AppSettings;
import imagestudio.model.ProgressTracker;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.imagestudio.gesture.Direction;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * One instance stands for one phone or emulator. The device identity lives in deviceInfo, and the
 * current selection lives in webElement; neither is declared here. The screen reader, the
 * orientation transform and the monitoring flag are per-instance state that the methods below
 * share.
 */
public class WindowsPhoneDevice extends AbstractDevice {

	private static Logger log = LoggerFactory.getLogger(WindowsPhoneDevice.class);
	/**
	 * Built lazily by getScreenReader and cleared by close, so the next call after close builds a
	 * fresh reader.
	 */
	private AtomicReference<ScreenReader> screenReader = new AtomicReference();

	/**
	 * Sample packages named by a base name and a directory. simpleBrowserApp also serves as the
	 * browser that launchUrl installs and drives.
	 */
	private static final AppPackageFiles simpleBrowserApp = new AppPackageFiles(
			"SimpleBrowser", getWpDir());
	private static final AppPackageFiles eriBankApp = new AppPackageFiles(
			"EriBank", getSampleDir());
	private static final AppPackageFiles uiCatalogApp = new AppPackageFiles(
			"UICatalog", getSampleDir());

	/**
	 * Suffixes accepted by hasAppExtension, all lower case because the file name is lower-cased
	 * before the comparison.
	 */
	private static List<String> appExtensions = new LinkedList();
	/**
	 * Locator prefixes that splitLocator recognises, checked in the order they are added in the
	 * static block.
	 */
	private static List<String> searchAttributes = new LinkedList();

	/**
	 * These counters and cached roots are reset by both dump methods just before each new root
	 * node is built.
	 */
	public int maxNodes = 10;
	public WPScreenElement cachedRoot = null;
	public WPScreenElement cachedRootAlt = null;
	public int nodeCount = 0;
	public int depthCount = 0;

	/**
	 * Becomes true once launchUrl has installed the browser sample on this instance; launchUrl
	 * installs again when it is false or when the app is not listed on the device.
	 */
	private boolean appInstalled = false;

	/**
	 * Returned by both getAgent and getLogWriter.
	 */
	private WPInjector nativeHelper = new WPInjector(this);

	/**
	 * Created by open; until then getAndroidScreen returns null.
	 */
	private WPScreenDialog screenDialog = null;

	/**
	 * Becomes true only after the device accepts startCpuUsage. stopCpuMonitor clears it in a
	 * finally block, so it is reset even when the stop request fails.
	 */
	private boolean monitoringActive = false;
	/**
	 * Taken from the device location of the instrumented root each time dumpInstrumentedTree runs.
	 */
	private double screenHeight = 0.0;
	private AtomicBoolean screenReaderReady = new AtomicBoolean(false);

	/**
	 * Coordinate transform applied to dumped trees. The NoOp transform means portrait, and
	 * isLandscape treats any other transform as landscape. setOrientation replaces it.
	 */
	ScreenTransform orientation = new NoOpScreenTransform();

	/**
	 * Flat element list built by setTree. getWebViews searches it, and while it is null
	 * getWebViews dumps the device instead.
	 */
	public List<WebElement> webElements;

	static {
		// Runs once when the class loads and changes a JVM-wide Swing default, so it affects every
		// option pane and not only this device's dialogs.
		UIManager.getDefaults().put("OptionPane.buttonOrientation", 4);

		// Order matters: splitLocator does not stop at the first hit, and a later prefix can strip
		// a second prefix from what an earlier one left.
		searchAttributes.add("class");
		searchAttributes.add("baseClass");
		searchAttributes.add("name");
		searchAttributes.add("text");
		searchAttributes.add("content");
		searchAttributes.add("partial_text");

		appExtensions.add(".xap");
		appExtensions.add(".appx");
		appExtensions.add(".appxbundle");
	}

	/**
	 * Emulators are keyed by device id and physical devices by CoreCon GUID, matching
	 * getDeviceId. Physical devices are reached through loopback. An emulator with switch IPs
	 * uses the first one as host and the first of its other IPs for instrumentation; the other
	 * list must then be non-empty. Without status, only the instrumentation IP is set, from the
	 * local host address or a fixed link-local literal.
	 */
	public WindowsPhoneDevice(WPDeviceMsg device) {
		this.deviceInfo.setEmulator(device.isEmulator());
		String coreConGuid = device.getCoreConGuid();
		String coreConName = device.getCoreConName();

		// deviceInfo is filled in before setState, because the coded UI test that setState(Ready)
		// starts for local physical devices reads this device's info.
		this.deviceInfo.setDeviceType(DeviceType.WP8);
		this.deviceInfo.setWpIdentifier(device.getId());
		this.deviceInfo.setSerialNumber(getDeviceId(device));
		this.deviceInfo.setName(device.isEmulator() ? device.getName() : device
				.getCoreConName());

		if (!device.isEmulator()) {
			this.deviceInfo.setHost("127.0.0.1");
		} else if (device.getStatus() != null
				&& device.getStatus().getSwitchIPs().length > 0) {
			this.deviceInfo.setHost(device.getStatus().getSwitchIPs()[0]);
			this.deviceInfo.instrumentationIp = device.getStatus().getOtherIPs()[0];
		} else {
			try {
				this.deviceInfo.instrumentationIp = InetAddress.getLocalHost()
						.getHostAddress();
			} catch (UnknownHostException localUnknownHostException) {
				this.deviceInfo.instrumentationIp = "169.254.80.80";
				log.warn("Can't retrieve emulator's instrumentation IP address, Setting by default '169.254.80.80'");
			}
		}

		// setState(Ready) also starts the coded UI test for local physical devices, so
		// constructing one talks to the device.
		setState(DeviceStatus.Ready);

		registerVideoListener();
	}

	/**
	 * Takes all state from the given info and calls neither setState nor registerVideoListener, so
	 * nothing is sent to the device.
	 */
	public WindowsPhoneDevice(DeviceInfoImpl target) {
		super(target);
	}

	/**
	 * A cloud device is treated as a physical device at loopback. Its state becomes Unknown rather
	 * than Ready, so setState starts no coded UI test.
	 */
	public WindowsPhoneDevice(CloudServerDeviceInfo target) {
		this.deviceInfo.setSerialNumber(target.getDeviceId());
		this.deviceInfo.setWpIdentifier(target.getWpIdentifier());
		this.deviceInfo.setName(target.getDescription());
		this.deviceInfo.setDeviceType(DeviceType.WP8);
		this.deviceInfo.setHost("127.0.0.1");
		this.deviceInfo.setEmulator(false);
		setState(DeviceStatus.Unknown);
		registerVideoListener();
	}

	/**
	 * Case-insensitive suffix test. For example, "App.XAP" gives true, and a null name gives false
	 * for every suffix.
	 */
	public static boolean hasAppExtension(String fileName) {
		for (String ext : appExtensions) {
			if ((fileName != null) && (fileName.toLowerCase().endsWith(ext))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the text as a series of special-key tokens, matched case-insensitively at position i.
	 * At the first position that holds no token, the rest of the original text is typed as is,
	 * including any later tokens. For example, "{HOME}abc{ESC}" presses Start and then types
	 * "abc{ESC}" literally. Every failure, including a non-zero status from checkSuccess, is
	 * rethrown as a RuntimeException.
	 */
	@Override
	public final void flickElement(String text, String elemLocator,
			int elemTimeout, boolean rec, int onImage, int point) {
		try {
			String cmd = text.toLowerCase();
			// The index walks the lower-cased copy, while typed text is cut from the original, so
			// the case of the letters is kept.
			for (int i = 0; i < text.length();) {
				if (cmd.startsWith(SpecialKey.ESC.keyText.toLowerCase(), i)) {
					i += SpecialKey.ESC.keyText.length();
					WPDeviceManager.getInstance().pressBack(this);
				} else if (cmd.startsWith(SpecialKey.HOME.keyText.toLowerCase(),
						i)) {
					i += SpecialKey.HOME.keyText.length();
					WPDeviceManager.getInstance().pressStart(this);
				} else if (cmd.startsWith(
						SpecialKey.PORTRAIT.keyText.toLowerCase(), i)) {
					i += SpecialKey.PORTRAIT.keyText.length();
					checkSuccess(WPDeviceManager.getInstance().lockOrientation(
							this, WPOrientation.PORTRAIT));
				} else if (cmd.startsWith(
						SpecialKey.LANDSCAPE.keyText.toLowerCase(), i)) {
					i += SpecialKey.LANDSCAPE.keyText.length();
					checkSuccess(WPDeviceManager.getInstance().lockOrientation(
							this, WPOrientation.LANDSCAPE));
				} else if (cmd.startsWith(SpecialKey.BKSP.keyText.toLowerCase(),
						i)) {
					i += SpecialKey.BKSP.keyText.length();
					typeText("\b");
				} else if (cmd.startsWith(
						SpecialKey.CLOSEKEYBOARD.keyText.toLowerCase(), i)) {
					i += SpecialKey.CLOSEKEYBOARD.keyText.length();
					// stopAll may itself call flickElement("{ESC}"), which ends up in pressBack.
					stopAll();
				} else if (cmd.startsWith("{unlock}", i)) {
					i += "{unlock}".length();
					checkSuccess(WPDeviceManager.getInstance().unlockDevice(
							this));
				} else {
					// the rest of the text is typed as is
					String textToSend = text.substring(i);
					typeText(textToSend);
					i += textToSend.length();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A swipeDuration above 300 means a long press: at the given point when both coordinates are
	 * non-negative, otherwise as a Hold event on the selected element. Shorter presses tap the
	 * point or click the selected element. The target coordinates are ignored, and with no point
	 * and no selection nothing happens.
	 */
	@Override
	public final void clickElement(String elemLocator, int fromX, int fromY, int toX,
			int toY, boolean rec, int swipeDuration) {
		if (swipeDuration > 300) {
			if ((fromX >= 0) && (fromY >= 0)) {
				WPDeviceManager.getInstance().pressAndHold(this,
						new Point(fromX, fromY));
			} else if (this.webElement != null) {
				ensureElementSelected();
				WpElement wpElement = (WpElement) this.webElement;
				// The element locator is built from the selected WpElement, and the event name
				// tells the instrumentation which routed event to raise on it.
				WPCommandData data = new WPCommandData(
						WPDeviceManager.getInstance().buildElementLocator(
								wpElement));

				data.eventName = "Hold";
				WPGeneralMsg response = WPDeviceManager.getInstance()
						.sendJsonCommand(wpElement.device, "/json/invokeEvent",
								data);
				wpElement.checkMessage(response, false);
			}
		} else if ((fromX >= 0) && (fromY >= 0)) {
			WPDeviceManager.getInstance().tap(this, new Point(fromX, fromY));
		} else if (this.webElement != null) {
			refresh();
		}
	}

	/**
	 * A single straight swipe from start to end; the timestamp and the event type play no part.
	 */
	@Override
	public final void drag(int timestamp, int fromX, int fromY, int toX,
			int toY, long eventType) {
		Point start = new Point(fromX, fromY);
		Point end = new Point(toX, toY);
		WPDeviceManager.getInstance().swipe(this, start, end);
	}

	/**
	 * Picks the direction from the larger axis delta, and a tie goes to the vertical axis. The
	 * distance is the absolute delta along that axis only. For example, (100,500) to (120,200)
	 * gives dx=20 and dy=-300, so the gesture is Up with distance 300; the horizontal 20 is
	 * dropped.
	 */
	@Override
	public final void sendGesture(int x1, int y1, int x2, int y2,
			int reserved) {
		Point start = new Point(x1, y1);
		int deltaX = x2 - x1;
		int deltaY = y2 - y1;
		int distance;
		Direction direction;
		if (Math.abs(deltaX) > Math.abs(deltaY)) {
			if (deltaX > 0)
				direction = Direction.Right;
			else
				direction = Direction.Left;
		} else {
			if (deltaY > 0)
				direction = Direction.Down;
			else {
				direction = Direction.Up;
			}
		}
		if ((direction == Direction.Up)
				|| (direction == Direction.Down))
			distance = y2 - y1;
		else {
			distance = x2 - x1;
		}
		if (distance < 0) {
			distance = -distance;
		}

		// the direction's constant name is sent to the device
		WPDeviceManager.getInstance().flick(this, start, distance,
				direction.name(), 5);
	}

	/**
	 * Polls the screen reader up to 10 times, one second apart, and gives up after about ten
	 * seconds. The locator and timeout are ignored, and the result is always the full image
	 * rectangle at the origin.
	 */
	@Override
	public final Rectangle waitForZone(String locator, int timeout) {
		ScreenReader r = getScreenReader();
		BufferedImage image = null;

		for (int i = 0; i < 10; i++) {
			Snapshot frame = r.getImage(true);
			if (frame.image != null) {
				image = frame.image;
				break;
			}

			log.debug("Give Windows Phone screen reader time to initialize. Iteration: "
					+ i + " sleeping for: " + 1000 + " milliseconds.");
			ImageStudioHelpers.sleep(1000L);
		}

		if (image == null) {
			throw new RuntimeException(
					"Cannot get the screen image from Windows Phone device");
		}
		return new Rectangle(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * The size comes from the orientation transform, not from a fresh image, so it follows the
	 * last orientation update.
	 */
	@Override
	public final Rectangle getScreenRectangle() {
		return new Rectangle(new Point(0, 0), this.orientation.getSize());
	}

	/**
	 * The following overrides return fixed values and do not touch the device.
	 */
	public final int getElementCount() {
		return 0;
	}

	@Override
	public final void setZoneRectangle(String locator, int timeout, int x, int y,
			int timestamp) {
	}

	/**
	 * Returns null rather than an empty list, so callers must allow for null.
	 */
	@Override
	public final ArrayList<String> listZoneNames() {
		return null;
	}

	@Override
	public final void selectElement(String key, int repeat) {
	}

	public final String executeCommand(String command, String param) {
		return null;
	}

	@Override
	public final boolean accept(String path) {
		return false;
	}

	public final void launchApp(String param1, String param2, int param3,
			boolean param4) {
	}

	public final boolean bootDevice(long timeout) {
		return false;
	}

	@Override
	public final Originator getOriginator() {
		return Originator.WINDOWS_PHONE;
	}

	/**
	 * Installs an app from the repository or a file. For local devices it first requires a USB
	 * connection and removes any installed copy. A cloud app returns whatever
	 * installCloudApplication gives. A file install returns an AppInfo only when the product id is
	 * listed on the device afterwards. Otherwise, and on any failure, it throws an
	 * InternalException, with the device's status description appended when there is one.
	 */
	private AppInfo prepareApplication(String app, boolean instrument,
			boolean importApp) {
		File appFile = null;
		app = resolveAppFile(app);
		ensureDeviceConnected();

		AppPackageInfo appInfo = null;
		boolean cloudApp = false;

		AppData bundle = AppRepository.getInstance().getApp(app);
		if (null != bundle) {
			cloudApp = bundle.cloudApp;
		}

		try {
			String productId;
			if (cloudApp) {
				productId = bundle.getPackageName();
			} else {
				File localAppFile = new File(app);
				if (!localAppFile.exists()) {
					// On an empty repository getCurrentApp is called once and its result
					// discarded, before the lookup is tried again.
					if (AppRepository.getInstance().size() == 0) {
						AppRepository.getInstance().getCurrentApp();
					}
					bundle = AppRepository.getInstance().getApp(app);
					if (bundle != null) {
						localAppFile = bundle.getFile();
						app = localAppFile.getAbsolutePath();
					}
				}

				if (!localAppFile.exists()) {
					throw new RuntimeException(
							"Failed to find application file: " + app);
				}

				appFile = localAppFile;
				appInfo = AppManifestReader.readAppInfo(appFile);
				productId = appInfo.productId;
			}
			// Failures in this block are only logged. A missing file therefore leaves appFile
			// null, and the check below reports it with the lock and developer-mode message.
			uninstallApp(productId, false);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		WPGeneralMsg result = null;
		try {
			if (cloudApp) {
				// Cloud apps skip the upload and the installed-list check that file installs go
				// through.
				return installCloudApplication(bundle.getName(), bundle.getAppVersion(), bundle.getMainActivity(), instrument, false, null);
			}
			if ((appFile == null) || (!appFile.isFile()) || (!appFile.exists())) {
				throw new Exception(
						"\nPlease verify that device is not locked or is not activated as developer mode.");
			}

			// After a successful import, the file installed is the repository's current app, not
			// the file passed in.
			if (importApp) {
				if (!AppRepository.getInstance().importApp(appFile, (Callback) null)) {
					log.error("Cannot import application: " + appInfo.title);
					throw new Exception("Cannot import application: "
							+ appInfo.title);
				}
				appFile = AppRepository.getInstance().getCurrentApp().getFile();
			}

			// Emulators get the sibling built by instrumentApp. For example, EriBank.1.xap becomes
			// __wp_emulator.EriBank.1.xap in the same folder.
			if (this.getDeviceInfo().isEmulator()) {
				appFile = new File(appFile.getParentFile(),
						"__wp_emulator." + appFile.getName());
			}

			String filePath = uploadToAgent(appFile.getAbsolutePath());
			result = WPDeviceManager.getInstance().installApplication(
					this.getDeviceInfo().getWpIdentifier(), filePath,
					this.getDeviceInfo().isRemote(),
					this.getDeviceInfo().getAgentAddress());
			if (result.isError()) {
				throw new RuntimeException(
						"Cannot install Windows Phone application: "
								+ result.getStatusDescription());
			}

			// Succeeds only if the product id from the manifest, resolved through the repository,
			// now appears in the device's application list.
			if ((appInfo != null)
					&& (isInstalledApp(resolveAppId(appInfo.productId)))) {
				AppData appBundle = AppRepository.getInstance().getCurrentApp();
				AppVersionUtils.updateVersionName(appBundle);

				AppInfo info = new AppInfo();
				info.setPackageName(appInfo.title);
				info.setVersion(appInfo.version);
				return info;
			}

			throw new Exception(
					"\nPlease verify that device is not locked or is not activated as developer mode.");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String error = "";
			if ((result != null) && (result.getStatusDescription() != null)) {
				error = "\nStatusDescription:"
						+ result.getStatusDescription().trim();
			}
			throw new InternalException(e, error,
					InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Local devices use the path as given. Remote ones register the agent on first use, then
	 * upload to the part of the agent address before the colon; "host:port", for example, uploads
	 * to "host". The returned path is the one the install command then uses.
	 */
	private String uploadToAgent(String localPath) {
		if (!this.deviceInfo.isRemote()) {
			return localPath;
		}

		try {
			File appFile = new File(localPath);

			String devId = this.deviceInfo.getAgentAddress();
			AgentConnection agent = RemoteDeviceManager.getInstance().getAgent(devId);

			if (agent == null) {
				RemoteDeviceManager.getInstance().addAgent(devId);
				agent = RemoteDeviceManager.getInstance().getAgent(devId);
			}

			String host = this.deviceInfo.getAgentAddress().split(":")[0];
			return new UploadFileLogic(appFile, host,
					agent.remotePort, 600000L).upload();
		} catch (Exception e) {
			_log.error("Failed to upload file to agent", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The third argument is true when the repository has no entry for the path. It reaches
	 * prepareApplication's importApp parameter, while this method's importApp reaches the
	 * instrument parameter.
	 */
	@Override
	public final AppInfo getPackageActivityDetail(String path, boolean importApp) {
		boolean instrumented = null == AppRepository.getInstance().getApp(path);
		return prepareApplication(path, importApp, instrumented);
	}

	/**
	 * Passes straight to uninstallApp with the connection check on, so the result is whether the
	 * uninstall command succeeded.
	 */
	public final boolean isEnabled(String bundleId, boolean uninstallApp) {
		return uninstallApp(bundleId, true);
	}

	/**
	 * Returns the app ids reported by the device. Any failure, including a missing list, ends in
	 * null rather than an empty list.
	 */
	@Override
	public final ArrayList<String> listAppNames() {
		ArrayList<String> apps = new ArrayList();
		try {
			WPApplicationListMsg appList = getApplicationList();
			checkSuccess(appList);
			if ((appList == null) || (appList.getApplications() == null)) {
				log.info("Failure: Applications are not installed on the device");
				return null;
			}

			for (WPApplicationMsg app : appList.getApplications()) {
				apps.add(app.getAppId());
			}
			return apps;
		} catch (Exception e) {
			log.error("Failed to get list of applications:\n" + e.getMessage(),
					e);
		}
		return null;
	}

	/**
	 * Needs a prior find; clicks whatever element is currently selected.
	 */
	@Override
	public final void refresh() {
		ensureElementSelected();
		this.webElement.click();
	}

	/**
	 * Types the path into the selected element, with {enter} or {ENTER} turned into a newline. The
	 * controller and the search region are not used.
	 */
	public final void attach(String path, Controller controller,
			SearchRegion searchRegion) {
		ensureElementSelected();
		CharSequence xapPath = path.replaceAll("\\{enter\\}", "\n")
				.replaceAll("\\{ENTER\\}", "\n");
		this.webElement.sendKeys(new CharSequence[] { xapPath });
	}

	/**
	 * Turns {enter} into a newline and sends the text twice at most, 100 ms apart. If both tries
	 * fail, it appends the text through the first WebBrowser element in a fresh dump. With no such
	 * element it throws OPERATION_FAILURE carrying the device's reply value.
	 */
	private void typeText(String text) {
		String textToType = text.replaceAll("\\{enter\\}", "\n").replaceAll(
				"\\{ENTER\\}", "\n");

		ImageStudioHelpers.sleep(50L);

		WPGeneralMsg result = WPDeviceManager.getInstance().sendKeys(this,
				textToType);
		if (result.isError()) {
			ImageStudioHelpers.sleep(100L);
			result = WPDeviceManager.getInstance().sendKeys(this, textToType);
		}

		if (result.isError()) {
			// fall back to typing into the web browser element
			WebElement ele = findTrayOrNull(getAllElements());
			if (ele != null) {
				HybridWebElement element = new HybridWebElement(this,
						"active", "", 0, ele, false);
				element.appendKeys(textToType);
			} else {
				throw new InternalException(null,
						"Error sending text: '" + textToType + "', "
								+ result.getValue(),
						InternalException.OPERATION_FAILURE);
			}
		}
	}

	/**
	 * The text read depends on the base class. TextBox and PasswordBox return text as it is, which
	 * may be null; Button returns its content; every other class returns text, with null replaced
	 * by an empty string stored back on the element.
	 */
	@Override
	public final String getReport() {
		ensureElementSelected();
		WpElement element = (WpElement) this.webElement;
		if (("TextBox".equals(element.textKey))
				|| ("PasswordBox".equals(element.textKey))) {
			return element.text;
		}
		if ("Button".equals(element.textKey)) {
			return element.fallbackText;
		}
		if (element.text == null) {
			element.text = "";
		}
		return element.text;
	}

	/**
	 * Keyword properties come from fields cached on the selected element; all other names go to
	 * the device. For a value shaped like yyyy-MM-ddTHH:mm:ss, "date" keeps the first 10
	 * characters and "time" keeps characters 11 to 16 with the colon turned into a dot, giving
	 * HH.mm. If a value is too short, the error is logged and the value is returned unchanged.
	 */
	@Override
	public final String getElementProperty(String elemLocator, String reserved) {
		WpElement element = (WpElement) this.webElement;
		if ("x".equalsIgnoreCase(elemLocator)) {
			return String.valueOf(element.x);
		}
		if ("y".equalsIgnoreCase(elemLocator)) {
			return String.valueOf(element.y);
		}
		if ("class".equalsIgnoreCase(elemLocator)) {
			return element.tagName;
		}
		if ("baseClass".equalsIgnoreCase(elemLocator)) {
			return element.textKey;
		}
		if ("slide".equalsIgnoreCase(elemLocator)) {
			return element.getValue();
		}
		if ("date".equalsIgnoreCase(elemLocator)) {
			String date = element.getValue();
			try {
				date = date.substring(0, 10);
			} catch (Exception e) {
				log.error("Cannot convert following date to Contoso format: "
						+ date, e);
			}
			return date;
		}
		if ("time".equalsIgnoreCase(elemLocator)) {
			String time = element.getValue();
			try {
				time = time.substring(11, 16);
				time = time.replaceAll(":", ".");
			} catch (Exception e) {
				log.error("Cannot convert following time to Contoso format: "
						+ time, e);
			}
			return time;
		}
		if ("on".equalsIgnoreCase(elemLocator)) {
			return element.getValue();
		}
		// The "custom:" prefix is 7 characters long. Names with and without it end up as the same
		// device property.
		if (elemLocator.startsWith("custom:")) {
			elemLocator = elemLocator.substring(7);
		}

		String property = elemLocator;
		String result = null;

		WPCommandData data = new WPCommandData(WPDeviceManager.getInstance()
				.buildElementLocator(element));
		data.property = property;
		WPGeneralMsg msg = WPDeviceManager.getInstance().sendJsonCommand(
				element.device, "/json/getPropertyValue", data);

		element.checkMessage(msg, false);
		// An error reply leaves the result null after checkMessage has handled the message.
		if (!msg.isError()) {
			result = msg.getValue();
		}

		return result;
	}

	/**
	 * Writes a property of the selected element and returns an empty string on success. "time"
	 * turns dots into colons. "datetime" must parse strictly as dd.MM.yyyy HH.mm and is rebuilt as
	 * its first 11 characters (the date and the space) plus the time with colons, so "DD.MM.YYYY
	 * HH.mm" becomes "DD.MM.YYYY HH:mm". "on" accepts only true or false in any case.
	 */
	@Override
	public final String setDeviceProperty(String elemLocator, String value) {
		WpElement element = (WpElement) this.webElement;
		if ("slide".equalsIgnoreCase(elemLocator)) {
			WPCommandData data = new WPCommandData(WPDeviceManager
					.getInstance().buildElementLocator(element), value);
			element.checkMessage(WPDeviceManager.getInstance()
					.sendJsonCommand(element.device, "/json/setSlider", data),
					true);
			return "";
		}
		if ("date".equalsIgnoreCase(elemLocator)) {
			element.setValue(value);
			return "";
		}
		if ("time".equalsIgnoreCase(elemLocator)) {
			element.setValue(value.replaceAll("\\.", ":"));
			return "";
		}
		if ("datetime".equalsIgnoreCase(elemLocator)) {
			String inputDate = value;
			String errMsg = "Datetime is invalid. Please use valid datetime in format "
					+ "dd.MM.yyyy HH.mm".toUpperCase();
			try {
				SimpleDateFormat format = new SimpleDateFormat(
						"dd.MM.yyyy HH.mm");
				format.setLenient(false);
				format.parse(inputDate);
			} catch (ParseException e) {
				throw new RuntimeException(errMsg);
			}
			String time = value.substring(11, 16);
			time = time.replaceAll("\\.", ":");
			String date = value.substring(0, 11);
			String newValue = date + time;

			element.setValue(newValue);
			return "";
		}
		if ("on".equalsIgnoreCase(elemLocator)) {
			if ((!value.equalsIgnoreCase("true"))
					&& (!value.equalsIgnoreCase("false"))) {
				throw new RuntimeException(
						"Value is invalid. Please use true / false value");
			}
			element.setValue(value);
			return "";
		}
		if (elemLocator.startsWith("custom:")) {
			elemLocator = elemLocator.substring(7);
		}

		WPCommandData data = new WPCommandData(WPDeviceManager.getInstance()
				.buildElementLocator(element), value);
		data.property = elemLocator;

		element.checkMessage(WPDeviceManager.getInstance().sendJsonCommand(
				element.device, "/json/setPropertyValue", data), true);
		return "";
	}

	public final boolean isTouchEnabled() {
		return true;
	}

	@Override
	public final DeviceType getDeviceType() {
		return DeviceType.WP8;
	}

	/**
	 * Same as findNativeElement with stopWhenButton off.
	 */
	@Override
	public final boolean scrollToElement(String bundleId, String activity,
			int timeout) {
		return findNativeElement(bundleId, activity, timeout, false);
	}

	/**
	 * Selects the list by bundleId when given, otherwise the first ListBox, falling back to a
	 * LongListSelector. It then asks the device to scroll to the item, with any leading "class="
	 * removed from the item locator. Because checkSuccess throws on failure, the only false result
	 * comes from the logged catch.
	 */
	public boolean findNativeElement(String bundleId, String elementLocator,
			int threshold, boolean stopWhenButton) {
		try {
			if ((bundleId != null) && (!bundleId.isEmpty())) {
				findWebElement(null, bundleId, 0, 2000L, null, false, null);
			} else {
				try {
					findWebElement("class", "ListBox", 0, 2000L, null, false, null);
				} catch (Exception e) {
					findWebElement("class",
							"Microsoft.Phone.Controls.LongListSelector", 0,
							2000L, null, false, null);
				}
			}

			WpElement element = (WpElement) this.webElement;
			if (elementLocator.startsWith("class=")) {
				elementLocator = elementLocator.substring(6);
			}

			return checkSuccess(WPDeviceManager.getInstance()
					.scrollToListItem(this, element, elementLocator, threshold,
							stopWhenButton));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * With no locator, the first WebBrowser element is used. The script runs against whatever
	 * findWebElement selected.
	 */
	@Override
	public final String getElementText(String bundleId, int timeout,
			String javascript, long timestamp) {
		if ((bundleId == null) || (bundleId.isEmpty())) {
			bundleId = "class=WebBrowser";
		}

		findWebElement(null, bundleId, timeout, timestamp, null, false, null);

		return getElementText(this.webElement, timeout, javascript, timestamp);
	}

	/**
	 * Adds the timestamp and checks the syntax before anything is sent, so bad syntax is a
	 * user-input error. The helper script and the post script are added only when their marker
	 * strings are missing. A reply with status 1 and the device's give-up text returns an empty
	 * string; any other non-zero status is rethrown with its message only.
	 */
	@Override
	public final String getElementText(WebElement ele, int timeout,
			String javascript, long timestamp) {
		javascript = HybridWebElement.addTimeStamp(javascript);
		Exception ex = HeadlessJavaScriptUtils.INSTANCE.checkSyntax(javascript);
		if (ex != null) {
			throw new InternalException(ex, ex.getMessage(),
					InternalException.USER_INPUT_ERROR);
		}
		javascript = "var result = null; var element = \"\";" + javascript;
		try {
			if (!javascript.contains("function seelogger(value) {")) {
				javascript = "var result = null; var element = \"\";"
						+ HybridWebElement
								.initAndCompress("/com/torlelin/device/js/postIdentIOS.js")
						+ javascript;
			}
			if (!javascript.contains("var postScriptLoaded = true;")) {
				javascript += HybridWebElement
						.initAndCompress("/com/torlelin/device/js/postIOS.js");
			}
		} catch (IOException e) {
			log.debug("Cannot load or compress post script");
		}
		try {
			WPGeneralMsg msg = WPDeviceManager.getInstance()
					.executeJavaScript(this, (WpElement) ele, javascript);
			if ((msg.getStatusCode() == 1)
					&& (msg.getStatusDescription()
							.equals("The request took too long: gave up waiting"))) {
				log.debug("The javascript request took too long: gave up waiting");
				return "";
			}
			checkSuccess(msg);
			String result = msg.getValue();
			log.debug("Javascript result: " + result);
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * A numeric type is taken as the timeout. For example, "15" sets timeout to 15 and clears
	 * type, so the locator comes from elem or defaults to class=WebBrowser. The timeout travels as
	 * findWebElement's third argument, which picks the zero-based match; the search itself waits a
	 * fixed 10000 ms.
	 */
	@Override
	public final WebElement findWebView(String type, int timeout, String elem) {
		if ((type != null) && (type.matches("-?\\d+"))) {
			timeout = Integer.parseInt(type);
			type = null;
		}
		if ((type == null) || (type.isEmpty())) {
			type = extractWebviewId(elem);
			if (type == null) {
				type = "class=WebBrowser";
			}
		}
		findWebElement(null, type, timeout, 10000L, null, false, null);
		return this.webElement;
	}

	@Override
	public final String getDeviceLog(long timestamp) {
		return null;
	}

	@Override
	public final void clearAllSms() {
	}

	public final String getTextFieldLocator() {
		return null;
	}

	@Override
	public final Snapshot getScreen(boolean background) {
		return getScreenReader().getImage(background);
	}

	/**
	 * Grabs a foreground image on every call. setOrientation and the tray fallback of
	 * updateOrientation depend on this, so they cost a screen capture.
	 */
	@Override
	public final Dimension getScreenDimension() {
		Snapshot snapshot = getScreenReader().getImage(false);
		BufferedImage image = snapshot.image;
		return new Dimension(image.getWidth(), image.getHeight());
	}

	@Override
	public final boolean matchesFilter(Object filter) {
		return false;
	}

	@Override
	public final String getPlatformName() {
		return "Windows Phone";
	}

	@Override
	public final boolean isConfigured() {
		return true;
	}

	/**
	 * True in the Ready and Open states.
	 */
	@Override
	public final boolean isOnline() {
		return isRemoteOnly();
	}

	/**
	 * Runs the coded UI test and records the result in running. A failure clears running and is
	 * rethrown, which open relies on for its second try.
	 */
	@Override
	public final void reboot() {
		try {
			WPDeviceManager.getInstance().runCodedUITest(this);
			this.running = true;
		} catch (Exception e) {
			this.running = false;
			throw new RuntimeException(e);
		}
	}

	public final void onBrowserLost() {
	}

	/**
	 * Asks updateOrientation first, and any transform other than NoOp counts as landscape. Only
	 * when that call throws does it query the device directly, where LandscapeLeft and
	 * LandscapeRight count as landscape.
	 */
	@Override
	public final boolean isLandscape() {
		try {
			updateOrientation(new ProgressTracker(log));
			if ((this.orientation instanceof NoOpScreenTransform)) {
				return false;
			}
			return true;
		} catch (Throwable e) {
		}
		WPGeneralMsg gMsg = WPDeviceManager.getInstance().getOrientation(
				WindowsPhoneDevice.this);
		String value = gMsg.getValue();
		WPOrientation orientation = WPOrientation.PORTRAIT;
		if (("LandscapeLeft".equals(value)) || ("LandscapeRight".equals(value))) {
			orientation = WPOrientation.LANDSCAPE;
		}

		if (orientation == WPOrientation.LANDSCAPE) {
			return true;
		}

		return false;
	}

	@Override
	public final boolean isLocal() {
		return true;
	}

	/**
	 * matchesSerial downloads the running app's log into the local log file, which is then read
	 * back; a false result from the download throws.
	 */
	@Override
	@SneakyThrows
	public final String getLog() {
		File localLog = ResourceDirs.getDeviceLogFile();
		if (!matchesSerial(localLog.getAbsolutePath())) {
			throw new RuntimeException("Cannot download device log");
		}
		return FileUtils.readFileToString(localLog);
	}

	/**
	 * Writes a properties file and a copy named non_instr_<title>.1<ext>, then asks the device
	 * manager to build <title>.1<ext> and __wp_emulator.<title>.1<ext> in the apk directory. The
	 * title comes from the manifest and the extension from the input's last dot. Old outputs are
	 * deleted only when the input lives outside the apk directory.
	 */
	@SneakyThrows
	public static File instrumentApp(File xapFile) {
		AppPackageInfo appInfo = AppManifestReader.readAppInfo(xapFile);
		String appType = xapFile.getName().substring(
				xapFile.getName().lastIndexOf('.'));
		String fullVersion = LicenseManager3.getInstance().getVersion();
		File instrXap = new File(getApkDirectory(), appInfo.title + ".1"
				+ appType);
		File emulatorInstrXap = new File(getApkDirectory(),
				"__wp_emulator." + appInfo.title + ".1" + appType);
		File nonInstrXap = new File(getApkDirectory(), "non_instr_"
				+ appInfo.title + ".1" + appType);
		File currentProperties = new File(instrXap.getParentFile(), appInfo.title
				+ ".1" + ".properties");
		if ((xapFile.exists()) && (!xapFile.getParentFile().equals(getApkDirectory()))) {
			nonInstrXap.delete();
			instrXap.delete();
			emulatorInstrXap.delete();
			currentProperties.delete();
		}
		Properties properties = new Properties();
		properties.setProperty("appName", appInfo.title);
		properties.setProperty("productId", appInfo.productId);
		properties.setProperty("versionName", appInfo.version);
		properties.setProperty("type", DeviceType.WP8.toString());
		currentProperties.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(currentProperties);
		properties.store(writer, null);
		writer.close();

		com.torlelin.imagestudio.model.FileUtils.copyFile(xapFile, nonInstrXap);
		WPGeneralMsg instrumentResponse = WPDeviceManager.getInstance()
				.instrumentApplication(nonInstrXap.getAbsolutePath(),
						instrXap.getAbsolutePath(), false, fullVersion);
		// An already-instrumented input is copied as the instrumented file. In that case no
		// emulator file is built and the non_instr_ copy is kept.
		if ((instrumentResponse.getStatusCode() != 0)
				&& ("The input XAP has been already instrumented"
						.equals(instrumentResponse.getStatusDescription()))) {
			log.debug("The input XAP has been already instrumented");

			com.torlelin.imagestudio.model.FileUtils.copyFile(nonInstrXap, instrXap);
		} else {
			checkSuccess(instrumentResponse);
			// The second call, with true, writes the __wp_emulator. file used by
			// prepareApplication for emulators.
			checkSuccess(WPDeviceManager.getInstance().instrumentApplication(
					nonInstrXap.getAbsolutePath(), emulatorInstrXap.getAbsolutePath(), true,
					fullVersion));

			nonInstrXap.delete();
		}

		return instrXap;
	}

	/**
	 * Always returns the versioned path in the apk directory, but imports only when the demo
	 * version is new. A missing sample package throws only in that case.
	 */
	private static File importSample(AppPackageFiles appFiles) {
		File xapFile = appFiles.getXapFile();
		File dest = new File(getApkDirectory(), appFiles.getVersionedName(".xap"));
		if (!DemoSettings.isNewDemoVersion()) {
			_log.debug("Demo applications has the same version as the current installation.");
			return dest;
		}
		if (!xapFile.exists()) {
			throw new RuntimeException("File not found: "
					+ xapFile.getAbsolutePath());
		}
		AppRepository.getInstance().importApp(xapFile, null);
		return dest;
	}

	/**
	 * Logs the failure and returns null, so one bad sample does not stop importSamples from trying
	 * the others.
	 */
	private static File importSampleSafely(AppPackageFiles appFiles) {
		try {
			return importSample(appFiles);
		} catch (Exception e) {
			_log.error(
					"Error importing " + appFiles.getXapFile().getAbsolutePath(),
					e);
		}
		return null;
	}

	public static void importSamples() {
		importSampleSafely(simpleBrowserApp);
		importSampleSafely(eriBankApp);
		importSampleSafely(uiCatalogApp);
	}

	/**
	 * Only the memory and cpu counters start device-side sampling; other counters are left to the
	 * base class.
	 */
	@Override
	public final void startMonitor(String counters) {
		super.startMonitor(counters);
		if (("memory".equalsIgnoreCase(counters))
				|| ("cpu".equalsIgnoreCase(counters))) {
			startCpuMonitor();
		}
	}

	/**
	 * Sends nothing when the host port does not answer. An error reply or an exception is logged
	 * and leaves monitoringActive false.
	 */
	private void startCpuMonitor() {
		String errorMsg = "Cannot start monitoring process on Windows Phone device: ";
		try {
			if (isAgentReachable()) {
				WPGeneralMsg response = WPDeviceManager.getInstance()
						.startCpuUsage(this, 1, 1);
				if (response.isError()) {
					log.error(errorMsg + response.toString());
					return;
				}
				this.monitoringActive = true;
			}
		} catch (Exception e) {
			log.error(errorMsg + getDeviceInfo().getName(), e);
		}
	}

	/**
	 * The base report is taken before sampling stops. Sampling stops only if it was started here.
	 */
	@Override
	public final String stopMonitorAndExport() {
		String report = super.stopMonitorAndExport();
		if (this.monitoringActive) {
			stopCpuMonitor();
		}
		return report;
	}

	private void stopCpuMonitor() {
		String errorMsg = "Cannot stop monitoring process on Windows Phone device: ";
		try {
			if (isAgentReachable()) {
				WPGeneralMsg response = WPDeviceManager.getInstance()
						.stopCpuUsage(this);
				if (response.isError()) {
					log.error(errorMsg + response.toString());
				}
			}
		} catch (Exception e) {
			log.error(errorMsg + getDeviceInfo().getName(), e);
		} finally {
			this.monitoringActive = false;
		}
	}

	/**
	 * Returns the current value of the memory, cpu or battery counter. The first two need the host
	 * port and start temporary sampling with a one-second pause when none is running, then stop it
	 * again. cpu is kernel plus user of the first sample; "3.5" and "1.5", for example, give
	 * "5.0". A missing or unparsable sample yields an empty string, and an unknown counter throws.
	 */
	@Override
	public final String getAppVersion(String counter) {
		if ((("memory".equalsIgnoreCase(counter))
				|| ("battery".equalsIgnoreCase(counter)) || ("cpu"
					.equalsIgnoreCase(counter)))
				&& (!isAgentReachable())) {
			throw new RuntimeException("Cannot start monitor: "
					+ counter + ", (no instrumented application running on device)");
		}

		boolean monitorStarted = false;
		String value = null;
		if ((("memory".equalsIgnoreCase(counter)) || ("cpu"
				.equalsIgnoreCase(counter))) && (!this.monitoringActive)) {
			startCpuMonitor();
			monitorStarted = true;
			log.info("Starting temporary monitoring on Windows Phone device");
			ImageStudioHelpers.sleep(1000L);
		}

		if ("memory".equalsIgnoreCase(counter)) {
			String memory = "";
			WPGetMonitorDataMsg response = WPDeviceManager.getInstance()
					.getCpuUsageData(this);
			try {
				WPSampleMsg[] samples = response.getSamples();
				if ((samples != null) && (samples.length > 0)) {
					memory = samples[0].getMemory();
				}
			} catch (Exception e) {
				log.error("Cannot parse Memory Usage data", e);
			}

			value = memory;
		}

		// Battery returns at once; it never starts temporary sampling, so there is nothing to
		// stop.
		if ("battery".equalsIgnoreCase(counter)) {
			WPGeneralMsg response = WPDeviceManager.getInstance()
					.getBatteryStatus(this);
			return response.getValue();
		}

		if ("cpu".equalsIgnoreCase(counter)) {
			String cpu = "";
			WPGetMonitorDataMsg response = WPDeviceManager.getInstance()
					.getCpuUsageData(this);
			try {
				WPSampleMsg[] samples = response.getSamples();
				if ((samples != null) && (samples.length > 0)) {
					String kernel = samples[0].getCpuKernel();
					String user = samples[0].getCpuUser();
					double cpuUsage = Double.parseDouble(kernel)
							+ Double.parseDouble(user);
					cpu = String.valueOf(cpuUsage);
				}
			} catch (Exception e) {
				log.error("Cannot parse CPU Usage data", e);
			}

			value = cpu;
		}

		if ((("memory".equalsIgnoreCase(counter)) || ("cpu"
				.equalsIgnoreCase(counter))) && (monitorStarted)
				&& (this.monitoringActive)) {
			stopCpuMonitor();
			log.info("Stopping temporary monitoring on Windows Phone device");
		}
		if (value != null)
			return value;

		throw new RuntimeException(
				"Unknown counter: "
						+ counter
						+ ", (memory, cpu and battery counters are supported for Windows Phone)");
	}

	/**
	 * Returns reserved unchanged for the memory, battery and cpu names, and an empty string for
	 * any other name.
	 */
	public final String getResource(String monitorName, String reserved) {
		if ((!"memory".equalsIgnoreCase(monitorName))
				&& (!"battery".equalsIgnoreCase(monitorName))
				&& (!"cpu".equalsIgnoreCase(monitorName))) {
			return "";
		}

		return reserved;
	}

	/**
	 * Launches the app. When restartIfRunning is off and the app is already in front, it only
	 * refreshes the cached device info. Otherwise it unlocks the device, closes the foreground app
	 * when the instrumentation port answers, installs the repository's current app when app names
	 * an existing file, and then launches. Every failure becomes an InternalException with a
	 * localized message.
	 */
	@Override
	public final void setMonitoring(String app, boolean onlyRToC,
			boolean restartIfRunning) {
		app = stripCloudPrefix(app);
		ensureDeviceConnected();
		try {
			if ((!restartIfRunning) && (isRunningApp(app))) {
				DeviceInfoCache.getInstance().refreshWpDeviceInfo(
						WindowsPhoneDevice.this);

				return;
			}

			try {
				WPDeviceManager.getInstance().unlockDevice(this);
			} catch (Exception e) {
				log.error("Failed to unlock the WP device", e);
			}

			WPGeneralMsg appIdResponse = null;
			try {
				if (requireBrowser(false)) {
					appIdResponse = WPDeviceManager.getInstance()
							.getApplicationId(this);
				}
			} catch (Exception e) {
				log.info("Failure. Cannot get current application id: "
						+ e.getMessage(), e);
			}

			if ((appIdResponse != null) && (appIdResponse.getStatusCode() == 0)
					&& (appIdResponse.getValue() != null)) {
				applicationClose(appIdResponse.getValue());
			}

			File tempApp = new File(app);
			// A file path stands in for the current repository app. After install, its repository
			// name is what gets launched.
			if ((tempApp.isFile()) && (tempApp.exists())) {
				AppData bundle = AppRepository.getInstance().getCurrentApp();
				AppVersionUtils.updateVersionName(bundle);
				prepareApplication(bundle.toString(), false, true);
				app = bundle.getName();
			}

			checkSuccess(launchApplication(app));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			String msg = Messages.getString(
					"application.Launch.ErrorDialog.wp81.message",
					new Object[] { app, e.getMessage() });

			throw new InternalException(e, msg,
					InternalException.OPERATION_FAILURE);
		}
	}

	/**
	 * Throws when the app cannot be resolved to a product id. A blank host switches on automatic
	 * mode, and the address the device reports becomes both the device address and its host. One
	 * specific status code gets a message asking for Wi-Fi and a host set by hand.
	 */
	private WPLaunchApplicationMsg launchApplication(String app) throws Exception {
		String productId = resolveAppId(app);
		if (productId == null) {
			throw new Exception("Cannot find application to launch: " + app);
		}
		try {
			boolean automaticMode = (getDeviceInfo().getHost() == null)
					|| (getDeviceInfo().getHost().trim().length() == 0);

			WPLaunchApplicationMsg msg = WPDeviceManager.getInstance()
					.launchApplication(this.getDeviceInfo().getWpIdentifier(),
							productId, automaticMode,
							this.getDeviceInfo().isRemote(),
							this.getDeviceInfo().getAgentAddress());
			if (automaticMode) {
				String discoveredIP = msg.getRemoteAddress();
				setAddress(discoveredIP);
				getDeviceInfo().setHost(discoveredIP);
			}

			if (msg.getStatusCode() == -2146233083) {
				msg.setStatusDescription("Device host cannot be automatically discovered.\nFailure. Wi-Fi connectivity must be enabled on the device in order for it to be connected.\nPlease set the device host in the Edit Device dialog, then try again.");
			}

			translateLaunchError(msg);

			DeviceInfoCache.getInstance().refreshWpDeviceInfo(this);

			return msg;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new Exception(e);
		}
	}

	/**
	 * Looks the name up in the repository, then under the "cloud:" prefix, and finally accepts the
	 * name itself if it parses as a UUID, in UUID's lower-case form. For example, a plain
	 * "EriBank" unknown to the repository gives null.
	 */
	private static String resolveAppId(String app) {
		AppData bundle = AppRepository.getInstance().getApp(app);
		if (bundle == null) {
			bundle = AppRepository.getInstance().getApp("cloud:" + app);
		}
		String productId = null;
		if (bundle != null) {
			productId = bundle.getPackageName();
		} else {
			try {
				productId = UUID.fromString(app).toString();
			} catch (IllegalArgumentException localIllegalArgumentException) {
			}
		}
		return productId;
	}

	@Override
	public final boolean isRemoteOnly() {
		if ((getState() == DeviceStatus.Ready)
				|| (getState() == DeviceStatus.Open)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true for status 0 and otherwise throws with the status description, so a returned
	 * value is always true.
	 */
	private static boolean checkSuccess(WPGeneralMsg msg) {
		if (msg.getStatusCode() == 0) {
			return true;
		}
		throw new RuntimeException(msg.getStatusDescription());
	}

	/**
	 * Rewrites the description in place when it contains one specific error code, turning it into
	 * a hint that the device may be locked.
	 */
	private static void translateLaunchError(WPGeneralMsg msg) {
		String errorMsg = msg.getStatusDescription();
		if ((errorMsg != null) && (errorMsg.contains("0x89740006"))) {
			msg.setStatusDescription("Failure. Cannot launch application.\nPlease verify that the device is not locked.");
		}
	}

	/**
	 * When the instrumentation port answers and the foreground app is this one, the app is closed
	 * through the instrumentation first, and errors there are ignored. The terminate command is
	 * sent either way. Any failure is logged and gives false.
	 */
	@Override
	public final boolean applicationClose(String app) {
		app = stripCloudPrefix(app);
		ensureDeviceConnected();
		String productId = resolveAppId(app);
		try {
			if (requireBrowser(false)) {
				try {
					WPGeneralMsg appIdResponse = WPDeviceManager.getInstance()
							.getApplicationId(this);
					if ((appIdResponse != null)
							&& (appIdResponse.getValue().equals(productId))) {
						WPDeviceManager.getInstance().closeApp(this);
					}
				} catch (Exception localException) {
				}
			}

			WPGeneralMsg response = WPDeviceManager.getInstance().runAppCommand(
					"appTerminate", this.getDeviceInfo().getWpIdentifier(),
					productId, this.getDeviceInfo().isRemote(),
					this.getDeviceInfo().getAgentAddress());

			translateLaunchError(response);
			return checkSuccess(response);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public final void applicationClearData(String app) {
	}

	@Override
	public final String getDevicePrefix() {
		return "wp:";
	}

	@Override
	public final void open() {
		// The licence, the reservation and the connection are checked before the window opens; a
		// failed connection is tried once more.
		validateLicense();
		assertReserved();
		try {
			reboot();
		} catch (Exception e) {
			reboot();
		}
		// An already visible window returns early, after the connection has been made again.
		if (isWindowVisible()) {
			return;
		}
		reportMissingPorts();

		if (isAgentReachable()) {
			WPDeviceManager.getInstance().unlockDevice(this);
		}

		// setWindow comes before initScreen, and the Open state is set last, so isReady turns true
		// only once the dialog is shown.
		this.screenDialog = new WPScreenDialog(this);
		this.screenDialog.registerDevice(this);
		this.screenDialog.setTitle(this.deviceInfo.toString());
		setWindow(this.screenDialog);
		this.screenDialog.initScreen(this);
		this.screenDialog.setLocationRelativeTo(ApplicationController.getInstance()
				.getFrame());
		this.screenDialog.setVisible(true);
		setState(DeviceStatus.Open);
	}

	/**
	 * Synchronized so that only one reader is built. Remote devices get a reader that is not
	 * initialised here; local ones read from the host on port 31313 and are initialised at once.
	 */
	public final synchronized ScreenReader getScreenReader() {
		if (this.screenReader.get() == null) {
			if (getDeviceInfo().isRemote()) {
				WPTitanScreenReader reader = new WPTitanScreenReader(this);
				this.screenReader.set(reader);
			} else {
				WPScreenReaderLocal reader = new WPScreenReaderLocal(
						this.deviceInfo.getHost(), 31313, this.deviceInfo, this);
				this.screenReader.set(reader);
				this.screenReader.get().init();
			}

			this.screenReaderReady.set(true);
		}

		return this.screenReader.get();
	}

	/**
	 * Flattens the tree in depth-first preorder; children are pushed in reverse, so the first
	 * child comes out first. Each element gets occurrence indexes for class, name, text and
	 * content, counted in that order across the whole tree. For example, three Buttons get class
	 * indexes 0, 1 and 2. A null node gives an empty list.
	 */
	public final List<WebElement> toElementList(UiNode node) {
		List res = new LinkedList();
		Stack stack = new Stack();
		HashMap shared_classIndexes = new HashMap();
		HashMap shared_nameIndexes = new HashMap();
		HashMap shared_textIndexes = new HashMap();
		HashMap shared_contentIndexes = new HashMap();

		if (node != null) {
			stack.push(node);

			while (!stack.isEmpty()) {
				UiNode cur = (UiNode) stack.pop();
				List children = cur.getChildren();
				if ((children != null) && (children.size() > 0)) {
					for (int i = children.size() - 1; i >= 0; i--) {
						stack.push(children.get(i));
					}
				}
				WPScreenElement element = (WPScreenElement) cur;

				Integer classIndex = nextIndexFor(element, shared_classIndexes,
						WPScreenElement.propertyKeyClass);
				Integer nameIndex = nextIndexFor(element, shared_nameIndexes,
						WPScreenElement.propertyKeyName);

				Integer textIndex = nextIndexFor(element, shared_textIndexes,
						"text");
				Integer contentIndex = nextIndexFor(element,
						shared_contentIndexes, "content");

				HashMap indexMap = new HashMap();
				indexMap.put(WPScreenElement.propertyKeyClass, classIndex);
				indexMap.put(WPScreenElement.propertyKeyName, nameIndex);
				indexMap.put("text", textIndex);
				indexMap.put("content", contentIndex);

				WpElement wpElement = toWebElement(cur);
				wpElement.attributes = indexMap;

				res.add(wpElement);
			}
		}

		return res;
	}

	/**
	 * Counts per value in the shared map. A null value is a key of its own, so elements without
	 * the attribute are numbered together.
	 */
	private static Integer nextIndexFor(WPScreenElement node,
			HashMap<String, Integer> shared, String key) {
		String attrVal = node.getPropertyValue(key);
		Integer currentIndex = shared.get(attrVal);
		if (currentIndex == null) {
			currentIndex = Integer.valueOf(0);
		} else {
			currentIndex = Integer.valueOf(currentIndex.intValue() + 1);
		}
		shared.put(attrVal, currentIndex);

		return currentIndex;
	}

	/**
	 * Copies the class, name, text, content and base class from the screen element. offsetIndex
	 * holds the number of children, which pickTopmost uses to rank elements. The bounds are copied
	 * only when the node has them, otherwise they stay at the WpElement defaults.
	 */
	public WpElement toWebElement(UiNode n) {
		WPScreenElement element = (WPScreenElement) n;
		WpElement wpElement = new WpElement();
		wpElement.device = this;
		wpElement.tagName = element.getPropertyValue(WPScreenElement.propertyKeyClass);
		wpElement.name = element.getPropertyValue(WPScreenElement.propertyKeyName);
		wpElement.text = element.getPropertyValue("text");
		wpElement.fallbackText = element.getPropertyValue("content");
		wpElement.textKey = element.getPropertyValue("baseClass");

		String viewportHeight = element.getPropertyValue("ViewportHeight");
		String verticalOffset = element.getPropertyValue("VerticalOffset");
		String isSelected = element.getPropertyValue("IsSelected");

		element.getCachedFrameworkId();

		wpElement.offsetIndex = n.getChildren().size();

		element.getChildIndices();

		Rectangle rect = element.getBounds();
		if (rect != null) {
			wpElement.x = rect.x;
			wpElement.y = rect.y;
			wpElement.height = rect.height;
			wpElement.width = rect.width;
			wpElement.rawValue = element.boundsText;
		}
		return wpElement;
	}

	/**
	 * Takes a fresh merged dump on every call, so each call goes to the device.
	 */
	private List<WebElement> getAllElements() {
		return toElementList(getFrame2(false));
	}

	/**
	 * The host port must answer; two quick tries are made.
	 */
	public final boolean isAgentReachable() {
		return checkConnectivity(31213, true);
	}

	/**
	 * Probes the instrumentation port. quiet only picks which progress tracker is used.
	 */
	public final boolean requireBrowser(boolean quiet) {
		return checkConnectivity(31343, quiet);
	}

	/**
	 * True when the device is in non-instrumented mode: the instrumentation port does not answer.
	 */
	public final boolean switchToNonInstrumented(boolean quiet) {
		return !requireBrowser(quiet);
	}

	/**
	 * Tries twice with no pause in between, and turns the second failure into false.
	 */
	private boolean checkConnectivity(int port, boolean quiet) {
		try {
			checkConnectivityOnce(port, quiet);
		} catch (Exception localException) {
			try {
				checkConnectivityOnce(port, quiet);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Retries selectMatchingElement until it selects an element or more than timeout ms have
	 * passed since the first try. Each try takes fresh dumps. A plain miss retries at once; the
	 * 500 ms pause follows only an exception. frameTimeout is used as the zero-based match index.
	 * partialMatches chooses restoredPos over position and is also passed on as the narrowness
	 * flag. On success the selected element is this.webElement.
	 */
	@Override
	public final WebElement findWebElement(String by, String locator,
			int frameTimeout, long timeout, Rectangle position,
			boolean partialMatches, Rectangle restoredPos) {
		log.info("Start native Find");
		int ii = 1;

		long t = System.currentTimeMillis();
		while (true) {
			try {
				log.info("Native find try number: " + ii++ + "Timeout: "
						+ timeout);
				// With partialMatches set, restoredPos is the search area and narrower matching is
				// asked for.
				if (selectMatchingElement(by, locator, frameTimeout,
						partialMatches ? restoredPos : position,
						partialMatches)) {
					return this.webElement;
				}

				log.info("Native find not found: " + ii);
				// The time is checked only after a try, so even a zero timeout gets at least one
				// try. An unsupported method in the locator throws inside the try and is retried
				// until the time runs out.
				if (System.currentTimeMillis() - t > timeout) {
					throw new RuntimeException("Failed to find element, " + by
							+ ": " + locator);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (System.currentTimeMillis() - t > timeout) {
					throw new RuntimeException("Failed to find element, " + by
							+ ": " + locator);
				}

				try {
					Thread.sleep(500L);
				} catch (InterruptedException localInterruptedException) {
				}
			}
		}
	}

	/**
	 * Returns the first element whose base class is WebBrowser, or null. Every element must be a
	 * WpElement.
	 */
	public static WebElement findTrayOrNull(List<WebElement> elements) {
		for (WebElement match : elements) {
			if ((match != null)
					&& (((WpElement) match).textKey != null)
					&& (((WpElement) match).textKey.equals("WebBrowser"))) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Searches the given list or, when it is null, a fresh dump; a failed dump gives an empty
	 * list. With no method the locator is split by splitLocator. A "regexp:" prefix switches to
	 * regular-expression matching. text and content check both the text and the content field.
	 * partial_text is a case-sensitive substring test that does not use the matcher. Any other
	 * method throws.
	 */
	public final List<WebElement> findElementsIn(String method, String search,
			List<WebElement> elements) {
		List<WebElement> source = new LinkedList<WebElement>();
		try {
			if (elements != null) {
				source = elements;
			} else {
				source = getAllElements();
			}
		} catch (Exception e) {
			log.error("Cannot get UI elements " + e.getMessage());
			return source;
		}

		List matchingElements = new LinkedList();
		if ((method == null) && (search != null)) {
			String[] attrName = splitLocator(search);
			method = attrName[0];
			search = attrName[1];
		}
		String methodLower = null;
		if (method != null) {
			methodLower = method.toLowerCase();
		}
		StringMatcher matcher = null;
		if ((search != null) && (search.startsWith("regexp:"))) {
			matcher = new RegexMatcher(this);
			search = ImageStudioHelpers.substringAfter(search, "regexp:");
		} else {
			matcher = new EqualsMatcher(this);
		}
		for (WebElement element : source) {
			WpElement wpElement = (WpElement) element;
			// With neither method nor search given, every element matches.
			if ((method == null) && (search == null)) {
				matchingElements.add(wpElement);
			} else if (methodLower.equals("text")) {
				if ((matcher.matches(search, wpElement.getText()))
						|| (matcher.matches(search, wpElement.fallbackText))) {
					matchingElements.add(wpElement);
				}
			} else if (methodLower.equals("class")) {
				if (matcher.matches(search, wpElement.tagName))
					matchingElements.add(wpElement);
			} else if (methodLower.equals("baseClass".toLowerCase())) {
				if (matcher.matches(search, wpElement.textKey))
					matchingElements.add(wpElement);
			} else if (methodLower.equals("name")) {
				if (matcher.matches(search, wpElement.name))
					matchingElements.add(wpElement);
			} else if (methodLower.equals("content")) {
				if ((matcher.matches(search, wpElement.fallbackText))
						|| (matcher.matches(search, wpElement.getText())))
					matchingElements.add(wpElement);
			} else if (methodLower.equals("partial_text")) {
				if (((wpElement.getText() != null) && (wpElement.getText().indexOf(
						search) != -1))
						|| ((wpElement.fallbackText != null) && (wpElement.fallbackText
								.indexOf(search) != -1))) {
					matchingElements.add(wpElement);
				}
			} else {
				throw new RuntimeException("unsupported method: " + method);
			}
		}

		return matchingElements;
	}

	@Override
	public final List<WebElement> getWebElements(String method, String search) {
		return findElementsIn(method, search, null);
	}

	/**
	 * Returns the method and the rest of the locator, and the default method is text. For example,
	 * "Login" gives text and Login, and "BASECLASS=x" gives baseClass and x. The loop does not
	 * stop, so "name=content=a" first strips name and then content, ending with content and a.
	 */
	private static String[] splitLocator(String search) {
		String methodFound = null;
		boolean isFound = false;
		for (String methodName : searchAttributes) {
			if (search.toLowerCase().startsWith(methodName.toLowerCase() + "=")) {
				methodFound = methodName;
				search = search.substring(methodName.length() + 1);
				isFound = true;
			}
		}
		if (!isFound) {
			methodFound = "text";
		}

		return new String[] { methodFound, search };
	}

	/**
	 * Without a method, the locator is split at the first '=', so "text=a=b" searches text for
	 * "a=b". An index read from the locator overrides the one passed in. Matches outside the area,
	 * or outside the screen when there is no area, are skipped and do not count toward the index,
	 * so index 1 selects the second match that passes.
	 */
	private boolean selectMatchingElement(String method, String search,
			int index, Rectangle area, boolean isNarrowEnough) {
		if (method == null) {
			int index1 = search.indexOf('=');
			if (index1 >= 0) {
				method = search.substring(0, index1);
				search = search.substring(index1 + 1);
			}
		}
		IndexedName ii = new IndexedName(search);
		if (ii.hasIndex) {
			search = ii.value;
			index = ii.index;
		}

		List<WebElement> matches = findElementsIn(method, search, null);
		int curIndex = 0;
		Rectangle appearanceBounds = null;

		for (WebElement match : matches) {
			org.openqa.selenium.Point location = match.getLocation();
			org.openqa.selenium.Dimension size = match.getSize();
			Rectangle elemBounds = new Rectangle(location.x, location.y,
					size.width, size.height);
			if (area != null) {
				if (!Controller.isSatisfyRecCondis(area, elemBounds,
						isNarrowEnough)) {
					continue;
				}
			} else {
				if (appearanceBounds == null) {
					appearanceBounds = getScreenRectangle();
				}
				if (!Controller.isSatisfyRecCondis(appearanceBounds,
						elemBounds, true)) {
					continue;
				}
			}

			if (curIndex == index) {
				selectElement(match);
				return true;
			}

			curIndex++;
		}

		return false;
	}

	private void ensureElementSelected() {
		if (this.webElement == null)
			throw new RuntimeException(
					"Before you can operate on an object you should use nativeFind.");
	}

	/**
	 * Hit-tests a fresh dump.
	 */
	public final ElementInfo findElementAt(Point point) {
		return findElementAt(point, null);
	}

	/**
	 * Collects every element whose bounds contain the point and picks one with pickTopmost. It
	 * then reports the class, name, text and content, each with its occurrence index. For an item
	 * container it also adds the class and name of the smallest list control under the point. It
	 * returns null when nothing is hit or the dump fails.
	 */
	public final ElementInfo findElementAt(Point point, UiNode context) {
		int x = (int) point.x;
		int y = (int) point.y;
		List list = null;
		try {
			List elements;
			if (context != null) {
				elements = toElementList(context);
			} else {
				elements = getAllElements();
			}
			List matches = new LinkedList();
			for (WebElement elem : (List<WebElement>) elements) {
				WpElement wpElement = (WpElement) elem;
				double scale = 1.0;
				int left = (int) (wpElement.x * scale);
				int top = (int) (wpElement.y * scale);
				int width = (int) (wpElement.width * scale);
				int height = (int) (wpElement.height * scale);
				if (new Rectangle(left, top, width, height).contains(x, y)) {
					matches.add(wpElement);
				}
			}
			list = matches;
		} catch (Exception e) {
			log.error("Cannot get UI elements", e);
		}
		if ((list == null) || (list.size() == 0) || (list.get(0) == null)) {
			return null;
		}
		WpElement matchingElement = (WpElement) pickTopmost(list);
		ElementInfo info = new ElementInfo();
		info.point = point;
		info.bounds = new Rectangle((int) matchingElement.x,
				(int) matchingElement.y, (int) matchingElement.width,
				(int) matchingElement.height);
		String elementClass = matchingElement.tagName;
		String elementName = matchingElement.name;
		String text = matchingElement.getText();
		String content = matchingElement.fallbackText;
		String indexByTextStr = String.valueOf(matchingElement
				.getAttributeValue("text"));
		String indexByContentStr = String.valueOf(matchingElement
				.getAttributeValue("content"));
		String indexByNameStr = String.valueOf(matchingElement
				.getAttributeValue("name"));
		String indexByClassStr = String.valueOf(matchingElement
				.getAttributeValue("class"));

		if ((text != null) && (!text.isEmpty())) {
			info.putAttribute("text", text);
			if ((indexByTextStr != null) && (!indexByTextStr.isEmpty())) {
				info.putAttribute("indexByText", indexByTextStr);
			}
		}
		if ((content != null) && (!content.isEmpty())) {
			info.putAttribute("content", content);
			if ((indexByContentStr != null) && (!indexByContentStr.isEmpty())) {
				info.putAttribute("indexByContent", indexByContentStr);
			}
		}
		if ((elementName != null) && (!elementName.isEmpty())) {
			info.putAttribute("name", elementName);
			if ((indexByNameStr != null) && (!indexByNameStr.isEmpty())) {
				info.putAttribute("indexByName", indexByNameStr);
			}
		}
		if ((elementClass != null) && (!elementClass.isEmpty())) {
			info.putAttribute("class", elementClass);
			if ((indexByClassStr != null) && (!indexByClassStr.isEmpty())) {
				info.putAttribute("indexByClass", indexByClassStr);
			}
		}
		if (ControlTypes.isItemContainer(matchingElement.tagName)) {
			WpElement matchingItemContainer = (WpElement) pickSmallest(list);
			if (matchingItemContainer != null) {
				info.putAttribute("listClass", matchingItemContainer.tagName);
				info.putAttribute("listName", matchingItemContainer.name);
			}
		}

		return info;
	}

	/**
	 * Scans from the end of the preorder list, so later, deeper elements come first. The first
	 * interactive element wins. Otherwise the element with the fewest children wins, and on a tie
	 * the one met first in this backward scan is kept.
	 */
	private static WebElement pickTopmost(List<WebElement> matches) {
		WpElement result = null;
		for (int i = matches.size() - 1; i >= 0; i--) {
			WpElement element = (WpElement) matches.get(i);
			if (ControlTypes.isInteractive(element.textKey)) {
				return element;
			}
			if ((result == null) || (result.offsetIndex > element.offsetIndex)) {
				result = element;
			}
		}

		return result;
	}

	/**
	 * Among list controls, the smallest area wins, with the first one kept on a tie. It returns
	 * null when there is no list control.
	 */
	private static WebElement pickSmallest(List<WebElement> matches) {
		WpElement result = null;
		int minArea = 2147483647;
		for (WebElement elem : matches) {
			WpElement element = (WpElement) elem;
			if (ControlTypes.isListControl(element.textKey)) {
				int area = element.width * element.height;
				if (area < minArea) {
					minArea = area;
					result = element;
				}
			}
		}

		return result;
	}

	/**
	 * The first argument is used as findWebView's type, so it is a locator or a numeric match
	 * index. The device is then asked for the property "web.wait:" plus the interval, and only the
	 * reply "OK" counts as success. A RuntimeException gives false.
	 */
	@Override
	public final boolean waitForElement(String timeout, long checkInterval) {
		try {
			findWebView(timeout, 0, null);
			return "OK".equals(getElementProperty("web.wait:" + checkInterval, null));
		} catch (RuntimeException e) {
		}
		return false;
	}

	@Override
	public final BaseDevice getAgent() {
		return this.nativeHelper;
	}

	@Override
	public final String getDeviceModel() {
		return ImageStudioHelpers.getPlatformIconPath(DeviceType.WP8,
				getDeviceInfo().isRemote(), getSettings());
	}

	/**
	 * The instrumentation port must answer, or the error is rethrown; then the hybrid cache is
	 * cleared with the two flags.
	 */
	public final boolean toggle(boolean oauth, boolean reauth) {
		try {
			checkConnectivityOnce(31343, true);
			WPGeneralMsg msg = WPDeviceManager.getInstance()
					.clearHybridCache(this, oauth, reauth);
			checkSuccess(msg);

			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Needs the instrumented browser sample, and copies it and its properties into the apk
	 * directory. It installs the browser when this instance has not installed it or the device
	 * does not list it, then launches it by its fixed product id. After that it types the URL into
	 * tbAddress, presses btnGo and waits for the web view.
	 */
	public final void launchUrl(String urlOrPath, boolean instrumentedBrowser,
			boolean restartIfRunning) {
		String errPrefix = "Error in Launch URL: ";
		String url = normalizeBrowserUrl(urlOrPath);

		File xapFile = new File(getInstrumentedSampleDir(), simpleBrowserApp.getVersionedName(".xap"));

		File propertyFile = new File(getInstrumentedSampleDir(), simpleBrowserApp.getVersionedName(".properties"));

		File apkFile = new File(getApkDirectory(), simpleBrowserApp.getVersionedName(".xap"));

		File propertyApkFile = new File(getApkDirectory(),
				simpleBrowserApp.getVersionedName(".properties"));
		if (!xapFile.exists()) {
			throw new RuntimeException(errPrefix + "File not found: "
					+ xapFile.getAbsolutePath());
		}
		try {
			com.torlelin.imagestudio.model.FileUtils.copyFile(xapFile, apkFile);
			com.torlelin.imagestudio.model.FileUtils.copyFile(propertyFile, propertyApkFile);

		} catch (IOException e) {
			log.error(errPrefix + "Cannot copy files " + e.getMessage());

			throw new RuntimeException(e);
		}
		boolean found = false;
		try {
			found = isInstalledApp("d58c9126-0936-4949-8e4b-c6e92e75ca4a");
		} catch (Exception e) {
			throw new RuntimeException(errPrefix
					+ "Cannot check if application is installed: "
					+ e.getMessage());
		}

		if ((!this.appInstalled) || (!found)) {
			prepareApplication(apkFile.getAbsolutePath(), false, false);

			this.appInstalled = true;
		}
		setMonitoring("d58c9126-0936-4949-8e4b-c6e92e75ca4a", true, restartIfRunning);
		try {
			findWebElement(null, "name=tbAddress", 0, 10000L, null, false, null);
			this.webElement.sendKeys(new CharSequence[] { url });
		} catch (RuntimeException e) {
			log.error(errPrefix + "Cannot find address field "
					+ e.getMessage());
			throw e;
		}
		try {
			findWebElement(null, "name=btnGo", 0, 10000L, null, false, null);
			this.webElement.click();
		} catch (RuntimeException e) {
			log.error(errPrefix + "Cannot press Go button" + e.getMessage());
			throw e;
		}
		waitForElement(null, 10000L);
	}

	/**
	 * Compares the product ids without regard to case. It gives false when the host port does not
	 * answer, when the device reports an error, or on any exception.
	 */
	public final boolean isRunningApp(String app) {
		try {
			String productId = resolveAppId(app);
			if (!isAgentReachable()) {
				return false;
			}
			WPGeneralMsg msg = WPDeviceManager.getInstance()
					.getApplicationId(this);
			if (msg.isError())
				return false;
			String runningProductId = msg.getValue();
			if ((productId != null)
					&& (productId.equalsIgnoreCase(runningProductId))) {
				return true;
			}

			return false;
		} catch (Exception e) {
			log.warn("Cannot check if application " + app + " is running", e);
		}
		return false;
	}

	/**
	 * Unlike isRunningApp, the comparison here is exact and case-sensitive.
	 */
	private boolean isInstalledApp(String productId) {
		WPApplicationListMsg appList = getApplicationList();
		if ((appList == null) || (appList.getApplications() == null)) {
			return false;
		}

		for (WPApplicationMsg app : appList.getApplications()) {
			if (productId.equals(app.getAppId())) {
				return true;
			}
		}
		return false;
	}

	private WPApplicationListMsg getApplicationList() {
		return WPDeviceManager.getInstance().getApplicationList(
				this.getDeviceInfo().getWpIdentifier(),
				this.getDeviceInfo().isRemote(),
				this.getDeviceInfo().getAgentAddress());
	}

	/**
	 * The install directory plus bin/wp; the two sample folders below sit inside it.
	 */
	private static File getWpDir() {
		return new File(new File(AppSettings.getInstallDir().getAbsolutePath(), "bin"), "wp");
	}

	private static File getSampleDir() {
		return new File(getWpDir(), "sample");
	}

	private static File getInstrumentedSampleDir() {
		return new File(getWpDir(), "sample_instrumented");
	}

	/**
	 * Port 31343 is probed on the instrumentation host, and every other port on the device host.
	 * Remote devices go through the agent, which must reply exactly "{}". Local ones open an HTTP
	 * connection with a 500 ms connect and 2000 ms read timeout, and close it unread. Any failure
	 * propagates as an exception.
	 */
	@SneakyThrows
	private void checkConnectivityOnce(int port, boolean showProgress) {
		String address;
		if (port == 31343)
			address = this.deviceInfo.getInstrumentationHost();
		else {
			address = this.deviceInfo.getHost();
		}

		if (getDeviceInfo().isRemote()) {
			String msg = WPDeviceManager.getInstance().sendCommandToHost(
					this, "/checkConnectivity", null, address, port);
			if (!"{}".equals(msg)) {
				throw new RuntimeException(msg);
			}
		} else {
			URL url = new URL("http://" + address + ":" + port + "/");
			ProgressTracker tracker = showProgress ? new ProgressTracker(
					log) : new NoOpLogger();
			tracker.start("Fabrikam demo page: " + url.toString());
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(500);
			connection.setReadTimeout(2000);
			InputStream stream = connection.getInputStream();
			closeConnection(Pair.of(stream, connection));
			tracker.stop("Check Connectivity Windows Phone", _log);
		}
	}

	/**
	 * Remote devices skip the check; local ones must appear in the device list.
	 */
	private void ensureDeviceConnected() {
		if (getDeviceInfo().isRemote()) {
			return;
		}

		if (!isConnectedViaUsb()) {
			String m = "Cannot identify device: " + getDeviceInfo().getName()
					+ "\n"
					+ "Please verify that the device is connected via USB and that it is not locked";

			throw new RuntimeException(m);
		}
	}

	/**
	 * Compares each listed device's id from getDeviceId, that is the emulator id or the CoreCon
	 * GUID, with this device's serial number. A failed list request gives false.
	 */
	public final boolean isConnectedViaUsb() {
		log.debug("Check if following device connected via USB: "
				+ getDeviceInfo());
		WPDeviceListMsg response;
		try {
			response = WPDeviceManager.getInstance().getDeviceList(
					this.getDeviceInfo().isRemote(),
					this.getDeviceInfo().getAgentAddress());
		} catch (Exception e) {
			log.error("Failed to get the device list", e);
			return false;
		}
		WPDeviceMsg[] devices = response.getDevices();
		if (devices != null) {
			for (WPDeviceMsg device : devices) {
				String serialNumber = getDeviceId(device);
				if ((serialNumber != null)
						&& (serialNumber.equals(getDeviceInfo()
								.getSerialNumber()))) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getDeviceId(WPDeviceMsg device) {
		if (device.isEmulator()) {
			return device.getId();
		}

		return device.getCoreConGuid();
	}

	@Override
	public final String[] getDeviceLogLines(long reserved) {
		return null;
	}

	/**
	 * Downloads the running app's log into the given path and reports whether that worked.
	 */
	public final boolean matchesSerial(String serialNumber) {
		return downloadDeviceLog(serialNumber, false);
	}

	/**
	 * Needs the instrumentation port and the id of the app in front. When no app is in front, or
	 * the download reports an error, it logs the problem and returns false. A socket failure gets
	 * a localized message; other exceptions are rethrown as InternalException.
	 */
	private boolean downloadDeviceLog(String fileToSaveTo, boolean isForClear) {
		try {
			checkConnectivityOnce(31343, true);
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
			throw new RuntimeException(
					"Please verify that instrumented application is running on the device.");
		}

		try {
			String productId = null;
			WPGeneralMsg msg = WPDeviceManager.getInstance().getApplicationId(
					this);
			if (!msg.isError()) {
				productId = msg.getValue();
			}

			if (productId != null) {
				WPGeneralMsg response = WPDeviceManager.getInstance()
						.downloadAppLog(this.getDeviceInfo().getWpIdentifier(),
								productId, fileToSaveTo,
								this.getDeviceInfo().isRemote(),
								this.getDeviceInfo().getAgentAddress());
				if (response.isError()) {
					String errMsg = "Cannot download device log.\n"
							+ response.getStatusDescription();
					log.error(errMsg);
					return false;
				}

				return true;
			}

			log.error("Cannot identify currently running application.\nPlease launch the application from application manager, then try to download device log");
			return false;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (((e instanceof RuntimeException))
					&& ((e.getCause() instanceof SocketException))) {
				throw new InternalException(null, Messages
						.getString("device.wp8.log.get.message", new Object[0]),
						InternalException.INTERNAL_ERROR);
			}

			throw new InternalException(e, e.getMessage(),
					InternalException.INTERNAL_ERROR);
		}
	}

	/**
	 * Follows the same steps as the log download, but each failure throws instead of returning
	 * false.
	 */
	@Override
	public final void clearDeviceLog() {
		try {
			checkConnectivityOnce(31343, true);
		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
			throw new InternalException(
					e1,
					"Please verify that instrumented application is running on the device.",
					InternalException.INTERNAL_ERROR);
		}

		try {
			String productId = null;
			WPGeneralMsg msg = WPDeviceManager.getInstance().getApplicationId(
					this);
			if (!msg.isError()) {
				productId = msg.getValue();
			}

			if (productId != null) {
				WPGeneralMsg response = WPDeviceManager.getInstance()
						.clearAppLog(this.getDeviceInfo().getWpIdentifier(),
								productId,
								this.getDeviceInfo().isRemote(),
								this.getDeviceInfo().getAgentAddress());
				if (response.isError()) {
					String errMsg = "Cannot clear device log.\n"
							+ response.getStatusDescription();
					log.error(errMsg);

					throw new Exception(errMsg);
				}
			} else {
				String errMsg = "Cannot identify currently running application.\nPlease launch the application from application manager, then try to clear device log";

				log.error(errMsg);
				throw new Exception(errMsg);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (((e instanceof RuntimeException))
					&& ((e.getCause() instanceof SocketException))) {
				throw new InternalException(null, Messages
						.getString("device.wp8.log.clear.message", new Object[0]),
						InternalException.INTERNAL_ERROR);
			}

			throw new InternalException(e, e.getMessage(),
					InternalException.INTERNAL_ERROR);
		}
	}

	/**
	 * Local devices send the uninstall command only when the app is listed; remote devices always
	 * send it. Every failure is logged and gives false, so callers never see an exception.
	 */
	private boolean uninstallApp(String app, boolean checkDeviceConnected) {
		try {
			app = stripCloudPrefix(app);
			if (checkDeviceConnected) {
				ensureDeviceConnected();
			}
			String productId = resolveAppId(app);
			boolean installedApp = false;
			if (!getDeviceInfo().isRemote()) {
				installedApp = isInstalledApp(productId);
			}
			if ((installedApp)
					|| (getDeviceInfo().isRemote())) {
				WPGeneralMsg msg = WPDeviceManager.getInstance()
						.runAppCommand("appUninstall",
								this.getDeviceInfo().getWpIdentifier(),
								productId,
								this.getDeviceInfo().isRemote(),
								this.getDeviceInfo().getAgentAddress());
				checkSuccess(msg);
				return true;
			}

			String err = "Cannot uninstall the application: "
					+ app
					+ " because the application is not installed on the device"
					+ " or the device (screen) is locked or the device is not activated.";

			log.info("Failure:" + err);
			throw new Exception(err);
		} catch (Exception e) {
			log.error("Failed to uninstall application: " + app + "\n"
					+ e.getMessage(), e);
		}
		return false;
	}

	public final boolean isUsbConnected() {
		return isConnectedViaUsb();
	}

	/**
	 * Takes the system dump, where a failure leaves it null. When the instrumentation port
	 * answers, it takes the XAML dump too. If a tray or app-bar window is found, it hides the app
	 * bar in the XAML tree and transforms only that window. It then appends the system tree's XAML
	 * children and, last, the window. Without instrumentation the transformed system tree is
	 * returned.
	 */
	@Override
	public final UiNode getFrame2(boolean background) {
		UiNode systemTree = null;
		try {
			systemTree = dumpNonInstrumentedTree(new ProgressTracker(log));
		} catch (Throwable e) {
			_log.error("Failed to take non-instrumented dump", e);
		}

		try {
			if (requireBrowser(true)) {
				XamlElementNode mergedTree = dumpInstrumentedTree();
				UiNode[] je = findTrayAndAppBar(systemTree);
				if ((je != null) && (je[0] != null)) {
					UiNode appBar = findXpathElement(mergedTree,
							"//*[@text and @class='ApplicationBar']", null);

					if ((appBar != null) && (appBar instanceof XamlElementNode)) {
						((XamlElementNode) appBar).hide();
					}
					this.orientation.transformTree(je[0], true);

					// system XAML windows are merged into the instrumented tree
					for (UiNode child : systemTree.getChildren()) {
						if (((child instanceof AutomationElementNode))
								&& ("XAML"
										.equalsIgnoreCase(((AutomationElementNode) child)
												.getFrameworkId()))) {
							mergedTree.addChild(child);
						}
					}

					mergedTree.addChild(je[0]);
				}

				NativeElementNode.markTop(mergedTree);

				return mergedTree;
			}
		} catch (Throwable e) {
			_log.error("Failed to take instrumented dump", e);
		}

		this.orientation.transformTree(systemTree, true);
		NativeElementNode.markTop(systemTree);
		return systemTree;
	}

	/**
	 * Prefers the window that holds the system tray and returns it together with its tray child.
	 * Otherwise it returns the window that holds the application bar and its bar child. It returns
	 * null when neither is found, including for a null tree.
	 */
	private UiNode[] findTrayAndAppBar(UiNode systemTree) {
		UiNode systemTray = findXpathElement(systemTree,
				"//*[@class='Window' and ./*[@name='systemtray']]", null);

		if (systemTray != null) {
			return new UiNode[] {
					systemTray,
					findXpathElement(systemTray, "/*/*[@name='systemtray']",
							systemTray) };
		}

		UiNode appBar = findXpathElement(systemTree,
				"//*[@class='Window' and ./*[@class='ApplicationBar']]", null);

		if (appBar != null) {
			UiNode[] result = new UiNode[2];
			result[0] = appBar;
			result[1] = findXpathElement(appBar, "/*/*[@class='ApplicationBar']",
					appBar);

			return result;
		}

		return null;
	}

	/**
	 * An XPath error or a null context gives null. Matches outside the bounds node are dropped,
	 * and more than one remaining match is passed to requireTrue. Otherwise the single match or
	 * null is returned.
	 */
	private static UiNode findXpathElement(UiNode context, String query,
			UiNode bounds) {
		if (context != null) {
			UiNode[] matched;
			try {
				matched = XPathUtils.selectElements(query, context, false,
						false);
			} catch (InternalException e) {
				return null;
			}
			List nodes = new ArrayList();
			Rectangle boundsRect = bounds == null ? null : bounds.getBounds();
			for (UiNode node : matched) {
				if ((boundsRect == null)
						|| (boundsRect.contains(node.getBounds()))) {
					nodes.add(node);
				}
			}
			ImageStudioHelpers.requireTrue(nodes.size() <= 1,
					"There are more than one element meeting xpath=" + query, log);

			if (nodes.isEmpty()) {
				return null;
			}
			return (UiNode) nodes.get(0);
		}

		return null;
	}

	/**
	 * After the base close, the reader is closed and cleared, so the next getScreenReader builds a
	 * new one.
	 */
	@Override
	public final void close() {
		super.close();
		boolean initialized = this.screenReader.get() != null;
		if (initialized) {
			this.screenReader.get().close();
		}
		this.screenReader.set(null);
		if (!this.screenReaderReady.get()) {
			return;
		}
		this.screenReaderReady.set(false);
	}

	/**
	 * Fetches the system tree from the host on port 31213, or through the agent for remote
	 * devices. The tracker stops once the stream is open, so for local devices reading the body is
	 * not timed. Parsing is namespace-aware and skips validation; every failure becomes a
	 * RuntimeException.
	 */
	private AutomationElementNode dumpNonInstrumentedTree(ProgressTracker tm) {
		try {
			ImageStudioHelpers
					.requireNotNull(tm, "tm must be non-null", log);
			tm.start();
			URL url = new URL("http://" + this.deviceInfo.getHost() + ":"
					+ 31213 + "/vu");
			Pair connection = null;
			String xml = null;
			if (getDeviceInfo().isRemote()) {
				xml = WPDeviceManager.getInstance().getVersionUrl(this, false);
			} else {
				connection = openUrlStream(url);
			}
			tm.stop("Take non instrumented visual dump from Windows Phone", log);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(false);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new SilentEntityResolver(this));
			Document doc;
			if (getDeviceInfo().isRemote()) {
				doc = builder.parse(new InputSource(new StringReader(xml)));
			} else {
				try {
					doc = builder
							.parse((InputStream) connection.getLeft());
				} finally {
					closeConnection(connection);
				}
			}
			Element root = doc.getDocumentElement();
			this.cachedRoot = null;
			this.cachedRootAlt = null;
			this.maxNodes = 10;
			this.nodeCount = 0;
			this.depthCount = 0;

			String rootText = XmlUtils.documentToString(doc);
			return new AutomationElementNode(root, this, rootText);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fetches the XAML tree from the instrumentation host on port 31343, or through the agent. It
	 * then resets the same counters and records screenHeight from the root's device location.
	 */
	private XamlElementNode dumpInstrumentedTree() {
		try {
			URL url = new URL("http://" + this.deviceInfo.getInstrumentationHost() + ":"
					+ 31343 + "/v");
			ProgressTracker tm = new ProgressTracker(log);
			tm.start();
			Pair connection = null;
			String xml = null;
			if (getDeviceInfo().isRemote()) {
				xml = WPDeviceManager.getInstance().getVersionUrl(this, true);
			} else {
				connection = openUrlStream(url);
			}
			tm.stop("Take visual dump from Windows Phone", log);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setValidating(false);
			factory.setIgnoringComments(false);
			factory.setIgnoringElementContentWhitespace(true);
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			NullEntityResolver entityResolver = new NullEntityResolver(this);
			builder.setEntityResolver(entityResolver);
			Document doc;
			if (getDeviceInfo().isRemote()) {
				doc = builder.parse(new InputSource(new StringReader(xml)));
			} else {
				try {
					doc = builder
							.parse((InputStream) connection.getLeft());
				} finally {
					closeConnection(connection);
				}
			}
			Element root = doc.getDocumentElement();
			this.cachedRoot = null;
			this.cachedRootAlt = null;
			this.maxNodes = 10;
			this.nodeCount = 0;
			this.depthCount = 0;
			XamlElementNode rootNode = new XamlElementNode(root, this,
					XmlUtils.documentToString(doc));

			this.screenHeight = rootNode.getDeviceLocation().y;

			return rootNode;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Makes two tries with a 2000 ms connect and 10000 ms read timeout, closing each failed
	 * connection, and rethrows the last IOException. The caller must close the pair it gets back.
	 */
	@SneakyThrows
	private Pair<InputStream, URLConnection> openUrlStream(URL url) {
		IOException lastError = null;
		for (int attempt = 1; attempt >= 0; attempt--) {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(10000);
			try {
				InputStream s = connection.getInputStream();
				return Pair.of(s, connection);
			} catch (IOException e) {
				lastError = e;
				closeConnection(Pair.of(null,
						connection));
			}
		}

		throw lastError;
	}

	/**
	 * Closes the stream when there is one, logging an error instead of throwing, and disconnects
	 * HTTP connections.
	 */
	private static void closeConnection(Pair<InputStream, URLConnection> connection) {
		try {
			if (connection.getLeft() != null) {
				((InputStream) connection.getLeft()).close();
			}
		} catch (IOException e) {
			log.error("Failed to close the input stream of URLConnection "
					+ connection.getRight(), e);
		}

		if ((connection.getRight() instanceof HttpURLConnection)) {
			((HttpURLConnection) connection.getRight()).disconnect();
		}
	}

	/**
	 * Most operations rebuild the flat list from the node's root and take the element with the
	 * same class and exact bounds. If there is no such element, the null result fails inside the
	 * try and becomes a RuntimeException. Every branch that completes returns an OperationResult
	 * with the error flag off.
	 */
	@Override
	public final OperationResult runCommand(UiNode node, ElementOperation commandType,
			String... args) {
		String value = null;

		switch (commandType) {
		case SEND_TEXT: {
			String text = args[0].replaceAll("\\{enter\\}", "\n").replaceAll(
					"\\{ENTER\\}", "\n");

			UiNode root = unwrapNode(node);
			try {
				List elements = toElementList(root);
				WpElement element = findMatchingElement(elements, node);
				element.sendKeys(text);
			} catch (Exception e) {
				log.error("Cannot send text", e);
				throw new RuntimeException(e);
			}

			break;
		}
		case GET_PROPERTY: {
			// Attributes already on the node are answered without asking the device.
			// "locationSize" joins x, y, width and height with commas.
			if (node.getAttributes().containsKey(args[0])) {
				value = node.getPropertyValue(args[0]);
				return new OperationResult(value, false);
			}
			if ("locationSize".equals(args[0])) {
				value = node.getPropertyValue("x") + ","
						+ node.getPropertyValue("y") + ","
						+ node.getPropertyValue("width") + ","
						+ node.getPropertyValue("height");
				return new OperationResult(value, false);
			}

			String property = args[0];
			UiNode root = unwrapNode(node);
			try {
				List elements = toElementList(root);
				WpElement element = findMatchingElement(elements, node);
				selectElement(element);

				if ((property.equals("reflect:"))
						|| (property.equals("reflect"))) {
					value = WPDeviceManager.getInstance().sendCommandRaw(
							this, "/json/getMethods",
							new WPCommandData(WPDeviceManager.getInstance()
									.buildElementLocator(element)));
				} else if (property.startsWith("jsExe:")) {
					// The rest of the text must be JSON that Gson can map to a name and arguments,
					// which are then sent to callMethod on the matched element.
					property = property.replace("jsExe:", "");
					WPScriptMethodMsg jsExeArgs = null;
					Gson json = new Gson();
					try {
						jsExeArgs = (WPScriptMethodMsg) json.fromJson(property,
								WPScriptMethodMsg.class);
					} catch (Exception e) {
						throw new Exception(
								"Incorrect Natvie API Call script syntax", e);
					}
					WPCommandData data = new WPCommandData(
							WPDeviceManager.getInstance().buildElementLocator(
									element));
					data.name = jsExeArgs.getName();
					data.arguments = jsExeArgs.getArguments();

					WPGeneralMsg msg = WPDeviceManager.getInstance()
							.sendJsonCommand(this, "/json/callMethod",
									data);
					value = msg.getValue();
				} else {
					value = getElementProperty(property, null);
				}
			} catch (Exception e) {
				log.error("Cannot get property", e);
				throw new RuntimeException(e);
			}

			break;
		}
		case SET_PROPERTY: {
			String property = args[0];
			String propertyValue = args[1];

			UiNode root = unwrapNode(node);
			try {
				List elements = toElementList(root);
				WpElement element = findMatchingElement(elements, node);
				selectElement(element);
				setDeviceProperty(property, propertyValue);
			} catch (Exception e) {
				log.error("Cannot set property", e);
				throw new RuntimeException(e);
			}
			break;
		}
		case TABLE_GET_ROWS: {
			boolean visibleOnly = Boolean.parseBoolean(args[0]);

			UiNode root = unwrapNode(node);
			try {
				List elements = toElementList(root);
				WpElement element = findMatchingElement(elements, node);
				WPGeneralMsg msg = WPDeviceManager.getInstance()
						.getListItemCount(this, element, visibleOnly);
				value = msg.getValue();
			} catch (Exception e) {
				log.error("Cannot get row count", e);
				throw new RuntimeException(e);
			}
			break;
		}
		case TABLE_SCROLL_TO_ROW: {
			// The argument must be an integer index, or parseInt throws before the device is
			// asked.
			int index = Integer.parseInt(args[0]);

			UiNode root = unwrapNode(node);
			try {
				List elements = toElementList(root);
				WpElement element = findMatchingElement(elements, node);
				WPGeneralMsg msg = WPDeviceManager.getInstance()
						.scrollToListItem(this, element, null, index, false);
				value = msg.getValue();
			} catch (Exception e) {
				log.error("Cannot scroll to row", e);
				throw new RuntimeException(e);
			}
			break;
		}
		default:
			throw new RuntimeException("Operation " + commandType
					+ " is not supported");
		}

		return new OperationResult(value, false);
	}

	/**
	 * Takes a system dump and sends a back press only when a pane named Keyboard is present.
	 */
	@Override
	public final void stopAll() {
		try {
			AutomationElementNode dump = dumpNonInstrumentedTree(new ProgressTracker(
					log));

			UiNode[] elements = XPathUtils.selectElements(
					"//*[@name='Keyboard' and @class='Pane']", dump, false,
					false);
			if (elements.length == 0) {
				log.info("There is no keyboard found to close");
				return;
			}
			flickElement("{ESC}", null, -1, false, -1, -1);
		} catch (RuntimeException e) {
			log.error("Cannot close keyboard" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Walks parent links up to the root; null gives null.
	 */
	private static UiNode unwrapNode(UiNode n) {
		if (n == null) {
			return null;
		}
		UiNode root = n;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	/**
	 * Returns the first element with the same class and exactly the same position and size, or
	 * null.
	 */
	private static WpElement findMatchingElement(List<WebElement> elements, UiNode search) {
		for (WebElement elem : elements) {
			WpElement element = (WpElement) elem;
			if ((element.getLocation() == null)
					|| (search.getBounds() == null)
					|| (element.tagName == null)
					|| (element.getSize() == null)
					|| (!element.tagName.equals(search
							.getPropertyValue(WPScreenElement.propertyKeyClass)))
					|| (element.getLocation().getX() != search.getBounds().getX())
					|| (element.getLocation().getY() != search.getBounds().getY())
					|| (element.getSize().getWidth() != search.getBounds()
							.getWidth())
					|| (element.getSize().getHeight() != search.getBounds()
							.getHeight())) {
				continue;
			}
			return element;
		}

		return null;
	}

	@Override
	public final void setRole(Role role) {
	}

	/**
	 * Reports only when a device serial shows up in the enumeration output but the expected ports
	 * are missing.
	 */
	public static void reportMissingPorts() {
		WPConnectivityUtil connectivityUtil = WPConnectivityUtil.getInstance();
		String output = connectivityUtil.runIpOverUsbEnum();
		boolean missingPorts = (connectivityUtil.parseSerialNumber(output) != null)
				&& (!WPConnectivityUtil.hasExpectedPorts(output));
		if (missingPorts) {
			String msg = "Ports definitions were not found for Windows Phone devices."
					+ System.getProperty("line.separator")
					+ "This may happen if Windows Phone SDK was installed after "
					+ ImageStudioApp.pname
					+ System.getProperty("line.separator")
					+ "Please reinstall "
					+ ImageStudioApp.pname
					+ System.getProperty("line.separator")
					+ "Then disconnect Windows Phone device from USB and connect it again.";
			log.error(msg);
			ImageStudioHelpers.reportError(msg, "Windows Phone Support");
		}
	}

	/**
	 * Looks for the Windows Phone 8.1 SDK folder under ProgramFiles. When it is missing, it shows
	 * an error and returns false.
	 */
	public static boolean checkSdkInstalled(boolean isWp81) {
		String pathPrefix = System.getenv("ProgramFiles");

		String sdkPath = pathPrefix
				+ "\\Microsoft SDKs\\Windows Phone\\v8.1";

		File f = new File(sdkPath);
		if (!f.exists()) {
			String msg = "<html><body>Windows Phone devices can be connected only to a Windows 8 machine with Windows Phone 8.1 SDK installed<br>Directory was not found:<br><b>"
					+ sdkPath
					+ "</b><br>\n"
					+ "Please install Windows Phone SDK ver 8.1 in order to connect Windows Phone 8 device."
					+ "</body></html>";
			log.warn(msg);
			ImageStudioHelpers.reportError(msg, "Windows Phone SDK");
			return false;
		}
		log.info("Verified Windows Phone 8.1 SDK directory: " + f);
		return true;
	}

	@Override
	public final ScreenImagePanel getAndroidScreen() {
		if (this.screenDialog == null)
			return null;
		return this.screenDialog.getScreenPanel();
	}

	@Override
	public final boolean pinch(boolean pinchOut, int startX1, int startY1, int endY1) {
		throw new RuntimeException("pinch is not supported on this device");
	}

	/**
	 * Selects the list the same way as findNativeElement and parses the count the device returns;
	 * a non-numeric reply throws NumberFormatException.
	 */
	public final int countElements(String bundleId, boolean visibleItems) {
		if ((bundleId == null) || (bundleId.isEmpty())) {
			try {
				findWebElement("class", "ListBox", 0, 2000L, null, false, null);
			} catch (Exception e) {
				findWebElement("class",
						"Microsoft.Phone.Controls.LongListSelector", 0, 2000L,
						null, false, null);
			}
		} else {
			findWebElement(null, bundleId, 0, 2000L, null, false, null);
		}

		WpElement element = (WpElement) this.webElement;
		WPGeneralMsg response = WPDeviceManager.getInstance().getListItemCount(
				this, element, visibleItems);
		return Integer.parseInt(response.getValue());
	}

	/**
	 * framePosition chooses which matching list is used. The error flag of the result comes from a
	 * non-zero status, and the description is returned in both cases.
	 */
	@Override
	public final OperationResult performWebAction(String bundleId, int framePosition,
			int itemPosition, WebElement listElement) {
		if ((bundleId == null) || (bundleId.isEmpty())) {
			try {
				findWebElement("class", "ListBox", framePosition, 2000L, null, false, null);
			} catch (Exception e) {
				findWebElement("class",
						"Microsoft.Phone.Controls.LongListSelector",
						framePosition, 2000L, null, false, null);
			}
		} else {
			findWebElement(null, bundleId, framePosition, 2000L, null, false, null);
		}
		WpElement element = (WpElement) this.webElement;
		WPGeneralMsg msg = WPDeviceManager.getInstance().scrollToListItem(this,
				element, "Row", itemPosition, false);
		if (msg.getStatusCode() != 0) {
			return new OperationResult(msg.getStatusDescription(), true);
		}
		return new OperationResult(msg.getStatusDescription(), false);
	}

	protected final String getTypeName() {
		return "Windows Phone";
	}

	protected final LicenseFeature getLicenseFeature() {
		return LicenseFeature.WINDOWS_PHONE;
	}

	/**
	 * webElements is rebuilt before the web views are dumped, so the web views found are those of
	 * the new tree. Every web view's dump is attached to the tree against the full screen bounds;
	 * a web view whose dump fails is logged and skipped.
	 */
	public final synchronized void setTree(ElementTree tree, Callback callback) {
		this.webElements = toElementList(tree.getRoot());
		List<WebElement> webViews = getWebViews();
		if (webViews != null && webViews.size() > 0) {
			HybridWebElement.initScripts();
			for (WebElement webView : webViews) {
				try {
					tree.attach(HybridWebElement.createWebDump(this, webView, isChrome(), callback), getScreenRectangle());
				} catch (Exception e) {
					log.error("Failed To create web dump", e);
				}
			}
		}
	}

	/**
	 * Searches the list from the last setTree, or a fresh dump while that list is still null.
	 */
	@Override
	public final List<WebElement> getWebViews() {
		return findElementsIn("baseClass", "WebBrowser", this.webElements);
	}

	/**
	 * A null element is ignored, so the earlier selection stays.
	 */
	public final void selectElement(WebElement element) {
		if (element != null)
			this.webElement = element;
	}

	/**
	 * When the instrumentation port does not answer, it returns at once and leaves the orientation
	 * unchanged. Landscape and LandscapeLeft map to LANDSCAPE2, and LandscapeRight and
	 * LandscapeFlipped to LANDSCAPE. When the query fails, including through the unsupported-value
	 * call, the tray position decides instead.
	 */
	public final synchronized void updateOrientation(ProgressTracker tracker) {
		try {
			if (!requireBrowser(false)) {
				return;
			}
			WPGeneralMsg gMsg = WPDeviceManager.getInstance().sendJsonCommand(
					this, "/json/getOrientation", null);
			if (gMsg != null) {
				String orientation = gMsg.getValue();
				if (orientation != null) {
					switch (orientation) {
					case "PortraitUp":
					case "Portrait":
						setOrientation(WPOrientation.PORTRAIT);
						return;
					case "LandscapeLeft":
					case "Landscape":
						setOrientation(WPOrientation.LANDSCAPE2);
						return;
					case "LandscapeRight":
					case "LandscapeFlipped":
						setOrientation(WPOrientation.LANDSCAPE);
						return;
					}

					ImageStudioHelpers.throwInternalError("Orientation '"
							+ orientation + "' is not supported.", log);
				}
			}
		} catch (Exception e) {
			log.error(
					"An error occurred while trying to get the WP device's orientation",
					e);
		}

		// fall back to the position of the system tray clock
		UiNode[] x = getSystemTrayNodes(tracker);
		UiNode batteryNode = findXpathElement(x[0], "/*/*[@class='Text']",
				x[1]);
		String timeStr = batteryNode == null ? null
				: batteryNode.getPropertyValue(WPScreenElement.propertyKeyName);
		// A tray wider than it is tall means portrait. For example, a 480x32 holder gives
		// portrait, and a 32x480 holder gives LANDSCAPE2 when the clock lies right of mid-screen,
		// otherwise LANDSCAPE.
		boolean right = false;
		Rectangle bounds = null;
		if ((timeStr != null) && (timeStr.contains(":"))) {
			bounds = batteryNode.getBounds();
			right = (bounds != null) && (bounds.x > getScreenDimension().width / 2);
		}
		if (bounds == null) {
			bounds = x[1].getBounds();
		}
		setOrientation(bounds.height < bounds.width ? WPOrientation.PORTRAIT
				: right ? WPOrientation.LANDSCAPE2 : WPOrientation.LANDSCAPE);
	}

	/**
	 * LANDSCAPE uses the portrait transform and LANDSCAPE2 the landscape one, both sized from a
	 * fresh screen image. Any other constant reaches throwInternalError.
	 */
	public final synchronized void setOrientation(WPOrientation o) {
		switch (o) {
		case PORTRAIT:
			this.orientation = new NoOpScreenTransform();
			return;
		case LANDSCAPE:
			this.orientation = new PortraitScreenTransform(getScreenDimension());
			return;
		case LANDSCAPE2:
			this.orientation = new LandscapeScreenTransform(getScreenDimension());
			return;
		}

		ImageStudioHelpers.throwInternalError(
				"Unsupported orientation: " + o.toString(), _log);
	}

	/**
	 * Takes a fresh system dump and requires both the tray window and its holder.
	 */
	private UiNode[] getSystemTrayNodes(ProgressTracker tracker) {
		UiNode systemTree = dumpNonInstrumentedTree(tracker);
		ImageStudioHelpers.requireNotNull(systemTree,
				"dumpUISearch(false) returned null", _log);

		UiNode[] je = findTrayAndAppBar(systemTree);

		String msg = "System tray holder could not be found in the visual dump";

		ImageStudioHelpers.requireNotNull(je, msg, _log);
		ImageStudioHelpers.requireNotNull(je[0], msg, _log);
		ImageStudioHelpers.requireNotNull(je[1], msg, _log);
		return je;
	}

	/**
	 * Returns 0 in landscape, otherwise the smaller side of the tray holder; a 480x32 holder, for
	 * example, gives 32. Any failure gives 32.
	 */
	public final int isFollower() {
		try {
			if (isLandscape()) {
				return 0;
			}
			UiNode[] x = getSystemTrayNodes(new ProgressTracker(_log));
			return Math.min(x[1].getBounds().height, x[1].getBounds().width);
		} catch (Exception e) {
			_log.error(
					"Could not retrieve the system tray. Assuming its width is 32",
					e);
		}
		return 32;
	}

	@Override
	public final boolean waitForBoot(long timeout) {
		return true;
	}

	public final boolean isRunning() {
		return false;
	}

	@Override
	public final boolean isEmulator() {
		return this.deviceInfo.isEmulator();
	}

	/**
	 * Uses only the system tree, transformed for the current orientation, with no XAML merge.
	 */
	@Override
	public final UiNode getFrameSource() {
		AutomationElementNode tree = dumpNonInstrumentedTree(new ProgressTracker(
				log));
		this.orientation.transformTree(tree, true);

		NativeElementNode.markTop(tree);
		return tree;
	}

	/**
	 * Ignores null and the current state. Entering Ready on a local physical device runs the coded
	 * UI test, and a failure there is logged while the state is still set.
	 */
	@Override
	public final void setState(DeviceStatus v) {
		if ((getState().equals(v)) || (v == null)) {
			return;
		}

		if ((v == DeviceStatus.Ready)
				&& (!getDeviceInfo().isRemote()) && (!getDeviceInfo().isEmulator())) {
			try {
				WPDeviceManager.getInstance().runCodedUITest(this);
			} catch (Exception err) {
				_log.error("Cannot run coded ui test on Windows Phone device",
						err);
			}
		}

		super.setState(v);
	}

	/**
	 * Searches the uninstall registry keys for an exact display name of the two listed editions.
	 * When the reflective registry access fails, it checks for devenv.exe under ProgramFiles
	 * instead. The finally block shows an error whenever nothing was found.
	 */
	public static boolean isVisualStudioInstalled() {
		boolean result = false;
		try {
			String[] vs13names = { "Microsoft Visual Studio Premium 2013",
					"Microsoft Visual Studio Ultimate 2013" };

			String keyPath = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\";
			List<String> keys = WindowsRegistry.readStringSubKeys(
					-2147483646, keyPath);
			for (String key : keys) {
				String value = WindowsRegistry.readString(
						-2147483646,
						keyPath + key, "DisplayName");
				for (String vs13name : vs13names) {
					if (vs13name.equals(value)) {
						result = true;
						break;
					}
				}
				if (result) {
					break;
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException
				| InvocationTargetException e) {
			String pathPrefix = System.getenv("ProgramFiles");
			String vsPath = pathPrefix
					+ "\\Microsoft Visual Studio 12.0\\Common7\\IDE\\devenv.exe";
			File vsFile = new File(vsPath);
			result = vsFile.exists();
		} finally {
			if (!result) {
				String msg = "Visual Studio 2013 was not found\nPlease install Visual Studio 2013 Premium or Ultimate version in order to connect Windows Phone 8 device.";

				log.warn(msg);
				ImageStudioHelpers
						.reportError(msg, "Windows Phone SDK");
			}
		}
		return result;
	}

	/**
	 * Ready and Open count as ready, as for isRemoteOnly.
	 */
	@Override
	public final boolean isReady() {
		return isRemoteOnly();
	}

	@Override
	public final boolean isRooted() {
		return false;
	}

	@Override
	public final boolean isCloudDevice() {
		return getDeviceInfo().isRemote();
	}

	/**
	 * Resolves the host from deviceInfo; an unknown host becomes an OPERATION_FAILURE.
	 */
	@Override
	public final InetAddress getIpAddress() {
		try {
			return InetAddress.getByName(getDeviceInfo().getHost());
		} catch (UnknownHostException e) {
			throw new InternalException(e, "Cannot resolve the address of the device " + getDeviceInfo().getHost(),
					InternalException.OPERATION_FAILURE);
		}
	}

	/**
	 * The device holds no control object of another kind to take over.
	 */
	@Override
	public final boolean updateStatus(Object status, boolean silent) {
		return false;
	}

	/**
	 * The dumps of this device are element trees of their own; none is kept as a view node.
	 */
	@Override
	public final com.torlelin.device.dump.ViewNode getLastImage() {
		return null;
	}

	@Override
	public final Pair<LicenseFeature, String> getLicenseInfo() {
		return Pair.of(getLicenseFeature(), getTypeName());
	}

	@Override
	public final com.torlelin.image.agent.InputDevice getLogWriter() {
		return getAgent();
	}

	/**
	 * The typed character is sent to the device as keyboard text; keys without a character are
	 * not sent.
	 */
	@Override
	public final boolean sendKey(java.awt.event.KeyEvent keyEvent) {
		if (keyEvent.getKeyChar() == java.awt.event.KeyEvent.CHAR_UNDEFINED) {
			return false;
		}
		WPGeneralMsg msg = WPDeviceManager.sendKeys(this, String.valueOf(keyEvent.getKeyChar()));
		return msg != null && !msg.isError();
	}

	/**
	 * Device buttons are not supported here; this method and the two after it always throw.
	 */
	@Override
	public final boolean writeWith(com.torlelin.image.agent.DeviceKey key) {
		throw new InternalException(null, "Button Click is not supported for button: " + key,
				InternalException.DEVICE_INTERACTION);
	}

	@Override
	public final boolean appendWith(com.torlelin.image.agent.DeviceKey key) {
		throw new InternalException(null, "Button Multi Click is not supported for this type of device",
				InternalException.DEVICE_INTERACTION);
	}

	@Override
	public final boolean replaceWith(com.torlelin.image.agent.DeviceKey key) {
		throw new InternalException(null, "Button Long Press is not supported for this type of device",
				InternalException.DEVICE_INTERACTION);
	}
}

/*
 * Drives an Android device over adb for the test agent, whether the device is attached locally or
 * reached through a remote agent host. The abstract class builds its connection lazily. reboot()
 * attaches the control object, reads the OS version, creates a UiAutomator driver and a screen
 * injector (or a monkey injector on older systems) and marks the device running; most public
 * actions call it first so they also work on a freshly constructed object. Methods share mutable
 * state: the injector, the automator guarded by stateLock, the webElement chosen by the find
 * methods, the instrumentation client, the port forwarder and the Chrome tab controller. close()
 * releases these in turn and nulls them so that a later reboot() can rebuild everything.
 */
package com.torlelin.device;

import com.android.ddmlib.DdmPreferences;
import com.codeslap.sms.client.AdbSms;
import com.codeslap.sms.common.bean.Conversation;
import com.codeslap.sms.common.bean.GetAllMessagesResponse;
import com.codeslap.sms.common.bean.SmsMessage;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.logging.assertions.Assertions;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.chrome.SocketChannelFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactoryImpl;
import com.torlelin.device.android.PortForwarder2;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.KeyboardSocketClient;
import com.torlelin.device.android.LocationProvider;
import com.torlelin.device.android.MinicapArtifacts;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.ShellExecutor;
import com.torlelin.device.android.instrumentation.InstrumentationClient;
import com.torlelin.device.android.instrumentation.SocketInstrumentationClient;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.chrome.ChromeTabController;
import com.torlelin.device.chrome.CloudChromeTabController;
import com.torlelin.device.chrome.AdbChromeTabController;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.mirror.Screen;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.FoundElement;
import com.torlelin.image.OperationResult;
import com.torlelin.image.Rotation;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.DumpLayer;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.BaseInputHandler;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.torlelin.image.agent.android.adb.screen.injector.MonkeyInjector;
import com.torlelin.image.agent.android.adb.screen.injector.AbstractScreenInjector;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenInjector;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationManager;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.image.xpath.LayerXPathEvaluator;
import com.torlelin.image.xpath.XPathEvaluator;
import com.torlelin.imagestudio.InstallationInfo;
import com.torlelin.imagestudio.ComponentRegistry;
import com.torlelin.imagestudio.ComponentType;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppLaunchType;
import com.torlelin.imagestudio.apps.AppRepository;
import com.torlelin.imagestudio.apps.AppUsageTracker;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.Platform;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.recorder.ScreenRecorder;
import com.torlelin.imagestudio.recorder.ScreenRecorders;
import imagestudio.LicenseFeature;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.monitor.MonitorRegistry;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.recorder.element.ElementInfo;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.OpenDeviceGuard;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;

public abstract class AndroidDevice2 extends AbstractDevice implements AndroidDevice {
	/**
	 * On macOS shell output is taken to end lines with CRLF; elsewhere the JVM separator is used.
	 * Shell output is rewritten with this before package names are matched against NEW_LINE.
	 */
	private static String LINE_SEPARATOR = OsUtils2.isMacOs() ? "\r\n" : System.getProperty("line.separator");
	private static String NEW_LINE = "\n";
	protected static String SIMPLE_BROWSER_PACKAGE = "com.torlelin.simplebrowser";
	private static String SIMPLE_BROWSER_ACTIVITY = SIMPLE_BROWSER_PACKAGE + "/.WebViewActivity";
	private static String SIMPLE_BROWSER_VERSION_PATH = "/data/data/com.torlelin.simplebrowser/files/SimpleBrowser.version";
	private static String SIMPLE_BROWSER_VERSION_FILE = "SimpleBrowser.version";
	protected static String CHROME_PACKAGE = "com.android.chrome";
	/**
	 * Starts at 0, so getWebViewType answers android.webkit.WebView until a value of 5.0 or more
	 * is stored here.
	 */
	protected double webViewVersion = 0;
	private static String SMS_APK_NAME = "adb-sms-android-app.apk";
	private static String SMS_PACKAGE = "com.codeslap.adb.sms";
	private static String SMS_ACTIVITY = SMS_PACKAGE + "/com.codeslap.sms.core.AdbSmsActivity";
	/**
	 * Orientation and transpose state, shared with the automator through createAutomator and reset
	 * at the end of close().
	 */
	private OrientationManager screenSettings = new OrientationManager();
	/**
	 * Null until reboot() builds a UiAutomatorScreenInjector or a MonkeyInjector. Many methods
	 * treat a null injector as the signal to initialise, and close() sets it back to null.
	 */
	protected AbstractScreenInjector injector;
	/**
	 * Android release as major.minor, for example 7.1. It stays 0 until readDeviceVersion runs,
	 * and while it is 0 isUiAutomatorSupported is false. Code paths branch on thresholds such as
	 * 3.0, 4.0, 4.1, 4.3, 4.4 and 6.
	 */
	protected double deviceVersion = 0;
	private boolean nativeClickEnabled = false;
	/**
	 * Created in reboot() only when not headless. ensureConnected wakes the screen through it and
	 * treats its absence outside headless mode as a lost connection.
	 */
	private ScreenSleepController stepLogger = null;
	private AdbSms smsClient = null;
	private boolean unlockInstalled = false;
	/**
	 * A value of -1 means no native port is known. close() resets it to -1 together with
	 * nativeAddress.
	 */
	protected int nativePort = -1;
	private ChromeWebElement webElementWrapper;
	protected ChromeTabController chromeClient = null;
	/**
	 * Set by updateStatus under this object's monitor and waited on by waitForBoot after the
	 * reboot command.
	 */
	private boolean deviceReady = false;
	private boolean redToBlue = false;
	protected long lastInstallTime = 0L;
	protected InetSocketAddress nativeAddress = null;
	protected InstrumentationClient instrumentationClient = null;
	protected boolean logWebErrors = true;
	protected boolean simpleBrowserInstalled = false;
	boolean mockLocationsProviderInstalled = false;
	private Map<String, String> deviceProperties = new HashMap<>();
	/**
	 * Scale factors read from the element.coord.multiplier.x/y device properties. They are handed
	 * to every ScaledWebElement and dump node so that element coordinates are scaled; 1 means no
	 * scaling.
	 */
	private double coordMultiplierX;
	private double coordMultiplierY;
	private boolean automatorEnabled = false;
	private AndroidAutomatorDriver automator = null;
	private BufferedImage lastScreenshot = null;
	protected String packageName = null;
	protected String activityName = null;
	private String chromeHost = "localhost";
	/**
	 * Serialises initAutomator and releaseAutomator, so an automator cannot be created and cleared
	 * at the same time.
	 */
	private final Lock stateLock = new ReentrantLock();
	private KeyboardSocketClient keyboardClient = null;
	private boolean monitoringPaused = false;
	private ShellExecutor adbClient;
	private PortForwarder deviceConnection = null;
	/**
	 * Interval passed to the automator's doubleClick; it can be changed through setScreenRate.
	 */
	protected long screenRateMs = 100L;
	/**
	 * Becomes true once the grep-based mCurrentFocus probe in getFocusedAppName has returned
	 * output without a "grep: not found" error.
	 */
	private boolean focusGrepChecked = false;
	private boolean extendedFlag = false;
	private ScreenRecorder screenRecorder = null;
	boolean ready;

	static {
		// Applies a 30 second ddmlib timeout process-wide, once, when the class is loaded.
		DdmPreferences.setTimeOut(30000);
	}

	/**
	 * Versions below 5.0 use the platform WebView class name when locating web views; higher
	 * values use the literal returned here.
	 */
	public String getWebViewType() {
		return webViewVersion < 5.0 ? "android.webkit.WebView" : "WebViewType";
	}

	/**
	 * Factory for a ddmlib-style device: watches get AndroidWatchDevice and everything else
	 * AndroidNativeDevice. The overloads below make the same choice from a stored DeviceInfoImpl
	 * or from cloud server data.
	 */
	public static AbstractDevice create(com.torlelin.device.android.AndroidDevice device) {
		if (DeviceUtils.getAndroidDeviceCategory(device).equals(DeviceCategory.WATCH)) {
			return new AndroidWatchDevice(device);
		}
		return new AndroidNativeDevice(device);
	}

	public static AbstractDevice create(DeviceInfoImpl info) {
		return DeviceCategory.WATCH.equals(info.getCategory()) ? new AndroidWatchDevice(info)
				: new AndroidNativeDevice(info);
	}

	/**
	 * For a watch, the cloud record is first converted through DeviceFactory.fromCloudInfo; other
	 * categories are built straight from the cloud info.
	 */
	public static AbstractDevice create(CloudServerDeviceInfo info) {
		return DeviceCategory.WATCH.equals(DeviceCategory.fromString(info.getDeviceCategory()))
				? new AndroidWatchDevice(DeviceFactory.fromCloudInfo(info))
				: new AndroidNativeDevice(info);
	}

	/**
	 * Falls back to UNKNOWN when there is no device info or no category.
	 */
	public DeviceCategory getDeviceCategory() {
		if (getDeviceInfo() != null && getDeviceInfo().getCategory() != null)
			return getDeviceInfo().getCategory();
		return DeviceCategory.UNKNOWN;
	}

	/**
	 * The order matters. setUpAndroidDevice fills in the serial and state before initMultiplier
	 * and loadDeviceSettings read per-device properties, and before the video recorder component
	 * is looked up by that serial and bound to this device.
	 */
	protected AndroidDevice2(com.torlelin.device.android.AndroidDevice device) {
		addDeviceSupport(DeviceCapability.LOCATION, new MockLocationSender(this));
		this.ready = false;
		setUpAndroidDevice(device);
		initMultiplier();
		loadDeviceSettings();
		VideoRecorder videoRecorder = (VideoRecorder) ComponentRegistry.getInstance()
				.getComponent(this.deviceInfo.getSerialNumber(), ComponentType.VideoCore);
		if (videoRecorder != null) {
			videoRecorder.setDevice(this);
		}
	}

	/**
	 * Remote variant of the constructor above: identity, category and audio support come from the
	 * cloud record, and no control object is attached until reboot() finds one through the agent
	 * bridge.
	 */
	protected AndroidDevice2(CloudServerDeviceInfo info) {
		addDeviceSupport(DeviceCapability.LOCATION, new MockLocationSender(this));
		this.ready = false;
		setUpDeviceInfo(info);
		initMultiplier();
		loadDeviceSettings();
		VideoRecorder videoRecorder = (VideoRecorder) ComponentRegistry.getInstance()
				.getComponent(this.deviceInfo.getSerialNumber(), ComponentType.VideoCore);
		if (videoRecorder != null) {
			videoRecorder.setDevice(this);
		}
	}

	/**
	 * Only registers location support and clears ready; the control object is attached later, by
	 * updateStatus or by reboot().
	 */
	protected AndroidDevice2(DeviceInfoImpl info) {
		super(info);
		addDeviceSupport(DeviceCapability.LOCATION, new MockLocationSender(this));
		this.ready = false;
	}

	/**
	 * Each input line is expected to look like label::payload; only lines that split into exactly
	 * two parts are converted with TouchUtils.convertSendEvents, and all others are dropped. For
	 * "tap::X" followed by "bad", the output is just convertSendEvents("X").
	 */
	private static String decodeTouchScript(String scriptLines) {
		String[] lines = scriptLines.split("\n");
		StringBuffer sb = new StringBuffer();
		for (String line : lines) {
			String[] splitedLine = line.split("::");
			if (splitedLine.length == 2) {
				sb.append(TouchUtils.convertSendEvents(splitedLine[1]));
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps the value in single quotes for the device shell and turns every embedded quote into
	 * '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s'. A null value becomes 'null'
	 * through String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Splits on a whitespace character only when an even number of double quotes follows it, which
	 * means outside quoted text. For example, a "b c" d gives [a, "b c", d]; the quotes stay in
	 * the tokens.
	 */
	public static String[] split(String str) {
		String[] arr = str.split("\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
		return arr;
	}

	/**
	 * Resolves to <working directory>/bin/adb. This class also uses it as the folder holding
	 * bundled apks.
	 */
	static File getAdbFile() {
		return new File(new File(ImageStudioConfiguration.getWorkingDirectory().getAbsolutePath(), "bin"), "adb");
	}

	/**
	 * Returns the copy in the app repository folder when it exists and the installation is not
	 * new. Otherwise it imports the bundled apk from bin/adb and returns the repository path even
	 * if the import failed, which is only logged. It throws only when the bundled source file is
	 * missing.
	 */
	private static File getDemoAppFile(String name) {
		File f = new File(getAdbFile(), name);
		File appFile = new File(DeviceUtils.getApkDirectory(), name);
		if (appFile.exists() && !InstallationInfo.isNewInstallation()) {
			_log.debug("Demo applications has the same version as the current installation.");
			return appFile;
		}

		if (!f.exists())
			throw new RuntimeException("File not found: " + f.getAbsolutePath());
		try {
			AppRepository.getInstance().importApp(f, NoOpProgressMonitor.getInstance());
		} catch (Exception e) {
			_log.warn("Could not import demo app " + f, e);
		}

		return appFile;
	}

	/**
	 * Swallows every failure and returns null, so importDemoApps keeps going when one apk cannot
	 * be imported.
	 */
	private static File importDemoApp(String name) {
		try {
			return getDemoAppFile(name);
		} catch (Exception e) {
			_log.error("Error importing " + name, e);
		}
		return null;
	}

	public static void importDemoApps() {
		importDemoApp("com.torlelin.simplebrowser.WebViewActivity.2.apk");
		importDemoApp("com.torlelin.ExperiBank.LoginActivity.2.apk");
	}

	/**
	 * Wakes the device screen when a sleep controller exists. With no controller, headless runs
	 * continue silently and interactive runs fail as a lost connection.
	 */
	public void ensureConnected() {
		if (stepLogger != null)
			stepLogger.wakeScreen();
		else if (!AgentFlags.isHeadless()) {
			throw new RuntimeException("The connection to the device was lost");
		}
	}

	/**
	 * Runs entirely under stateLock and does work only when no automator exists and UiAutomator is
	 * not disabled. Creation and initialisation are each attempted twice, and every sub-step is
	 * reported to the connection state. When the second attempt fails, the first exception is the
	 * one wrapped and thrown. After success, app restrictions are applied, the injector is rebuilt
	 * around the new automator, and the configured orientation is set again.
	 */
	private void initAutomator() {
		try {
			this.stateLock.lock();
			// Dropping the keyboard client makes the next {keyboard:...} key open a fresh port
			// forward.
			this.keyboardClient = null;
			if ((getAutomator() == null) && (!isUiAutomatorDisabled())) {
				_log.warn("initAutomator: need to init automator");

				if (isUiAutomatorSupported()) {
					try {
						_log.warn("initAutomator: try to init automator");
						try {
							getConnectionState().startStep("\t \t3.5.1 Create Automator - 1st try");
							createAutomator();
							getConnectionState().endStep("\t \t3.5.1 Create Automator - 1st try", "Success");
							getConnectionState().endStep("Device Host Machine Connectivity", "Success");
						} catch (Exception e) {
							getConnectionState().failStep("\t \t3.5.1 Create Automator - 1st try", "Failure", e);
							// Rethrowing sends control to the outer catch, which clears the
							// automator and runs the second attempt.
							throw e;
						}

						try {
							getConnectionState().startStep("\t \t3.5.2 Init Automator - 1st try");
							getAutomator().init(AgentFlags.automatorMode);
							getConnectionState().endStep("\t \t3.5.2 Init Automator - 1st try", "Success");
							getConnectionState().endStep("Device Host Machine Connectivity", "Success");
						} catch (Exception e) {
							getConnectionState().failStep("\t \t3.5.2 Init Automator - 1st try", "Failure", e);
							throw e;
						}
						this.automatorEnabled = true;
					} catch (Exception firstException) {
						_log.error("initAutomator: Failed to init automator", firstException);
						// createAutomator builds a driver only when none is present, so the
						// half-built one must be cleared first.
						clearAutomator();
						try {
							_log.warn("initAutomator: try to init automator");
							try {
								getConnectionState().startStep("\t \t3.5.1 Create Automator - 2nd try");
								createAutomator();
								getConnectionState().endStep("\t \t3.5.1 Create Automator - 2nd try", "Success");
								getConnectionState().endStep("Device Host Machine Connectivity", "Success");
							} catch (Exception e) {
								getConnectionState().failStep("\t \t3.5.1 Create Automator - 2nd try", "Failure", e);
								// The original failure is rethrown so that the outer catch reports
								// the first cause, not the retry's.
								throw firstException;
							}
							try {
								getConnectionState().startStep("\t \t3.5.2 Init Automator - 2nd try");
								getAutomator().init(AgentFlags.automatorMode);
								getConnectionState().endStep("\t \t3.5.2 Init Automator - 2nd try", "Success");
								getConnectionState().endStep("Device Host Machine Connectivity", "Success");
							} catch (Exception e) {
								Exception reported = e;
								// When the first failure was a UIAutomator push error, the host
								// connectivity step is also marked failed with that message before
								// the retry step is marked.
								if ((firstException.getMessage() != null) && (firstException.getMessage()
										.contains("Failed to push UIAutomator file"))) {
									reported = new Exception("Failed to push UIAutomator file", e);
									getConnectionState().failStep("Device Host Machine Connectivity", "Failure", reported);
								}

								getConnectionState().failStep("\t \t3.5.2 Init Automator - 2nd try", "Failure", reported);
								throw firstException;
							}
							this.automatorEnabled = true;
						} catch (Exception e) {
							String message = "initAutomator: Failed to init automator";
							_log.error(message, e);
							clearAutomator();
							throw new InternalException(firstException, message,
									InternalException.DEVICE_INTERACTION);
						}
					}

					// This has an effect only when the automator is enabled and the device is
					// remote; other cases skip it.
					initAutomatorRestrictions();
					try {
						// The previous injector is closed before it is replaced by one bound to
						// the newly initialised automator.
						if (this.injector != null)
							this.injector.close();
						getConnectionState().startStep("\t \t3.5.3 Create Injector");
						this.injector = new UiAutomatorScreenInjector(this, getAndroidDevice(), getDeviceConnection(),
								getAutomator());
						getConnectionState().endStep("\t \t3.5.3 Create Injector", "Success");
					} catch (IOException e) {
						getConnectionState().failStep("\t \t3.5.3 Create Injector", "Failure", e);
						_log.error("Cannot create android UiAutomatorInjector", e);
						throw new RuntimeException(e.getMessage());
					}

					_log.info("initAutomator: automator = " + (getAutomator() != null));
				} else {
					_log.warn("initAutomator: change useUiAutomator to false");
					this.automatorEnabled = false;
				}

				try {
					// The configured orientation is applied even on the branch where UiAutomator
					// is not supported; any failure is only logged.
					setAppOrientation(ScreenOrientation.fromString(DeviceSetting.ORIENTATION.readProperty(this.deviceInfo)));
				} catch (Exception e) {
					_log.warn("Failed to set default orientation", e);
				}
			}
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * For remote devices with an active automator, the session's restricted activities are fetched
	 * from the cloud server and handed to the automator; failures are only logged.
	 */
	private void initAutomatorRestrictions() {
		if ((this.automatorEnabled) && (this.getDeviceInfo().isRemote())) {
			try {
				BlockInstractions restrictions = CloudServerLogic.getSessionInstance().getRestrictedActivities();
				this.getAutomator().setAppBlock(restrictions);
			} catch (Exception e) {
				_log.warn("Can not init uiautomator app restrict", e);
			}
		}
	}

	/**
	 * Returns the existing recorder only while it is running; otherwise a new one is created, so a
	 * stopped recorder is never handed out.
	 */
	public ScreenRecorder getScreenRecorder() {
		if ((screenRecorder != null) && (screenRecorder.isRunning())) {
			return screenRecorder;
		}
		screenRecorder = ScreenRecorders.create(1000, this, null);
		return screenRecorder;
	}

	/**
	 * Both factors start at 1 and remain 1 unless both properties are present. For values "2" and
	 * "0.5", touch coordinates are scaled by 2 horizontally and 0.5 vertically. A zero factor
	 * would collapse coordinates, so both are reset to 1. A parse error on either value also
	 * resets both to 1 and skips passing them to the screen recorder.
	 */
	private void initMultiplier() {
		this.coordMultiplierX = 1;
		this.coordMultiplierY = 1;

		String propertyValue1 = getDeviceProperty("element.coord.multiplier.x");
		String propertyValue2 = getDeviceProperty("element.coord.multiplier.y");
		if ((propertyValue1 == null) || (propertyValue2 == null))
			return;

		try {
			this.coordMultiplierX = Double.parseDouble(propertyValue1);
			this.coordMultiplierY = Double.parseDouble(propertyValue2);

			if ((this.coordMultiplierX == 0) || (this.coordMultiplierY == 0)) {
				_log.warn("multiplier values could not be zero values, reset multiplier values to 1");
				this.coordMultiplierX = 1;
				this.coordMultiplierY = 1;
			}
			getScreenRecorder().setMultiplier(this.coordMultiplierX, this.coordMultiplierY);
		} catch (NumberFormatException e) {
			_log.warn("Could not parse project property element.coord.multiplier, expected double, got: "
					+ this.coordMultiplierX + ", " + this.coordMultiplierY);
			this.coordMultiplierX = 1;
			this.coordMultiplierY = 1;
		}
	}

	@Override
	public boolean isActive() {
		// Open and Ready are the states that count as active.
		return (getState().equals(DeviceStatus.Open)) || (getState().equals(DeviceStatus.Ready));
	}

	public String getPlatformName() {
		return "Android";
	}

	/**
	 * A remote device's liveness comes from its tracked state; a local one asks the attached
	 * ddmlib device, and with none attached it reports offline.
	 */
	@Override
	public boolean isOnline() {
		if (getDeviceInfo().isRemote()) {
			return (DeviceStatus.Ready == getState()) || (DeviceStatus.Open == getState());
		}
		if (getAndroidDevice() == null) {
			return false;
		}
		return getAndroidDevice().isOnline();
	}

	public boolean isRebootSupported() {
		return true;
	}

	/**
	 * Attaches the device and marks it Ready. The serial is set twice, and the value from
	 * getDeviceSerialNumber is the one kept. For local devices it then runs adb devices and looks
	 * for this serial in the tab-separated lines: unauthorized makes the state Unauthorized and
	 * offline makes it Error. Any failure leaves the state at Ready.
	 */
	private void setUpAndroidDevice(com.torlelin.device.android.AndroidDevice device) {
		setControlObject(device);
		this.deviceInfo.setSerialNumber(getAndroidDevice().getSerialNumber());
		this.deviceInfo.setDeviceType(DeviceType.ANDROID);
		this.deviceInfo.setSerialNumber(getAndroidDevice().getDeviceSerialNumber());
		setState(DeviceStatus.Ready);

		if (this.getDeviceInfo().isRemote()) {
			return;
		}
		try {
			Process p = Runtime.getRuntime().exec(new String[] { ImageStudioConfiguration.getInstance2().getAdbPath(), "devices" });
			BufferedReader deviceReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = deviceReader.readLine()) != null) {
				if ((line.split("\t").length > 1)
						&& (line.split("\t")[0].equals(this.getDeviceInfo().getSerialNumber()))
						&& (line.split("\t")[1].equals("unauthorized"))) {
					setState(DeviceStatus.Unauthorized);
				} else if ((line.split("\t").length > 1)
						&& (line.split("\t")[0].equals(this.getDeviceInfo().getSerialNumber()))
						&& (line.split("\t")[1].equalsIgnoreCase("offline"))) {
					setState(DeviceStatus.Error);
				}
			}
		} catch (Exception ignore) {
		}
	}

	private void setUpDeviceInfo(CloudServerDeviceInfo info) {
		this.deviceInfo.setSerialNumber(info.getDeviceId());
		this.deviceInfo.setDeviceType(DeviceType.ANDROID);
		setDeviceCategory(DeviceCategory.fromString(info.getDeviceCategory()));
		try {
			// If the cloud record has no audio flag, unboxing the null throws, and the device is
			// marked as having no audio.
			setAudioSupported(info.getAudioSupport().booleanValue());
		} catch (Exception e) {
			setAudioSupported(false);
		}
	}

	/**
	 * Accepts only the adb device type. With nothing attached, the serials must match; when a
	 * device is already attached, a new object replaces it only if the serials match, and
	 * otherwise the old one stays. Either way waiters in waitForBoot are woken. If the device was
	 * running, reboot() is re-run to rebuild state, with one retry after 3 seconds.
	 */
	@Override
	public boolean updateStatus(Object device, boolean reflect) {
		if ((device instanceof com.torlelin.device.android.AndroidDevice)) {
			if (getAndroidDevice() == null) {
				if (!this.deviceInfo.getSerialNumber()
						.equals(((com.torlelin.device.android.AndroidDevice) device).getSerialNumber())) {
					return false;
				}
				setControlObject(device);
			} else if (((com.torlelin.device.android.AndroidDevice) device).getSerialNumber()
					.equals(getAndroidDevice().getSerialNumber())) {
				setControlObject(device);
			}

			synchronized (this) {
				this.deviceReady = true;
				notifyAll();
			}

			if (this.running) {
				try {
					reboot();
				} catch (Exception e) {
					Waiter.sleep(3000L);
					reboot();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public AbstractScreenInjector getInjector() {
		return this.injector;
	}

	/**
	 * Requires an injector; it restarts adb through the device the injector holds.
	 */
	public void restartShell() {
		this.injector.getAndroidDevice().restartAdb();
	}

	/**
	 * The fast path writes the whole converted script to one file and runs it on the device. If
	 * that fails for any reason, each valid line is converted and sent as its own shell command
	 * with a 10 second timeout, which is slower but needs no writable file.
	 */
	public void pushScript(String scriptLines, String dir) {
		try {
			String decoded = decodeTouchScript(scriptLines);
			try {
				pushScriptFile(decoded, dir);
			} catch (Throwable e1) {
				println("Failed to send file using fast script will use the slow option");

				String[] lines = scriptLines.split("\n");
				for (String line : lines) {
					String[] splitedLine = line.split("::");
					if (splitedLine.length == 2) {
						this.injector.getAndroidDevice().executeShell(TouchUtils.convertSendEvents(splitedLine[1]), 10000L);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Pushes the script to dir/<temp name>, makes it executable, runs it with sh and deletes it on
	 * the device. The local temp file is removed in finally, even on failure. dir must be writable
	 * on the device.
	 */
	public void pushScriptFile(String decoded, String dir) {
		File file = null;
		try {
			file = TempFileManager.getInstance().createTempFile();
			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			w.write(decoded);
			w.close();
			getAndroidDevice().pushFile(file.getAbsolutePath(), dir + "/" + file.getName());
			this.injector.executeShellCommand("chmod 777 " + dir + "/" + file.getName(), 10000);
			this.injector.executeShellCommand("sh " + dir + "/" + file.getName(), 10000);
			this.injector.executeShellCommand("rm " + dir + "/" + file.getName(), 10000);
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		} finally {
			if (file != null)
				file.delete();
		}
	}

	/**
	 * Stops the video recorder and the injector, forgets the control object and detaches the
	 * screen panel, so the next reboot() has to find the device again. The Offline state is set
	 * only for local devices.
	 */
	@Override
	public void disconnect() {
		VideoRecorder videoRecorder = (VideoRecorder) ComponentRegistry.getInstance()
				.getComponent(this.deviceInfo.getSerialNumber(), ComponentType.VideoCore);
		if (videoRecorder != null) {
			videoRecorder.stop();
		}
		if (this.injector != null) {
			this.injector.close();
		}
		if (!getDeviceInfo().isRemote()) {
			setState(DeviceStatus.Offline);
		}

		setControlObject((Object) null);
		this.injector = null;
		if ((getDeviceState() != null) && (getDeviceState().getScreen() != null)) {
			getDeviceState().getScreen().setInjector(null, null);
		}
		if (this.stepLogger != null)
			this.stepLogger.stop();
		releaseAutomator();
	}

	/**
	 * Sends a real adb reboot and waits for the device to come back. A timeout of 0 means no wait,
	 * and a negative timeout is logged and then counts as elapsed at once. Otherwise it waits 10
	 * s, runs adb wait-for-device for up to 120 s, waits 3 s more, and then waits in 1 s slices
	 * for updateStatus to flag the device ready. Finally a background thread reinitialises the
	 * injector, and this method polls running every 3 s until the time budget ends.
	 */
	@Override
	public boolean waitForBoot(long timeout) {
		try {
			reboot();
		} catch (Exception e) {
			_log.warn("Cannot init android injector before reboot", e);
		}

		boolean ret = false;
		this.deviceReady = false;
		// The old sleep controller belongs to the pre-reboot session and is discarded here;
		// reboot() creates a new one.
		if (this.stepLogger != null) {
			this.stepLogger.stop();
			this.stepLogger = null;
		}

		try {
			_log.info("send reboot");
			executeCommand(new String[]{"reboot"});
		} catch (Exception e1) {
			_log.error("Could not send reboot command to device", e1);
			throw new RuntimeException(e1.getMessage());
		}

		boolean noWait = false;
		if (timeout == 0L) {
			noWait = true;
		}

		if (timeout < 0L) {
			_log.warn("Illegal timeout !");
		}

		long start = System.currentTimeMillis();
		if (!noWait) {
			try {
				Waiter.sleep(10000L);
			} catch (InternalException ignore) {
			}
			long curr = System.currentTimeMillis();

			try {
				_log.info("Waiting for device to be ready.");
				runAdbCommandWithTimeout(120000L, new String[]{"wait-for-device"});
			} catch (Exception e) {
				_log.debug("wait-for-device stopped after: " + (System.currentTimeMillis() - curr), e);
			}

			try {
				Waiter.sleep(3000L);
			} catch (InternalException ignore) {
			}
			_log.info("wait for device to be set");

			while (true) {
				synchronized (this) {
					if ((this.deviceReady) && (getAndroidDevice() != null)) {
						break;
					}
					try {
						this.wait(1000L);
					} catch (Exception e) {
						break;
					}
				}

				if (System.currentTimeMillis() - start > timeout) {
					_log.error("The reboot was timed out, device is " + getAndroidDevice());
					ret = true;
					break;
				}
			}

			// The result is recomputed from elapsed time whatever ended the loop, so a wait
			// interrupted inside the budget counts as on time. With timeout 60000 and readiness at
			// 45000 ms, ret is false.
			ret = System.currentTimeMillis() - start > timeout;
			if (ret)
				_log.error("Reboot Timeout ");
		}

		// With no wait, start is still the time before the reboot, so the polling loop below does
		// not run and the result is just the current running flag.
		new Thread(new InjectorReinitializer(this)).start();

		while (!this.running && (System.currentTimeMillis() - start < timeout)) {
			try {
				Waiter.sleep(3000L);
			} catch (InternalException ignore) {
			}
		}

		return (this.running) && ((!ret) || (noWait));
	}

	/**
	 * Looks the serial up only in the local bridge's device map, so a device missing from that map
	 * yields NOT_FOUND.
	 */
	public String getDeviceStatus() {
		com.torlelin.device.android.AndroidDevice androidDevice = (com.torlelin.device.android.AndroidDevice) AdbBridgeManager
				.getInstance().getLocalDevices().get(deviceInfo.getSerialNumber());
		if (androidDevice == null) {
			return "NOT_FOUND";
		} else if (androidDevice.isOnline()) {
			return "ONLINE";
		} else {
			return "OFFLINE";
		}
	}

	public String getLocationProviders() {
		// Trimmed, comma-separated list of providers allowed by the secure setting, read with a 1
		// second timeout.
		return getInjector().executeShellCommand("settings get secure location_providers_allowed", 1000).trim();
	}

	/**
	 * Before Android 6 the setting takes the whole provider list; from 6 on it accepts +name and
	 * -name toggles. When enabling on an old system, an empty list gets just the requested
	 * provider and otherwise both gps and network are set. When disabling, the other provider is
	 * kept if present. For example, with "gps,network" and NETWORK disabled, the list becomes
	 * "gps"; with nothing left it becomes the NO_LOCATION_SERVICES value.
	 */
	public void setLocationService(LocationProvider locationType, boolean on) {
		String locProviders = getLocationProviders();
		boolean isOn = locProviders.contains(locationType.value());
		if ((on) && (!isOn)) {
			String command;
			if (deviceVersion < 6) {
				if (locProviders.isEmpty()) {
					command = "settings put secure location_providers_allowed " + locationType.value();
					getInjector().executeShellCommand(command, 1000);
				} else {
					command = "settings put secure location_providers_allowed gps,network";
				}
			} else {
				command = "settings put secure location_providers_allowed +" + locationType.value();
			}
			getInjector().executeShellCommand(command, 1000);
		} else if ((!on) && (isOn)) {
			String command;
			if (deviceVersion < 6) {
				LocationProvider opposite;
				if ((locationType.equals(LocationProvider.NETWORK))
						&& (locProviders.contains(LocationProvider.GPS.value()))) {
					opposite = LocationProvider.GPS;
				} else if ((locationType.equals(LocationProvider.GPS))
						&& (locProviders.contains(LocationProvider.NETWORK.value()))) {
					opposite = LocationProvider.NETWORK;
				} else {
					opposite = LocationProvider.NO_LOCATION_SERVICES;
				}
				command = "settings put secure location_providers_allowed " + opposite.value();
			} else {
				command = "settings put secure location_providers_allowed -" + locationType.value();
			}
			getInjector().executeShellCommand(command, 1000);
		} else {
			_log.debug(locationType.value() + " service is already " + (on ? "on" : "off"));
		}
	}

	/**
	 * Refuses emulators with an explanatory dialog unless the enable.emulator setting is "true".
	 * If the reservation service handles the device, it returns at once. Otherwise it opens the
	 * mirror panel, sets the state to Open, and shows the window only when not headless and the
	 * open guard confirms. Errors set the state to Error, but the method still returns true.
	 */
	public boolean isReady() {
		if ((this.getAndroidDevice() != null) && (this.getAndroidDevice().isEmulator())
				&& (!"true".equals(ImageStudioConfiguration.getInstance2().getProperty3("enable.emulator")))) {

			Dialogs.showMessage(
					"<html><body>Open Device feature is not supported for Android Emulators.<br>To capture scene or Object spy feature, please go to the Debug tab.<br> <A href=\""
							+ DeviceSelection.getInstance().getHelpUrl("Connecting An Android Emulator", "SA")
							+ "\">For more information</A></body></html>",
					"Emulator Screen");

			return false;
		}
		if (handleReservation(ReservationService.getInstance().reserve(this))) {
			return true;
		}

		try {
			setState(DeviceStatus.Open);

			getDeviceState().initScreen();
			if (AgentFlags.extendedMode)
				getDeviceState().getScreen().setLocationByPlatform(true);
			else
				getDeviceState().getScreen().setLocationByPlatform(false);
			getDeviceState().getScreen().setClosingListener(this);
			getScreenSettings().setTransposed(false);
			if (!AgentFlags.isHeadless()) {
				if (Boolean.TRUE.equals(OpenDeviceGuard.waitForOpen(this.deviceInfo.getSerialNumber()))) {
					getDeviceState().getScreen().setVisible(true);
				} else {
					_log.info("Opening reflection was interrupted");
				}
			}
		} catch (Exception e) {
			_log.warn("Cannot open android device", e);
			setState(DeviceStatus.Error);
		}

		return true;
	}

	/**
	 * Any push failure is logged and rethrown unchecked, so callers such as simulateCapture see it
	 * as an exception.
	 */
	private void pushFileToDevice(String hostPath, String devicePath, int timeout) {
		try {
			getAndroidDevice().pushFile(hostPath, devicePath);
		} catch (Exception e) {
			_log.error("can not push file to device", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		close(true);
	}

	/**
	 * Always closes the base panel. With the fullClose flag it runs the full teardown but keeps
	 * the panel; otherwise only the injector is closed and cleared, and the automator and forwards
	 * stay up.
	 */
	public void closeDeviceQuietly() {
		super.close();
		if (AgentFlags.fullClose) {
			close(false);
		} else if (this.injector != null) {
			this.injector.close();
			this.injector = null;
		}
	}

	/**
	 * Restores the configured orientation first, while the automator still exists to apply it. It
	 * then stops the sleep controller and recorder, releases the automator, forwarder, injector,
	 * current element, instrumentation, Chrome controller and keyboard client, and removes all adb
	 * forwards. The final resets leave injector null and running false, so the next reboot() does
	 * a full initialisation.
	 */
	public void close(boolean shouldClosePanel) {
		try {
			setAppOrientation(ScreenOrientation.fromString(DeviceSetting.ORIENTATION.readProperty(this.deviceInfo)));
		} catch (Exception e) {
			_log.debug("Failed to unfreeze rotation");
		}
		if (shouldClosePanel) {
			super.close();
		}
		if (this.stepLogger != null) {
			this.stepLogger.stop();
			this.stepLogger = null;
		}
		if (screenRecorder != null) {
			try {
				screenRecorder.clean();
				screenRecorder.close();
			} catch (Exception ignore) {
			}
		}
		releaseAutomator();
		if (this.deviceConnection != null) {
			this.deviceConnection.close();
		}

		if (this.injector != null) {
			this.injector.close();
		}
		this.webElement = null;

		closeInstrumentation();

		if ((shouldClosePanel) && (getDeviceState() != null)) {
			getDeviceState().setScreen(null);
		}

		if (this.chromeClient != null) {
			this.chromeClient.close();
			this.chromeClient = null;
		}

		if (keyboardClient != null) {
			try {
				keyboardClient.close();
			} catch (Exception ignore) {
			}
			keyboardClient = null;
		}

		try {
			executeCommand(new String[]{"forward", "--remove-all"});
		} catch (Exception e) {
			_log.info("unable to execute command", e);
		}

		this.injector = null;
		this.running = false;
		this.nativePort = -1;
		this.nativeAddress = null;
		getScreenSettings().reset();
	}

	/**
	 * Prefers the automator's own orientation call and throws when that call reports failure.
	 * Without an automator it sends the orientation key name through sendText to the
	 * instrumentation. When neither is available, nothing happens.
	 */
	private void setAppOrientation(ScreenOrientation orientation) {
		if ((automator != null) && (automatorEnabled) && (isUiAutomatorSupported())) {
			if (!automator.setAutomatorOrientation(orientation.getKeyName()))
				throw new InternalException(null, "Failed to set orientation to " + orientation,
						InternalException.DEVICE_INTERACTION);
		} else if (hasInstrumentation()) {
			try {
				sendText(orientation.getKeyName(), (Controller) null, (FoundElement) null);
			} catch (Exception e) {
				throw new InternalException(null, "Failed to set orientation to " + orientation,
						InternalException.DEVICE_INTERACTION);
			}
		}
	}

	/**
	 * With UiAutomator and a duration under 300 ms, clicks == 2 sends one automator double click
	 * and advances i twice, so the loop ends after it; any other count sends single DOWN_AND_UP
	 * touches. Durations of 300 ms or more become long clicks. Without UiAutomator, each click is
	 * DOWN, a sleep of duration ms, then UP. For example, clicks=3 with duration 100 gives three
	 * single taps.
	 */
	@Override
	public void clickElement(String s1, int eventType, int x, int y, int clicks, boolean s7, int duration) {
		if (clicks == 0) {
			return;
		}
		reboot();
		ensureConnected();
		int i = 0;
		while (i < clicks) {
			try {
				if (isUiAutomatorSupported()) {
					// initAutomator is a no-op once an automator exists, so calling it on every
					// click costs only a lock.
					initAutomator();
					if (duration < 300) {
						if ((clicks == 2) && (i < clicks - 1)) {
							getAutomator().doubleClick(x, y, this.screenRateMs);
							i++;
						} else {
							this.injector.touch(x, y, com.android.monkeyrunner.a.DOWN_AND_UP);
						}
					} else {
						getAutomator().longClick(x, y, duration);
					}
				} else {
					this.injector.touch(x, y, com.android.monkeyrunner.a.DOWN);

					if (duration > 0) {
						Waiter.sleep(duration);
					}

					this.injector.touch(x, y, com.android.monkeyrunner.a.UP);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			i++;
		}
	}

	@Override
	public void drag(int x1, int y1, int x2, int y2, int interval, long duration) {
		// reboot() and ensureConnected make sure an injector exists and the screen is awake before
		// the drag is delegated.
		reboot();
		ensureConnected();
		this.injector.drag(x1, y1, x2, y2, interval, duration);
	}

	public ArrayList<String> getSensorList() {
		return null;
	}

	public int getSensorCount() {
		return -1;
	}

	public void sendSensorEvent(String sensor, int action) {
	}

	public String runCommand(String name, String params) {
		return runCommand(name, params, true);
	}

	/**
	 * The "adb " prefix is checked on name plus params. When name is "adb", only params are split
	 * with quote awareness and passed to adb directly; for example ("adb", "shell ls") runs adb
	 * shell ls. Any other name runs name params as a device shell command with a 60 second
	 * timeout, for example am start -n ....
	 */
	public String runCommand(String name, String params, boolean print) {
		reboot();
		String loader = name;
		if (params != null) {
			loader = loader + " " + params;
			loader.trim();
		}
		if (print) {
			println("adb run: " + loader);
		}
		String ret;
		if (loader.startsWith("adb ")) {
			try {
				if (false) {
					throw (IOException) null;
				}
				ret = executeCommand(split(params));
			} catch (IOException e) {
				_log.error("Exception caught", e);
				throw new RuntimeException(e);
			}
		} else {
			ret = this.injector.executeShellCommand(loader, 60000);
		}
		if (print) {
			println("adb result: " + ret);
		}
		return ret;
	}

	/**
	 * The device directory for the script comes from the script.dir device property, then the
	 * project's tmp.dir, then /sdcard.
	 */
	private void runScript(String lines) {
		try {
			Project project = DeviceSelection.getInstance().getProject();
			String dir = getDeviceProperty("script.dir");
			if (dir == null) {
				dir = project.getProperty("tmp.dir");
			}
			if (dir == null)
				dir = "/sdcard";
			pushScript(lines, dir);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finds the first trimmed line beginning inputType= in dumpsys input_method. The value 0x0
	 * followed by a space means no text field has focus, and any other value means one does.
	 * "inputType=0x1 imeOptions=..." therefore gives true. Failures and a missing line give false.
	 */
	public boolean isInputFieldFocused() {
		try {
			String s = runShell("shell", "dumpsys", "input_method");
			BufferedReader ins = new BufferedReader(new StringReader(s));
			String line = null;
			while ((line = ins.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("inputType=")) {
					if (line.startsWith("inputType=0x0 ")) {
						return false;
					}
					return true;
				}
			}
		} catch (Exception e) {
			_log.debug("Tried to find out the input type and failed.");
		}
		return false;
	}

	/**
	 * Maps a {button} name to a device action and returns false when none matches, so the caller
	 * goes on to type the key. HOME and BACK also clear the transposed flag. POWER sends keyevent
	 * 26 through adb. The other branches call the automator directly, so with no automator they
	 * fail, and the error comes back wrapped in a RuntimeException.
	 */
	public boolean performHardwareAction(String action) {
		try {
			if (DeviceButton.HOME.matchString(action)) {
				this.automator.sendKeys("{home}", 0, true);
				getScreenSettings().setTransposed(false);
				return true;
			}
			if (DeviceButton.CHANGE_ORIENTATION.matchString(action)) {
				if (getScreenSettings().isTransposed())
					setAppOrientation(ScreenOrientation.PORTRAIT);
				else {
					setAppOrientation(ScreenOrientation.LANDSCAPE);
				}
				return true;
			}

			if (DeviceButton.LANDSCAPE.matchString(action)) {
				setAppOrientation(ScreenOrientation.LANDSCAPE);
				return true;
			}

			if (DeviceButton.PORTRAIT.matchString(action)) {
				setAppOrientation(ScreenOrientation.PORTRAIT);
				return true;
			}

			if (DeviceButton.RECENT_APPS.matchString(action)) {
				pressRecentApps();
				return true;
			}
			if (DeviceButton.UNLOCK.matchString(action)) {
				unlockDevice();
				return true;
			}
			if (DeviceButton.BACK.matchString(action)) {
				this.automator.sendKeys("{esc}", 0, true);
				getScreenSettings().setTransposed(false);
				return true;
			}
			if (DeviceButton.WAKE.matchString(action)) {
				this.automator.sendKeys("{wake}", 0, true);
				return true;
			}
			if (DeviceButton.MENU.matchString(action)) {
				this.automator.sendKeys("{menu}", 0, true);
				return true;
			}
			if (DeviceButton.PASTE.matchString(action)) {
				this.automator.sendKeys("{paste}", 0, true);
				return true;
			}
			if (DeviceButton.VOLUME_UP.matchString(action)) {
				this.automator.sendKeys("{volume_up}", 0, true);
				return true;
			}
			if (DeviceButton.VOLUME_DOWN.matchString(action)) {
				this.automator.sendKeys("{volume_down}", 0, true);
				return true;
			}
			if (DeviceButton.POWER.matchString(action)) {
				executeCommand("shell", "input", "keyevent", "26");
				return true;
			}

		} catch (Exception e) {
			_log.error("Failed to perform " + action, e);
			throw new RuntimeException(e);
		}
		return false;
	}

	/**
	 * Synchronised with the other input methods; a failed injection is logged and not reported to
	 * the caller.
	 */
	public synchronized void injectText(String text) {
		try {
			this.automator.injectText(text);
		} catch (Exception e) {
			_log.error("Failed to inject text " + text + " to device");
		}
	}

	/**
	 * Dispatches a key string. {event:name} runs the project's events/name.event touch script; for
	 * "{event:login}", substring(7, length-1) is "login". Other braced keys first try
	 * performHardwareAction. Orientation transforms, closing the keyboard, keyboard text and web
	 * back are handled next, and anything else is typed by the injector.
	 */
	public synchronized void flickElement(String key, String down, int count, boolean x, int clicks, int duration) {
		reboot();
		ensureConnected();
		if (key.toLowerCase().startsWith("{event:")) {
			String fileName = key.substring(7, key.length() - 1);
			File parent = new File(DeviceSelection.getInstance().getProject().getDirectory(), "events");
			File file = new File(parent, fileName + ".event");
			if (!file.exists())
				throw new RuntimeException("File: " + file.getAbsolutePath() + " is not found");
			String str;
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				str = FileUtils.read(in);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					_log.error("Exception caught", e);
				}
			}
			runScript(str);
		} else {
			final boolean isHardwareKey = key.startsWith("{") && performHardwareAction(key);
			if (isHardwareKey)
				return;
			if ((key.toLowerCase().startsWith("{portrait_")) || (key.toLowerCase().startsWith("{landscape_"))) {
				if (key.toLowerCase().startsWith("{portrait_")) {
					// For "{landscape_90}", the text between the braces is "landscape_90", and the
					// part after the underscore, "90", is parsed as the rotation.
					String orientation = key.substring(1, key.lastIndexOf("}")).split("_")[1].trim();
					Rotation resolution = OrientationManager.parseRotation(orientation);
					getInjector().setLandscape(false);
					getScreenSettings().setPortraitTransform(resolution,
							((ScreenInjector) getInjector()).getScreenMode());
				} else if (key.toLowerCase().startsWith("{landscape_")) {
					String orientation = key.substring(1, key.lastIndexOf("}")).split("_")[1].trim();
					Rotation resolution = OrientationManager.parseRotation(orientation);
					getInjector().setLandscape(true);
					getScreenSettings().setLandscapeTransform(resolution,
							((ScreenInjector) getInjector()).getScreenMode());
				}
			} else if (key.toLowerCase().startsWith("{closekeyboard}")) {
				closeKeyboard();
			} else if (key.toLowerCase().startsWith("{keyboard:")) {
				// For "{keyboard:abc}", substring(10, length-1) yields "abc". The keyboard must
				// then show within five one-second checks.
				String content = key.substring(10, key.length() - 1);
				boolean isOpen = false;
				for (int j = 0; j < 5; j++) {
					if (isKeyboardOpen()) {
						isOpen = true;
						break;
					}
					Waiter.sleep(1000L);
				}

				if (!isOpen) {
					throw new InternalException(null, "Wait for keyboard open timeout",
							InternalException.OPERATION_FAILURE);
				}

				if (keyboardClient == null) {
					try {
						// The keyboard client is created lazily over a forward to device port 7365
						// and then reused across calls.
						InetSocketAddress address = this.deviceConnection.openForward(-1, 7365, "keyboard");
						keyboardClient = new KeyboardSocketClient(address, getSocketFactory());
					} catch (Exception e) {
						throw new InternalException(e, "Unable to forward to keyboard",
								InternalException.INTERNAL_ERROR);
					}
				}

				try {
					keyboardClient.sendText(content);
				} catch (InternalException e) {
					// After a send failure the client is closed and dropped, so the next call
					// opens a new forward.
					keyboardClient.close();
					keyboardClient = null;
					throw e;
				}

			} else if (key.toLowerCase().startsWith(SpecialKey.WEB_BACK.keyText.toLowerCase())) {
				// Web back runs history.back() in the current web view with a 30 second timeout
				// and treats a missing or failed JS result as an error.
				String result = getElementText("", 0, "window.history.back();", 30000L);
				JSResult jsResult = JSResult.createJSResult(result);
				if ((jsResult == null) || (!jsResult.isSucceed())) {
					throw new InternalException(null, "Unable to navigate back",
							InternalException.OPERATION_FAILURE);
				}
			} else {
				// count == -2 is the only value that turns off the injector's last flag.
				this.injector.onType(key, clicks, duration, count != -2);
			}
		}
	}

	public boolean writeWith(DeviceKey key) {
		this.flickElement(key.getAutomatorValue(), null, -1, false, 0, 0);
		return true;
	}

	public boolean appendWith(DeviceKey key) {
		// Passes the key code twice to one input keyevent call, so the key is sent twice. The
		// command prints nothing on success, so any output is treated as the error text.
		String result = this.runShell("shell", "input", "keyevent", key.getDefaultValue(), key.getDefaultValue());
		if (!result.isEmpty()) {
			throw new InternalException(null, result, InternalException.OPERATION_FAILURE);
		}
		return true;
	}

	public boolean replaceWith(DeviceKey key) {
		// Sends one long press of the key; as with appendWith, any output from the command is
		// reported as a failure.
		String result = this.runShell("shell", "input", "keyevent", "--longpress", key.getDefaultValue());
		if (!result.isEmpty()) {
			throw new InternalException(null, result, InternalException.OPERATION_FAILURE);
		}
		return true;
	}

	@Override
	public boolean sendKey(KeyEvent keyEvent) {
		try {
			// The injector translates the AWT event into key text; null means the key has no
			// mapping and false is returned. Other failures are logged and also give false.
			String s = this.injector.keyEventText(keyEvent);
			if (s == null)
				return false;
			this.flickElement(s, null, -1, false, 0, 0);
			return true;
		} catch (Exception e) {
			_log.error("Failed to send KeyType event: ", e);
			return false;
		}
	}

	public void sendSensorValue(String sensor, int value, int x, int y, int duration) {
	}

	/**
	 * Returns a rectangle covering the whole device screen, taken from the injector's preferred
	 * size. If the size is not yet known, one screen is captured to learn it. With no injector, or
	 * a size still unknown, the rectangle is empty.
	 */
	public Rectangle waitForZone(String crop, int rotation) {
		reboot();

		if (this.injector == null)
			return new Rectangle();

		if (this.injector.getPreferredSize() == null) {
			try {
				this.injector.getCurrentScreen(true);
			} catch (Exception e) {
				ErrorReporter.getInstance().report(e);
			}
			if (this.injector.getPreferredSize() == null) {
				return new Rectangle();
			}
		}
		return new Rectangle(0, 0, this.injector.getPreferredSize().width, this.injector.getPreferredSize().height);
	}

	/**
	 * With no injector, the disconnected image is drawn over the cached last screenshot, which
	 * changes that image, and returned; with no cache it is returned on its own. Otherwise a new
	 * screen is taken from the injector and its image is cached for the disconnected case.
	 */
	public DeviceScreen takeScreenshot(boolean async) {
		try {
			reboot();
			if (this.injector == null) {
				if (this.lastScreenshot != null) {
					Graphics g = this.lastScreenshot.getGraphics();
					g.drawImage(getDeviceState().getScreen().getPanel().getDisconnectedImage(), 0, 0, null);
					g.dispose();
					return new DeviceScreen(this.lastScreenshot, -1, this);
				}
				return new DeviceScreen(getDeviceState().getScreen().getPanel().getDisconnectedImage(), -1, this);
			}

			DeviceScreen screen = new DeviceScreen(this.injector, async, -1);
			this.lastScreenshot = screen.getImage();
			return screen;
		} catch (Exception e) {
			_log.error("failed to get screen", e);
			throw new InternalException(e, "Failed to get screen", InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Synchronised initialiser, despite the name; it does not restart the device. Phase one
	 * attaches a control object when neither an injector nor a device is present, from the local
	 * bridge and, for remote devices, from the agent's bridge. Phase two re-reads the coordinate
	 * multipliers on every call. Phase three builds the automator or monkey injector, initialises
	 * it and marks the device running. When an injector already exists, or no device was found, it
	 * only wakes the screen.
	 */
	public synchronized void reboot() {
		if ((this.injector == null) && (getAndroidDevice() == null)) {
			if (!AdbBridgeManager.getInstance().isLocalBridgeDisabled()) {
				try {
					this.getConnectionState().startStep(" 3.1 Local Device");
					// If the serial is not in the local bridge, this leaves the control object
					// null. The injector phase below is then skipped, and the call ends in
					// ensureConnected.
					this.controlObject = AdbBridgeManager.getInstance().getLocalDevices().get(this.deviceInfo.getSerialNumber());
					this.getConnectionState().endStep(" 3.1 Local Device", "Success");
				} catch (Exception e1) {
					_log.error("Cannot update available devices", e1);
					this.getConnectionState().failStep(" 3.1 Local Device", "Failure", e1);
					throw e1;
				}
			}

			if (this.getDeviceInfo().isRemote()) {
				String agentHost = this.getDeviceInfo().getAgentAddress();
				try {
					this.getConnectionState().startStep(" 3.2 Add Remote Agent");
					RemoteAgentManager.getInstance().addAgent(agentHost, this.getDeviceInfo().getAgentToken());
					this.getConnectionState().endStep(" 3.2 Add Remote Agent", "Success");
				} catch (Exception e) {
					this.getConnectionState().failStep(" 3.2 Add Remote Agent", "Failure", e);
					_log.error("Cannot add remote agent", e);
					throw new RuntimeException("Cannot add remote device host machine: " + agentHost, e);
				}
				try {
					this.getConnectionState().startStep(" 3.3 Find Bridge");
					// The agent bridge is scanned by serial; if several devices match, the last
					// one wins.
					for (com.torlelin.device.android.AndroidDevice device : Arrays
							.asList(AdbBridgeManager.getInstance().getBridge(agentHost).getDevices())) {
						if (device.getDeviceSerialNumber().equals(this.getDeviceInfo().getSerialNumber())) {
							this.controlObject = device;
						}
					}
					this.getConnectionState().endStep(" 3.3 Find Bridge", "Success");
					this.getConnectionState().endStep("Device Host Machine Connectivity", "Success");
				} catch (Exception e) {
					this.getConnectionState().failStep(" 3.3 Find Bridge", "Failure", e);
					if (e.getMessage() != null
							&& e.getMessage().contains("Failed to initiate the connection to cloud server")) {
						this.getConnectionState().failStep("Device Host Machine Connectivity", "Failure", e);
					}
					throw e;
				}
			}
		}

		try {
			this.getConnectionState().startStep("\t 3.4 Init Multiplier");
			initMultiplier();
			this.getConnectionState().endStep("\t 3.4 Init Multiplier", "Success");
		} catch (Exception e) {
			_log.error("Cannot init android multiplier", e);
			this.getConnectionState().failStep("\t 3.4 Init Multiplier", "Failure", e);
			throw e;
		}

		if ((this.injector == null) && (getAndroidDevice() != null)) {
			try {
				boolean doSwapRb;
				String screenBufferVal;
				this.deviceVersion = readDeviceVersion();
				println("Device version: " + this.deviceVersion);
				this.redToBlue = "true".equalsIgnoreCase(getDeviceProperty("redtoblue"));
				doSwapRb = (this.redToBlue);
				screenBufferVal = getDeviceProperty("screen.buffer");
				boolean useFastScreen = "true".equalsIgnoreCase(getDeviceProperty("fast.screen"));
				// isPngCompressed is true only when the png property is "false", and initialize
				// receives its negation. Screenshots are therefore requested as PNG unless
				// png=false is set.
				boolean isPngCompressed = "false".equalsIgnoreCase(getDeviceProperty("png"));
				if (isUiAutomatorSupported())
					try {
						if (this.injector == null) {
							this.getConnectionState().startStep("\t 3.5 UI Automator Initialization");
							initAutomator();
							this.injector = new UiAutomatorScreenInjector(this, getAndroidDevice(), getDeviceConnection(),
									getAutomator());
							applyScreenSettings();
							this.getConnectionState().endStep("\t 3.5 UI Automator Initialization", "Success");
						}
					} catch (Exception e) {
						_log.error("Failed to init automator", e);
						releaseAutomator();
						this.getConnectionState().failStep("\t 3.5 UI Automator Initialization", "Failure", e);
						throw new RuntimeException(e);
					}
				else {
					// Used only when fast.screen is unset and the version is at least 3. Up to
					// three attempts push a temp file to /sdcard and delete it, with 2 seconds
					// between failures. Any success enables fast screen; three failures disable
					// it.
					if ((this.deviceVersion >= 3.0D) && (getDeviceProperty("fast.screen") == null)) {
						println("Version is >= 3 check sdcard access");
						for (int i = 0; i < 3; i++) {
							File f = TempFileManager.getInstance().getOrCreateTempFile("tmp", ".tmp", null, true);
							useFastScreen = true;
							boolean wasgetException = false;
							try {
								this.getConnectionState().startStep("\t 3.6 Write File to SD Card");
								com.torlelin.device.android.AndroidDevice device = getAndroidDevice();
								device.pushFile(f.getAbsolutePath(), "/sdcard/" + f.getName());
								try {
									device.executeShell("rm /sdcard/" + f.getName(), 10000L);
								} catch (Exception ignore) {
								}
								println("Will use fast screen");
								this.getConnectionState().endStep("\t 3.6 Write File to SD Card", "Success");
							} catch (Exception e) {
								this.getConnectionState().failStep("\t 3.6 Write File to SD Card", "Failure", e);
								println("Failed to to write the file into the sdcard");
								useFastScreen = false;
								_log.error("Exception caught", e);
								wasgetException = true;
								Waiter.sleep(2000L);
							} finally {
								f.delete();
							}
							if (!wasgetException) {
								break;
							}
						}
					}
					try {
						this.getConnectionState().startStep("\t 3.7 Create New Injector");
						this.injector = new MonkeyInjector(this, getAndroidDevice(), getDeviceConnection());
						this.getConnectionState().endStep("\t 3.7 Create New Injector", "Success");
					} catch (Exception e) {
						this.getConnectionState().failStep("\t 3.7 Create New Injector", "Failure", e);
						throw e;
					}
				}
				try {
					if (!AgentFlags.isHeadless())
						this.stepLogger = new ScreenSleepController(getAutomator(), this.deviceInfo).startMonitor();
					this.injector.initialize(getAutomator(), !isPngCompressed, doSwapRb, screenBufferVal,
							this.deviceVersion, useFastScreen, getScreenSettings().getImageScale(),
							getScreenSettings().getImageAngle());
					// The properties read from the device replace the cached map that getProperty
					// consults before the base class.
					this.deviceProperties = this.injector.getAndroidDevice().getProperties();
					println(String.valueOf(this.deviceProperties));
					String clickProp = getDeviceProperty("native.click");
					if (clickProp != null) {
						this.nativeClickEnabled = "true".equalsIgnoreCase(clickProp);
					}
					// Instrumentation connects on its own thread, so reboot() does not wait for
					// the app side to be reachable.
					new InstrumentationConnectThread(this).start();
				} catch (Exception e) {
					this.getConnectionState().failStep(" 3.8 Instrumentation connection", "Failure", e);
					throw e;
				}

			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			try {
				this.getConnectionState().startStep("\t 3.9 Run Injector");
				if ((getDeviceState() != null) && (getDeviceState().getScreen() != null)) {
					getDeviceState().getScreen().setInjector(this.injector, null);
				}
				// A device whose panel is shown becomes Open, otherwise Ready; running is set
				// before the monitor starts.
				if (isShownOnScreen()) {
					setState(DeviceStatus.Open);
				} else {
					setState(DeviceStatus.Ready);
				}
				this.running = true;
				startDeviceMonitor();
				this.getConnectionState().endStep("\t 3.9 Run Injector", "Success");
			} catch (Exception e) {
				this.getConnectionState().failStep("\t 3.9 Run Injector", "Failure", e);
				throw new RuntimeException(e);
			}
		} else {
			try {
				this.getConnectionState().startStep("\t3.10 Wake Screen");
				this.ensureConnected();
				this.getConnectionState().endStep("\t3.10 Wake Screen", "Success");
			} catch (Exception e) {
				this.getConnectionState().failStep("\t3.10 Wake Screen", "Failure", e);
				throw e;
			}
		}
	}

	public boolean isUiAutomatorSupported() {
		// Requires Android 4.1 or later, an automator.enable property that is not "false", and
		// UiAutomator not disabled. Because deviceVersion is 0 until reboot() reads it, this
		// returns false before initialisation.
		return ((this.deviceVersion >= 4.1D)) && (!("false".equalsIgnoreCase(getDeviceProperty("automator.enable"))))
				&& (!isUiAutomatorDisabled());
	}

	/**
	 * Waits up to 3 × 500 ms for ro.build.version.release and assumes 4.2 if it never appears.
	 * "7.1.2" becomes 7.1, and W letters are removed from the minor part, so "4.4W.2" becomes 4.4.
	 * Bare codenames map to fixed values: L→4.5, M→5.5, N→6.5, NMR1→7.05, O→7.5. Any other single
	 * token is parsed as a number, for example "8" → 8.0, with 4.4 as the fallback. Reading the
	 * version also marks the device running and starts its monitor.
	 */
	public double readDeviceVersion() {
		double version = 0.0D;
		try {
			for (int i = 0; (i < 3) && ((getAndroidDevice() == null)
					|| (getAndroidDevice().getProperty("ro.build.version.release") == null)); i++) {
				Waiter.sleep(500L);
			}
			if ((getAndroidDevice() == null) || (getAndroidDevice().getProperty("ro.build.version.release") == null)) {
				_log.error("Could not identify device version will assume 4.2");
				version = 4.2D;
			} else {
				String[] versions = getAndroidDevice().getProperty("ro.build.version.release").split("\\.");
				if (versions.length > 1) {
					try {
						if (versions[1].toLowerCase().contains("w")) {
							versions[1] = versions[1].replaceAll("[Ww]", "");
						}
						version = Double.valueOf(versions[0] + "." + versions[1]);
					} catch (NumberFormatException ex) {
						version = parseVersion(version, versions);
					}
				} else if (versions[0].equals("L")) {
					version = 4.5D;
				} else if (versions[0].equals("M")) {
					version = 5.5D;
				} else if (versions[0].equals("N")) {
					version = 6.5;
				} else if (versions[0].equals("NMR1")) {
					version = 7.05;
				} else if (versions[0].equals("O")) {
					version = 7.5;
				} else {
					version = parseVersion(version, versions);
				}
			}

			this.running = true;
			startDeviceMonitor();
			return version;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The incoming version value is only used in the warning text; the result is the first part
	 * parsed as a number, or 4.4 when parsing fails.
	 */
	private double parseVersion(double version, String[] versions) {
		try {
			version = Double.valueOf(versions[0]);
		} catch (Exception e) {
			_log.warn("Failed to get version " + version, e);
			_log.warn("Will assume device version 4.4");
			version = 4.4D;
		}
		return version;
	}

	@Override
	public void setScreenRunMode(ScreenRunMode rate) {
		if (getAutomator() != null) {
			try {
				if (false) {
					throw (IOException) null;
				}
				// On emulators the continuous and faster refresh modes are replaced by PAUSE;
				// other modes and real devices pass through unchanged.
				if ((this.isEmulator())
						&& ((rate == ScreenRunMode.RUN) || (rate == ScreenRunMode.RATE_3000) || (rate == ScreenRunMode.RATE_500))) {
					getAutomator().setScreenRate(ScreenRunMode.PAUSE);
				} else
					getAutomator().setScreenRate(rate);
			} catch (IOException e) {
				_log.warn("Failed to set run mode", e);
			}
		}
	}

	/**
	 * Casts the stored control object; it is null before a device is attached and after
	 * disconnect.
	 */
	public com.torlelin.device.android.AndroidDevice getAndroidDevice() {
		return (com.torlelin.device.android.AndroidDevice) this.controlObject;
	}

	@Override
	public void setControlObject(Object device) {
		this.controlObject = device;
	}

	public String execShell(String command, int timeout) {
		// Builds the injector on demand before running the shell command.
		if (getInjector() == null)
			reboot();
		return this.injector.executeShellCommand(command, timeout);
	}

	public String getFocusedActivityName() {
		String dumpsys = execShell("dumpsys activity activities", 20000);

		// Returns the text after the first realActivity= that contains a slash, up to the end of
		// its line. For example realActivity=com.a/.Main yields "com.a/.Main"; with no match it
		// returns null.
		Pattern pattern = Pattern.compile("(?m)realActivity=(.*\\/.*)$");
		int fromIndex = 0;
		Matcher matcher = pattern.matcher(dumpsys);
		if (matcher.find(fromIndex)) {
			return matcher.group(1);
		}
		return null;
	}

	public Dimension getScreenSize() {
		if (this.injector != null) {
			return this.injector.getPreferredSize();
		}
		return null;
	}

	public Platform getPlatform() {
		return Platform.ANDROID;
	}

	@Override
	public void sendTouchDown(int x, int y) {
		// The point is recorded before sending, so touchUp and sendTouchMove can check that a
		// touch is down. The automator handles the touch when present; otherwise the injector
		// sends a DOWN event.
		setTouchPoint(new Point(x, y));
		if (getAutomator() != null) {
			getAutomator().touchDown(x, y);
			return;
		}
		reboot();
		this.injector.touch(x, y, com.android.monkeyrunner.a.DOWN);
	}

	public void touchUp(int x, int y) {
		// Ignored unless a touch is down. This overload does not clear the stored point; the
		// no-argument touchUp does.
		if (!isTouchDown()) {
			_log.warn("TouchDown should be performed before touchUp");
			return;
		}

		if (getAutomator() != null) {
			getAutomator().touchUp(x, y);
			return;
		}
		reboot();
		this.injector.touch(x, y, com.android.monkeyrunner.a.UP);
	}

	@Override
	public void touchUp() {
		if (!isTouchDown()) {
			_log.warn("TouchDown should be performed before touchUp");
			return;
		}
		Point point = getTouchPoint();
		touchUp((int) point.getX(), (int) point.getY());
		setTouchPoint(null);
	}

	@Override
	public void sendTouchMove(int x, int y) {
		// Moves are sent only through the automator, and only that path updates the stored point;
		// without an automator the move is dropped.
		if (!isTouchDown()) {
			_log.warn("TouchDown should be performed before touchUp");
			return;
		}
		if (getAutomator() != null) {
			getAutomator().touchMove(x, y);
			setTouchPoint(new Point(x, y));
		}
	}

	public boolean isPackageInstalled(String pkg, boolean withInstrumentation) {
		// The grep output is normalised to \n, and a match requires the package name to be
		// followed by a line break. As a result "com.a" does not match a line for "com.ab". With
		// withInstrumentation, the test package for the app must also be listed.
		String output = execShell("pm list packages | grep " + shellQuote(pkg), 10000);
		if (output != null) {
			output = output.replace(LINE_SEPARATOR, NEW_LINE);
			if (!output.contains(pkg + NEW_LINE))
				return false;
			if (withInstrumentation) {
				return output.contains(InstrumentationUtils.getTestPackageName(pkg) + NEW_LINE);
			}
			return true;
		}
		return false;
	}

	public AppInfo installApplication(String path, boolean reinstall, long timeout) {
		// Installing requires the Open or Ready state; the four-argument abstract overload
		// supplied by the subclass does the work, with both extra flags false.
		if (isDeviceUnavailable()) {
			throw new RuntimeException("Device is not ready");
		}
		return installApplication(path, reinstall, false, false, timeout);
	}

	private boolean isDeviceUnavailable() {
		return (getState() != DeviceStatus.Open) && (getState() != DeviceStatus.Ready);
	}

	public AppInfo installApplication(String path, boolean reinstall) {
		return installApplication(path, reinstall, -1L);
	}

	protected AppInfo createLaunchInfo(String packageName, String launchPackageName) {
		// Loads the app repository once if it is empty. The returned package field is
		// "<packageName>/<current activityName field>", and the version field carries the launch
		// package, taken from the repository when none is given.
		if (AppRepository.getInstance().size() == 0)
			AppRepository.getInstance().load();
		AppData appdata = AppRepository.getInstance().getApp(packageName);
		if ((launchPackageName == null) && (appdata != null)) {
			launchPackageName = appdata.getLaunchPackage();
		}
		AppInfo result = new AppInfo();
		result.setPackageName(packageName + "/" + this.activityName);
		result.setVersion(launchPackageName);
		return result;
	}

	/**
	 * Installs the instrumentation apk first, when given, and then the app. Any non-null error
	 * string from installApp becomes an InternalException. lastInstallTime is recorded only after
	 * both installs succeed.
	 */
	protected void installWithInstrumentation(boolean reinstall, String appPath, String instrumentationPath) {
		if (instrumentationPath != null) {
			_log.info("Installing instrumentation: " + instrumentationPath);
			String error = installApp(instrumentationPath, reinstall);
			if (error != null) {
				throw new InternalException(new Throwable(error),
						"Failed to install the instrumented application ", InternalException.OPERATION_FAILURE);
			}
		}

		String error = installApp(appPath, reinstall);
		if (error != null) {
			throw new InternalException(new Throwable(error), "Failed to install application",
					InternalException.OPERATION_FAILURE);
		}
		this.lastInstallTime = System.currentTimeMillis();
	}

	/**
	 * For a remote device, the apk is uploaded to the agent host (the address part before the
	 * colon) with a 10-minute limit, and the returned path on the agent is used for the install;
	 * local paths pass through unchanged.
	 */
	private String uploadIfRemote(String packagePath) {
		if (!this.deviceInfo.isRemote()) {
			return packagePath;
		}
		File f = new File(packagePath);
		CloudAgentClient agentInfo = RemoteAgentManager.getInstance().getAgent(this.deviceInfo.getAgentAddress());
		UploadFileLogic uf = new UploadFileLogic(f, this.deviceInfo.getAgentAddress().split(":")[0],
				agentInfo.getRemotePort(), 600000L, this.deviceInfo.getAgentToken());
		try {
			return uf.upload();
		} catch (IOException e) {
			_log.error("Failed to upload file to agent", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns what AndroidDeviceUtils.install reports. Any exception becomes its toString, so
	 * installWithInstrumentation sees a failure as a non-null string.
	 */
	protected String installApp(String path, boolean reinstall) {
		try {
			String fileToInstall = uploadIfRemote(path);
			long installTimeoutMS = getIntProperty(ProjectProperty.APP_INSTALL_TIMEOUT_MS);
			return AndroidDeviceUtils.install(getAdbClient(), fileToInstall, reinstall,
					Long.valueOf(installTimeoutMS));
		} catch (Exception e) {
			_log.error("Exception caught when trying to install apk", e);
			return e.toString();
		}
	}

	protected void println(String msg) {
		_log.info(this.deviceInfo.toString() + ": " + msg);
	}

	/**
	 * status and orientation are computed live, device.* names go to the base class, and
	 * app.version asks the foreground app. Any other name is looked up in the properties read
	 * during reboot() and falls back to the base class.
	 */
	@Override
	public String getProperty(String name) {
		if ("status".equals(name)) {
			return getDeviceStatus();
		}
		if ("orientation".equalsIgnoreCase(name)) {
			String orientationStr = null;
			try {
				if (false) {
					throw (IOException) null;
				}
				orientationStr = this.executeCommand(new String[]{"shell", "dumpsys", "SurfaceFlinger"});
			} catch (IOException ignore) {
			}
			if (isLandscape(orientationStr))
				return "Landscape";
			return "Portrait";
		}

		if (name.toLowerCase().startsWith("device.")) {
			return super.getProperty(name);
		}
		if (name.toLowerCase().startsWith("app.version")) {
			return getAppVersionFromDevice();
		}

		String value = this.deviceProperties.get(name);
		_log.debug("Device: " + this.deviceInfo.getSerialNumber() + ": " + name + "=" + value);
		if (value == null) {
			value = super.getProperty(name);
		}
		return value;
	}

	/**
	 * From version 4.2 on, the transposed flag decides. Before that, the character right after
	 * "orientation" plus one separator is read, so "orientation=1" yields '1'. When the reported
	 * width exceeds the height, anything other than 0 or 2 counts as landscape; otherwise 1 and 3
	 * do.
	 */
	private boolean isLandscape(String orientationStr) {
		if (getVersion() >= 4.2) {
			return getScreenSettings().isTransposed();
		}
		char c = ' ';
		if (orientationStr.length() > "orientation".length() + 2)
			c = orientationStr.charAt(orientationStr.indexOf("orientation") + "orientation".length() + 1);
		if (getScreenSettings().getWidth() > getScreenSettings().getHeight())
			return (c != '0') && (c != '2');
		return (c == '1') || (c == '3');
	}

	/**
	 * Polls the SMS helper every 100 ms for the latest message until timeout and returns null if
	 * none arrives. The body is re-encoded from the JVM default charset bytes to UTF-8, and the
	 * result is "From:<address>\n<body>".
	 */
	public String getDeviceLog(long timeout) {
		ensureSmsClient();
		long startedAt = System.currentTimeMillis();
		SmsMessage msg = null;
		while ((msg == null) && (System.currentTimeMillis() - startedAt < timeout)) {
			msg = getLastSmsMessage();
			if (msg == null)
				Waiter.sleep(100L);
		}
		if (msg == null)
			return null;
		try {
			byte[] bytes = msg.getBody().getBytes(System.getProperty("file.encoding"));
			msg.setBody(new String(bytes, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "From:" + msg.getAddress() + "\n" + msg.getBody();
	}

	@Override
	public void clearAllSms() {
		ensureSmsClient();
		this.smsClient.clearMessages("0");
	}

	private SmsMessage getLastSmsMessage() {
		return this.smsClient.getLastSms();
	}

	/**
	 * The first fetch happens right away; the loop only retries while responses are null, sleeping
	 * 100 ms between tries. With no response, or no conversations, an empty array is returned.
	 */
	public String[] getDeviceLogLines(long timeout) {
		ensureSmsClient();
		long startedAt = System.currentTimeMillis();
		GetAllMessagesResponse messagesResponse = this.smsClient.getAllMessages();
		while ((messagesResponse == null) && (System.currentTimeMillis() - startedAt < timeout)) {
			messagesResponse = this.smsClient.getAllMessages();
			if (messagesResponse == null) {
				Waiter.sleep(100L);
			}
		}
		if (messagesResponse == null) {
			return new String[0];
		}
		String[] messages = formatConversations(messagesResponse.getConversations());
		if (messages == null)
			return new String[0];
		return messages;
	}

	/**
	 * Flattens every conversation into one list in order. Type 1 messages are labelled From: and
	 * all others To:, each as label, address, tab, body, for example "From:123\thello".
	 */
	private String[] formatConversations(List<Conversation> conversations) {
		if (conversations == null) {
			return null;
		}
		List<SmsMessage> messages = new ArrayList<>();
		for (Conversation currConversion : conversations) {
			for (SmsMessage msg : (List<SmsMessage>) (List) currConversion.getMessages()) {
				messages.add(msg);
			}
		}
		String[] ret = new String[messages.size()];
		int count = 0;
		for (SmsMessage msg : messages) {
			if (msg.getType() == 1) {
				ret[count] = ("From:" + msg.getAddress() + "\t" + msg.getBody());
			} else {
				ret[count] = ("To:" + msg.getAddress() + "\t" + msg.getBody());
			}
			count++;
		}
		return ret;
	}

	/**
	 * Reuses the client while it answers ping. Otherwise it sets up the SMS app and forwards
	 * device port 54546 to a local port. For agents reporting version above 7.9 the socket goes
	 * through the agent; in all other cases a default socket is used. The client then talks HTTP
	 * to the forwarded host and port.
	 */
	private void ensureSmsClient() {
		reboot();
		if ((this.smsClient != null) && (this.smsClient.ping())) {
			return;
		}
		setupSmsApp();
		InetSocketAddress clientAddress;
		try {
			clientAddress = getDeviceConnection().openForward(-1, 54546, "sms");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		println("SMS server is forwarded to " + String.valueOf(clientAddress));

		CloudAgentClient agentInfo = RemoteAgentManager.getInstance().getAgent(this.deviceInfo.getAgentAddress());
		SocketFactory socketFactory;
		if ((agentInfo != null) && (agentInfo.isVersionAbove7_9()))
			socketFactory = new AgentTargetedSocketFactory(clientAddress.getHostName(), agentInfo.getRemotePort(),
					this.deviceInfo.getAgentToken());
		else {
			socketFactory = SocketFactory.getDefault();
		}
		this.smsClient = new AdbSms("http://" + clientAddress.getHostName() + ":" + clientAddress.getPort(),
				socketFactory);
	}

	/**
	 * Only remote devices whose agent reports a version above 7.9 get a socket factory aimed at
	 * the agent host, the address part before the colon. Everything else uses the JVM default
	 * factory.
	 */
	protected SocketFactory getSocketFactory() {
		if (this.deviceInfo.isRemote()) {
			CloudAgentClient agent = RemoteAgentManager.getInstance().getAgent(this.deviceInfo.getAgentAddress());
			if (agent.isVersionAbove7_9()) {
				return new AgentTargetedSocketFactory(this.deviceInfo.getAgentAddress().split(":")[0],
						agent.getRemotePort(), this.deviceInfo.getAgentToken());
			}
		}
		return SocketFactory.getDefault();
	}

	/**
	 * Same choice as getSocketFactory, for the channel factory used by the Chrome controllers.
	 */
	private SocketChannelFactory createSocketChannelFactory() {
		if (this.deviceInfo.isRemote()) {
			CloudAgentClient agent = RemoteAgentManager.getInstance().getAgent(this.deviceInfo.getAgentAddress());
			if (agent.isVersionAbove7_9()) {
				return new ForwarderSocketChannelFactory(this.deviceInfo.getAgentAddress().split(":")[0],
						agent.getRemotePort());
			}
		}
		return new SocketChannelFactoryImpl();
	}

	/**
	 * The bundled apk must exist under bin/adb. If the package is already listed, it is only
	 * force-stopped. Otherwise installPackage and then installApplication run, and the method
	 * returns true. In both cases the app's main activity is started; a start failure is logged
	 * and followed by a 4 second wait.
	 */
	private boolean setupSmsApp() {
		boolean installed = false;
		File smsActivityFile = new File(
				new File(new File(ImageStudioConfiguration.getWorkingDirectory().getAbsolutePath(), "bin"), "adb"),
				SMS_APK_NAME);
		if (!smsActivityFile.exists()) {
			throw new RuntimeException("File not found: " + smsActivityFile.getAbsolutePath());
		}
		String packages = execShell("pm list packages", 10000);
		if ((packages != null) && (packages.contains(SMS_PACKAGE))) {
			uninstallSmsApp();
		} else {
			installed = true;
			installPackage(SMS_PACKAGE, false);
			installApplication(smsActivityFile.getAbsolutePath(), false);
		}
		try {
			runCommand("am", "start -a android.intent.action.MAIN -n " + SMS_ACTIVITY);
		} catch (Exception e) {
			println("Can't run sms activity");
			_log.error("Exception caught", e);
			Waiter.sleep(4000L);
		}
		return installed;
	}

	private void uninstallSmsApp() {
		try {
			forceStopApp(new String[]{SMS_PACKAGE});
		} catch (Exception ignore) {
		}
	}

	/**
	 * Closes any previous client before connecting a new socket client to nativeAddress with the
	 * configured command timeout; a failed connection is only logged.
	 */
	protected void initInstrumentation() {
		try {
			if (false) {
				throw (IOException) null;
			}
			if (this.instrumentationClient != null)
				this.instrumentationClient.close();
			this.instrumentationClient = new SocketInstrumentationClient(this.nativeAddress, getSocketFactory(),
					getCommandTimeout());
		} catch (IOException e) {
			_log.warn("Failed to init application connectivity", e);
		}
	}

	/**
	 * Splits at the last slash when one appears after the first character: "com.a/.Main" gives
	 * package "com.a" and activity ".Main". Without a slash it splits at the last dot and keeps
	 * the dot: "com.a.Main" also gives "com.a" and ".Main". Null or empty input is ignored, and
	 * anything else throws.
	 */
	protected void parseActivityName(String launchActivity) {
		if ((launchActivity == null) || (launchActivity.isEmpty())) {
			return;
		}
		if (launchActivity.indexOf('/') > 0) {
			int offset = launchActivity.lastIndexOf('/');
			this.packageName = launchActivity.substring(0, offset);
			this.activityName = launchActivity.substring(offset + 1);
		} else if (launchActivity.lastIndexOf('.') > 0) {
			int offset = launchActivity.lastIndexOf('.');
			this.packageName = launchActivity.substring(0, offset);
			this.activityName = launchActivity.substring(offset);
		} else {
			_log.error("Invalid activity name");
			throw new InternalException(null, "Invalid activity value", InternalException.OPERATION_FAILURE);
		}
	}

	/**
	 * Reopens the forward on the same local port to the device's nativePort and then rebuilds the
	 * instrumentation client; it does nothing when no native address was ever set or UiAutomator
	 * is disabled.
	 */
	final void reconnectNative() {
		if ((this.nativeAddress != null) && (!isUiAutomatorDisabled())) {
			try {
				this.nativeAddress = getDeviceConnection().openForward(this.nativeAddress.getPort(), this.nativePort,
						"native");
			} catch (Exception e1) {
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}
			initInstrumentation();
		}
	}

	/**
	 * With reset, the app is force-stopped and the instrumentation connection closed before the
	 * start. Output containing "Error type 3" is treated as a failed launch. A 3 second settle
	 * wait follows unless fast.launch is "false", and the launch is then recorded for usage
	 * tracking.
	 */
	protected void launchActivity(String packageName, String activity, boolean reset) {
		_log.info("launching application " + packageName);
		ensureConnected();
		packageName = stripCloudPrefix(packageName);
		if (reset) {
			println("kill package: " + packageName);
			forceStopApp(new String[]{packageName});
			closeInstrumentation();
		}
		String result = runCommand("am",
				"start -a android.intent.action.MAIN -n " + shellQuote(packageName + "/" + activity));
		if ((result != null) && (result.contains("Error type 3"))) {
			_log.error("launch " + packageName + "has failed : " + result);
			throw new InternalException(null,
					"Launch failed, please verify that the application is installed on the device",
					InternalException.OPERATION_FAILURE);
		}
		sleepUnlessFastLaunch(3000);
		AppUsageTracker.track(packageName, getPlatformName(), AppLaunchType.LAUNCH, 2);
	}

	protected void sleepUnlessFastLaunch(int millis) {
		// Sleeps unless the property is exactly "false", so an unset property still sleeps.
		if (!"false".equals(getDeviceProperty("fast.launch")))
			Waiter.sleep(millis);
	}

	/**
	 * Retries findElementPath every 200 ms until it succeeds or the timeout passes. Exceptions are
	 * logged and retried every second. The result is the webElement field that the search stored;
	 * included selects origRect instead of rect as the search area.
	 */
	@Override
	public WebElement findWebElement(String method, String value, int index, long timeout, Rectangle rect,
			boolean included, Rectangle origRect) {
		checkInstrumentation(false, value);
		long startedAt = System.currentTimeMillis();
		while (true) {
			try {
				while (!findElementPath(method, value, index, included ? origRect : rect, included)) {
					if (System.currentTimeMillis() - startedAt > timeout) {
						throw new ElementNotFoundException(
								"timeout on nativeFind. Device: " + getDeviceInfo().getName());
					}
					Waiter.sleep(200L);
				}
				return this.webElement;
			} catch (Exception e) {
				if (this.logWebErrors) {
					_log.error("Failed to collect web", e);
				}
				if (System.currentTimeMillis() - startedAt > timeout) {
					throw new ElementNotFoundException("Failed to find element, " + method + ": " + value);
				}
				Waiter.sleep(1000L);
			}
		}
	}

	@Override
	public List<WebElement> getWebElements(String method, String value) {
		// With both arguments null, all plain views are listed; a null method lets value carry
		// "method=value". Only class and id are accepted.
		if ((method == null) && (value == null)) {
			method = "class";
			value = "android.view.View";
		}
		if (method == null) {
			int point = value.indexOf('=');
			if (point >= 0) {
				method = value.substring(0, point);
				value = value.substring(point + 1);
			}
		}
		boolean byId = false;
		// Short aliases such as BUTTON or EDIT_TEXT expand to full widget class names; unknown
		// values pass through as class names.
		if ("class".equalsIgnoreCase(method)) {
			if ("BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.Button";
			} else if ("CHECKBOX".equalsIgnoreCase(value)) {
				value = "android.widget.CheckBox";
			} else if ("CHECKED_TEXT_VIEW".equalsIgnoreCase(value)) {
				value = "android.widget.CheckedTextView";
			} else if ("EDIT_TEXT".equalsIgnoreCase(value)) {
				value = "android.widget.EditText";
			} else if ("RADIO_BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.RadioButton";
			} else if ("TEXT_VIEW".equalsIgnoreCase(value)) {
				value = "android.widget.TextView";
			} else if ("TOGGLE_BUTTON".equalsIgnoreCase(value)) {
				value = "android.widget.ToggleButton";
			} else if ("VIEW".equalsIgnoreCase(value)) {
				value = "android.view.View";
			} else if ("WEBVIEW".equalsIgnoreCase(value)) {
				value = "android.webkit.WebView";
			} else if ("LISTVIEW".equalsIgnoreCase(value)) {
				value = "android.widget.ListView";
			}
		} else {
			if (!"id".equalsIgnoreCase(method)) {
				throw new RuntimeException("Unknown by method, could be: class, text, partial_text or id");
			}
			byId = true;
		}
		// Both branches use the instrumentation client, so listing fails early when there is none.
		if (!hasInstrumentation()) {
			throw new InternalException(null, "deviceControl is not initialized", InternalException.INTERNAL_ERROR);
		}
		if (!byId) {
			long startedAt = System.currentTimeMillis();
			println("Get all elements");
			List<WebElement> tmpElements = this.instrumentationClient.identifyElements(method, value);
			List<WebElement> returnElements = new ArrayList<>();
			for (WebElement element : tmpElements) {
				ScaledWebElement qmlElement = new ScaledWebElement(element, this.coordMultiplierX,
						this.coordMultiplierY);
				if (qmlElement.isDisplayed()) {
					returnElements.add(qmlElement);
				}
			}
			println("Get all elements (" + (System.currentTimeMillis() - startedAt) + ")");
			return returnElements;
		}
		List<WebElement> tmpElements = this.instrumentationClient.identifyElements(method, value);
		List<WebElement> returnElements = new ArrayList<>();
		for (WebElement element : tmpElements) {
			ScaledWebElement qmlElement = new ScaledWebElement(element, this.coordMultiplierX,
					this.coordMultiplierY);
			// The element id is the part before the first semicolon of the "a" CSS value, and only
			// displayed elements with an exactly equal id are kept.
			if ((value.equals(qmlElement.getCssValue("a").split(";")[0])) && (qmlElement.isDisplayed())) {
				returnElements.add(qmlElement);
			}
		}
		return returnElements;
	}

	public double getCoordMultiplierX() {
		return this.coordMultiplierX;
	}

	public double getCoordMultiplierY() {
		return this.coordMultiplierY;
	}

	/**
	 * Accepts a bare number or the form "count:12", which gives 12; anything else is reported as a
	 * RuntimeException naming the device's answer.
	 */
	public int getListSize(String method, int count, boolean withHierarchy) {
		checkInstrumentation(true, null);
		String retVal = getElementProperty("list.size:" + (withHierarchy ? "true" : "false"), null);
		try {
			if ((retVal != null) && (retVal.startsWith("count:"))) {
				retVal = retVal.substring("count:".length());
			}
			return Integer.parseInt(retVal);
		} catch (NumberFormatException e) {
			String message = "Could not get rows count, result from device: " + retVal;
			_log.error(message);
			throw new RuntimeException(message);
		}
	}

	public String getAutomatorStatus() {
		return this.getAutomator().getStatus();
	}

	/**
	 * With an explicit method the search is direct. Otherwise value is a path whose segments are
	 * separated by two backslashes, for example class=ListView\\text=Item[2], and each segment is
	 * searched inside the element the previous one found. A trailing [n] sets that segment's
	 * index, and the last segment without one uses the index argument.
	 */
	private boolean findElementPath(String method, String value, int index, Rectangle rect, boolean included) {
		if (method != null) {
			return findElementIn(null, method, value, index, rect, included);
		}
		String[] parts = value.replaceAll("\\\\\\\\", "##SEP##").split("##SEP##");
		this.webElement = null;
		Pattern pattern = Pattern.compile("(.*)\\[(\\d+)\\]");
		for (int i = 0; i < parts.length; i++) {
			String currentValue = parts[i];
			int currentIndex = 0;
			Matcher m = pattern.matcher(currentValue);
			if (m.matches()) {
				currentValue = m.group(1);
				currentIndex = Integer.parseInt(m.group(2));
			} else if (i == parts.length - 1) {
				currentIndex = index;
			}
			if (!findElementIn(this.webElement, null, currentValue, currentIndex, rect, included)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * ui_ methods are sent to the automator. Other methods list candidates from the parent
	 * element, or from the instrumentation client when there is no parent, and wrap each with the
	 * coordinate multipliers. Candidates are counted when displayed, matching by id where
	 * requested, and visible in the search area. The index-th counted candidate is stored in
	 * webElement.
	 */
	private boolean findElementIn(WebElement el, String rawMethod, String rawValue, int index, Rectangle rect,
			boolean hasSmallRect) {
		if (rawMethod == null) {
			int point = rawValue.indexOf('=');
			if (point >= 0) {
				rawMethod = rawValue.substring(0, point);
				rawValue = rawValue.substring(point + 1);
			}
		}
		if ((rawMethod != null) && (rawMethod.startsWith("ui_"))) {
			if (!this.automatorEnabled) {
				throw new InternalException(null,
						"ui commands are not enabled for this device (supported for Android >= 4.1)",
						InternalException.USER_INPUT_ERROR);
			}
			RemoteWebElement uiElement = new RemoteWebElement(getAutomator(), rawMethod, rawValue, index);
			uiElement.loadGeometry();
			this.webElement = uiElement;
			return true;
		}
		if ("class".equalsIgnoreCase(rawMethod)) {
			if ("BUTTON".equalsIgnoreCase(rawValue)) {
				rawValue = "android.widget.Button";
			} else if ("CHECKBOX".equalsIgnoreCase(rawValue)) {
				rawValue = "android.widget.CheckBox";
			} else if ("CHECKED_TEXT_VIEW".equalsIgnoreCase(rawValue)) {
				rawValue = "android.widget.CheckedTextView";
			} else if ("EDIT_TEXT".equalsIgnoreCase(rawValue)) {
				rawValue = "android.widget.EditText";
			} else if ("RADIO_BUTTON".equalsIgnoreCase(rawValue)) {
				rawValue = "android.widget.RadioButton";
			} else if ("TEXT_VIEW".equalsIgnoreCase(rawValue)) {
				rawValue = "android.widget.TextView";
			} else if ("TOGGLE_BUTTON".equalsIgnoreCase(rawValue)) {
				rawValue = "android.widget.ToggleButton";
			} else if ("VIEW".equalsIgnoreCase(rawValue)) {
				rawValue = "android.view.View";
			} else if ("WEBVIEW".equalsIgnoreCase(rawValue)) {
				rawValue = "android.webkit.WebView";
			}
		}

		// A trailing index inside the value itself overrides the index argument.
		IndexedName locator = new IndexedName(rawValue);
		if (locator.hasIndex) {
			rawValue = locator.value;
			index = locator.index;
		}

		By by;
		boolean byId = false;
		if ("class".equalsIgnoreCase(rawMethod)) {
			by = com.google.android.testing.nativedriver.by.AndroidBy.className(rawValue);
		} else if ("text".equalsIgnoreCase(rawMethod)) {
			by = com.google.android.testing.nativedriver.by.AndroidBy.byText(rawValue);
		} else if ("partial_text".equalsIgnoreCase(rawMethod)) {
			by = com.google.android.testing.nativedriver.by.AndroidBy.byPartialText(rawValue);
		} else if ("id".equalsIgnoreCase(rawMethod)) {
			by = com.google.android.testing.nativedriver.by.AndroidBy.className("android.view.View");
			byId = true;
		} else {
			throw new InternalException(null, "Unknown by method, could be: class, text, partial_text or id",
					InternalException.USER_INPUT_ERROR);
		}
		try {
			if (!hasInstrumentation()) {
				throw new InternalException(null, "cannot initial instrumentation", InternalException.INTERNAL_ERROR);
			}
			// A plain first view is fetched straight from the instrumentation client with no
			// visibility filtering. The check compares "class" case-sensitively, so a method
			// written as CLASS takes the general path.
			if (("class".equals(rawMethod)) && (("android.view.View".equals(rawValue) || "VIEW".equals(rawValue)))
					&& (index == 0)) {
				if (hasInstrumentation()) {
					this.webElement = this.instrumentationClient.identifyElement(rawMethod, rawValue, index);
				}
				return true;
			}
			long startedAt = System.currentTimeMillis();
			int count = 0;
			List<WebElement> tmpElements = null;
			if (el != null) {
				tmpElements = el.findElements(by);
			} else if (hasInstrumentation()) {
				tmpElements = this.instrumentationClient.identifyElements(rawMethod, rawValue);
			}
			println("Get all elements (" + (System.currentTimeMillis() - startedAt) + ")");
			for (WebElement element : tmpElements) {
				WebElement qmlElement = new ScaledWebElement(element, this.coordMultiplierX, this.coordMultiplierY);
				String elementId = qmlElement.getCssValue("a").split(";")[0];
				boolean isDisplayed = qmlElement.isDisplayed();
				if (((byId) && (rawValue.equals(elementId)) && (isDisplayed)) || ((!byId) && (isDisplayed))) {
					if (rect != null) {
						org.openqa.selenium.Point location = qmlElement.getLocation();
						org.openqa.selenium.Dimension size = qmlElement.getSize();
						Rectangle currentRect = new Rectangle(location.x, location.y, size.width, size.height);
						Rectangle elementRect = rect;
						// Unless the caller marks the rectangle as small, its inner 80% is used.
						// For example 100,200,500×1000 becomes 150,300,400×800.
						if (!hasSmallRect) {
							elementRect = new Rectangle(rect.x + (int) (0.1D * rect.width),
									rect.y + (int) (0.1D * rect.height), (int) (rect.width * 0.8D),
									(int) (rect.height * 0.8D));
						}
						if (!ElementLocator.getInstance().isVisibleInArea(elementRect, currentRect, hasSmallRect)) {
							continue;
						}
					} else {
						// With no rectangle given, an element is kept if its clamped center lies
						// on the screen or it overlaps the inner 80% of the screen.
						Rectangle availableRect = getScreenBounds();
						Rectangle innerRect = new Rectangle(availableRect.x + (int) (0.1D * availableRect.width),
								availableRect.y + (int) (0.1D * availableRect.height),
								(int) (availableRect.width * 0.8D), (int) (availableRect.height * 0.8D));
						org.openqa.selenium.Point location = qmlElement.getLocation();
						org.openqa.selenium.Dimension size = qmlElement.getSize();
						if ((!availableRect.contains(new Point(centerCoordinate(location.x, size.width, availableRect.width),
								centerCoordinate(location.y, size.height, availableRect.height))))
								&& (!innerRect.intersects(new Rectangle(location.x, location.y, size.width, size.height)))) {
							_log.warn("Element is not seen on screen ..");
							continue;
						}
					}
					if (count == index) {
						this.webElement = qmlElement;
						_log.warn("3-The element:" + el + ",method: " + rawMethod + ", value: " + rawValue
								+ "- is found");
						return true;
					}
					count++;
				}
			}
			println("Get all data (" + (System.currentTimeMillis() - startedAt) + ")");
			_log.warn("The element:" + el + ",method: " + rawMethod + ", value: " + rawValue + "- is not found");
			return false;
		} catch (NoSuchElementException e) {
			println("Identify fail: " + e.getMessage());
			_log.warn("The element:" + el + ",method: " + rawMethod + ", value: " + rawValue + "- is not found");
			return false;
		}
	}

	/**
	 * Negative starts are clamped to 0. If the center would pass max, the half-length is taken
	 * from max instead. For example start 100, length 3000, max 1080 gives 1600, which is too
	 * large, so the result becomes 100 + 540 = 640.
	 */
	private int centerCoordinate(int start, int length, int max) {
		if (start < 0) {
			start = 0;
		}
		int center = start + length / 2;
		if ((max > 0) && (center > max)) {
			return centerCoordinate(start, max, 0);
		}
		return center;
	}

	public boolean isPackageRunning(String packageName) {
		// pidof returns the process ids; an empty result means not running. Otherwise ps on those
		// ids must still mention the package name.
		String result = runCommand("pidof", shellQuote(packageName));
		if (result.isEmpty())
			return false;
		return runCommand("ps", result).contains(packageName);
	}

	/**
	 * With no names, or an empty first name while a package is known, the last launched package is
	 * used. Only on Android 4.0 and later is each app force-stopped and killed, then again after a
	 * 2 second wait if still running, and finally reinstalled with its data through clearPackage.
	 * Below 4.0 nothing is done and true is returned. The result reflects only the last package
	 * checked.
	 */
	public boolean forceStopApp(String... packageNames) {
		boolean result = true;
		if ((packageNames == null) || (packageNames.length == 0)
				|| (((packageNames[0].isEmpty()) && (this.packageName != null)))) {
			packageNames = new String[]{this.packageName};
		}
		if (this.deviceVersion >= 4.0) {
			for (String packageName : packageNames) {
				runCommand("am", "force-stop " + shellQuote(packageName));
				runCommand("am", "kill " + shellQuote(packageName));
				if (isPackageRunning(packageName)) {
					runCommand("am", "force-stop " + shellQuote(packageName));
					runCommand("am", "kill " + shellQuote(packageName));
					Waiter.sleep(2000L);
					if (isPackageRunning(packageName)) {
						_log.debug("Failed to force stop the app, try to re-install it");
						try {
							clearPackage(packageName, false);
						} catch (Exception e) {
							_log.warn("Failed to re-install the app", e);
						}
					}
				}
				result = !isPackageRunning(packageName);
			}
		}
		return result;
	}

	/**
	 * Orientation key names switch the app and injector orientation and return without typing. Any
	 * other text is typed into the current webElement, with {enter} or {ENTER} turned into
	 * newlines, so a prior find is required.
	 */
	public void sendText(String keys, Controller client, FoundElement region) {
		checkInstrumentation(false, null);
		if (keys != null) {
			if (ScreenOrientation.LANDSCAPE.matchesKeyName(keys)) {
				Waiter.sleep(100L);
				if (hasInstrumentation()) {
					this.instrumentationClient.setAppOrientation(true);
				}
				this.injector.setLandscape(true);
				return;
			}
			if (ScreenOrientation.PORTRAIT.matchesKeyName(keys)) {
				Waiter.sleep(100L);
				if (hasInstrumentation()) {
					this.instrumentationClient.setAppOrientation(false);
				}
				this.injector.setLandscape(false);
				return;
			}
			if (ScreenOrientation.AUTO_ROTATE.matchesKeyName(keys)) {
				return;
			}
		}
		checkInstrumentation(true, null);
		String toSend = keys.replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
		this.webElement.sendKeys(new CharSequence[]{toSend});
	}

	public String getText() {
		checkInstrumentation(true, null);
		return this.webElement.getText();
	}

	/**
	 * ui_ methods need no instrumentation. Otherwise a missing client fails, and with verifyExists
	 * so does a missing current element.
	 */
	private void checkInstrumentation(boolean verifyExists, String rawMethod) {
		if ((rawMethod != null) && (rawMethod.startsWith("ui_")))
			return;
		if (!hasInstrumentation()) {
			throw new RuntimeException(
					"Instrumentation has failed. Failed to identify UI elements or the application is not launched.");
		}
		if ((verifyExists) && (this.webElement == null)) {
			throw new RuntimeException("Before you can operate on an object you should use WebFind.");
		}
	}

	/**
	 * Returns the text after versionName= on the first matching trimmed line of dumpsys package.
	 * When no line matches, a checked Exception is thrown through the SneakyThrows annotation.
	 */
	@SneakyThrows
	public String getAppVersionName(String appPackage) {
		String output = runShell("shell", "dumpsys", "package", appPackage);
		String[] lines = output.split("[\\n\\r]+");
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("versionName=")) {
				return line.substring("versionName=".length());
			}
		}

		_log.error("Cannot find versionName in output:\n" + output);
		throw new Exception("Cannot find versionName in output");
	}

	/**
	 * With instrumentation, {top} selects row 0 and {bottom} selects getCount-1; for example a
	 * count of 25 selects row 24. Anything else is scrolled into view, and an identification
	 * failure returns false. Without instrumentation the list is found through findWebElement and
	 * driven through element properties: {n} selects row n, and plain text goes to list.select
	 * with the index, where success is the reply "OK".
	 */
	public boolean selectListItem(String method, String value, int index) {
		if (hasInstrumentation()) {
			if ((method == null) || (method.isEmpty())) {
				method = "class=android.view.View";
			}
			if (value.equalsIgnoreCase("{top}")) {
				this.instrumentationClient.callReflection(method, 0, "setSelection,i:0");
				return true;
			}

			if (value.equalsIgnoreCase("{bottom}")) {
				int itemIndex = Integer.parseInt(this.instrumentationClient.callReflection(method, 0, "getCount"));
				this.instrumentationClient.callReflection(method, 0, "setSelection,i:" + (itemIndex - 1));
				return true;
			}
			try {
				this.instrumentationClient.makeVisible(method, value, index);
				return true;
			} catch (InternalException e) {
				if (InternalException.ELEMENT_IDENTIFICATION.equals(e.getCauseId())) {
					return false;
				}
				throw e;
			}
		}

		if ((method != null) && (!method.isEmpty())) {
			findWebElement(null, method, 0, 2000L, null, false, null);
		} else {
			findWebElement("class", "android.view.View", 0, 2000L, null, false, null);
		}
		if (value.startsWith("text=")) {
			value = value.substring(5);
		}
		if (value.equalsIgnoreCase("{top}")) {
			try {
				getElementProperty("method:setSelection,i:0", null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		}
		if (value.equalsIgnoreCase("{bottom}")) {
			try {
				int itemIndex = Integer.parseInt(getElementProperty("method:getCount", null));
				getElementProperty("method:setSelection,i:" + (itemIndex - 1), null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		}
		if ((value.startsWith("{")) && (value.endsWith("}"))) {
			try {
				getElementProperty("method:setSelection,i:" + value.substring(1, value.length() - 1), null);
				return true;
			} catch (Exception e) {
				_log.error("Exception caught", e);
				return false;
			}
		}
		try {
			return "OK".equals(getElementProperty("list.select:" + index + ":", StringEscapeUtils.escapeJava(value)));
		} catch (Exception e) {
			_log.error("Exception caught", e);
			return false;
		}
	}

	@Override
	public String getElementProperty(String propertyName, String value) {
		checkInstrumentation(true, null);
		// "jsExe:<script>" is split so that the script travels as the value and the property name
		// becomes just "jsExe:".
		if ((propertyName != null) && (propertyName.startsWith("jsExe:"))) {
			value = propertyName.substring(6);
			propertyName = "jsExe:";
		}
		return getElementProperty(propertyName, value, this.webElement);
	}

	/**
	 * Maps friendly names to element calls: selected and checked read isChecked, enabled reads
	 * isEnabled, slide reads isProgress, and text reads the element text. id and class are fields
	 * 0 and 1 of the semicolon-separated "a" CSS value, or null when absent. Any other name is
	 * sent as an attribute with the encoded value appended.
	 */
	public String getElementProperty(String propertyName, String value, WebElement element) {
		if (("selected".equalsIgnoreCase(propertyName)) || ("checked".equalsIgnoreCase(propertyName))) {
			return element.getAttribute("method:isChecked");
		}
		if ("enabled".equalsIgnoreCase(propertyName)) {
			return element.getAttribute("method:isEnabled");
		}
		if ("slide".equalsIgnoreCase(propertyName)) {
			return element.getAttribute("method:isProgress");
		}
		if ("text".equalsIgnoreCase(propertyName)) {
			return element.getText();
		}
		if ("id".equalsIgnoreCase(propertyName)) {
			try {
				return element.getCssValue("a").split(";")[0];
			} catch (Exception e) {
				return null;
			}
		}
		if ("class".equalsIgnoreCase(propertyName))
			try {
				return element.getCssValue("a").split(";")[1];
			} catch (Exception e) {
				return null;
			}
		return element.getAttribute(propertyName + EncryptUtils.encodeValue(value));
	}

	public abstract AppInfo installApplication(String paramString, boolean paramBoolean1,
			boolean paramBoolean2, boolean paramBoolean3);

	public abstract AppInfo installApplication(String paramString, boolean paramBoolean1,
			boolean paramBoolean2, boolean paramBoolean3, long timeout);

	public boolean installPackage(String path, boolean reinstall) {
		// Requires the Open or Ready state and then delegates to the subclass's removeApplication
		// with the given path and reinstall flag plus three true flags; what that does is defined
		// by the subclass.
		if (isDeviceUnavailable()) {
			throw new RuntimeException("Device is not ready");
		}
		return removeApplication(path, reinstall, true, true, true);
	}

	protected abstract boolean removeApplication(String paramString, boolean paramBoolean1, boolean paramBoolean2,
			boolean paramBoolean3, boolean paramBoolean4);

	public List<String> getPackageList() {
		return getPackageList(true);
	}

	public List<String> getPackageList(boolean launchable) {
		// Queries through the adb shell executor; the flag limits the list to launchable packages.
		return AndroidDeviceUtils.getPackages(this.getAdbClient(), launchable);
	}

	@Override
	public void applicationClearData(String packageName) {
		reboot();
		closeInstrumentation();
		packageName = stripCloudPrefix(packageName);
		if ((packageName != null) && (packageName.contains("/")))
			packageName = packageName.split("/")[0];
		if (this.deviceVersion >= 3)
			println(execShell("pm clear " + shellQuote(packageName), 20000));
		else
			clearPackage(packageName, true);
	}

	/**
	 * For paths deeper than four segments that end in base.apk, the local file is named after the
	 * parent folder: "/data/app/com.a-1/base.apk" becomes "com.a-1.apk". Otherwise the last
	 * segment is used.
	 */
	public File pullApk(String packagePath, String localDir) {
		String[] splitted = packagePath.split("/");
		int length = splitted.length;
		String apkName;
		if ((length > 4) && (splitted[(length - 1)].equalsIgnoreCase("base.apk"))) {
			apkName = splitted[(length - 2)] + ".apk";
		} else {
			apkName = splitted[(length - 1)];
		}
		File localFile = new File(localDir, apkName);

		// From Android 6 the apk is copied to a temporary location before pulling it
		if (deviceVersion >= 6.0) {
			String tmpApkPath = "data/local/tmp/tempApk.apk";
			runAdbCommandWithTimeout(60000L, new String[]{"shell", "cp", packagePath, tmpApkPath});
			packagePath = tmpApkPath;
		}

		runAdbCommandWithTimeout(60000L, new String[]{"pull", packagePath, localFile.getAbsolutePath()});
		return localFile;
	}

	/**
	 * Finds the apk path for the package, skipping .test entries; for example
	 * "package:/data/app/com.a-1/base.apk=com.a" yields "/data/app/com.a-1/base.apk". It then
	 * pulls the apk, removes the app and reinstalls it, keeping data unless removeData is set.
	 * Every failure becomes one generic RuntimeException, and the temp folder is always deleted.
	 */
	public void clearPackage(String packageName, boolean removeData) {
		File tmpFile = Files.createTempDir();
		try {
			String[] packages = execShell("pm list packages -f | grep " + shellQuote(packageName), 10000)
					.replace(LINE_SEPARATOR, NEW_LINE).split(NEW_LINE);
			if ((packages != null) && (packages.length > 0)) {
				for (String currPackage : packages) {
					if (!currPackage.endsWith(".test")) {
						Matcher matcher = Pattern.compile("package\\:(.*\\.apk)\\=" + packageName).matcher(currPackage);
						if (matcher.find()) {
							File apkFile = pullApk(matcher.group(1), tmpFile.getPath());
							removeApplication(packageName, false, removeData, true, false);
							installWithInstrumentation(!removeData, apkFile.getAbsolutePath(), null);
						}
					}
				}
			} else {
				_log.warn("package: " + packageName + " not found on the device , nothing to clear");
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to identify package: " + packageName);
		} finally {
			org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
		}
	}

	/**
	 * The automator gets the first chance to run the command. If it returns null, or there is no
	 * automator, the command goes through adb, with "shell" prepended when missing, so ("cat",
	 * "/proc/net/unix") runs adb shell cat /proc/net/unix.
	 */
	public String runShell(String... command) {
		String result = null;
		if (getAutomator() != null) {
			result = getAutomator().runAdbCommand(command);
		}
		if (result == null) {
			if ((command != null) && (command.length > 0) && (!command[0].equalsIgnoreCase("shell"))) {
				String[] newCommand = new String[command.length + 1];
				newCommand[0] = "shell";
				for (int i = 0; i < command.length; i++) {
					newCommand[(i + 1)] = command[i];
				}
				return executeCommand(newCommand);
			}
			return executeCommand(command);
		}
		return result;
	}

	@Override
	public String executeCommand(String... command) {
		// All adb commands issued through this entry share a 60 second timeout.
		return runAdbCommandWithTimeout(60000L, command);
	}

	public String runAdbCommandWithTimeout(long timeout, String... command) {
		return runAdbCommandWithTimeout(timeout, NoOpProgressMonitor.getInstance(), command);
	}

	public String runAdbCommandWithTimeout(long timeout, ProgressReporter handler, String... command) {
		return getAdbClient().execute(timeout, handler, command);
	}

	/**
	 * On platforms other than macOS, the location of an adb process that is already running is
	 * preferred; the configured path is the fallback.
	 */
	public static String getAdbPath() {
		String path = null;
		if (OsUtils2.isNotMacOs()) {
			path = WindowsDesktopDevice.getInstance().getProcessLocation("adb");
		}

		if (path == null)
			path = ImageStudioConfiguration.getInstance2().getAdbPath();
		return path;
	}

	public void setExtendedMode(boolean extendedFlag) {
		this.extendedFlag = extendedFlag;
	}

	public boolean isExtendedMode() {
		// True when the flag was set here or when the subclass reports extended mode by default.
		return (this.extendedFlag) || (isExtendedByDefault());
	}

	/**
	 * The focused app string has the form pkg/activity. A value without a dot is replaced by the
	 * automator's foreground package, and an empty one gives an empty map. Version lines from
	 * dumpsys are split on whitespace, and each key=value token is added, for example
	 * versionCode=12 and targetSdk=30. Any failure also yields an empty map.
	 */
	public Map<String, String> getAppInfo() {
		Map<String, String> res = new HashMap<>();
		try {
			String app = getFocusedAppName();
			if (!app.contains(".")) {
				_log.debug("Running app \"" + app
						+ "\" does not contain \".\". Assuming invalid name. Getting package name from UIAutomator.");
				app = this.automator.getForegroundPackage();
			}
			if (app.isEmpty()) {
				_log.error("Unable to acquire current application package version name");
				return Collections.EMPTY_MAP;
			}
			res.put("application", app);
			res.put("packageName", extractPackageName(app));
			res.put("activity", extractActivityName(app));
			String[] versionCodes = runAdbCommandWithTimeout(300L, new String[]{"shell", "dumpsys", "package",
					extractPackageName(app), "|", "grep", "version"}).split("\\s+");
			for (String versionCode : versionCodes) {
				String[] currentCode = versionCode.split("=");
				if (currentCode.length == 2) {
					res.put(currentCode[0], currentCode[1]);
				}
			}
			return res;
		} catch (Exception e) {
			_log.error("Unable to acquire current application package version name", e);
			return Collections.EMPTY_MAP;
		}
	}

	/**
	 * Tries mCurrentFocus and then mFocusedApp, twice, with 50 ms between rounds. Each pattern
	 * captures package and activity around the slash. An activity that starts with the package is
	 * shortened, so com.a/com.a.Main yields ".Main". On failure both fields are empty strings.
	 */
	public AppInfo getFocusedPackage() {
		String packageName = "";
		String activity = "";
		AppInfo res = new AppInfo();
		try {
			for (int i = 0; i < 2; i++) {
				String focusedApp = getInjector().executeShellCommand("dumpsys window windows | grep mCurrentFocus", 300);
				Matcher m = Pattern
						.compile("mCurrentFocus=[App]*Window[Token]*\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\}\n")
						.matcher(focusedApp);
				if (m.find()) {
					packageName = m.group(1);
					activity = m.group(2);
					break;
				}
				String focusedRecord = getInjector().executeShellCommand("dumpsys window windows | grep mFocusedApp", 300);
				Matcher recordMatcher = Pattern
						.compile("mFocusedApp.+Record\\{.*\\s([^\\s\\/\\}]+)\\/([^\\s\\/\\}\\,]+)\\,?(\\s[^\\s\\/\\}]+)*\\}")
						.matcher(focusedRecord);
				if (recordMatcher.find()) {
					packageName = recordMatcher.group(1);
					activity = recordMatcher.group(2);
					break;
				}
				_log.warn("Could not get focused package and activity");
				Thread.sleep(50L);
			}
		} catch (Exception e) {
			_log.error("Failed to get current app package and activity", e);
		}
		res.setPackageName(packageName);
		if (!activity.startsWith(packageName + ".")) {
			res.setActivityName(activity);
		} else {
			res.setActivityName(activity.substring(packageName.length()));
		}
		return res;
	}

	public String getFocusedAppName() {
		String dumpString = "";
		String focusedApp = "";
		try {
			// Once the grep probe has worked, dumpString stays empty here, so later calls take the
			// full-dump path below.
			if (!focusGrepChecked) {
				for (int i = 0; i < 2; i++) {
					dumpString = runAdbCommandWithTimeout(300L,
							new String[]{"shell", "dumpsys", "window", "windows", "|", "grep", "mCurrentFocus"});
					if (!dumpString.contains("grep: not found")) {
						focusGrepChecked = true;
						break;
					}
					if (!dumpString.equals(""))
						break;
					Thread.sleep(50L);
				}
			}

			// Output without a closing brace means the focus entry was not captured in full. The
			// whole window dump is then scanned, and lines are joined from the mCurrentFocus line
			// until one contains "}".
			if (!dumpString.contains("}")) {
				dumpString = "";
				boolean mCurrentFocusFound = false;
				for (String currentLine : new ArrayList<>(Arrays.asList(runAdbCommandWithTimeout(300L,
						new String[]{"shell", "dumpsys", "window", "windows"}).split("\n")))) {
					if (mCurrentFocusFound) {
						if (currentLine.contains("}")) {
							currentLine = currentLine.substring(0, currentLine.indexOf('}'));
							mCurrentFocusFound = false;
						}
						dumpString = dumpString + currentLine.trim();
					}
					if (currentLine.trim().startsWith("mCurrentFocus")) {
						dumpString = currentLine.trim();
						mCurrentFocusFound = !currentLine.contains("}");
					}
				}
			}
			// Takes the text after the first "{" and returns the first word containing "}", minus
			// the brace. For "mCurrentFocus=Window{abc u0 com.a/com.a.Main}" this gives
			// "com.a/com.a.Main"; failures return an empty string.
			String[] words = dumpString.split(Pattern.quote("{"));
			if (words.length > 1) {
				for (String currentWord : new ArrayList<>(Arrays.asList(words[1].split(" ")))) {
					if (currentWord.contains("}")) {
						focusedApp = currentWord.substring(0, currentWord.indexOf("}"));
						break;
					}
				}
				_log.debug("app=" + focusedApp);
				return focusedApp;
			}
			throw new InternalException(null, "Expected { is not found in focused app string: " + dumpString,
					InternalException.INTERNAL_ERROR);
		} catch (Exception e) {
			_log.error("Failed to get current app data", e);
		}
		return focusedApp;
	}

	/**
	 * "com.a/com.a.Main" gives "com.a"; input without a slash is returned as is.
	 */
	public static String extractPackageName(String focusedApp) {
		if (focusedApp.contains("/"))
			return focusedApp.split(Pattern.quote("/"))[0];
		return focusedApp;
	}

	/**
	 * Returns the last dot-separated part of the whole string, so both "com.a/com.a.Main" and
	 * "com.a/.Main" give "Main"; without a slash the result is empty.
	 */
	public static String extractActivityName(String focusedApp) {
		if (focusedApp.contains("/")) {
			String[] splitted = focusedApp.split(Pattern.quote("."));
			return splitted[(splitted.length - 1)];
		}
		return "";
	}

	public void setMonitoringPaused(boolean isPaused) {
		this.monitoringPaused = isPaused;
	}

	public boolean isMonitoringPaused() {
		return this.monitoringPaused;
	}

	@Override
	public ViewNode getDump(DumpOptions req) {
		if (req.isKeyboardOnly()) {
			_log.warn("keyboard dump is not supported in android devices, will ignore");
		}
		if (!req.isIncludeNative()) {
			return getDump();
		}
		if (!isUiAutomatorSupported()) {
			throw new InternalException(null, "Non instrumented native is not supported",
					InternalException.USER_INPUT_ERROR);
		}
		try {
			ViewNode root = getLastImage();
			assignOrder(root, 0);
			return root;
		} catch (Exception e) {
			_log.error("Exception caught", e);
			return null;
		}
	}

	/**
	 * Numbers nodes in pre-order and returns the next free number; a root with two leaf children
	 * gets 0, 1, 2 and returns 3.
	 */
	private static int assignOrder(ViewNode current, int order) {
		current.setOrder(order);
		order++;
		for (ViewNode child : current.getChildren()) {
			order = assignOrder(child, order);
		}
		return order;
	}

	/**
	 * Initialises the automator when it is missing or disabled, then dumps the node tree within
	 * the screen bounds; any failure gives null.
	 */
	public ViewNode getLastImage() {
		try {
			if ((this.automator == null) || (!this.automatorEnabled)) {
				initAutomator();
			}
			return getAutomator().dumpNodeTree(getScreenBounds());
		} catch (Exception e) {
			_log.error("Failed to get non instrumented dump : ", e);
			return null;
		}
	}

	public ViewNode getDump() {
		return dumpUi(false);
	}

	public ViewNode dumpUi(boolean forceNativeDump) {
		reboot();
		// The automator dump is used when Chrome is in front but its page is not loaded, when
		// monitoring is paused, or when forced, provided UiAutomator is supported.
		if (((isChromeForeground() && !isChromeLoaded()) || isMonitoringPaused() || forceNativeDump)
				&& isUiAutomatorSupported()) {
			return getLastImage();
		}
		try {
			// Up to six attempts are made to get non-empty JSON from the instrumentation client or
			// from the current view's dump property.
			for (int tries = 0; tries < 6; tries++) {
				boolean extendedDump = "true".equals(ImageStudioConfiguration.getInstance2().getProperty3("extended.dump"));
				String input;
				if (hasInstrumentation()) {
					input = this.instrumentationClient.dumpHierarchy(extendedDump);
				} else {
					findWebElement("class", "VIEW", 0, 1000L, null, false, null);
					boolean isExtended = extendedDump | AgentFlags.extendedMode;
					input = getElementProperty("dump:" + (isExtended ? "extended" : ""), null);
				}
				_log.debug("dump: " + input);
				if ((input != null) && (!input.isEmpty())) {
					Gson gson = new Gson();
					SimpleDumpNode root = new SimpleDumpNode(null, input);
					try {
						// A JSON array becomes children of a synthetic root, which takes the
						// activity of the last element that reports one. Parsing as an array, or
						// an empty array, falls back to reading the input as one element.
						AndroidUiElement[] elements = gson.fromJson(input, AndroidUiElement[].class);
						root.setInstrumented(true);
						if ((elements == null) || (elements.length < 1)) {
							throw new Exception("Dump is empty.");
						}
						for (AndroidUiElement element : elements) {
							AndroidUiElementNode childElementNode = new AndroidUiElementNode(element, null, input,
									this.coordMultiplierX, this.coordMultiplierY);
							root.addChild(childElementNode);
							childElementNode.setParent(root);
							if (element.getActivity() != null) {
								root.setActivity(element.getActivity());
							}
						}
					} catch (Exception e) {
						AndroidUiElement androidElement = gson.fromJson(input, AndroidUiElement.class);
						root = new AndroidUiElementNode(androidElement, null, input, this.coordMultiplierX,
								this.coordMultiplierY);
					}
					// Post-processing hides elements, marks what lies within the screen bounds and
					// marks top elements before the root is returned.
					DumpElement.hideElements(root, false);
					DumpElement.markOnScreen(root, getScreenBounds());
					DumpElement.markTopIfUnset(root, false);
					return root;
				}
			}
			return null;
		} catch (Exception e) {
			// Any failure falls back to the UiAutomator dump when it is supported, otherwise null.
			if (isUiAutomatorSupported()) {
				return getLastImage();
			}
			return null;
		}
	}

	public boolean isNativeClick() {
		return this.nativeClickEnabled;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ANDROID;
	}

	@Override
	public boolean applicationClose(String packageName) {
		reboot();
		packageName = stripCloudPrefix(packageName);
		if ((packageName != null) && (packageName.contains("/")))
			packageName = packageName.split("/")[0];
		boolean ret = forceStopApp(new String[]{packageName});
		closeInstrumentation();
		return ret;
	}

	@Override
	public boolean isLandscape() {
		reboot();
		return this.injector.isLandscape();
	}

	protected void closeInstrumentation() {
		if (this.instrumentationClient != null) {
			this.instrumentationClient.close();
			this.instrumentationClient = null;
		}
	}

	protected abstract boolean hasInstrumentation();

	/**
	 * Finds the apk path listed for the exact package and runs md5sum on it. One leading zero is
	 * dropped from the digest, so "0a1b..." becomes "a1b...". Any failure returns null.
	 */
	private String getPackageMd5(String fullPackageName) {
		String output;
		try {
			output = runShell("shell", "pm", "list", "packages", "-f");
		} catch (Exception e) {
			_log.error("Can't run pm list packages on the device", e);
			return null;
		}

		Matcher matcher = Pattern.compile("package\\:(/.*)\\=" + Pattern.quote(fullPackageName)).matcher(output);
		if (!matcher.find())
			return null;
		String appPath = matcher.group(1);
		try {
			String md5 = runShell("shell", "md5sum", appPath).split("\\s+")[0];
			if (md5.startsWith("0"))
				md5 = md5.substring(1);
			return md5;
		} catch (Exception e) {
			_log.error("Can't run md5 on the device", e);
			return null;
		}
	}

	public void setScreenRate(long rate) {
		this.screenRateMs = rate;
	}

	public long getScreenRate() {
		return this.screenRateMs;
	}

	/**
	 * A region is visible when it has a positive size and a non-negative top-left, its center lies
	 * inside the known screen size, and its bottom and right edges stay within the dump's bounds.
	 * Either argument being null means not visible.
	 */
	protected boolean isRegionVisible(ViewNode dump, FoundElement region) {
		if (dump != null && region != null) {
			double bottom = region.getTopLeft().y + region.getHeight();
			double right = region.getTopLeft().x + region.getWidth();
			double dumpBottom = dump.getBounds().getHeight() + dump.getBounds().getY();
			double dumpRight = dump.getBounds().getWidth() + dump.getBounds().getX();
			return region.getWidth() > 0 && region.getHeight() > 0 && region.getTopLeft().x >= 0
					&& region.getTopLeft().y >= 0 && !(region.getCenter().y >= screenSettings.getHeight())
					&& !(region.getCenter().x >= screenSettings.getWidth()) && !(bottom > dumpBottom)
					&& !(right > dumpRight);
		}
		return false;
	}

	protected boolean clickElement(ViewNode dump, String xpath, long timeout) {
		// One attempt is made per whole second of timeout, so 3000 gives three and anything under
		// 1000 gives none. A null dump never passes the visibility check, so the first attempt
		// then only fetches a fresh dump. A hit is tapped at its center and followed by a 1 second
		// wait.
		for (int i = 0; i < timeout / 1000L; i++) {
			FoundElement region = ElementLocator.getInstance().findElementByIndex(0, null, false, null, xpath, dump);
			if (!isRegionVisible(dump, region)) {
				_log.warn("Element is not visible");
				region = null;
			}
			if (region != null) {
				clickElement(null, -1, region.getCenter().x, region.getCenter().y, 1, false, 100);
				Waiter.sleep(1000L);
				return true;
			}
			dump = getLastImage();
		}
		return false;
	}

	/**
	 * True when the base class rejects the URL or when it starts with chrome: or chromebeta:,
	 * ignoring case; openBrowser takes true as the Chrome route.
	 */
	protected boolean isUrlUnsupported(String url) {
		if (super.isUrlUnsupported(url)) {
			return true;
		}
		if (!url.toLowerCase().startsWith("chrome:") && (url == null || !url.toLowerCase().startsWith("chromebeta:"))
				&& !super.isUrlUnsupported(url)) {
			return false;
		}
		return true;
	}

	@Override
	public void startActivity(String pkg, String activity, String waitPackage, String waitActivity, String action,
			String category, String extra, String extraString, boolean stop, long timeout) {
		// Builds an am start command. Component, action and category are quoted, while the extra
		// and extraString arguments are inserted as given and must already be shell-ready. stop
		// adds -S.
		if (pkg != null && activity != null) {
			String component = " -n " + shellQuote(pkg + "/" + activity);
			String actionArg = action != null ? " -a " + shellQuote(action) : "";
			String categoryArg = category != null ? " -c " + shellQuote(category) : "";
			String extraArg = extra != null ? " -e " + extra : "";
			String extraStringArg = extraString != null ? " --es " + extraString : "";
			String stopArg = stop ? " -S" : "";
			runCommand("am", "start " + actionArg + component + categoryArg + extraArg + extraStringArg + stopArg);
			if (waitActivity != null) {
				String expectedPackage = waitPackage == null ? pkg : waitPackage;
				// A wait activity that starts with the package is shortened to the part after it,
				// so package com.a and "com.a.Main" compare as ".Main".
				String expectedActivity = waitActivity.startsWith(expectedPackage)
						? waitActivity.substring(expectedPackage.length())
						: waitActivity;
				if (!waitForActivity(expectedPackage, expectedActivity, timeout)) {
					String message = "wait for " + expectedPackage + "/" + expectedActivity + " failed after timeout";
					_log.warn(message);
					throw new InternalException(null, message, InternalException.USER_INPUT_ERROR);
				}
			}
			return;
		}
		throw new InternalException(null, "Incorrect package or activity received.",
				InternalException.USER_INPUT_ERROR);
	}

	/**
	 * Polls the foreground app every 250 ms until both package and activity match exactly or the
	 * time runs out.
	 */
	private boolean waitForActivity(String pkg, String activity, long timeout) {
		_log.info("Waiting for activity " + pkg + "/" + activity);
		long endTime = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < endTime) {
			AppInfo current = getCurrentApp();
			if (pkg.equals(current.getPackageName()) && activity.equals(current.getActivityName())) {
				return true;
			}
			Waiter.sleep(250L);
		}
		return false;
	}

	public void openBrowser(String url, boolean relaunch, boolean instrumented) {
		// firefox: launches the app without instrumentation and attaches to its debugger socket.
		if (url.toLowerCase().startsWith("firefox:")) {
			url.substring("firefox:".length());
			launchApplication("org.mozilla.firefox/org.mozilla.gecko.BrowserApp", ArgumentMap.empty()
					.put("instrumented", Boolean.valueOf(false)).put("relaunch", Boolean.valueOf(relaunch)));
			initChromeClient("/data/data/org.mozilla.firefox/firefox-debugger-socket", false, true);
		} else if (url.toLowerCase().startsWith("xwalk:")) {
			String activity = url.substring("xwalk:".length());
			if (!activity.isEmpty()) {
				launchApplication(activity, ArgumentMap.empty().put("instrumented", Boolean.valueOf(instrumented))
						.put("relaunch", Boolean.valueOf(relaunch)));
			}
			try {
				runShell("shell", "am", "broadcast", "-a", "org.xwalk.intent", "-e", "remotedebugging", "true");
			} catch (Exception e) {
				throw new InternalException(e, "Cannot enable remote debug", InternalException.INTERNAL_ERROR);
			}
			String socketName;
			try {
				String unixSockets = runShell("shell", "cat", "/proc/net/unix");
				Matcher matcher = Pattern.compile("\\s\\@(.*_devtools_remote)").matcher(unixSockets);
				if (!matcher.find()) {
					throw new InternalException(null, "Cannot identify debug process", InternalException.INTERNAL_ERROR);
				}
				socketName = matcher.group(1);
			} catch (Exception e) {
				throw new InternalException(e, "Cannot enable remote debug", InternalException.INTERNAL_ERROR);
			}
			initChromeClient(socketName, true, true);
		} else {
			// For Chrome URLs, the browser is closed first when a relaunch is asked for or the
			// beta is wanted and Chrome is already in front, and then the stable or beta main
			// activity is launched.
			boolean isChrome = isUrlUnsupported(url);
			boolean isChromeBeta = url.toLowerCase().startsWith("chromebeta:");
			String address = ensureHttpScheme(normalizeBrowserUrl(url));
			if (isChrome) {
				if ((relaunch || isChromeBeta) && isChromeForeground()) {
					applicationClose(CHROME_PACKAGE);
				}
				if (isChromeBeta) {
					launchActivity("com.chrome.beta", "com.google.android.apps.chrome.Main", false);
				} else {
					launchActivity(CHROME_PACKAGE, "com.google.android.apps.chrome.Main", false);
				}
				// The first-run skipper runs alongside client creation. The finally waits for it
				// before navigating, and its outcome and errors are ignored.
				ChromeFirstRunSkipper skipper = new ChromeFirstRunSkipper(this);
				Future future = BackgroundExecutor.getInstance().submit("skipChromeFirstRunActivity", skipper);
				try {
					initChromeClient(null, true, true);
				} finally {
					try {
						future.get();
					} catch (InterruptedException | ExecutionException ignore) {
					}
				}
				// Navigation happens only for syntactically valid addresses and then waits up to
				// 40 seconds for the page to load.
				if (isValidUrl(address)) {
					chromeClient.navigate(address);
					chromeClient.waitForPageToLoad(40000L);
				} else {
					_log.warn("Can not navigate to " + address + " . The given url does not have a valid syntax.");
				}
			} else {
				boolean needsInstall = false;
				File file = getDemoAppFile("com.torlelin.simplebrowser.WebViewActivity.2.apk");
				// The bundled browser is checked once per device object. If the MD5 on the device
				// differs from the local apk's, or cannot be read, it is reinstalled before
				// launch.
				if (!simpleBrowserInstalled) {
					String deviceMd5 = getPackageMd5(SIMPLE_BROWSER_PACKAGE);
					String localMd5 = null;
					try (FileInputStream in = new FileInputStream(file)) {
						localMd5 = DigestUtils.md5Hex(in);
					} catch (Exception ignore) {
					}
					needsInstall = !(deviceMd5 != null && deviceMd5.equalsIgnoreCase(localMd5));
					if (!needsInstall) {
						simpleBrowserInstalled = true;
					}
				}
				if (!simpleBrowserInstalled && needsInstall) {
					_log.debug("Installing the Simple Browser application on the device.");
					installApplication(file.getAbsolutePath(), true);
					simpleBrowserInstalled = true;
				}
				launchApplication(SIMPLE_BROWSER_ACTIVITY, ArgumentMap.empty().put("instrumented", Boolean.valueOf(true))
						.put("relaunch", Boolean.valueOf(relaunch)));
				// The address is typed into url_text_field and the center of the Go element is
				// tapped; each lookup waits up to 10 seconds.
				try {
					findWebElement(null, "id=url_text_field", 0, 10000L, null, false, null);
					webElement.sendKeys(new CharSequence[]{address});
				} catch (RuntimeException e) {
					_log.error("Error in HybridGet: Cannot find address field " + e.getMessage());
					throw e;
				}
				try {
					findWebElement(null, "text=Go", 0, 10000L, null, false, null);
					clickElement(null, -1, webElement.getLocation().x + webElement.getSize().width / 2,
							webElement.getLocation().y + webElement.getSize().height / 2, 1, false, 100);
				} catch (RuntimeException e) {
					_log.error("Error in HybridGet: Cannot press Go button" + e.getMessage());
					throw e;
				}
			}
		}
	}

	/**
	 * Remote devices get 7 checks 2 seconds apart and local ones 4 checks 1 second apart. On the
	 * first-run activity, the Accept button and then the No button are clicked. translate maps
	 * those upper-case letters, so "ACCEPT" compares as "Accept". The &= evaluates the second
	 * click even when the first failed. If the activity never shows, the initial true is returned.
	 */
	final Boolean skipChromeFirstRun() {
		long interval = deviceInfo.isRemote() ? 2000L : 1000L;
		int attempts = deviceInfo.isRemote() ? 7 : 4;
		boolean skipped = true;
		for (int i = 0; i < attempts; i++) {
			if (StringUtils.contains(getCurrentApp().getActivityName(), "org.chromium.chrome.browser.firstrun.FirstRunActivity")) {
				try {
					skipped = clickElement(getLastImage(),
							"xpath=//*[@class='android.widget.Button' and contains(translate(@text, 'ACCEPT', 'Accept'), 'Accept')]",
							3000L);
					skipped &= clickElement(getLastImage(),
							"xpath=//*[@class='android.widget.Button' and contains(translate(@text, 'NO', 'No'), 'No')]",
							3000L);
					if (skipped) {
						_log.info("Skipped Chrome FirstRunActivity");
						return skipped;
					}
					_log.warn("Failed to skip chrome first activity");
				} catch (Exception e) {
					_log.warn("Failed to handle chrome's first run activity", e);
				}
			}
			Waiter.sleep(interval);
		}
		return skipped;
	}

	private void openNewTabByMenu() {
		// The overflow menu is tried by its description. If it is not found, {F2} is sent and the
		// menu is assumed open, and New tab is then searched by text or description.
		boolean menuOpened = clickElement((ViewNode) null, "//*[@contentDescription='More options']", 3000L);
		if (!menuOpened) {
			flickElement("{F2}", null, -1, false, 0, 0);
			menuOpened = true;
		}
		if (menuOpened && (clickElement((ViewNode) null, "//*[@text='New tab']", 3000L)
				|| clickElement((ViewNode) null, "//*[@contentDescription='New tab']", 3000L))) {
			Waiter.sleep(1000L);
		}
	}

	private void openNewTab() {
		// Navigating to the new-tab URL is tried first; on failure the menu route is used, and its
		// failure is only logged.
		try {
			chromeClient.navigate("chrome://newtab");
			Waiter.sleep(1000L);
		} catch (Exception e) {
			try {
				openNewTabByMenu();
			} catch (Exception e2) {
				_log.warn("Failed to open a new tab", e2);
			}
		}
	}

	/**
	 * Reuses a controller whose tab is still active. Otherwise up to four attempts are made, with
	 * getDisplayRotation() serving as the time budget. After the first failure it waits for the
	 * page, after the second it sleeps the remaining budget or at least 10 s, and after the third,
	 * when allowed, it opens a new tab. Any other failure ends in an InternalException.
	 */
	public void initChromeClient(String socketName, boolean forward, boolean allowNewTab) {
		if (socketName == null) {
			socketName = "chrome_devtools_remote";
		}
		if (chromeClient != null) {
			if (chromeClient.isCurrentTabActive(getDisplayRotation())) {
				return;
			}
			_log.debug("Recent tab is no longer active. Initialize a new chrome client");
			chromeClient.close();
		}
		long startedAt = System.currentTimeMillis();
		int i = 0;
		while (i < 4) {
			try {
				createChromeClient(socketName, forward);
				webElementWrapper = new ChromeWebElement(this, null);
			} catch (Exception e) {
				if (i < 1) {
					if (chromeClient != null) {
						waitForPage((String) null, (long) getDisplayRotation(), true);
					} else {
						Waiter.sleep(500L);
					}
				} else {
					if (i == 1) {
						long remaining = getDisplayRotation() - (System.currentTimeMillis() - startedAt);
						_log.debug("Wait " + remaining + " for page to load");
						Waiter.sleep(remaining > 10000L ? remaining : 10000L);
					} else {
						if (i != 2 || !allowNewTab) {
							_log.error("Failed to init Chrome client.", e);
							try {
								// The version check's own RuntimeException is caught by the catch
								// below, so every failure here reaches the caller as an
								// InternalException.
								if (Integer.parseInt(getAppVersionName(CHROME_PACKAGE).split("\\.")[0]) < 55) {
									throw new RuntimeException(
											"Please, make sure that Chrome installed on your device is of version 55 or higher and in a debugging mode");
								}
							} catch (Exception e2) {
								throw new InternalException(e2,
										"Please check that you have Chrome installed on your device of version 34 or higher and make sure Chrome is in debugging mode",
										InternalException.DEVICE_INTERACTION);
							}
							throw new InternalException(e, "Failed to init Chrome client. ",
									InternalException.INTERNAL_ERROR);
						}
						_log.warn("Try to load the page on a new tab.");
						openNewTab();
					}
					_log.warn("Could not init Chrome client. try #" + i + ", " + e.getMessage());
				}
				i++;
				continue;
			}
			break;
		}
	}

	/**
	 * Local devices get an adb-forwarded controller. For remote devices, agents reporting a
	 * version from 0 up to but not including 10.4, for example 10.3, get a forward through the
	 * agent; 10.4 and above, or an unreadable version (-1), get the cloud controller.
	 */
	private void createChromeClient(String socketName, boolean forward) {
		SocketChannelFactory factory = createSocketChannelFactory();
		if (!deviceInfo.isRemote()) {
			createLocalChromeClient(socketName, forward, factory);
		} else {
			CloudAgentClient agent = getOrAddAgent();
			double agentVersion = getAgentVersion(agent);
			if (!(agentVersion >= 10.4) && !(agentVersion < 0.0)) {
				createRemoteChromeClient(factory, agent);
			} else {
				chromeClient = new CloudChromeTabController(deviceInfo.getSerialNumber(), deviceInfo.getAgentAddress(),
						deviceInfo.getAgentToken(), getDisplayRotation());
			}
		}
	}

	/**
	 * Keeps major.minor: "10.4.2" gives 10.4. Fewer than two parts, or anything unparseable, gives
	 * -1.
	 */
	protected static double getAgentVersion(CloudAgentClient agent) {
		try {
			String version = agent.getAgentVersion();
			return Double.valueOf(version.split("\\.")[0] + "." + version.split("\\.")[1]);
		} catch (Exception e) {
			_log.warn("Can not read agent version", e);
			return -1.0;
		}
	}

	/**
	 * Forwards a free agent port to Chrome's devtools socket. Agents above version 7.9 connect on
	 * that port directly, and older ones through a tunnel port the agent opens. The controller
	 * then targets the agent host.
	 */
	private void createRemoteChromeClient(SocketChannelFactory factory, CloudAgentClient agent) {
		int freePort = agent.getAgentManagementService().getFreePort();
		try {
			if (false) {
				throw (IOException) null;
			}
			_log.debug("adb shell: "
					+ executeCommand(new String[]{"forward", "tcp:" + freePort, "localabstract:chrome_devtools_remote"}));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		int port = agent.isVersionAbove7_9() ? freePort : agent.openTunnel("chrome", deviceInfo.getSerialNumber(), freePort);
		chromeHost = deviceInfo.getAgentAddress().split(":")[0];
		chromeClient = new AdbChromeTabController(chromeHost, port, factory, getDisplayRotation(), getDeviceConnection(),
				null, false, AndroidDeviceUtils.toShellService(getAdbClient()));
	}

	/**
	 * Registers the agent on first use; if registration fails, it is logged and null is returned.
	 */
	private CloudAgentClient getOrAddAgent() {
		CloudAgentClient agent = RemoteAgentManager.getInstance().getAgent(deviceInfo.getAgentAddress());
		if (agent == null) {
			try {
				RemoteAgentManager.getInstance().addAgent(deviceInfo.getAgentAddress(), deviceInfo.getAgentToken());
				agent = RemoteAgentManager.getInstance().getAgent(deviceInfo.getAgentAddress());
			} catch (Exception e) {
				_log.error(e.getMessage(), e);
			}
		}
		return agent;
	}

	/**
	 * IOException is rethrown unchecked, but other exceptions are only printed, which leaves
	 * chromeClient as it was.
	 */
	private void createLocalChromeClient(String socketName, boolean forward, SocketChannelFactory factory) {
		try {
			int freePort = AndroidDeviceUtils.findFreePort();
			chromeClient = new AdbChromeTabController(chromeHost, freePort, factory, getDisplayRotation(),
					getDeviceConnection(), socketName, forward, AndroidDeviceUtils.toShellService(getAdbClient()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built lazily, through the agent for remote devices and directly otherwise. The current
	 * control object is reattached on every call because updateStatus and reboot() can replace it.
	 */
	public PortForwarder getDeviceConnection() {
		if (this.deviceConnection == null) {
			if (getDeviceInfo().isRemote()) {
				this.deviceConnection = new AgentPortForwarder(getAndroidDevice(), getDeviceInfo().getSerialNumber(),
						getDeviceInfo().getAgentAddress(), getDeviceInfo().getAgentToken());
			} else {
				this.deviceConnection = new PortForwarder2(getAndroidDevice());
			}
		}
		this.deviceConnection.attachDevice(getAndroidDevice());
		return this.deviceConnection;
	}

	/**
	 * Outside Chrome the web view is located first, by default by the web view class, and null is
	 * returned when it cannot be found. The script then runs in the current element through the
	 * overload.
	 */
	public String getElementText(String locator, int index, String script, long timeout) {
		reboot();
		if (locator == null || locator.isEmpty()) {
			locator = "class=" + getWebViewType();
		}
		if (!isChromeForeground()) {
			try {
				findWebElement(null, locator, index, timeout, null, false, null);
				checkInstrumentation(true, null);
			} catch (Exception e) {
				_log.warn("No webview was identified");
				return null;
			}
		}
		return getElementText(webElement, index, script, timeout);
	}

	@Override
	public WebElement findWebView(String locator, int index, String url) {
		return findWebView(locator, index, url, (ViewNode) null);
	}

	@Override
	public WebElement findWebView(String locator, int index, String url, ViewNode dump) {
		reboot();
		if (isChromeForeground()) {
			webElementWrapper = new ChromeWebElement(this, dump);
			return webElementWrapper;
		}
		if (locator != null && locator.matches("-?\\d+")) {
			index = Integer.parseInt(locator);
			locator = null;
		}
		if (locator == null || locator.isEmpty()) {
			locator = extractWebviewId(url);
			if (locator == null) {
				locator = "class=" + getWebViewType();
			}
		}
		findWebElement(null, locator, index, 10000L, null, false, null);
		checkInstrumentation(true, null);
		return webElement;
	}

	public String setElementProperty(String propertyName, String value) {
		return setElementProperty(propertyName, value, (ViewNode) null);
	}

	/**
	 * slide calls setProgress. date expects day.month.year and sets it twice: through updateDate
	 * with a 0-based month, and through setDate with the local-midnight millisecond value of that
	 * day. time expects hour.minute. checked and on call setChecked. text and any other name are
	 * rejected.
	 */
	public String setElementProperty(String propertyName, String value, ViewNode dump) {
		if ("slide".equalsIgnoreCase(propertyName)) {
			return invokeElementMethod(dump, "method:setProgress,i:" + value);
		}
		if ("date".equalsIgnoreCase(propertyName)) {
			int day;
			int month;
			int year;
			try {
				String[] parts = value.split("\\.");
				day = Integer.parseInt(parts[0]);
				month = Integer.parseInt(parts[1]) - 1;
				year = Integer.parseInt(parts[2]);
			} catch (Exception e) {
				throw new RuntimeException("Failed to parse");
			}
			invokeElementMethod(dump, "method:updateDate,i:" + year + ",i:" + month + ",i:" + day);
			long time = new Date(year - 1900, month, day).getTime();
			invokeElementMethod(dump, "method:setDate,l:" + time);
			return "";
		}
		if ("time".equalsIgnoreCase(propertyName)) {
			int hour;
			int minute;
			try {
				String[] parts = value.split("\\.");
				hour = Integer.parseInt(parts[0]);
				minute = Integer.parseInt(parts[1]);
			} catch (Exception e) {
				throw new RuntimeException("Failed to parse");
			}
			invokeElementMethod(dump, "method:setCurrentHour,integer:" + hour);
			invokeElementMethod(dump, "method:setCurrentMinute,integer:" + minute);
			return "";
		}
		if (!"checked".equalsIgnoreCase(propertyName) && !"on".equalsIgnoreCase(propertyName)) {
			if ("text".equalsIgnoreCase(propertyName)) {
				throw new RuntimeException("Property type: text is not supported for this device");
			}
			throw new RuntimeException("Property type: " + propertyName + " is not supported");
		}
		invokeElementMethod(dump, "method:setChecked,b:" + value);
		return "";
	}

	@Override
	public void setRedToBlue(boolean enabled) {
		injector.setRedToBlue(enabled);
	}

	/**
	 * Dumps the UI, numbers it in pre-order and returns the element at the point; failures are
	 * logged and give null.
	 */
	public ElementInfo getRecorderLocation(Point point) {
		long startedAt = System.currentTimeMillis();
		try {
			ViewNode dump = getDump();
			assignOrder(dump, 0);
			return ElementInfo.findAt(dump, point);
		} catch (Exception e) {
			_log.error("dump exception", e);
			return null;
		} finally {
			_log.debug("Get location: " + (System.currentTimeMillis() - startedAt));
		}
	}

	public boolean isRecordingSupported() {
		return true;
	}

	@Override
	public double getVersion() {
		// Reads the version on demand when it is not yet known, with the side effects of
		// readDeviceVersion.
		return deviceVersion > 0.0 ? deviceVersion : readDeviceVersion();
	}

	public void launchWebDriverApp() {
		runCommand("am", "start -a android.intent.action.MAIN -n org.openqa.selenium.android.app/.MainActivity");
	}

	public String getDevicePrefix() {
		return "adb:";
	}

	@Override
	public String getLog() {
		return executeCommand("logcat", "-d", "-v", "time");
	}

	@Override
	public void clearDeviceLog() {
		try {
			if (false) {
				throw (IOException) null;
			}
			executeCommand(new String[]{"logcat", "-c"});
		} catch (IOException e) {
			throw new InternalException(e, "Unable to clear log", InternalException.INTERNAL_ERROR);
		}
	}

	@Override
	public boolean isSimulator() {
		return false;
	}

	public String getTextFieldLocator() {
		return "class=android.widget.EditText";
	}

	@Override
	public boolean isAvailable() {
		return getState() == DeviceStatus.Ready || getState() == DeviceStatus.Open;
	}

	/**
	 * battery returns raw dumpsys battery text, and cmd:X::Y runs X. cpu and memory, optionally
	 * followed by :package (total by default), come from the monitor's last sample. For example
	 * "cpu:com.a" reads the CPU value for com.a. A missing monitor or value gives "0.0".
	 */
	public String getCounter(String counter) {
		if (counter == null) {
			return "-1";
		}
		boolean isCpu = counter.toLowerCase().startsWith("cpu".toLowerCase());
		boolean isMemory = counter.toLowerCase().startsWith("memory".toLowerCase());
		if (!isCpu && !isMemory) {
			if ("battery".equalsIgnoreCase(counter)) {
				return runCommand("dumpsys battery", "");
			}
			if (counter != null && counter.startsWith("cmd:")) {
				return runCommand(counter.substring(4).split("::")[0], "");
			}
			throw new RuntimeException("Supports only the following counter format: (cpu|memory|battery)[:<packageName>]");
		}
		String packageName = "total";
		Double value = 0.0;
		String[] parts = counter.split(":", 2);
		if (parts.length > 1) {
			parts[0].toLowerCase();
			packageName = parts[1];
		}
		DeviceMonitor monitor = MonitorRegistry.getInstance().getMonitor(deviceInfo.getSerialNumber());
		if (monitor != null) {
			Map packageMeasurements = monitor.getLastSample().getPackageMeasurements(packageName);
			if (packageMeasurements != null) {
				value = (Double) packageMeasurements.get(isCpu ? DeviceMonitorSampleType.CPU : DeviceMonitorSampleType.MEMORY);
			}
			if (value == null) {
				value = 0.0;
			}
		}
		return value.toString();
	}

	/**
	 * CPU values are formatted in the locale with up to 2 decimals and memory with up to 3.
	 * Battery text yields the number after "level:", so "level: 87" gives "87", or "-1" when
	 * absent.
	 */
	public String formatCounter(String counter, String value) {
		if (counter != null && counter.toLowerCase().startsWith("cpu".toLowerCase())) {
			NumberFormat format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(2);
			return format.format(Double.parseDouble(value));
		}
		if (counter != null && counter.toLowerCase().startsWith("memory".toLowerCase())) {
			NumberFormat format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(3);
			return format.format(Double.parseDouble(value));
		}
		if ("battery".equalsIgnoreCase(counter)) {
			Matcher levelMatcher = Pattern.compile("level:\\s+(\\d+)").matcher(value);
			String level = "-1";
			if (levelMatcher.find()) {
				level = levelMatcher.group(1);
			}
			Matcher scaleMatcher = Pattern.compile("scale:\\s+(\\d+)").matcher(value);
			String scale = "100";
			if (scaleMatcher.find()) {
				scaleMatcher.group(1);
			}
			return level;
		}
		return "";
	}

	public BaseInputHandler getInjectorAgent() {
		return injector;
	}

	public String getDeviceModel() {
		return ImageStudioResources.getDeviceImagePath(getDeviceType(), getDeviceInfo().isRemote(), getDeviceCategory(),
				isAudioSupported());
	}

	public int getOrientation() {
		char c = ' ';
		try {
			if (false) {
				throw (IOException) null;
			}
			// The digit one character after "orientation" in the SurfaceFlinger dump is returned;
			// anything other than 0 to 3 gives -1.
			String output = executeCommand(new String[]{"shell", "dumpsys", "SurfaceFlinger"});
			if (output.length() > "orientation".length() + 2) {
				c = output.charAt(output.indexOf("orientation") + "orientation".length() + 1);
			}
		} catch (IOException ignore) {
		}
		if (c == '0') {
			return 0;
		}
		if (c == '1') {
			return 1;
		}
		if (c == '2') {
			return 2;
		}
		if (c == '3') {
			return 3;
		}
		return -1;
	}

	public boolean isKeyboardOpen() {
		try {
			if (false) {
				throw (IOException) null;
			}
			// Before Android 4.4, an InputMethod entry in SurfaceFlinger means the keyboard is
			// shown; later versions check for mInputShown=true.
			if (deviceVersion < 4.4) {
				return executeCommand(new String[]{"shell", "dumpsys", "SurfaceFlinger"}).indexOf("InputMethod") >= 0;
			}
			return executeCommand("shell", "dumpsys", "input_method", "|", "grep", "mInputShown")
					.indexOf("mInputShown=true") >= 0;
		} catch (IOException e) {
			return false;
		}
	}

	public void closeKeyboard() {
		// Waits 700 ms for the keyboard state to settle, then sends {ESC} only if the keyboard is
		// open.
		Waiter.sleep(700L);
		if (isKeyboardOpen()) {
			flickElement("{ESC}", null, -1, false, 0, 0);
			Waiter.sleep(100L);
		}
	}

	/**
	 * Writes the full logcat text to the path and returns false, after logging, on any failure.
	 */
	public boolean saveLog(String path) {
		try {
			String log = getLog();
			org.apache.commons.io.FileUtils.write(new File(path), log);
			return true;
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean isAutomatorEnabled() {
		return automatorEnabled;
	}

	/**
	 * Automator dumps use the automator's operate command. When instrumentation is available, its
	 * performOperation is used. Otherwise the request is encoded as "operation:NAME,<hex
	 * class>,x,y,w,h,<hex argument>" and sent as a property query on the first view. For automator
	 * and encoded replies, a result starting with ERROR: marks failure.
	 */
	@Override
	public OperationResult performAction(ViewNode dump, ElementOperation operation, String... args) {
		switch (operation) {
			case SEND_TEXT : {
				if (dump.isAutomator()) {
					try {
						String result = getAutomator().invokeCommand(false, "operate",
								new String[]{"SEND_TEXT", ((DumpAttribute) dump.getPropertyMap().get("class")).getValue(),
										String.valueOf(dump.getBounds().x), String.valueOf(dump.getBounds().y),
										String.valueOf(dump.getBounds().width), String.valueOf(dump.getBounds().height),
										EncryptUtils.toHex3(args[0])});
						return new OperationResult(result, result.startsWith("ERROR:"));
					} catch (Exception e) {
						_log.error("Exception caught", e);
						return new OperationResult(e.getMessage(), true);
					}
				}
				if (hasInstrumentation()) {
					return instrumentationClient.performOperation(dump.getPropertyValue("class"), dump.getBounds().x,
							dump.getBounds().y, dump.getBounds().width, dump.getBounds().height, "SEND_TEXT", args[0]);
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("operation:");
				buffer.append("SEND_TEXT,");
				buffer.append(EncryptUtils.toHex3(((DumpAttribute) dump.getPropertyMap().get("class")).getValue()));
				buffer.append(",");
				buffer.append(dump.getBounds().x);
				buffer.append(",");
				buffer.append(dump.getBounds().y);
				buffer.append(",");
				buffer.append(dump.getBounds().width);
				buffer.append(",");
				buffer.append(dump.getBounds().height);
				buffer.append(",");
				buffer.append(EncryptUtils.toHex3(StringEscapeUtils.escapeJava(args[0])));
				findWebElement("class", "android.view.View", 0, 1000L, null, false, null);
				String result = getElementProperty(buffer.toString(), null);
				return new OperationResult(result, result.startsWith("ERROR:"));
			}
			// SWIPE_TEXT is handled only for automator dumps; otherwise it falls through to the
			// property lookup after the switch, with args[0] as the property name.
			case SWIPE_TEXT :
				if (dump.isAutomator()) {
					try {
						String result = getAutomator().invokeCommand(false, "operate",
								new String[]{"SWIPE_TEXT", ((DumpAttribute) dump.getPropertyMap().get("class")).getValue(),
										String.valueOf(dump.getBounds().x), String.valueOf(dump.getBounds().y),
										String.valueOf(dump.getBounds().width), String.valueOf(dump.getBounds().height),
										EncryptUtils.toHex3(args[0])});
						return new OperationResult(result, result.startsWith("ERROR:"));
					} catch (Exception e) {
						_log.error("Exception caught", e);
						return new OperationResult(e.getMessage(), true);
					}
				}
				break;
			case GET_PROPERTY :
				break;
			case TABLE_GET_ROWS : {
				if (hasInstrumentation()) {
					OperationResult result = instrumentationClient.performOperation(dump.getPropertyValue("class"),
							dump.getBounds().x, dump.getBounds().y, dump.getBounds().width, dump.getBounds().height,
							"GET_PROPERTY", "list.size:" + args[0]);
					// Row counts accept "count:N" or a bare number; any other reply is returned as
					// an error.
					if (result.getResult() != null && result.getResult().startsWith("count:")) {
						result.setResult(result.getResult().substring("count:".length()));
						return new OperationResult(result.getResult(), false);
					}
					try {
						Integer.parseInt(result.getResult());
						return new OperationResult(result.getResult(), false);
					} catch (Exception e) {
						return new OperationResult(result.getResult(), true);
					}
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("operation:");
				buffer.append("GET_PROPERTY,");
				buffer.append(EncryptUtils.toHex3(dump.getPropertyValue("class")));
				buffer.append(",");
				buffer.append(dump.getBounds().x);
				buffer.append(",");
				buffer.append(dump.getBounds().y);
				buffer.append(",");
				buffer.append(dump.getBounds().width);
				buffer.append(",");
				buffer.append(dump.getBounds().height);
				buffer.append(",");
				buffer.append(EncryptUtils.toHex3(StringEscapeUtils.escapeJava("list.size:" + args[0])));
				findWebElement("class", "VIEW", 0, 1000L, null, false, null);
				String result = getElementProperty(buffer.toString(), null);
				// A missing reply is reported as the non-error text "Done."; a count: prefix is
				// stripped.
				if (result == null) {
					result = "Done.";
				}
				if (result.startsWith("count:")) {
					result = result.substring("count:".length());
				}
				return new OperationResult(result, result.startsWith("ERROR:"));
			}
			case TABLE_SCROLL_TO_ROW : {
				if (hasInstrumentation()) {
					return instrumentationClient.performOperation(dump.getPropertyValue("class"), dump.getBounds().x,
							dump.getBounds().y, dump.getBounds().width, dump.getBounds().height, "GET_PROPERTY",
							"list.scroll:" + args[0]);
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("operation:");
				buffer.append("GET_PROPERTY,");
				buffer.append(EncryptUtils.toHex3(dump.getPropertyValue("class")));
				buffer.append(",");
				buffer.append(dump.getBounds().x);
				buffer.append(",");
				buffer.append(dump.getBounds().y);
				buffer.append(",");
				buffer.append(dump.getBounds().width);
				buffer.append(",");
				buffer.append(dump.getBounds().height);
				buffer.append(",");
				buffer.append(EncryptUtils.toHex3(StringEscapeUtils.escapeJava("list.scroll:" + args[0])));
				findWebElement("class", "VIEW", 0, 1000L, null, false, null);
				String result = getElementProperty(buffer.toString(), null);
				if (result == null) {
					result = "error:command failed";
				}
				return new OperationResult(result, result.toLowerCase().startsWith("error:"));
			}
			case SET_PROPERTY :
				// Automator dumps support only Switch and CheckBox with the on property. The
				// current state is read from text "on", or from checked when there is no text. The
				// control's center is tapped only when that state differs from args[1].
				if (dump.isAutomator()) {
					String className = dump.getPropertyValue("class");
					if (className == null) {
						throw new InternalException(null, "No class property was found",
								InternalException.INTERNAL_ERROR);
					}
					if (!className.equals("android.widget.Switch") && !className.equals("android.widget.CheckBox")) {
						throw new InternalException(null,
								"Class " + className + " is not supported for ElementSetProperty",
								InternalException.USER_INPUT_ERROR);
					}
					String text = dump.getPropertyValue("text");
					boolean isOn;
					if (text != null && !text.isEmpty()) {
						isOn = "on".equalsIgnoreCase(text);
					} else {
						isOn = "true".equalsIgnoreCase(dump.getPropertyValue("checked"));
					}
					if (!args[0].equalsIgnoreCase("on")) {
						throw new InternalException(null, "Class switch support on property",
								InternalException.USER_INPUT_ERROR);
					}
					if (isOn != Boolean.parseBoolean(args[1])) {
						Rectangle rectangle = dump.getBounds();
						clickElement(null, -1, rectangle.x + rectangle.width / 2, rectangle.y + rectangle.height / 2, 1, false,
								100);
					}
					return new OperationResult("", false);
				}
				try {
					String result = setElementProperty(args[0], args[1], dump);
					return new OperationResult(result, false);
				} catch (Exception e) {
					return new OperationResult(e.getMessage(), true);
				}
			default :
				throw new InternalException(null, "Unsupported operation " + operation,
						InternalException.USER_INPUT_ERROR);
		}
		// Reached by GET_PROPERTY and non-automator SWIPE_TEXT. Dump properties are matched
		// ignoring case, and locationSize returns x,y,width,height. Instrumentation is then asked,
		// and finally the encoded property query, where a null reply is an error.
		for (String key : dump.getPropertyMap().keySet()) {
			if (key.equalsIgnoreCase(args[0])) {
				return new OperationResult(dump.getPropertyValue(key), false);
			}
		}
		if ("locationSize".equals(args[0])) {
			return new OperationResult(dump.getPropertyValue("x") + "," + dump.getPropertyValue("y") + ","
					+ dump.getPropertyValue("width") + "," + dump.getPropertyValue("height"), false);
		}
		if (hasInstrumentation()) {
			return instrumentationClient.performOperation(dump.getPropertyValue("class"), dump.getBounds().x,
					dump.getBounds().y, dump.getBounds().width, dump.getBounds().height, "GET_PROPERTY", args[0]);
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("operation:");
		buffer.append("GET_PROPERTY,");
		buffer.append(EncryptUtils.toHex3(dump.getPropertyValue("class")));
		buffer.append(",");
		buffer.append(dump.getBounds().x);
		buffer.append(",");
		buffer.append(dump.getBounds().y);
		buffer.append(",");
		buffer.append(dump.getBounds().width);
		buffer.append(",");
		buffer.append(dump.getBounds().height);
		buffer.append(",");
		buffer.append(EncryptUtils.toHex3(StringEscapeUtils.escapeJava(args[0])));
		try {
			findWebElement("class", "VIEW", 0, 1000L, null, false, null);
		} catch (Exception e) {
			return new OperationResult("Could not find the property", true);
		}
		String result = getElementProperty(buffer.toString(), null);
		boolean isError = false;
		if (result == null) {
			isError = true;
			result = "Could not find the property";
		}
		return new OperationResult(result, isError);
	}

	/**
	 * Without a dump, the method runs on the current webElement; with one, it goes through a
	 * GET_PROPERTY operation, and an error result is thrown.
	 */
	private String invokeElementMethod(ViewNode dump, String method) {
		if (dump == null) {
			return getElementProperty(method, null);
		}
		OperationResult result = performAction(dump, ElementOperation.GET_PROPERTY, new String[]{method});
		if (result.isError()) {
			throw new RuntimeException(result.getResult());
		}
		return result.getResult();
	}

	/**
	 * The unlock helper is removed and reinstalled from bin/adb under the working directory the
	 * first time for this object, or whenever it is missing. It is then relaunched with a reset
	 * before the automator performs the unlock.
	 */
	public void unlockDevice() {
		if (!unlockInstalled || !isPackageInstalled("com.torlelin.unlock", false)) {
			removeApplication("com.torlelin.unlock", false, true, false, false);
			installApp(new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), "ulm.apk")
					.getAbsolutePath(), false);
			unlockInstalled = true;
		}
		Waiter.sleep(200L);
		launchActivity("com.torlelin.unlock", ".Unlock", true);
		getAutomator().unlock();
	}

	@Override
	public boolean pinch(boolean in, int x, int y, int radios, boolean isHorizontal) {
		// Needs an active automator on Android 4.3 or later; otherwise false is returned. Negative
		// radii are rejected, and so are points outside the screen, where coordinates equal to the
		// width or height still count as inside.
		if ((this.automatorEnabled) && (this.deviceVersion >= 4.3D)) {
			if (radios < 0) {
				throw new InternalException(null, "Radius parameter should have a positive value.",
						InternalException.USER_INPUT_ERROR);
			}
			Dimension size = getScreenSize();
			if ((x > size.getWidth()) || (x < 0) || (y > size.getHeight()) || (y < 0)) {
				throw new InternalException(null,
						"Pinch cannot be executed. The coordinates you gave are out of the screen bounds",
						InternalException.USER_INPUT_ERROR);
			}
			try {
				_log.debug("Pinch: in=" + in + ",x=" + x + ", y=" + y + ", radios=" + radios);
				getAutomator().performGesture(in, isHorizontal, x, y, radios);
				return true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		_log.debug("UIAutomator only supports pinch on Android 4.3 or higher");
		return false;
	}

	public Pair<LicenseFeature, String> getLicenseInfo() {
		return Pair.of(LicenseFeature.ANDROID, "Android");
	}

	@Override
	public List<WebElement> getWebViews() {
		return getWebElements("class", "WEBVIEW");
	}

	@Override
	public boolean isEmulator() {
		return (getAndroidDevice() != null) && (getAndroidDevice().isEmulator());
	}

	@Override
	public OperationResult performWebAction(String method, int index, int timeout, WebElement element) {
		return null;
	}

	/**
	 * Asks the automator for the current app and falls back to its foreground package. Only the
	 * stable and beta Chrome package names count; no automator, or no answer, means not in front.
	 */
	public boolean isChromeForeground() {
		if (this.automator == null) {
			return false;
		}
		String chromeForegroundActivity = this.automator.getCurrentApp();
		if (chromeForegroundActivity == null) {
			try {
				chromeForegroundActivity = this.automator.getForegroundPackage();
			} catch (Exception e) {
				_log.warn("Failed to get foreground application, will assume chrome is not in the foreground.", e);
				return false;
			}
		}
		if (chromeForegroundActivity != null) {
			boolean isChrome = (CHROME_PACKAGE.equalsIgnoreCase(chromeForegroundActivity))
					|| ("com.chrome.beta".equalsIgnoreCase(chromeForegroundActivity));
			_log.trace("Chrome " + (isChrome ? "is" : "is not") + " in the foreground.");
			return isChrome;
		}
		_log.debug("Can not get foreground activity, will assume chrome is not in the foreground.");
		return false;
	}

	public boolean supportsUiAutomatorDump() {
		return getVersion() >= 4.1D;
	}

	public boolean supportsChrome() {
		return true;
	}

	public ChromeTabController getChromeClient() {
		return this.chromeClient;
	}

	@Override
	public boolean isUiAutomatorActive() {
		return this.automatorEnabled;
	}

	public void setFlickSwipe(boolean isSwipe) {
		// Does nothing without an active automator; automator errors are wrapped.
		if (this.automatorEnabled)
			try {
				getAutomator().setSwipeFast(isSwipe);
			} catch (Exception e) {
				throw new InternalException(e, "Unable to set android flick swipe", InternalException.INTERNAL_ERROR);
			}
	}

	public void flick(int x1, int y1, int x2, int y2, int steps) {
		if (this.automatorEnabled)
			try {
				getAutomator().swipe(x1, y1, x2, y2, steps);
			} catch (Exception e) {
				throw new InternalException(e, "Unable to flick swipe", InternalException.INTERNAL_ERROR);
			}
	}

	/**
	 * Built on first use: remote devices get an executor that goes through the agent, and local
	 * ones one that runs the resolved adb binary.
	 */
	public ShellExecutor getAdbClient() {
		if (this.adbClient == null) {
			synchronized (this) {
				if (getDeviceInfo().isRemote()) {
					this.adbClient = new AdbShellExecutor(getDeviceInfo().getSerialNumber(),
							getDeviceInfo().getAgentAddress(), getAndroidDevice());
				} else {
					this.adbClient = new MinicapArtifacts(getDeviceInfo().getSerialNumber(), getAdbPath());
				}
			}
		}
		return this.adbClient;
	}

	/**
	 * Clears the automator under stateLock. automatorEnabled is reset in finally, so it is false
	 * even if closing fails.
	 */
	public void releaseAutomator() {
		if (getAutomator() != null) {
			try {
				this.stateLock.lock();
				clearAutomator();
			} finally {
				this.automatorEnabled = false;
				this.stateLock.unlock();
			}
		}
	}

	private void clearAutomator() {
		setAutomator((AndroidAutomatorDriver) null);
	}

	/**
	 * Builds a driver only when none exists. Quality, image rate, window size and screen rate come
	 * from device settings, and extended mode caps the screen rate at 2. image.angle defaults to
	 * 0. Version, emulator and click properties are passed through, together with the shared
	 * screen settings and the device monitor.
	 */
	private void createAutomator() {
		if (getAutomator() == null) {
			_log.debug("Create UiAutomator");
			int quality = DeviceSetting.QUALITY_OTHER.readAsIntProperty(this);
			int rate = DeviceSetting.IMAGE_RATE_OTHER.readAsIntProperty(this);
			int windowSize = DeviceSetting.WINDOW_SIZE.readAsIntProperty(this);
			int maxShowsPerSecond = DeviceSetting.SCREEN_RATE.readAsIntProperty(this);
			if (AgentFlags.extendedMode) {
				maxShowsPerSecond = 2;
			}
			HashMap<String, String> properties = new HashMap<>();
			properties.put("emulator", Boolean.toString(isEmulator()));
			properties.put("version", Double.toString(getVersion()));
			properties.put("click.useUiAutomatorClick", getDeviceProperty("click.useUiAutomatorClick"));
			properties.put("click.value", getDeviceProperty("click.value"));
			VideoQualityParams videoParams = new VideoQualityParams(quality, rate, windowSize, maxShowsPerSecond,
					(getDeviceProperty("image.angle") != null) ? Integer.parseInt(getDeviceProperty("image.angle")) : 0);
			setAutomator(new AndroidAutomatorDriver(getDeviceInfo(), getDeviceConnection(), getAdbClient(),
					getImageListener(), videoParams, MonitorRegistry.getInstance().getMonitor(this.deviceInfo.getSerialNumber()),
					properties, getScreenSettings(), getAndroidDevice()));
		}
	}

	/**
	 * Applies the density as screen quality and the default image rate as refresh, each only when
	 * positive; failures are logged.
	 */
	private void applyScreenSettings() {
		int quality = getDensity();
		if (quality > 0) {
			try {
				setScreenQuality(quality);
			} catch (Exception e) {
				_log.warn("Can not change quality value to " + quality, e);
			}
		}
		int refresh = getDefaultImageRate();
		if (refresh > 0) {
			try {
				setScreenRefresh(refresh);
			} catch (Exception e) {
				_log.warn("Can not change refresh value to " + this.imageRateOverride, e);
			}
		}
	}

	/**
	 * The base value is stored first. A minicap-capable injector gets the change directly;
	 * otherwise an active automator takes it and its run mode is set to RATE_500. With neither,
	 * the change is only logged.
	 */
	public void setScreenQuality(int quality) {
		super.setScreenQuality(quality);
		if ((this.injector != null) && (this.injector.getMinicap() != null)) {
			this.injector.getMinicap().setQuality(quality);
		} else if (this.automatorEnabled) {
			try {
				getAutomator().setQuality(quality);
				setScreenRunMode(ScreenRunMode.RATE_500);
			} catch (Exception e) {
				throw new InternalException(e, "Unable to set screen quality", InternalException.INTERNAL_ERROR);
			}
		} else {
			_log.debug("Screen quality is not supported on this mode");
		}
	}

	public void setWindowSize(int angle) {
		if (this.automatorEnabled) {
			try {
				this.automator.setWindowSize(angle);
				setScreenRunMode(ScreenRunMode.RATE_500);
			} catch (Exception e) {
				throw new InternalException(e, "Unable to set screen quality", InternalException.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * The override is stored before anything else. This path requires an injector and then prefers
	 * minicap over the automator, as setScreenQuality does.
	 */
	public void setScreenRefresh(int refreshRate) {
		this.imageRateOverride = refreshRate;
		if (this.injector.getMinicap() != null) {
			this.injector.getMinicap().setRefreshRate(refreshRate);
		} else if (this.automatorEnabled) {
			try {
				getAutomator().setRefreshRate(refreshRate);
				setScreenRunMode(ScreenRunMode.RATE_500);
			} catch (Exception e) {
				throw new InternalException(e, "Unable to set screen refresh", InternalException.INTERNAL_ERROR);
			}
		} else {
			_log.debug("Screen refresh is not supported on this mode");
		}
	}

	public boolean isAdbScreenshooter() {
		// The setting is matched by substring, so one value can make more than one of these three
		// checks true.
		return DeviceSetting.ANDROID_SCREENSHOOTER.readProperty(this.getDeviceInfo()).toLowerCase().contains("adb");
	}

	public boolean isUiAutomatorScreenshooter() {
		return DeviceSetting.ANDROID_SCREENSHOOTER.readProperty(this.getDeviceInfo()).toLowerCase()
				.contains("uiautomator");
	}

	public boolean isMinicapScreenshooter() {
		return DeviceSetting.ANDROID_SCREENSHOOTER.readProperty(this.getDeviceInfo()).toLowerCase().contains("minicap");
	}

	protected AndroidAutomatorDriver getAutomator() {
		return this.automator;
	}

	/**
	 * The previous driver is closed unless it is the same instance; close errors are ignored.
	 */
	private void setAutomator(AndroidAutomatorDriver automator) {
		if ((this.automator != null) && (!this.automator.equals(automator))) {
			try {
				_log.debug("Close UiAutomator");
				this.automator.close();
			} catch (Exception ignore) {
			}
		}
		this.automator = automator;
	}

	public AppInfo getForegroundApp() {
		return getCurrentApp();
	}

	/**
	 * Uses the automator's current app and activity and falls back to the dumpsys focus parser. If
	 * that throws, the automator's foreground package is used with an empty activity. An automator
	 * must be present.
	 */
	private AppInfo getCurrentApp() {
		String packageName = this.automator.getCurrentApp();
		String activityName = this.automator.getCurrentActivity();
		if ((packageName == null) || (activityName == null)) {
			try {
				_log.debug("Can not get current package in focus via uiautomator, will use adb shell");
				AppInfo focusedPackage = getFocusedPackage();
				packageName = focusedPackage.getPackageName();
				activityName = focusedPackage.getActivityName();
			} catch (Exception e) {
				try {
					packageName = this.automator.getForegroundPackage();
					activityName = "";
				} catch (Exception e1) {
					_log.error("Failed to get current application and activity in focus");
				}
			}
		}
		AppInfo res = new AppInfo();
		res.setActivityName(activityName);
		res.setPackageName(packageName);
		return res;
	}

	/**
	 * Takes the text after the first "=" of the versionName line and removes all whitespace. Any
	 * failure leaves null, which StringUtils.deleteWhitespace returns unchanged.
	 */
	public String getAppVersionFromDevice() {
		String focussedApp = getCurrentApp().getPackageName();
		String versionCode = null;
		try {
			versionCode = executeCommand("shell", "dumpsys", "package", focussedApp, "|", "grep", "versionName");
			versionCode = versionCode.split("=")[1];
		} catch (Exception e) {
			_log.error("Can not get " + focussedApp + "version", e);
		}
		return StringUtils.deleteWhitespace(versionCode);
	}

	public OrientationManager getScreenSettings() {
		return this.screenSettings;
	}

	public void setDeviceCategory(DeviceCategory deviceCategory) {
		// Device info must exist before a category can be stored.
		Assertions.assertNotNull(this.deviceInfo, "deviceinfo must be not null", _log);
		this.deviceInfo.setCategory(deviceCategory);
	}

	public void releaseReservation() {
		// Only re-runs initialisation, wrapping any failure as an internal error.
		try {
			reboot();
		} catch (Exception e) {
			throw new InternalException(e, "Failed to init injector", InternalException.INTERNAL_ERROR);
		}
	}

	public void pressRecentApps() {
		getInjector().executeShellCommand("input keyevent KEYCODE_APP_SWITCH", 10000);
	}

	public boolean supportsSimulateCapture() {
		return true;
	}

	/**
	 * Needs an existing image file. The foreground app must declare the "<package>.mcip.ir" action
	 * in dumpsys package. The image is pushed to /mnt/sdcard/mc_<millis>.<ext> and announced with
	 * a broadcast carrying its path. After a 2 second wait, any errors collected by the recorder
	 * named mctErr mark the capture as failed. That recorder is always closed.
	 */
	@Override
	@SneakyThrows
	public void simulateCapture(String logicalPath) {
		File fileToUpload = new File(logicalPath);
		if ((!fileToUpload.exists()) && (!fileToUpload.isFile())) {
			throw new FileNotFoundException(String.format("File %s not exists", logicalPath));
		}
		String fileType = ImageFormats.getImageFormat(fileToUpload);
		if ((fileType != null) && (ImageFormats.isImageFile(fileType))) {
			String currentPackage = extractPackageName(getFocusedAppName());
			if ((currentPackage == null) || (currentPackage.isEmpty()))
				currentPackage = automator.getCurrentApp();
			String captureAction = currentPackage + ".mcip.ir";
			String checkIntentCommand = "dumpsys package | grep " + shellQuote(currentPackage);
			if (!getInjector().executeShellCommand(checkIntentCommand, 10000).contains(captureAction))
				throw new InternalException(null, "The application does not support 'Simulate Capture'",
						InternalException.USER_INPUT_ERROR);
			ScreenRecorder mctErr = ScreenRecorders.create(1, this, "mctErr");
			try {
				String fileName = "/mnt/sdcard/mc_" + System.currentTimeMillis() + "."
						+ FilenameUtils.getExtension(fileToUpload.getName());
				String scCommand = String.format("am broadcast -a %s --es filepath %s", shellQuote(captureAction),
						shellQuote(fileName));
				pushFileToDevice(fileToUpload.getAbsolutePath(), fileName, 10000);
				getInjector().getAndroidDevice().executeShell(scCommand, 10000L);
				Waiter.sleep(2000L);
				List logicalErrors = mctErr.getLog().getErrors();
				if (!logicalErrors.isEmpty()) {
					_log.error("Failed to simulate capture:\n " + logicalErrors.toString());
					throw new RuntimeException("Camera might not be open.");
				}
			} catch (Exception e) {
				String error = "Failed to intent the application camera";
				_log.error(error, e);
				throw new InternalException(e, error, InternalException.DEVICE_INTERACTION);
			} finally {
				mctErr.close();
			}
			return;
		}
		throw new IllegalArgumentException("file format [" + fileToUpload.getName()
				+ "] is not supported. Only jpeg, png and bmp supported");
	}

	public XPathEvaluator createXPathEvaluator(DumpLayer layer) {
		return new LayerXPathEvaluator(layer);
	}

	/**
	 * The app must be installed before the automator starts monitoring; every failure becomes an
	 * operation-failure InternalException.
	 */
	public void startBatteryMonitor(String packageName) {
		try {
			if (!isPackageInstalled(packageName, false))
				throw new RuntimeException("The application is not installed on the device.");
			getAutomator().startBatteryMonitor();
		} catch (Exception e) {
			String message = "Failed to start BatteryMonitor. ";
			_log.error(message, e);
			throw new InternalException(new Throwable(e.getMessage()), message, InternalException.OPERATION_FAILURE);
		}
	}

	public void stopBatteryMonitor() {
		try {
			getAutomator().stopBatteryMonitor();
		} catch (Exception e) {
			String message = "Failed to stop BatteryMonitor";
			_log.error(message, e);
			throw new InternalException(null, message, InternalException.INTERNAL_ERROR);
		}
	}

	/**
	 * After the base class reconnects, the device is closed and opened again; refresh below does
	 * the same after the base refresh.
	 */
	public void reconnect() {
		super.reconnect();
		closeDevice();
		openDevice();
	}

	@Override
	public void refresh() {
		super.refresh();
		closeDevice();
		openDevice();
	}

	/**
	 * Writes the matching global setting as 1 or 0, with a 5 second timeout for remote devices and
	 * 1 second for local ones. Unknown commands throw a user-input error that passes through
	 * unchanged; other failures are wrapped with the serial and the requested state.
	 */
	@Override
	public void setBoolean(String command, Boolean value) {
		long timeout = this.deviceInfo.isRemote() ? 5000L : 1000L;
		try {
			switch (command) {
				case "airplane_mode" : {
					getAndroidDevice().executeShell(
							"settings put global airplane_mode_on " + (value.booleanValue() ? 1 : 0), timeout);
					return;
				}
				case "wifi" : {
					getAndroidDevice().executeShell("settings put global wifi_on " + (value.booleanValue() ? 1 : 0),
							timeout);
					return;
				}
				case "mobile_data" : {
					getAndroidDevice().executeShell(
							"settings put global mobile_data " + (value.booleanValue() ? 1 : 0), timeout);
					break;
				}
				default :
					throw new InternalException(null, "This option is not supported on this device",
							InternalException.USER_INPUT_ERROR);
			}
		} catch (InternalException e) {
			throw e;
		} catch (Exception e) {
			String message = "Failed to set connection " + command + " for device "
					+ getDeviceInfo().getSerialNumber() + " to " + (value.booleanValue() ? "On" : "Off");
			_log.error(message, e);
			throw new InternalException(e, message, InternalException.DEVICE_INTERACTION);
		}
	}

	/**
	 * Reads the same global settings; any value other than "0" means on, and a null reply means
	 * off.
	 */
	public boolean getConnection(String command) {
		long timeout = this.deviceInfo.isRemote() ? 5000L : 1000L;
		try {
			boolean res;
			switch (command) {
				case "airplane_mode" : {
					String result = getAndroidDevice().executeShell("settings get global airplane_mode_on", timeout);
					return result != null && !result.trim().equals("0");
				}
				case "wifi" : {
					String result = getAndroidDevice().executeShell("settings get global wifi_on", timeout);
					return result != null && !result.trim().equals("0");
				}
				case "mobile_data" : {
					String result = getAndroidDevice().executeShell("settings get global mobile_data", timeout);
					res = result != null && !result.trim().equals("0");
					break;
				}
				default :
					throw new InternalException(null, "This option is not supported on this device",
							InternalException.USER_INPUT_ERROR);
			}
			return res;
		} catch (InternalException e) {
			throw e;
		} catch (Exception e) {
			String message = "Failed to get connection " + command + " for device "
					+ getDeviceInfo().getSerialNumber();
			_log.error(message, e);
			throw new InternalException(e, message, InternalException.DEVICE_INTERACTION);
		}
	}

	@Override
	public Object getControlObject() {
		return getAndroidDevice();
	}

	@Override
	public Screen getScreen(boolean async) {
		return takeScreenshot(async);
	}

	public Object getScreenRecorderObject() {
		return getScreenRecorder();
	}

	public Object getLocation(Point point) {
		return getRecorderLocation(point);
	}

	public InputListener getInputListener() {
		return getInjectorAgent();
	}
}

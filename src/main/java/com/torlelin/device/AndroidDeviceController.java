package com.torlelin.device;

import com.android.ddmlib.DdmPreferences;
import com.codeslap.sms.client.AdbSms;
import com.codeslap.sms.common.bean.Conversation;
import com.codeslap.sms.common.bean.GetAllMessagesResponse;
import com.codeslap.sms.common.bean.SmsMessage;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.adb.chrome.SocketChannelFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactoryImpl;
import com.torlelin.device.android.AdbShellRunner;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.android.AndroidShellService;
import com.torlelin.device.android.ApkInstaller;
import com.torlelin.device.android.BrowserDriver;
import com.torlelin.device.android.ChromeBrowserDriver;
import com.torlelin.device.android.DeviceSdk;
import com.torlelin.device.android.FingerprintResponder;
import com.torlelin.device.android.IADBCommand;
import com.torlelin.device.android.PortForwarder2;
import com.torlelin.device.android.LocationProvider;
import com.torlelin.device.android.LogCatTimeFilter;
import com.torlelin.device.android.MockLocationController;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.android.SimulateCaptureAction;
import com.torlelin.device.android.UiObject;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.android.adbUtils.ADBCommand.Shell;
import com.torlelin.device.android.adbUtils.ADBCommand.Shell.AM;
import com.torlelin.device.android.adbUtils.ADBCommand.Shell.Dumpsys;
import com.torlelin.device.android.adbUtils.ADBCommand.Shell.Settings.Get;
import com.torlelin.device.android.adbUtils.ADBCommand.Shell.Settings.Put;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.chrome.AdbChromeTabController;
import com.torlelin.device.chrome.ChromeTabController;
import com.torlelin.device.chrome.CloudChromeDriverTabController;
import com.torlelin.device.chrome.CloudChromeTabController;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.OperationResult;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.InputDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.torlelin.image.agent.android.adb.screen.injector.BaseAutomatorInjector;
import com.torlelin.image.agent.android.adb.screen.injector.DeviceInjector;
import com.torlelin.image.agent.android.adb.screen.injector.InstrumentationHandler;
import com.torlelin.image.agent.android.adb.screen.injector.OrientationTracker;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenCaptureThread;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.imagestudio.InstallationInfo;
import com.torlelin.imagestudio.ComponentRegistry;
import com.torlelin.imagestudio.ComponentType;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppLaunchType;
import com.torlelin.imagestudio.apps.AppManager;
import com.torlelin.imagestudio.apps.AppRepository;
import com.torlelin.imagestudio.apps.AppUsageTracker;
import com.torlelin.imagestudio.logcat.LogBuffer;
import com.torlelin.imagestudio.logcat.LogCatBuffer;
import com.torlelin.imagestudio.logcat.MessageCollector;
import com.torlelin.imagestudio.logcat.RemoteAgentLogBuffer;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.imagestudio.model.ProjectProperty;
import imagestudio.LicenseFeature;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.MonitorRegistry;
import com.torlelin.recorder.SpecialKey;
import com.torlelin.recorder.element.ElementInfo;
import com.torlelin.uiautomator.test.monitor.DeviceMonitorSampleType;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.JSResult;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.NumberUtils;
import com.torlelin.utils.OpenDeviceGuard;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.torlelin.logging.assertions.Assertions;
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
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.slf4j.LoggerFactory;

/**
 * Abstract: subclasses supply isInstrumentationMode, which decides whether element lookups, dumps
 * and property calls may go through the instrumentation handle. The class serves three device
 * interfaces at once, so several members below are the same operation under another interface's
 * name.
 */
public abstract class AndroidDeviceController extends AbstractDevice implements AndroidShellService, AndroidDeviceApi, com.torlelin.device.AndroidDevice {
    private static final String SIMPLE_BROWSER_APK = "com.torlelin.simplebrowser.WebViewActivity.2.apk";
    private static final String EXPERIBANK_APK = "com.torlelin.ExperiBank.LoginActivity.2.apk";
	public static final String ADB_PREFIX = "adb:";
    private static final String UNLOCK_PACKAGE = "com.torlelin.unlock";
    private static final String UNLOCK_ACTIVITY = ".Unlock";
	private static final String CHROME_BETA_PACKAGE = "com.chrome.beta"; 
	private static final String CHROME_FIRST_RUN_ACTIVITY = "org.chromium.chrome.browser.firstrun.FirstRunActivity";
	private static final String CHROME_TABBED_FIRST_RUN_ACTIVITY = "org.chromium.chrome.browser.firstrun.TabbedModeFirstRunActivity";
	private static final String CHROME_MAIN_ACTIVITY = "com.google.android.apps.chrome.Main";
	/**
	 * clearPackageData replaces this separator with NEW_LINE before it splits shell output into
	 * lines. On macOS the separator is fixed to "\r\n" and not taken from the JVM property.
	 */
	private static String LINE_SEPARATOR = OsUtils2.isMacOs() ? "\r\n" : System.getProperty("line.separator");
	private static String NEW_LINE = "\n";
    static String simpleBrowserPackage = "com.torlelin.simplebrowser";
    private static String simpleBrowserActivity = AndroidDeviceController.simpleBrowserPackage + "/.WebViewActivity";
    static String chromePackage = "com.android.chrome";
    private static final int COMMAND_TIMEOUT = 3000;
    /**
     * Guards building the injector in reboot and closing it in closeInjector, so one thread cannot
     * build while another closes.
     */
    private final Object injectorLock = new Object();
    private static String smsPackage = "com.codeslap.adb.sms";
    private OrientationTracker screenSettings = new OrientationTracker();
    /**
     * Volatile because getScreenInjector, getInjectorLazily and many input methods read it without
     * a lock. reboot checks it once outside injectorLock and again inside, and the volatile read
     * lets the outer check see an injector that another thread has built.
     */
    volatile private DeviceInjector deviceController;
    /**
     * Null means no instrumentation connection; isNativeConnected reports exactly that.
     * closeInstrumentation closes the handle and sets it back to null.
     */
    InstrumentationHandler instrumentation;
    /**
     * Built by ensureSmsClient and reused for as long as its ping succeeds; a failed ping rebuilds
     * it, which reinstalls or restarts the SMS app.
     */
    private AdbSms smsClient = null;
    /**
     * Set after the first unlockDevice install, so later unlocks reinstall only when the helper
     * package has gone missing.
     */
    private boolean unlockDone = false;
    private ChromeWebElement webElementClient;
    protected ChromeTabController chromeClient = null;
    /**
     * Written by updateStatus under this object's monitor and waited on by waitForBoot;
     * waitForBoot clears it before sending the reboot command.
     */
    private boolean deviceReady = false;
    protected boolean logErrors = true;
    /**
     * Caches whether the simple browser app on the device matches the bundled APK. openUrl sets it
     * after an MD5 match or an install, and onAppLaunched clears it whenever that package is
     * installed again.
     */
    protected boolean simpleBrowserInstalled = false;
    /**
     * Scale factors from the element.coord.multiplier properties, 1.0 by default. Every element
     * returned by instrumentation is wrapped in a ScaledWebElement with these values, and dump
     * nodes receive them too.
     */
    private double multiplierX;
    private double multiplierY;
    /**
     * The last image captureScreen obtained. When the injector is missing, captureScreen draws the
     * disconnected image over it and returns it in place of a fresh capture.
     */
    private BufferedImage lastScreen = null;
    /**
     * Both are set by setPackageAndActivity. packageName is the default target for forceStopApps
     * and the comparison point in isCurrentAppPackage; activityName is appended in
     * createPackageVersion.
     */
    protected String packageName = null;
    protected String activityName = null;
    /**
     * Host for local Chrome DevTools connections; initRemoteChromeClient replaces it with the
     * agent host (the part before ":").
     */
    private String chromeHost = "localhost";
    private boolean nonInstrumentedMode = false;
    /**
     * Created and reattached by getAdbForwarder. closeAdbForwarder closes it but keeps the
     * reference, and getAdbForwarder later hands out that same object after attaching the current
     * control object.
     */
    private PortForwarder adbForwarder = null;
    /**
     * Exposed through setTimeout and getTimeout; clickElement passes it as the gap between the two
     * taps of a double tap.
     */
    private long commandDelay = 100L;
    /**
     * Set once the "dumpsys window | grep mCurrentFocus" query returns output without "grep: not
     * found". After that, getForegroundApp skips the grep query and reads the full window dump.
     */
    private boolean focusGrepSupported = false;
    private boolean forceUnavailable = false;
    /**
     * Built lazily by getShellRunner: an AgentShellRunner for remote devices, an adb runner for
     * local ones.
     */
    private ShellRunner shellRunner;
    protected BrowserDriver chromeDriver;
    /**
     * Read from the USE_CHROME_DRIVER device setting each time reboot attempts to build an
     * injector. When true, openUrl drives Chrome through chromeDriver instead of a DevTools tab
     * controller.
     */
    protected boolean chromeDriverEnabled = false;
    /**
     * Set in reboot from a project property and forced false below version 5.0. It decides whether
     * connection settings go through the automator or through settings commands, and it selects
     * the dump format in getLastImage.
     */
    private boolean useNewUiAutomator;
    /**
     * Filled in by grantInstallPermissions in both constructors; APK installs pass its value as
     * their grant-permissions flag.
     */
    protected final AtomicBoolean grantPermissions = new AtomicBoolean();
    /**
     * Kept as a string, starting as "false". initUiAutomator and setInjectorMode pass it to the
     * automator's setBatteryReportInPercents, and isInjectorModeSet interprets it through
     * BaseAutomatorInjector.isTrue.
     */
    private final AtomicReference<String> injectorMode = new AtomicReference<String>(String.valueOf(Boolean.FALSE));

	// timeout before a command is considered as timed out
	static {
		DdmPreferences.setTimeOut(30000);
	}

    /**
     * Everything before the first "/" of a "package/activity" string, so "com.a/.Main" gives
     * "com.a"; a string without "/" is returned whole.
     */
    private static String extractPackage(String pkgActivity) {
        if (pkgActivity.contains("/")) {
            return pkgActivity.split(Pattern.quote("/"))[0];
        } else {
            return pkgActivity;
        }
    }
    
    /**
     * For a string containing "/", returns the last "."-separated piece: "com.a/.Main" splits into
     * "com", "a/" and "Main" and gives "Main". Without a "/" the result is the empty string.
     */
    private static String extractActivity(String pkgActivity) {
        if (pkgActivity.contains("/")) {
            final String[] split = pkgActivity.split(Pattern.quote("."));
            return split[split.length - 1];
        } else {
            return "";
        }
    }
    
    /**
     * Used as the class in the fallback locator "class=WebViewType" built by getElementText and
     * findWebView.
     */
    @Override
    public String getWebViewType() {
        return "WebViewType";
    }

    /**
     * Returns the category from the device information, or UNKNOWN when the information or its
     * category is null.
     */
    @Override
    public DeviceCategory getSettings() {
        if (getDeviceInfo() != null && getDeviceInfo().getCategory() != null) {
            return this.getDeviceInfo().getCategory();
        }
        return DeviceCategory.UNKNOWN;
    }

    /**
     * Builds the device information from the adb device, binds the control object and initial
     * status, then hands this controller to any video recorder registered under the serial number.
     * The install-permission flag is settled last.
     */
    protected AndroidDeviceController(final AndroidDevice android) {
        super(DeviceFactory.fromAndroidDevice(android));
        // Needs the device information set by the super constructor, since it compares serial
        // numbers and checks the remote flag.
        this.checkDeviceStatus(android);
        // ComponentRegistry returns null when no video recorder is registered for this serial; the
        // recorder is attached only when present.
        final VideoRecorder videoRecorder = (VideoRecorder) ComponentRegistry.getInstance().get(this.deviceInfo.getSerialNumber(), ComponentType.VideoCore);
        if (videoRecorder != null) {
            videoRecorder.setDevice(this);
        }
        this.grantInstallPermissions();
    }
    
    /**
     * Only when getVersionNumber is 6.0 or more does the project setting decide whether installs
     * grant permissions; otherwise the flag stays false.
     */
    private void grantInstallPermissions() {
        if (this.deviceInfo.getVersionNumber() >= 6.0) {
            this.grantPermissions.set(this.getDevicePropertyBool(ProjectProperty.ANDROID_INSTALL_GRANT_PERMISSIONS));
        }
    }

    /**
     * Unlike the other constructor, no control object is bound and no adb status check runs;
     * initDeviceControl resolves the control object later, when reboot needs it.
     */
    protected AndroidDeviceController(final DeviceInfoImpl deviceInfoImpl) {
        super(deviceInfoImpl);
        final VideoRecorder videoRecorder = (VideoRecorder) ComponentRegistry.getInstance().get(deviceInfoImpl.getSerialNumber(), ComponentType.VideoCore);
        if (videoRecorder != null) {
            videoRecorder.setDevice(this);
        }
        this.grantInstallPermissions();
    }

    /**
     * A watch or a phone, by the category of the attached device.
     */
    public static AndroidDeviceController createForDevice(final com.android.ddmlib.IDevice device) {
        return AdbBridgeManager.createAndroidDevice(new com.torlelin.device.android.AndroidDevice2(device));
    }

    /**
     * A watch or a phone, by the category that the device information holds.
     */
    public static AndroidDeviceController createForBean(final DeviceInfoImpl deviceInfo) {
        return AdbBridgeManager.createDevice(deviceInfo);
    }

    /**
     * Converts the cloud server's description into device information and then takes the same
     * creation path as createForBean.
     */
    public static AndroidDeviceController createForCloud(final com.torlelin.cloudserver.api.CloudServerDeviceInfo cloudDevice) {
        return createForBean(DeviceFactory.fromCloudInfo(cloudDevice));
    }

    /**
     * Runs adb with the given arguments for this device (through its agent when it is remote) and
     * returns the output, or null when adb could not run.
     */
    public String runAdbTimeout(final long timeout, final String... args) {
        return this.getShellRunner().adbShell(timeout, args);
    }

    /**
     * Same as runAdbTimeout with DEFAULT_TIMEOUT_MS; the arguments go to the shell runner
     * unchanged.
     */
    public String runAdb(final String... args) {
        return this.runAdbTimeout(DEFAULT_TIMEOUT_MS, args);
    }

    /**
     * Pushes the jar of that name from the local bin/adb folder to /data/local/tmp on the device.
     */
    public void pushUiAutomation(final String jarName) {
        // Resolves user.dir/bin/adb/jarName on the local machine. The jar's existence is not
        // checked here, and the adb output is discarded.
        final File jar = new File(new File(new File(System.getProperty("user.dir"), "bin"), "adb"), jarName);
        this.runAdb("push", jar.getAbsolutePath(), "/data/local/tmp");
    }

    /**
     * Keeps only lines that split into exactly two parts on "::" and converts the second part with
     * TouchUtils.convertSendEvents. "a::b" converts "b"; lines such as "x" or "a::b::c" are
     * dropped. Results are joined with no separator.
     */
    private static String convertScript(final String script) {
        final String[] split = script.split("\n");
        final StringBuilder sb = new StringBuilder();
        for (final String line : split) {
            final String[] parts = line.split("::");
            if (parts.length == 2) {
                sb.append(TouchUtils.convertSendEvents(parts[1]));
            }
        }
        return sb.toString();
    }

    /**
     * Splits on whitespace that is followed by an even number of double quotes, that is,
     * whitespace outside quoted parts. "echo \"a b\" c" gives "echo", "\"a b\"" and "c"; the
     * quotes stay in the token.
     */
    public static String[] split(final String commandLine) {
        return commandLine.split("\\s(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
    }

    /**
     * Returns the APK's path in the app directory. An existing copy there is reused unless this is
     * a new installation. Otherwise the bundled APK from the adb folder is imported, and a missing
     * source throws. An import failure is only logged, so the returned file may not exist
     * afterwards.
     */
    private static File importDemoApp(final String fileName) {
        final File file = new File(AndroidDeviceUtils.getAdbDir(), fileName);
        final File installedCopy = new File(DeviceUtils.getApkDirectory(), fileName);
        // A fresh installation always re-imports, so the repository's copy follows the APKs
        // bundled with that installation.
        if (installedCopy.exists() && !InstallationInfo.isNewInstallation()) {
            AndroidDeviceController._log.debug("Demo applications has the same version as the current installation.");
            return installedCopy;
        }
        if (!file.exists()) {
            throw new RuntimeException("File not found: " + file.getAbsolutePath());
        }
        try {
            // Importing places the APK into the repository; installedCopy names the path where it
            // is expected to land.
            AppManager.getInstance().importApp(file, NoOpProgressMonitor.getInstance());
        }
        catch (Exception ex) {
            AndroidDeviceController._log.warn("Could not import demo app " + file, ex);
        }
        return installedCopy;
    }

    /**
     * Both imports share one try, so an exception from the first skips the second; the failure is
     * only logged.
     */
    public static void importDemoApps() {
        try {
            importDemoApp("com.torlelin.simplebrowser.WebViewActivity.2.apk");
            importDemoApp("com.torlelin.ExperiBank.LoginActivity.2.apk");
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Error importing Sample Application", ex);
        }
    }

    /**
     * A logger is created when none exists or when the current one is no longer running, with a
     * capacity of 1000.
     */
    @Override
    public LogBuffer getLogger() {
        if (this.logger == null || !this.logger.isRunning()) {
            this.logger = this.createLogger(1000);
        }
        return this.logger;
    }

    /**
     * Remote devices whose agent reports a version above 10.3 read the log through the agent.
     * Every other case, including a remote device with an older or unreachable agent, reads logcat
     * from the device control object.
     */
    private LogBuffer createLogger(final int capacity) {
        if (this.getDeviceInfo().isRemote()) {
            final CloudAgentClient remoteAgentClient = getRemoteAgentClient(this.getDeviceInfo());
            if (remoteAgentClient != null && remoteAgentClient.isVersionAbove10_3()) {
                return new RemoteAgentLogBuffer(this, capacity);
            }
        }
        return new LogCatBuffer(this.getDeviceControl().getDevice(), capacity, this.getManufacturer());
    }

    /**
     * Resets both factors to 1.0 first, so any path that leaves early keeps the defaults.
     */
    private void initMultipliers() {
        this.multiplierX = 1.0;
        this.multiplierY = 1.0;
        final String xMultiplier = this.getDeviceProperty("element.coord.multiplier.x");
        final String yMultiplier = this.getDeviceProperty("element.coord.multiplier.y");
        // Both properties must be present; with only one set, both factors stay 1.0.
        if (xMultiplier != null && yMultiplier != null) {
            try {
                this.multiplierX = Double.parseDouble(xMultiplier);
                this.multiplierY = Double.parseDouble(yMultiplier);
                // A zero in either factor resets both to 1.0. With x "2" and y "0", the result is
                // 1.0 and 1.0, not 2.0 and 1.0.
                if (this.multiplierX == 0.0 || this.multiplierY == 0.0) {
                    AndroidDeviceController._log.warn("multiplier values could not be zero values, reset multiplier values to 1");
                    this.multiplierX = 1.0;
                    this.multiplierY = 1.0;
                }
                this.getScreenInjector().setMultipliers(this.multiplierX, this.multiplierY);
            }
            catch (NumberFormatException ex) {
                AndroidDeviceController._log.warn("Could not parse project property element.coord.multiplier, expected double, got: " + this.multiplierX + ", " + this.multiplierY);
                this.multiplierX = 1.0;
                this.multiplierY = 1.0;
            }
        }
    }

    /**
     * Judged only from the stored device state, Open or Ready; no command is sent to the device.
     */
    @Override
    public boolean isScreenOn() {
        return this.getState().equals(DeviceStatus.Open) || this.getState().equals(DeviceStatus.Ready);
    }

    @Override
    public String getPlatformName() {
        return "Android";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * For a remote device the answer follows the stored state; for a local one, whether a control
     * object exists and reports itself online.
     */
    @Override
    public boolean isRooted() {
        if (this.getDeviceInfo().isRemote()) {
            return DeviceStatus.Ready == this.getState() || DeviceStatus.Open == this.getState();
        }
        return this.getDeviceControl() != null && this.getDeviceControl().isOnline();
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    /**
     * Binds the control object, assumes Ready, and for local devices runs "adb devices" to correct
     * that status. Any failure of the adb call is ignored and the state stays Ready.
     */
    private void checkDeviceStatus(final AndroidDevice androidDevice) {
        this.setControlObject(androidDevice);
        this.setState(DeviceStatus.Ready);
        if (!this.getDeviceInfo().isRemote()) {
            try {
                // The adb path comes from the studio configuration; the command's output is read
                // to the end.
                final Process exec = Runtime.getRuntime().exec(String.valueOf(ImageStudioConfiguration.getInstance2().getAdbPath()) + " devices");
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                String s;
                while ((s = bufferedReader.readLine()) != null) {
                    // A line has the form serial, tab, state. Only a line for this serial changes
                    // the state: "unauthorized" gives Unauthorized and "offline" (in any case)
                    // gives Error; other lines are skipped.
                    if (s.split("\t").length > 1 && s.split("\t")[0].equals(this.getDeviceInfo().getSerialNumber()) && s.split("\t")[1].equals("unauthorized")) {
                        this.setState(DeviceStatus.Unauthorized);
                    }
                    else {
                        if (s.split("\t").length <= 1 || !s.split("\t")[0].equals(this.getDeviceInfo().getSerialNumber()) || !s.split("\t")[1].equalsIgnoreCase("offline")) {
                            continue;
                        }
                        this.setState(DeviceStatus.Error);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Accepts only AndroidDevice objects and returns false for anything else. Without a current
     * control object, the new one must carry this serial or the call returns false; with one, it
     * is replaced only when the serials match. Any AndroidDevice that gets past those checks marks
     * the device ready.
     */
    @Override
    public boolean updateStatus(final Object controlObject, final boolean silent) {
        if (controlObject instanceof AndroidDevice) {
            if (this.getDeviceControl() == null) {
                // The serial check runs before setControlObject, so a foreign device returns false
                // here instead of making setControlObject throw.
                if (!this.deviceInfo.getSerialNumber().equals(((AndroidDevice)controlObject).getSerialNumber())) {
                    return false;
                }
                this.setControlObject(controlObject);
            }
            else if (((AndroidDevice)controlObject).getSerialNumber().equals(this.getDeviceControl().getSerialNumber())) {
                // When a control object already exists and the serials differ, it is kept, yet the
                // code below still marks the device ready and returns true.
                this.setControlObject(controlObject);
            }
            // Wakes waitForBoot, which waits on this monitor for deviceReady and a control object.
            synchronized (this) {
                this.deviceReady = true;
                this.notifyAll();
            }
            // A running controller rebuilds or rewakes its injector for the new connection; if the
            // first attempt throws, a single retry follows after 3 s and its failure propagates.
            if (this.running) {
                try {
                    this.reboot();
                }
                catch (Exception ex) {
                    Waiter.sleep(3000L);
                    this.reboot();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With buildIfMissing true, a missing injector is built through reboot. With buildIfMissing false the result may be
     * null.
     */
    DeviceInjector getInjectorLazily(final boolean buildIfMissing) {
        if (buildIfMissing && this.deviceController == null) {
            this.reboot();
        }
        return this.deviceController;
    }

    /**
     * Never builds an injector, so callers must handle null; getInjectorLazily(true) is the
     * building variant.
     */
    @Override
    public DeviceInjector getScreenInjector() {
        return this.deviceController;
    }

    /**
     * Restarts adb through the control object, which therefore must be bound.
     */
    public void resetDeviceState() {
        this.getDeviceControl().restartAdb();
    }

    /**
     * A failure inside pushScriptFile is reported with println and then swallowed; only a failure
     * in converting the script reaches the caller, wrapped in a RuntimeException.
     */
    public void pushScript(final String script, final String deviceDir) {
        try {
            final String convertScript = convertScript(script);
            try {
                this.pushScriptFile(convertScript, deviceDir);
            }
            catch (Throwable t) {
                this.println("Failed to send file using fast script will use the slow option");
            }
        }
        catch (Exception cause) {
            throw new RuntimeException(cause);
        }
    }

    /**
     * Writes script to a temp file and pushes it into device directory deviceDir. There it is made executable,
     * run with sh, and removed. The local temp file is deleted in all cases. A write failure is
     * only logged, and the push still goes ahead.
     */
    public void pushScriptFile(final String script, final String deviceDir) {
        // Kept outside the try so the finally block can delete the local temp file whichever step
        // fails.
        File file = null;
        try {
            file = TempFileManager.getInstance().createTempFile();
            try {
                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                // Closes the writer after writing; when the write failed, a failure while closing
                // is added as suppressed to the write's exception instead of replacing it.
                Throwable primaryError = null;
                try {
                    outputStreamWriter.write(script);
                }
                catch (Throwable error) {
                    primaryError = error;
                    throw error;
                }
                finally {
                    if (outputStreamWriter != null) {
                        if (primaryError != null) {
                            try {
                                outputStreamWriter.close();
                            }
                            catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        }
                        else {
                            outputStreamWriter.close();
                        }
                    }
                }
            }
            catch (IOException ex) {
                AndroidDeviceController._log.error("Cant write script to file", ex);
            }
            // The device path reuses the temp file's name, so every command below addresses
            // deviceDir/<temp name>.
            this.getDeviceControl().pushFile(file.getAbsolutePath(), deviceDir + "/" + file.getName());
            // Order matters: the file is made executable, run with sh, and removed only after it
            // has run.
            this.adbShellWithDefaultTimeout(ADBCommand.Shell.CHMOD, "777", deviceDir + "/" + file.getName());
            this.adbShellWithDefaultTimeout(ADBCommand.Shell.SH, deviceDir + "/" + file.getName());
            this.adbShellWithDefaultTimeout(ADBCommand.Shell.RM, deviceDir + "/" + file.getName());
        }
        catch (Exception cause) {
            throw new RuntimeException(cause);
        }
        finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Stops any registered video recorder, then the injector and instrumentation, and drops the
     * control object. A remote device keeps its state, since its connection is managed by the
     * agent.
     */
    @Override
    public void disconnect() {
        final VideoRecorder videoRecorder = (VideoRecorder) ComponentRegistry.getInstance().get(this.deviceInfo.getSerialNumber(), ComponentType.VideoCore);
        if (videoRecorder != null) {
            videoRecorder.stop();
        }
        this.closeInjector();
        this.closeInstrumentation();
        if (!this.getDeviceInfo().isRemote()) {
            this.setState(DeviceStatus.Offline);
        }
        // Clears the control object directly; setControlObject skips its serial check for null.
        this.setControlObject(null);
        // Detaches the injector from the screen window so the window stops sending input to a
        // closed injector.
        if (this.getDeviceState() != null && this.getDeviceState().getScreen() != null) {
            this.getDeviceState().getScreen().setInjector(null, null);
        }
    }

    /**
     * Sends the reboot, waits for adb and for updateStatus to report the device, and meanwhile a
     * background thread closes the controller (keeping the window) and rebuilds the injector once
     * the device finishes booting. The result is read from the running flag that thread sets.
     */
    @Override
    public boolean waitForBoot(final long timeout) {
        boolean timedOut = false;
        this.deviceReady = false;
        try {
            AndroidDeviceController._log.info("send reboot");
            // A failure to send reboot is logged and rethrown as a RuntimeException carrying only
            // the message, before any wait starts.
            this.adbShellWithDefaultTimeout(ADBCommand.REBOOT, new String[0]);
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Could not send reboot command to device", ex);
            throw new RuntimeException(ex.getMessage());
        }
        boolean skipWaits = false;
        // A timeout of 0 skips the waiting block below, and the final loop exits at once, so the
        // result is whatever running holds at that moment, combined with timedOut still false.
        if (timeout == 0L) {
            skipWaits = true;
        }
        // A negative timeout is only logged. The wait loop then breaks after its first pass,
        // timedOut becomes true, and the method returns false.
        if (timeout < 0L) {
            AndroidDeviceController._log.warn("Illegal timeout !");
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (!skipWaits) {
            try {
                Waiter.sleep(1000L);
            }
            catch (InternalException ex2) {}
            final long waitStart = System.currentTimeMillis();
            try {
                AndroidDeviceController._log.info("Waiting for device to be ready.");
                // adb wait-for-device is allowed up to 120 s; an error or timeout is only logged,
                // and the loop below still waits for updateStatus.
                this.adbShell(120000L, ADBCommand.WAIT_FOR_DEVICE);
            }
            catch (Exception ex) {
                AndroidDeviceController._log.debug("wait-for-device stopped after: " + (System.currentTimeMillis() - waitStart), ex);
            }
            AndroidDeviceController._log.info("wait for device to be set");
            // Each pass waits up to 1 s on this monitor, released early by notifyAll in
            // updateStatus. The loop leaves once both deviceReady and a control object are
            // present, when the wait is interrupted, or once the elapsed time passes timeout.
            while (true) {
                synchronized (this) {
                    if (this.deviceReady && this.getDeviceControl() != null) {
                        break;
                    }
                    try {
                        this.wait(1000L);
                    }
                    catch (Exception ex4) {
                        break;
                    }
                }
                if (System.currentTimeMillis() - currentTimeMillis > timeout) {
                    AndroidDeviceController._log.error("The reboot was timed out, device is " + String.valueOf(this.getDeviceControl()));
                    break;
                }
            }
            // Measured from before the 1 s sleep and the wait-for-device call, so both count
            // against timeout.
            timedOut = (System.currentTimeMillis() - currentTimeMillis > timeout);
            if (timedOut) {
                AndroidDeviceController._log.error("Reboot Timeout ");
            }
        }
        // Runs apart from the caller for up to 300 s. close(false) releases device resources but
        // keeps the window, and the thread then polls boot completion every 10 s before rebuilding
        // through reboot.
        new Thread(() -> {
            final long deadline = System.currentTimeMillis() + 300000L;
            AndroidDeviceController._log.info("reset deviceController");
            this.close(false);
            AndroidDeviceController._log.warn("Wait for device boot mode complete ");
            while (System.currentTimeMillis() < deadline) {
                try {
                    if (!AndroidDeviceUtils.isDeviceReady(this.getDeviceControl())) {
                        Waiter.sleep(10000L);
                        continue;
                    }
                    AndroidDeviceController._log.info("Device boot mode completed successfully. try to reinit injector");
                    // reboot builds the injector again; running is set only after it succeeds, and
                    // the caller's final loop watches that flag.
                    this.reboot();
                    this.running = true;
                }
                catch (Exception cause) {
                    AndroidDeviceController._log.debug("reinit deviceController failed , will try again", cause);
                    // On a failed rebuild the controller is closed with dispose, which also
                    // disposes the display, and the next attempt follows after 10 s while the 300
                    // s window lasts.
                    this.close();
                    Waiter.sleep(10000L);
                    continue;
                }
                break;
            }
        }).start();
        // Polls every 3 s until the background thread sets running or timeout has passed since the
        // start.
        while (!this.running && System.currentTimeMillis() - currentTimeMillis < timeout) {
            try {
                Waiter.sleep(3000L);
            }
            catch (InternalException ex5) {}
        }
        // True only when running was set and the device-ready stage did not exceed timeout.
        return this.running && !timedOut;
    }

    /**
     * Looks the serial up among the local bridge's devices: "NOT_FOUND" when absent, otherwise
     * "ONLINE" or "OFFLINE" by the device's own state. Remote devices that the local bridge does
     * not list report "NOT_FOUND".
     */
    private String getDeviceStatus() {
        final AndroidDevice androidDevice = (AndroidDevice) AdbBridgeManager.getInstance().getLocalDevices().get(this.deviceInfo.getSerialNumber());
        if (androidDevice == null) {
            return "NOT_FOUND";
        }
        if (androidDevice.isOnline()) {
            return "ONLINE";
        }
        return "OFFLINE";
    }

    /**
     * Despite its name, this sets the device's location provider through MockLocationController,
     * passing b, the Android version and the shell runner. Failures are logged and not rethrown.
     */
    @Override
    public void launchApp(final LocationProvider locationProvider, final boolean b) {
        try {
            MockLocationController.setLocationProvider(locationProvider, b, this.deviceInfo.getVersionNumber(), this.getShellRunner());
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Failed to toggle location Service " + String.valueOf(locationProvider) + " on the device ", ex);
        }
    }

    /**
     * Opens the mirror window for the device. Returns false only for the refused ARM emulator
     * case; a failure while opening sets the Error state but still returns true.
     */
    @Override
    public boolean isReady() {
        // ARM emulators are only opened when enabled explicitly in the configuration
        if (getDeviceControl() != null && getDeviceControl().isEmulator() && getDeviceControl().isARM() && !"true".equals(ImageStudioConfiguration.getInstance2().getProperty3("enable.emulator"))) {
            Dialogs.getInstance().showMessage("<html><body>Open Device feature is not supported for Android Emulators.<br>To capture scene or Object spy feature, please go to the Debug tab.<br> <A href=\"" + DeviceSelection.getInstance().getHelpUrl("Connecting An Android Emulator", "SA") + "\">For more information</A></body></html>", "Emulator Screen");
            return false;
        }
        // A window that is already visible returns at once, without touching state or orientation.
        if (this.isWindowVisible()) {
            return true;
        }
        try {
            this.setState(DeviceStatus.Open);
            // the window hands its taps to the device's injector, so the device is connected first
            this.getInjectorLazily(true);
            this.openScreen(UiPortRegistry.getInstance().createFactory(this));
            this.getDeviceState().initScreen();
            this.getScreenSettings().setOrientationFixed(false);
            if (!AppConfig.isDisabled()) {
                // The window becomes visible only when the guard for this serial returns TRUE;
                // false or null leaves it hidden and only logs.
                if (Boolean.TRUE.equals(OpenDeviceGuard.waitForOpen(this.deviceInfo.getSerialNumber()))) {
                    this.getDeviceState().getScreen().setVisible(true);
                }
                else {
                    AndroidDeviceController._log.info("Opening reflection was interrupted");
                }
            }
        }
        catch (Exception ex) {
            AndroidDeviceController._log.warn("Cannot open android device", ex);
            this.setState(DeviceStatus.Error);
        }
        // Restores the configured default orientation after opening; buildIfMissing is false, so
        // nothing happens when opening failed to build an injector.
        try {
            this.setOrientation(Orientation.getOrientation(DeviceSetting.ORIENTATION.readProperty(this.deviceInfo)), false);
        }
        catch (Exception ex) {
            AndroidDeviceController._log.warn("Failed to set default orientation", ex);
        }
        return true;
    }

    /**
     * The full close: the display is disposed and the base device closed as well.
     */
    @Override
    public void close() {
        this.close(true);
    }

    /**
     * The base close runs first. With the application manager enabled, the device-side close runs
     * without dispose, so the window survives; otherwise only forwarder, injector, instrumentation
     * and Chrome resources are released.
     */
    @Override
    public void closeDeviceAction() {
        super.close();
        if (AppConfig.useApplicationManager) {
            this.close(false);
        }
        else {
            this.closeResources();
        }
    }

    /**
     * Restores the default orientation without building an injector, stops the logger, releases
     * all device-side resources and resets the tracker. Only dispose true disposes the display and
     * closes the base device. waitForBoot passes false to keep the window.
     */
    public void close(final boolean dispose) {
        try {
            this.setOrientation(Orientation.getOrientation(DeviceSetting.ORIENTATION.readProperty(this.deviceInfo)), false);
        }
        catch (Exception ex) {
            AndroidDeviceController._log.debug("Failed to unfreeze rotation");
        }
        // Cleaning and stopping the log source may fail on a lost connection; such failures are
        // ignored so the rest of close still runs.
        if (this.logger != null) {
            try {
                this.logger.clean();
                this.logger.stopSource();
            }
            catch (Exception ex2) {}
        }
        // Resources are released before running is cleared and the cached screen dropped, so
        // nothing below sees a half-open injector.
        this.closeResources();
        this.running = false;
        this.lastScreen = null;
        this.getScreenSettings().reset();
        if (dispose) {
            this.disposeDisplay();
            super.close();
        }
    }

    /**
     * Order: forwarder, injector (which also removes local adb forwardings), instrumentation,
     * Chrome DevTools client, then Chrome driver. Each step checks for null, so repeated calls are
     * harmless.
     */
    private void closeResources() {
        this.closeAdbForwarder();
        this.closeInjector();
        this.closeInstrumentation();
        this.closeChromeClient();
        this.closeChromeDriver();
    }

    /**
     * The null check outside the lock avoids locking when nothing is open. If close throws,
     * deviceController keeps its value and the shell runner's forwardings are left in place, since
     * the exception is raised before those steps.
     */
    private void closeInjector() {
        if (this.deviceController != null) {
            synchronized (this.injectorLock) {
                try {
                    // clearShellRunner removes the adb forwardings only after the injector has
                    // been closed and dropped.
                    this.deviceController.close();
                    this.deviceController = null;
                    this.clearShellRunner();
                }
                catch (Exception ex) {
                    AndroidDeviceController._log.info("unable to close injector", ex);
                }
            }
        }
    }

    /**
     * Closes the DevTools tab controller and drops it, so launchChromeClient builds a new one next
     * time.
     */
    private void closeChromeClient() {
        if (this.chromeClient != null) {
            this.chromeClient.close();
            this.chromeClient = null;
        }
    }

    /**
     * The forwarder is closed but its reference kept; getAdbForwarder hands the same object out
     * again after attaching the current device.
     */
    private void closeAdbForwarder() {
        if (this.adbForwarder != null) {
            this.adbForwarder.close();
        }
    }

    /**
     * After this, isNativeConnected reports false until a subclass sets instrumentation again.
     */
    private void closeInstrumentation() {
        if (this.instrumentation != null) {
            this.instrumentation.closeInstrumentation();
            this.instrumentation = null;
        }
    }

    /**
     * buildIfMissing decides whether a missing injector is built first; without an injector nothing happens. If
     * the automator cannot rotate, instrumentation mode falls back to sending the orientation key,
     * and other modes throw. Fixed orientations are locked afterwards.
     */
    private void setOrientation(final Orientation orientation, final boolean buildIfMissing) {
        final DeviceInjector injectorLazily = this.getInjectorLazily(buildIfMissing);
        if (injectorLazily != null) {
            // Screen capture is switched off before the rotation request.
            injectorLazily.setCaptureEnabled(false);
            if (!injectorLazily.getAutomator().changeOrientation(orientation.getKeyName())) {
                if (!this.isInstrumentationMode()) {
                    throw new InternalException(null, "Failed to set orientation to " + String.valueOf(orientation), "DEVICE_INTERACTION");
                }
                try {
                    this.sendKeys(orientation.getKeyName(), (IdentifiedElement) null);
                }
                catch (Exception ex) {
                    throw new InternalException(null, "Failed to set orientation to " + String.valueOf(orientation), "DEVICE_INTERACTION");
                }
            }
            // Only fixed orientations set the capture options, passing whether the image is
            // landscape and whether the device is remote; auto-rotate leaves them untouched.
            if (!orientation.isAutoRotate()) {
                injectorLazily.setCaptureOptions(orientation.isLandscape(), this.deviceInfo.isRemote());
            }
        }
    }

    /**
     * count is the touch count and duration the press duration in ms. Presses under 300 ms are taps; longer
     * ones are long taps. A count of exactly 2 becomes one doubleTap, with commandDelay as the
     * gap. A count of 0 returns before the screen is woken.
     */
    @Override
    public void clickElement(final String type, final int index, final int offsetX, final int offsetY, int count, final boolean flag, final int duration) {
        if (count == 0) {
            return;
        }
        // This wake call reads deviceController directly, so an injector must already exist; the
        // taps below go through getInjectorLazily(true).
        this.deviceController.getAutomator().wakeScreen();
        int i = 0;
        while (i < count) {
            try {
                if (duration < 300) {
                    // With count 2 and a short press, the first pass sends one doubleClick and
                    // advances i twice, ending the loop: one double tap. A count of 3 gives three
                    // single clicks, and a count of 2 with duration 300 or more gives two long
                    // clicks.
                    if (count == 2 && i < count - 1) {
                        this.getInjectorLazily(true).getAutomator().doubleClick(offsetX, offsetY, this.commandDelay);
                        ++i;
                    }
                    else {
                        this.getInjectorLazily(true).getAutomator().click(offsetX, offsetY);
                    }
                }
                else {
                    this.getInjectorLazily(true).getAutomator().longClick(offsetX, offsetY, duration);
                }
            }
            catch (Exception cause) {
                throw new RuntimeException(cause);
            }
            ++i;
        }
    }

    /**
     * Wakes the screen before swiping. The automator also receives whether the device is in
     * portrait (the negation of isLandscape) and the injector's preferred size.
     */
    @Override
    public void drag(final int startX, final int startY, final int endX, final int endY, final int orientation, final long flags) {
        final DeviceInjector injectorLazily = this.getInjectorLazily(true);
        injectorLazily.getAutomator().wakeScreen();
        injectorLazily.getAutomator().swipe(startX, startY, endX, endY, orientation, flags, !this.isLandscape(), this.deviceController.getPreferredSize());
    }

    /**
     * This device keeps no named zones.
     */
    @Override
    public ArrayList<String> listZoneNames() {
        return null;
    }

    /**
     * Selecting by type and index has no effect on this device.
     */
    @Override
    public void selectElement(final String type, final int index) {
    }

    /**
     * The runner decides whether the command goes to local adb or to the remote agent; see
     * getShellRunner.
     */
    @Override
    public String adbShell(final long timeoutMs, final IADBCommand iadbCommand, final String... params) {
        return this.getShellRunner().adbShell(timeoutMs, iadbCommand, params);
    }

    /**
     * Despite its name, this performs the device button named by key and returns true, or false
     * when key names no known button. Any failure is logged and rethrown as a RuntimeException.
     */
    @Override
    public boolean isZonePresent(final String key) {
        try {
            // Each button is matched in turn; most become a braced text command sent through the
            // automator, such as "{home}".
            if (DeviceButton.HOME.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{home}", 0, true);
                this.getScreenSettings().setOrientationFixed(false);
                return true;
            }
            // Toggles against the orientation tracker: landscape becomes portrait and anything
            // else becomes landscape, building the injector if needed.
            if (DeviceButton.CHANGE_ORIENTATION.matchString(key)) {
                if (this.getScreenSettings().isLandscape()) {
                    this.setOrientation(Orientation.PORTRAIT, true);
                    return true;
                }
                this.setOrientation(Orientation.LANDSCAPE, true);
                return true;
            }
            else if (DeviceButton.LANDSCAPE.matchString(key)) {
                this.setOrientation(Orientation.LANDSCAPE, true);
                return true;
            }
            else if (DeviceButton.PORTRAIT.matchString(key)) {
                this.setOrientation(Orientation.PORTRAIT, true);
                return true;
            }
            else if (DeviceButton.RECENT_APPS.matchString(key)) {
                // Recent apps are opened through clearState, which sends the app-switch key event
                // through the shell.
                this.clearState();
                return true;
            }
            else if (DeviceButton.UNLOCK.matchString(key)) {
                this.unlockDevice();
                return true;
            }
            else if (DeviceButton.BACK.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{esc}", 0, true);
                this.getScreenSettings().setOrientationFixed(false);
                return true;
            }
            else if (DeviceButton.WAKE.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{wake}", 0, true);
                return true;
            }
            else if (DeviceButton.BKSP.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{bksp}", 0, true);
                return true;
            }
            else if (DeviceButton.ENTER.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{enter}", 0, true);
                return true;
            }
            else if (DeviceButton.MENU.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{menu}", 0, true);
                return true;
            }
            else if (DeviceButton.PASTE.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{paste}", 0, true);
                return true;
            }
            else if (DeviceButton.VOLUME_UP.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{volume_up}", 0, true);
                return true;
            }
            else if (DeviceButton.VOLUME_DOWN.matchString(key)) {
                this.getInjectorLazily(true).getAutomator().sendText("{volume_down}", 0, true);
                return true;
            }
            else {
                // POWER is the last button checked, so a key matching none of them returns false
                // here.
                if (!DeviceButton.POWER.matchString(key)) {
                    return false;
                }
                // Power goes through an input keyevent shell command, not through the automator.
                this.adbShellWithDefaultTimeout(ADBCommand.Shell.INPUT_KEYEVENT, "26");
                return true;
            }
        }
        catch (Exception cause) {
            AndroidDeviceController._log.error("Failed to perform " + key, cause);
            throw new RuntimeException(cause);
        }
    }
    
    /**
     * The screen is woken first. Braced actions are tried as device buttons before the special
     * forms below. Anything else goes to sendKeys, with index != -2 as its last flag.
     */
    @Override
    public void flickElement(final String text, final String type, final int index, final boolean next, final int duration, final int flickWidth) {
        this.getInjectorLazily(true).getAutomator().wakeScreen();
        // parseOldAction turns the braced text into a button name; when isZonePresent does not
        // recognize it, the text falls through to the special forms below.
        if (text.startsWith("{") && this.isZonePresent(DeviceButton.parseOldAction(text))) {
            return;
        }
        if (text.toLowerCase().startsWith("{portrait_") || text.toLowerCase().startsWith("{landscape_")) {
            if (text.toLowerCase().startsWith("{portrait_")) {
                // For "{portrait_90}", the text between "{" and the last "}" is "portrait_90", the
                // part after "_" is "90", and OrientationTracker.fromDegrees converts that into
                // the rotation used for portrait capture.
                final Rotation rotation = OrientationTracker.fromDegrees(text.substring(1, text.lastIndexOf("}")).split("_")[1].trim());
                this.getInjectorLazily(true).setLandscapeMode(false);
                this.getScreenSettings().setPortraitTransformation(rotation, this.getInjectorLazily(true).getScreenCapture());
            }
            else if (text.toLowerCase().startsWith("{landscape_")) {
                final Rotation rotation = OrientationTracker.fromDegrees(text.substring(1, text.lastIndexOf("}")).split("_")[1].trim());
                this.getInjectorLazily(true).setLandscapeMode(true);
                this.getScreenSettings().setLandscapeTransformation(rotation, this.getInjectorLazily(true).getScreenCapture());
            }
        }
        else if (text.toLowerCase().startsWith("{closekeyboard}")) {
            this.closeKeyboard();
        }
        else if (text.toLowerCase().startsWith("{keyboard:")) {
            // For "{keyboard:abc}", the text after "{keyboard:" with its final character removed
            // is "abc", which becomes the custom keyboard name.
            final String substring = text.substring("{keyboard:".length(), text.length() - 1);
            int keyboardOpen = 0;
            // Checks up to five times, one second apart, so a keyboard that stays closed fails
            // after about 5 s with an OPERATION_FAILURE.
            for (int i = 0; i < 5; ++i) {
                if (this.isKeyboardOpen()) {
                    keyboardOpen = 1;
                    break;
                }
                Waiter.sleep(1000L);
            }
            if (keyboardOpen == 0) {
                throw new InternalException(null, "Wait for keyboard open timeout", "OPERATION_FAILURE");
            }
            this.getInjectorLazily(true).setCustomKeyboard(substring);
        }
        else if (text.toLowerCase().startsWith(SpecialKey.WEB_BACK.keyText.toLowerCase())) {
            // Runs window.history.back() in the current web view with a 30 s limit; a null result
            // or a result not marked successful throws.
            final JSResult jsResult = JSResult.createJSResult(this.getElementText("", 0, "window.history.back();", 30000L));
            if (jsResult == null || !jsResult.isSucceed()) {
                throw new InternalException(null, "Unable to navigate back", "OPERATION_FAILURE");
            }
        }
        else {
            // Plain text goes to the automator. The last flag is false only when index is -2;
            // writeWith and sendKey pass -1, so it is true for them.
            this.getInjectorLazily(true).getAutomator().sendText(text, duration, index != -2);
        }
    }

    /**
     * Goes through flickElement with index -1, so braced values are handled as buttons or special
     * forms, and always returns true unless flickElement throws.
     */
    @Override
    public boolean writeWith(final DeviceKey deviceKey) {
        this.flickElement(deviceKey.getAutomatorValue(), null, -1, false, 0, 0);
        return true;
    }

    /**
     * Sends the key's default value twice in one input keyevent command. Any output at all is
     * treated as an error and thrown, so success means empty output.
     */
    @Override
    public boolean appendWith(final DeviceKey deviceKey) {
        final String adbShellWithDefaultTimeout = this.adbShellWithDefaultTimeout(ADBCommand.Shell.INPUT_KEYEVENT, deviceKey.getDefaultValue(), deviceKey.getDefaultValue());
        if (!adbShellWithDefaultTimeout.isEmpty()) {
            throw new InternalException(null, adbShellWithDefaultTimeout, "OPERATION_FAILURE");
        }
        return true;
    }

    /**
     * Same error rule as appendWith, with a single key sent as a long press.
     */
    @Override
    public boolean replaceWith(final DeviceKey deviceKey) {
        final String adbShellWithDefaultTimeout = this.adbShellWithDefaultTimeout(ADBCommand.Shell.INPUT_KEYEVENT, "--longpress", deviceKey.getDefaultValue());
        if (!adbShellWithDefaultTimeout.isEmpty()) {
            throw new InternalException(null, adbShellWithDefaultTimeout, "OPERATION_FAILURE");
        }
        return true;
    }

    /**
     * The injector converts the AWT event into the automator's text form; events it cannot map
     * yield null and return false. Any failure is logged and returns false instead of throwing.
     */
    @Override
    public boolean sendKey(final KeyEvent keyEvent) {
        try {
            final String d = this.getInjectorLazily(true).convertKeyEvent(keyEvent);
            // Null means the event has no mapping, for example a key the injector does not know.
            if (d == null) {
                return false;
            }
            this.flickElement(d, null, -1, false, 0, 0);
            return true;
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Failed to send KeyType event: ", ex);
            return false;
        }
    }

    @Override
    public void setZoneRectangle(final String zone, final int x, final int y, final int width, final int height) {
    }

    /**
     * zone and timeout are not used: the result is always the whole preferred screen size at the
     * origin, or an empty rectangle without an injector.
     */
    @Override
    public Rectangle waitForZone(final String zone, final int timeout) {
        final DeviceInjector injectorLazily = this.getInjectorLazily(true);
        if (injectorLazily == null) {
            return new Rectangle();
        }
        final Dimension preferredSize = injectorLazily.getPreferredSize();
        return new Rectangle(0, 0, preferredSize.width, preferredSize.height);
    }

    /**
     * Returns a fresh capture, or the last image with the disconnected overlay when no injector
     * can be had. Any failure becomes an InternalException of kind DEVICE_INTERACTION.
     */
    public DeviceScreen captureScreen(final boolean forCapture) {
        try {
            // Called first so the injector is built and the screen woken before the capture.
            this.reboot();
            if (this.getInjectorLazily(true) == null) {
                // The disconnected image is drawn at 0,0 over the last capture; only without any
                // earlier capture is the disconnected image returned on its own.
                if (this.lastScreen != null) {
                    final Graphics graphics = this.lastScreen.getGraphics();
                    graphics.drawImage(this.getDeviceState().getScreen().getPanel().getDisconnectedImage(), 0, 0, null);
                    graphics.dispose();
                    return new DeviceScreen(this.lastScreen, -1, this);
                }
                return new DeviceScreen(this.getDeviceState().getScreen().getPanel().getDisconnectedImage(), -1, this);
            }
            else {
                // The -1 passed here and to the other DeviceScreen constructions is handed through
                // unchanged.
                final DeviceScreen deviceScreen = new DeviceScreen(this.deviceController, forCapture, -1);
                this.lastScreen = deviceScreen.getImage();
                return deviceScreen;
            }
        }
        catch (Exception cause) {
            AndroidDeviceController._log.error("failed to get screen", cause);
            throw new InternalException(cause, "Failed to get screen", "DEVICE_INTERACTION");
        }
    }

    /**
     * Returns an agent-based runner for remote devices and an adb runner for local ones, built on
     * first use.
     */
    ShellRunner getShellRunner() {
        final boolean b = this.shellRunner instanceof AgentShellRunner;
        // Also rebuilds when the remote flag has changed since the runner was made, for example an
        // agent runner left on a device now marked local.
        if (this.shellRunner == null || b != this.deviceInfo.isRemote()) {
            // Checked again under the monitor so two threads cannot both build a runner.
            synchronized (this) {
                if (this.shellRunner == null || b != this.deviceInfo.isRemote()) {
                    if (this.deviceInfo.isRemote()) {
                        this.shellRunner = new AgentShellRunner(this.deviceInfo.getSerialNumber(), this.deviceInfo.getAgentHost(), this.getDeviceControl());
                    }
                    else {
                        this.shellRunner = AdbShellRunner.forSerial(this.deviceInfo.getSerialNumber());
                    }
                }
            }
        }
        return this.shellRunner;
    }

    /**
     * Builds the injector when none exists, then wakes the screen on every call. Both callers that
     * already have an injector and those that need one end up here.
     */
    @Override
    public void reboot() {
        // First check without the lock for speed; the second check inside injectorLock stops two
        // threads from building two injectors.
        if (this.deviceController == null) {
            synchronized (this.injectorLock) {
                if (this.deviceController == null) {
                    // A version of 0 means the device information was never filled; the version is
                    // read from the device, because several choices below depend on it.
                    if (NumberUtils.isEqual(this.deviceInfo.getVersionNumber(), 0.0)) {
                        AndroidDeviceController._log.warn("Device version is not initialized");
                        this.deviceInfo.setVersionNumber(this.getAndroidVersion());
                    }
                    try {
                        // Each stage is recorded in the connection state under a numbered step
                        // name, and success or failure is reported against the same name.
                        this.getConnectionState().startStep("\t 3.4 Init Multiplier");
                        this.initMultipliers();
                        this.getConnectionState().endStep("\t 3.4 Init Multiplier", "Success");
                    }
                    catch (Exception ex) {
                        AndroidDeviceController._log.error("Failed to init android multiplier", ex);
                        this.getConnectionState().failStep("\t 3.4 Init Multiplier", "Failure", ex);
                    }
                    // Resolves the control object, locally or through the remote agent, before
                    // anything needs it.
                    this.initDeviceControl();
                    // Without a control object no injector is built, and only the Chrome driver
                    // flag and the screen wake below still run.
                    if (this.getDeviceControl() != null) {
                        try {
                            this.println("Device version: " + this.deviceInfo.getVersionNumber());
                            this.useNewUiAutomator = this.getDevicePropertyBool(ProjectProperty.USE_NEW_UIAUTOMAOTR);
                            // The new automator is refused below 5.0 even when the project asks
                            // for it.
                            if (this.deviceInfo.getVersionNumber() < 5.0 && this.useNewUiAutomator) {
                                AndroidDeviceController._log.info("The new UIAutomator is only supported for Android 5.0 (API level 22) or higher. ");
                                AndroidDeviceController._log.info("Will use old UIAutomator instead.");
                                this.useNewUiAutomator = false;
                            }
                            // Closes any leftover injector before the new one is created, so two
                            // never hold the device at once.
                            this.closeInjector();
                            // The order below matters: the injector is created, its automator
                            // initialized, screen streaming and capture configured, and only then
                            // are quality and refresh rate applied.
                            this.deviceController = new DeviceInjector(this.getDeviceInfo(), this.isUiAutomatorEnabled(), this.useNewUiAutomator);
                            this.initUiAutomator();
                            // The "redtoblue" and "fast.screen" device properties count as set
                            // only when equal to "true" in any case.
                            this.configureInjector("true".equalsIgnoreCase(this.getDeviceProperty("redtoblue")), "true".equalsIgnoreCase(this.getDeviceProperty("fast.screen")), this.getScreenSettings().getPortraitTransformation(), this.getScreenSettings().getLandscapeTransformation(), this.isUiAutomatorSupported(), this.getDensity(), this.getImageRate());
                            // Applied after configuration because quality and rate go to the
                            // screen streamer or automator just set up.
                            this.applyQualityAndRate();
                        }
                        catch (Exception cause) {
                            throw new InternalException(cause, "Failed to init Android deviceController", "OPERATION_FAILURE");
                        }
                        try {
                            this.getConnectionState().startStep("\t 3.9 Run Injector");
                            // The mirror window receives the new injector so its input reaches the
                            // device.
                            if (this.getDeviceState() != null && this.getDeviceState().getScreen() != null) {
                                this.getDeviceState().getScreen().setInjector(this.deviceController, null);
                            }
                            // running is set before the dump request so that code reacting to it
                            // sees a live injector.
                            this.running = true;
                            this.requestDumpIfEnabled();
                            this.getConnectionState().endStep("\t 3.9 Run Injector", "Success");
                        }
                        catch (Exception cause) {
                            // A failure while attaching closes the new injector again, so a later
                            // call starts over.
                            this.closeInjector();
                            this.getConnectionState().failStep("\t 3.9 Run Injector", "Failure", cause);
                            throw new RuntimeException(cause);
                        }
                    }
                    // Read every time a build is attempted, so a change to the setting takes
                    // effect at the next injector build.
                    this.chromeDriverEnabled = DeviceSetting.USE_CHROME_DRIVER.readAsBooleanProperty(this.getDeviceInfo());
                }
            }
        }
        // Runs even when the injector existed before; a wake failure is recorded and rethrown
        // unchanged.
        try {
            this.getConnectionState().startStep("\t3.10 Wake Screen");
            this.deviceController.getAutomator().wakeScreen();
            this.getConnectionState().endStep("\t3.10 Wake Screen", "Success");
        }
        catch (Exception ex) {
            this.getConnectionState().failStep("\t3.10 Wake Screen", "Failure", ex);
            throw ex;
        }
    }

    /**
     * Synchronized so concurrent callers resolve the control object only once. Failures are logged
     * and not thrown, which leaves the control object as it was.
     */
    public synchronized void initDeviceControl() {
        try {
            // Only a missing or offline control object triggers a lookup.
            if (this.controlObject == null || !((AndroidDevice)this.controlObject).isOnline()) {
                // The local lookup runs first; for a remote device, the remote agent's result then
                // replaces it.
                if (!AdbBridgeManager.getInstance().isLocalBridgeDisabled()) {
                    this.findLocalDevice();
                }
                if (this.getDeviceInfo().isRemote()) {
                    this.connectRemoteAgent();
                }
            }
        }
        catch (Exception ex) {
            AndroidDeviceController._log.warn("Failed to init control object", ex);
        }
    }

    /**
     * Requires version 4.1 or higher and the project's UIAUTOMATOR_ENABLE property.
     */
    @Override
    public boolean isUiAutomatorEnabled() {
        return this.deviceInfo.getVersionNumber() >= 4.1 && this.getDevicePropertyBool(ProjectProperty.UIAUTOMATOR_ENABLE);
    }

    /**
     * Remote devices and a runner never built need no cleanup; for a local device the adb
     * forwardings for this serial are removed.
     */
    private void clearShellRunner() {
        if (this.shellRunner == null) {
            return;
        }
        if (this.deviceInfo.isRemote()) {
            return;
        }
        AndroidDeviceUtils.removeForwardings(this.getShellRunner(), this.getDeviceInfo().getSerialNumber());
    }

    /**
     * Starts the automator inside the new injector with stream settings, click options, screen
     * tracker, capabilities, forwarder and shell runner. Any failure closes the injector and
     * throws an InternalException of kind OPERATION_FAILURE.
     */
    private void initUiAutomator() {
        try {
            this.getConnectionState().startStep("\t 3.5 UI Automator Initialization");
            try {
                this.getConnectionState().startStep("\t \t3.5.3 Create Injector");
                AndroidDeviceController._log.debug("Create UiAutomator");
                // Quality, image rate, window size and screen rate are read as integer device
                // settings.
                final int intProperty = DeviceSetting.QUALITY_OTHER.readAsIntProperty(this);
                final int intProperty2 = DeviceSetting.IMAGE_RATE_OTHER.readAsIntProperty(this);
                final int intProperty3 = DeviceSetting.WINDOW_SIZE.readAsIntProperty(this);
                final int intProperty4 = DeviceSetting.SCREEN_RATE.readAsIntProperty(this);
                // "image.angle" becomes the stream angle and counts as 0 when the property is
                // absent; a non-numeric value throws and fails the whole step.
                final StreamSettings streamSettings = new StreamSettings(intProperty, intProperty2, intProperty3, intProperty4, (this.getDeviceProperty("image.angle") != null) ? Integer.parseInt(this.getDeviceProperty("image.angle")) : 0);
                // Extra options for the automator: the emulator flag and the two click properties,
                // which may be null when unset.
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("emulator", Boolean.toString(this.isEmulator()));
                hashMap.put("click.useUiAutomatorClick", this.getDeviceProperty("click.useUiAutomatorClick"));
                hashMap.put("click.value", this.getDeviceProperty("click.value"));
                AndroidDeviceController._log.debug("try to init uiautomator injector");
                // The agent-support flag requires a version above 4.2 and the
                // UIAUTOMATOR_AGENT_SUPPORT property. The last argument is the inverse of
                // isUiAutomatorSupported.
                this.deviceController.initAutomator(streamSettings, hashMap, this.getScreenSettings(), this.getCapabilities(), this.getAdbForwarder(), this.deviceInfo.getVersionNumber() > 4.2 && this.getDevicePropertyBool(ProjectProperty.UIAUTOMATOR_AGENT_SUPPORT), this.getDeviceControl(), this.getShellRunner(), !this.isUiAutomatorSupported());
                // The stored injector mode string is passed on here.
                this.deviceController.getAutomator().setBatteryReportInPercents(this.getInjectorMode());
                AndroidDeviceController._log.debug("success to init uiautomator injector");
                this.getConnectionState().endStep("\t \t3.5.3 Create Injector", "Success");
            }
            catch (IOException cause) {
                this.getConnectionState().failStep("\t \t3.5.3 Create Injector", "Failure", cause);
                AndroidDeviceController._log.error("Cannot create android UiAutomatorInjector", cause);
                // The IOException becomes a RuntimeException that the outer catch turns into an
                // InternalException, after the inner step has already been marked failed.
                throw new RuntimeException(cause.getMessage());
            }
            this.getConnectionState().endStep("\t 3.5 UI Automator Initialization", "Success");
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Failed to init automator", ex);
            // The half-built injector is closed before the error propagates, so reboot's next
            // attempt starts clean.
            this.closeInjector();
            this.getConnectionState().failStep("\t 3.5 UI Automator Initialization", "Failure", ex);
            throw new InternalException(ex, " Failed to init automator", "OPERATION_FAILURE");
        }
    }

    /**
     * Registers the agent host, then looks the device up on that agent's bridge. Either failure is
     * marked in the connection state and thrown as an InternalException.
     */
    private void connectRemoteAgent() {
        final String agentHost = this.getDeviceInfo().getAgentHost();
        try {
            this.getConnectionState().startStep(" 3.2 Add Remote Agent");
            // Registers the agent with the host and whether the device uses a secured connection.
            RemoteAgentManager.getInstance().addAgent(agentHost, this.getDeviceInfo().isSecured());
            this.getConnectionState().endStep(" 3.2 Add Remote Agent", "Success");
        }
        catch (Exception ex) {
            this.getConnectionState().failStep(" 3.2 Add Remote Agent", "Failure", ex);
            AndroidDeviceController._log.error("Cannot add remote agent", ex);
            throw new InternalException(ex, "Cannot add remote device host machine: " + agentHost, "OPERATION_FAILURE");
        }
        try {
            this.getConnectionState().startStep(" 3.3 Find Bridge");
            // Assigns controlObject directly, without the serial check in setControlObject.
            this.controlObject = AdbBridgeManager.getInstance().getBridge(agentHost).getDeviceBySerial(this.getDeviceInfo().getSerialNumber());
            this.getConnectionState().endStep(" 3.3 Find Bridge", "Success");
            this.getConnectionState().endStep("Device Host Machine Connectivity", "Success");
        }
        catch (Exception ex) {
            this.getConnectionState().failStep(" 3.3 Find Bridge", "Failure", ex);
            // A failure whose message reports the cloud server connection also marks the host
            // connectivity step as failed.
            if (ex.getMessage() != null && ex.getMessage().contains("Failed to initiate the connection to cloud server")) {
                this.getConnectionState().failStep("Device Host Machine Connectivity", "Failure", ex);
            }
            throw new InternalException(ex, "Failed to initiate Remote device connection", "OPERATION_FAILURE");
        }
    }

    /**
     * Looks the serial up in the local bridge's device map. A missing entry leaves controlObject
     * null and still records success; only an exception fails the step.
     */
    private void findLocalDevice() {
        try {
            this.getConnectionState().startStep(" 3.1 Local Device");
            // Assigned directly, like the remote path, without the serial check in
            // setControlObject.
            this.controlObject = AdbBridgeManager.getInstance().getLocalDevices().get(this.deviceInfo.getSerialNumber());
            this.getConnectionState().endStep(" 3.1 Local Device", "Success");
        }
        catch (Exception cause) {
            AndroidDeviceController._log.error("Cannot update available devices", cause);
            this.getConnectionState().failStep(" 3.1 Local Device", "Failure", cause);
            throw new InternalException(cause, "Failed to update local devices", "DEVICE_INTERACTION");
        }
    }

    public double getAndroidVersion() {
        return AndroidDeviceUtils.getAndroidVersion(this.getDeviceControl());
    }

    /**
     * Acts only on an existing injector, never building one. Failures are logged, not thrown.
     */
    @Override
    public void setScreenRunMode(final ScreenRunMode screenRunMode) {
        try {
            if (this.getInjectorLazily(false) != null) {
                // Emulators are paused instead of entering RUN, RATE_3000 or RATE_500; every other
                // mode is passed through unchanged.
                if (this.isEmulator() && (screenRunMode == ScreenRunMode.RUN || screenRunMode == ScreenRunMode.RATE_3000 || screenRunMode == ScreenRunMode.RATE_500)) {
                    this.getInjectorLazily(false).getAutomator().onScreenRunMode(ScreenRunMode.PAUSE);
                }
                else {
                    this.getInjectorLazily(false).getAutomator().onScreenRunMode(screenRunMode);
                }
            }
        }
        catch (Exception ex) {
            AndroidDeviceController._log.warn("Failed to set run mode", ex);
        }
    }

    /**
     * The control object is stored untyped in the base class; every value set through
     * setControlObject is cast to AndroidDevice.
     */
    public AndroidDevice getDeviceControl() {
        return (AndroidDevice)this.controlObject;
    }

    /**
     * null clears the control object. A non-null object must carry this device's serial, compared
     * case-insensitively, or an InternalException is thrown.
     */
    @Override
    public void setControlObject(final Object controlObject) {
        // The check is skipped while the device information has no serial number.
        if (controlObject != null && this.deviceInfo.getSerialNumber() != null && !((AndroidDevice)controlObject).getSerialNumber().equalsIgnoreCase(this.deviceInfo.getSerialNumber())) {
            final String msg = "Can not set device control " + ((AndroidDevice)controlObject).getSerialNumber() + " to device " + this.getDeviceControl().getSerialNumber();
            AndroidDeviceController._log.error(msg);
            throw new InternalException(null, msg, "DEVICE_INTERACTION");
        }
        this.controlObject = controlObject;
    }

    /**
     * Reads "dumpsys activity" with a 20 s limit and returns the first realActivity value, such as
     * "com.a/.Main" from "realActivity=com.a/.Main", or null when no line matches.
     */
    public String getCurrentActivityName() {
        final String adbShell = this.adbShell(20000L, Dumpsys.ACTIVITY);
        // Multiline mode, so "$" ends each line; the value must contain a "/".
        final Pattern compile = Pattern.compile("(?m)realActivity=(.*\\/.*)$");
        final int n = 0;
        final Matcher matcher = compile.matcher(adbShell);
        if (matcher.find(n)) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * The "adb:" prefix is matched case-insensitively, so "ADB:serial" is accepted too.
     */
    @Override
    public boolean accept(final String text) {
        return text != null && text.toLowerCase().startsWith("adb:");
    }

    /**
     * No injector is built; null means none exists yet.
     */
    @Override
    public Dimension getScreenImageSize() {
        if (this.getInjectorLazily(false) != null) {
            return this.getInjectorLazily(false).getImageSize();
        }
        return null;
    }

    @Override
    public Originator getOriginator() {
        return Originator.ANDROID;
    }

    /**
     * The point is recorded first; isTouchDown, which the up and move methods check, reads from
     * it.
     */
    @Override
    public void sendTouchDown(final int x, final int y) {
        this.setTouchPoint(new Point(x, y));
        this.getInjectorLazily(true).getAutomator().touchDown(x, y);
    }

    /**
     * An up without a preceding down is only logged and ignored.
     */
    @Override
    public void sendTouchUp(final int x, final int y) {
        if (!this.isTouchDown()) {
            AndroidDeviceController._log.warn("TouchDown should be performed before touchUp");
            return;
        }
        this.getInjectorLazily(true).getAutomator().touchUp(x, y);
    }

    /**
     * Releases at the last recorded point, then clears it so a second touchUp is ignored.
     */
    @Override
    public void touchUp() {
        if (!this.isTouchDown()) {
            AndroidDeviceController._log.warn("TouchDown should be performed before touchUp");
            return;
        }
        final Point touchPoint = this.getTouchPoint();
        // Point holds its coordinates as int; the getters return double, hence the casts back.
        this.sendTouchUp((int)touchPoint.getX(), (int)touchPoint.getY());
        this.setTouchPoint((Point)null);
    }

    /**
     * The recorded point follows the move, so a later touchUp releases at the last moved position.
     */
    @Override
    public void sendTouchMove(final int x, final int y) {
        if (!this.isTouchDown()) {
            AndroidDeviceController._log.warn("TouchDown should be performed before touchUp");
            return;
        }
        this.getInjectorLazily(true).getAutomator().touchMove(x, y);
        this.setTouchPoint(new Point(x, y));
    }

    /**
     * Requires the Open or Ready state, then installs or describes the application through the
     * public getPackageActivityVersion.
     */
    @Override
    public com.torlelin.device.AppInfo findPackageActivity(final String pkgActivity, final boolean search, final String toFind) {
        if (this.isNotReady()) {
            throw new RuntimeException("Device is not ready");
        }
        // search is passed as the instrumentable flag and toFind as the version name; data is not
        // kept, the instrumentation port is 0 and no keystore is given.
        return this.getPackageActivityVersion(pkgActivity, search, false, 0, toFind, null);
    }

    /**
     * Used when the file is not on disk. Looks the name up in the app repository by name and
     * version, and fills apkInfo from a valid, non-blacklisted entry. A "cloud:" name is installed from
     * the cloud, with the part after the first "/" as the third argument. A null result means the
     * caller continues with the normal APK install.
     */
    private com.torlelin.device.AppInfo getPackageActivityVersion(final String file, final AppInstallInfo apkInfo, final boolean instrument, final boolean keepData, final KeystoreConfig keystoreConfig) {
        // The repository is loaded on first use, when it holds no applications.
        if (AppManager.getInstance().getCount() == 0) {
            AppManager.getInstance().loadApps();
        }
        final AppData app = AppRepository.findApp(file, apkInfo.getVersionName());
        if (app != null && !app.isInvalid()) {
            if (app.isBlacklisted()) {
                throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), "OPERATION_FAILURE");
            }
            apkInfo.setVersionName(app.getVersionName());
            apkInfo.setFile(new File(app.getFile().getAbsolutePath()));
            apkInfo.setVersion(app.getVersion());
            apkInfo.setPackageName(app.getPackageName());
            // The instrumented copy is expected beside the original, with "a." before its file
            // name, so "app.apk" maps to "a.app.apk".
            apkInfo.setInstrumentedFile(new File(app.getFile().getParentFile(), "a." + app.getFile().getName()));
        }
        else if (file.startsWith("cloud:")) {
            // A blacklisted cloud application throws, whether it was found in the repository or
            // only named in the blacklist.
            if ((app != null && app.isBlacklisted()) || (app == null && AppRepository.isBlacklisted(file))) {
                throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), "OPERATION_FAILURE");
            }
            final String[] split = file.split("/");
            return this.installCloudApplication(this.stripCloudPrefix(file), apkInfo.getVersionName(), (split.length > 1) ? split[1] : null, instrument, keepData, keystoreConfig);
        }
        return null;
    }

    /**
     * For a local device the path is returned unchanged. For a remote one the file is uploaded to
     * the agent host (the part before ":") with a 600 s limit, and the agent-side path is
     * returned.
     */
    @Override
    public String pushToDevice(String agentLocation) {
        if (!this.deviceInfo.isRemote()) {
            return agentLocation;
        }
        final File file = new File(agentLocation);
        final CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(this.deviceInfo.getAgentHost());
        // The agent is looked up by host; the upload uses its remote port, extra information and
        // the secured flag.
        final UploadFileLogic uploadFileLogic = new UploadFileLogic(file, this.deviceInfo.getAgentHost().split(":")[0], agent.getRemotePort(), agent.getExtraInfo(), 600000L, this.deviceInfo.isSecured());
        try {
            // The returned location replaces the local path, so callers install from the agent's
            // copy.
            agentLocation = uploadFileLogic.upload();
        }
        catch (Exception ex) {
            final String s = "Failed to upload file to agent";
            AndroidDeviceController._log.error(s, ex);
            throw new InternalException(ex, s, "OPERATION_FAILURE");
        }
        return agentLocation;
    }

    /**
     * Resolves the path, falls back to the repository or the cloud when no file exists locally,
     * and otherwise installs the APK. A file downloaded for a URL is deleted afterwards in every
     * case.
     */
    @Override
    public com.torlelin.device.AppInfo getPackageActivityVersion(final String appPath, final boolean instrumentable, final boolean keepData, final int instrumentationPort, final String versionName, final KeystoreConfig keystoreConfig) {
        File file = null;
        final boolean url = FileUtils.isUrl(appPath);
        try {
            final AppInstallInfo apkInfo = new AppInstallInfo();
            // For a URL this yields a local download, removed in the finally block below.
            final String appFile = this.resolveAppFile(appPath);
            if (url) {
                file = new File(appFile);
            }
            final File apkFile = new File(appFile);
            apkInfo.setFile(apkFile);
            apkInfo.setVersionName(versionName);
            // A path with no file behind it is treated as an application name or a "cloud:"
            // reference.
            if (!apkFile.exists()) {
                final com.torlelin.device.AppInfo packageActivityVersion = this.getPackageActivityVersion(appFile, apkInfo, instrumentable, keepData, keystoreConfig);
                if (packageActivityVersion != null) {
                    return packageActivityVersion;
                }
            }
            // ApkInstaller installs with the project's install timeout and the grant-permissions
            // flag, and reports the package and activity.
            final com.torlelin.device.AppInfo installAndDescribe = new ApkInstaller(this, apkInfo, instrumentable, keepData, instrumentationPort, keystoreConfig, this.getInstallTimeout(), this.grantPermissions.get()).installAndDescribe();
            // Runs only after a successful install, updating browser and instrumentation state and
            // usage statistics.
            this.onAppLaunched(installAndDescribe.getPackageName(), instrumentable);
            return installAndDescribe;
        }
        finally {
            // The url flag decides the cleanup, so a local path passed in is never deleted.
            if (url) {
                org.apache.commons.io.FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Reinstalling the simple browser clears its cached check, so openUrl verifies its MD5 again
     * next time.
     */
    private void onAppLaunched(final String pkg, final boolean instrumented) {
        if (AndroidDeviceController.simpleBrowserPackage.equalsIgnoreCase(pkg)) {
            this.simpleBrowserInstalled = false;
        }
        // When the installed package is the current application, or no current package is set, the
        // instrumentation connection is closed.
        if (this.isCurrentAppPackage(pkg)) {
            this.resetInstrumentation();
        }
        // Counted once per install, as INSTRUMENTED or DEBUG.
        AppUsageTracker.track(pkg, "android", instrumented ? AppLaunchType.INSTRUMENTED : AppLaunchType.DEBUG, 1);
    }

    /**
     * A blacklisted package throws. A null package never matches; otherwise it matches when no
     * current package is set or when it equals packageName exactly.
     */
    private boolean isCurrentAppPackage(final String pkg) {
        boolean matches = false;
        if (pkg != null) {
            if (AppRepository.isBlacklisted(pkg)) {
                throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), "OPERATION_FAILURE");
            }
            if (this.packageName == null) {
                matches = true;
            }
            else if (this.packageName.equals(pkg)) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Any state other than Open or Ready counts as not ready; the install and uninstall entry
     * points refuse then.
     */
    private boolean isNotReady() {
        return this.getState() != DeviceStatus.Open && this.getState() != DeviceStatus.Ready;
    }

    /**
     * Uses the same path as findPackageActivity with no version name.
     */
    @Override
    public com.torlelin.device.AppInfo getPackageActivityDetail(final String pkgActivity, final boolean search) {
        return this.findPackageActivity(pkgActivity, search, (String)null);
    }

    /**
     * Android accepts any response type except the iOS one.
     */
    @Override
    public void handleAuthentication(final MockAuthenticationResponse mockAuthenticationResponse, final int msgCode) {
        if (DeviceType.IOS.equals(mockAuthenticationResponse.getType())) {
            throw new InternalException(null, "The authentication response selected is not supported for Android", "USER_INPUT_ERROR");
        }
        // The check runs on the existing injector; no injector is built here.
        if (!this.getScreenInjector().isFingerprintAvailable()) {
            throw new InternalException(null, "fingerprint hardware is not present or functional on Device " + this.deviceInfo.getSerialNumber(), "OPERATION_FAILURE");
        }
        // Codes are passed as strings; msgCode and the Android version go to FingerprintResponder
        // unchanged.
        new FingerprintResponder(this.getShellRunner(), String.valueOf(mockAuthenticationResponse.getAuthenticationResponseCode()), String.valueOf(mockAuthenticationResponse.getAuthenticationMsgCode()), msgCode, this.deviceInfo.getVersionNumber()).execute();
    }

    /**
     * The package name joins pkg with the stored activityName. The version falls back to the
     * repository's when none is given.
     */
    protected com.torlelin.device.AppInfo createPackageVersion(final String pkg, final String version) {
        // The repository is loaded on first use, as in the install path.
        if (AppManager.getInstance().getCount() == 0) {
            AppManager.getInstance().loadApps();
        }
        final AppData app = AppRepository.getInstance().getApp(pkg);
        String versionName = version;
        if (version == null && app != null) {
            versionName = app.getVersionName();
        }
        final com.torlelin.device.AppInfo packageActivityVersion = new com.torlelin.device.AppInfo();
        packageActivityVersion.setPackageName(String.valueOf(pkg) + "/" + this.activityName);
        packageActivityVersion.setVersion(versionName);
        return packageActivityVersion;
    }

    /**
     * Logs at info with the device description in front, for example "<device>: Device version:
     * 9.0".
     */
    protected void println(final String message) {
        AndroidDeviceController._log.info(this.deviceInfo.toString() + ": " + message);
    }

    /**
     * Special keys first: "status" and "orientation", then keys starting with "device." and
     * "app.version". Any other key is read as a system property of the device, falling back to the
     * base class when that is null.
     */
    @Override
    public String getProperty(final String key) {
        // "status" is compared case-sensitively, unlike the other special keys.
        if ("status".equals(key)) {
            return this.getDeviceStatus();
        }
        // Reads the surface flinger dump and answers "Landscape" or "Portrait".
        if ("orientation".equalsIgnoreCase(key)) {
            if (this.isLandscapeFromSurface(this.adbShellWithDefaultTimeout(Dumpsys.SURFACE_FLINGER, new String[0]))) {
                return "Landscape";
            }
            return "Portrait";
        }
        else {
            // Keys starting with "device." are answered by the base class and never sent to the
            // device.
            if (key.toLowerCase().startsWith("device.")) {
                return super.getProperty(key);
            }
            // Returns the version name of the application in the foreground.
            if (key.toLowerCase().startsWith("app.version")) {
                return this.getAppVersionName();
            }
            // The control object must be bound here.
            String value = this.getDeviceControl().getProperty(key);
            AndroidDeviceController._log.debug("Device: " + this.deviceInfo.getSerialNumber() + ": " + key + "=" + value);
            if (value == null) {
                value = super.getProperty(key);
            }
            return value;
        }
    }

    /**
     * From 4.2 on, the orientation tracker decides and the dump text is not read. Earlier versions
     * read the digit one character after "orientation", as in "orientation=1".
     */
    private boolean isLandscapeFromSurface(String substring) {
        if (this.deviceInfo.getVersionNumber() >= 4.2) {
            return this.getScreenSettings().isLandscape();
        }
        char char1 = ' ';
        // Too short a dump leaves a space as the digit, which reads as not landscape on a tall
        // screen and as landscape on a wide one.
        if (substring.length() > "orientation".length() + 2) {
            char1 = substring.charAt(substring.indexOf("orientation") + "orientation".length() + 1);
        }
        // On a screen whose natural width exceeds its height, only 0 and 2 count as portrait;
        // otherwise only 1 and 3 count as landscape. So "orientation=1" is landscape on a tall
        // screen and portrait... no rotation change on a wide one would be reported for 0.
        if (this.getScreenSettings().getWidth() > this.getScreenSettings().getHeight()) {
            return char1 != '0' && char1 != '2';
        }
        return char1 == '1' || char1 == '3';
    }

    /**
     * Despite its name, returns the most recent SMS as "From:<address>\n<body>", polling until one
     * arrives or timeout ms pass, and null when none came.
     */
    @Override
    public String getDeviceLog(final long timeout) {
        this.ensureSmsClient();
        final long currentTimeMillis = System.currentTimeMillis();
        SmsMessage smsMessage = null;
        // Polls every 100 ms; with a timeout of 0 no request is made and null is returned.
        while (smsMessage == null && System.currentTimeMillis() - currentTimeMillis < timeout) {
            smsMessage = this.fetchLastSms();
            if (smsMessage == null) {
                Waiter.sleep(100L);
            }
        }
        if (smsMessage == null) {
            return null;
        }
        try {
            // The body is turned into bytes in the JVM's file.encoding and read back as UTF-8.
            smsMessage.setBody(new String(smsMessage.getBody().getBytes(System.getProperty("file.encoding")), "UTF-8"));
        }
        catch (UnsupportedEncodingException cause) {
            AndroidDeviceController._log.warn("Cannot encode last SMS", cause);
        }
        return "From:" + smsMessage.getAddress() + "\n" + smsMessage.getBody();
    }

    /**
     * Prepares the SMS app and forwarding first, then clears through its client.
     */
    @Override
    public void clearAllSms() {
        this.ensureSmsClient();
        // The argument "0" is passed to the SMS client unchanged.
        this.smsClient.clearMessages("0");
    }

    /**
     * Requires ensureSmsClient to have run, since smsClient is null until then.
     */
    private SmsMessage fetchLastSms() {
        return this.smsClient.getLastSms();
    }

    /**
     * Returns every message from every conversation as one line each, or an empty array when none
     * could be fetched.
     */
    @Override
    public String[] getDeviceLogLines(final long timeout) {
        this.ensureSmsClient();
        final long currentTimeMillis = System.currentTimeMillis();
        // The first request is made before the loop, so even a timeout of 0 gets one attempt;
        // retries follow every 100 ms.
        GetAllMessagesResponse allMessages = this.smsClient.getAllMessages();
        while (allMessages == null && System.currentTimeMillis() - currentTimeMillis < timeout) {
            allMessages = this.smsClient.getAllMessages();
            if (allMessages == null) {
                Waiter.sleep(100L);
            }
        }
        String[] sms;
        if (allMessages == null) {
            sms = new String[0];
        }
        else {
            sms = this.toSmsStrings(allMessages.getConversations());
            if (sms == null) {
                return new String[0];
            }
        }
        return sms;
    }

    /**
     * Returns null for a null list; otherwise one entry per message across all conversations, in
     * order.
     */
    private String[] toSmsStrings(final List<Conversation> list) {
        if (list == null) {
            return null;
        }
        // Messages from all conversations are collected first so the array can be sized exactly.
        final ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>();
        final Iterator<Conversation> iterator = list.iterator();
        while (iterator.hasNext()) {
            messages.addAll(iterator.next().getMessages());
        }
        final String[] array = new String[messages.size()];
        int n = 0;
        final Iterator<SmsMessage> messageIterator = messages.iterator();
        while (messageIterator.hasNext()) {
            final SmsMessage smsMessage = messageIterator.next();
            // Type 1 is formatted as received ("From:") and every other type as sent ("To:"), so a
            // message from 555 with body "hi" becomes "From:555\thi".
            if (smsMessage.getType() == 1) {
                array[n] = "From:" + smsMessage.getAddress() + "\t" + smsMessage.getBody();
            }
            else {
                array[n] = "To:" + smsMessage.getAddress() + "\t" + smsMessage.getBody();
            }
            ++n;
        }
        return array;
    }

    /**
     * Makes sure a working SMS client exists: a live one is reused; otherwise the app is installed
     * or restarted, a port forward opened, and a new client built.
     */
    private void ensureSmsClient() {
        // Returns early only when a client exists and answers ping.
        if (this.smsClient != null && this.smsClient.ping()) {
            return;
        }
        // Installs or restarts the app first, so its server is up before the forward is opened.
        this.installSmsApp();
        InetSocketAddress openForward;
        try {
            // -1 leaves the choice of local port to the forwarder; 54546 is the device-side port,
            // tagged "sms".
            openForward = this.getAdbForwarder().openForward(-1, 54546, "sms");
        }
        catch (Exception ex) {
            AndroidDeviceController._log.warn("setupSMSClient: failed to port-forward.", ex);
            throw new RuntimeException(ex);
        }
        this.println("SMS server is forwarded to " + String.valueOf(openForward));
        final CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(this.deviceInfo.getAgentHost());
        SocketFactory defaultFactory;
        // With a remote agent above 7.9, sockets are tunnelled through the agent; otherwise plain
        // sockets are used.
        if (agent != null && agent.isVersionAbove7_9()) {
            defaultFactory = AgentManagementClientFactory.getRemoteAgentSocketFactory(openForward.getHostName(), agent.getRemotePort(), agent.getExtraInfo(), this.deviceInfo.isSecured());
        }
        else {
            defaultFactory = SocketFactory.getDefault();
        }
        // The client URL joins the forward's host and port with the agent's extra information.
        this.smsClient = new AdbSms("http://" + openForward.getHostName() + ":" + openForward.getPort() + agent.getExtraInfo(), defaultFactory);
    }

    /**
     * Remote devices whose agent is above 7.9 get a factory connecting through the agent host and
     * its remote port; local devices and older agents get the plain implementation.
     */
    private SocketChannelFactory createSocketChannelFactory() {
        SocketChannelFactory socketChannelFactory = null;
        if (this.deviceInfo.isRemote()) {
            final CloudAgentClient agent = RemoteAgentManager.getInstance().findAgent(this.deviceInfo.getAgentHost());
            // The agent is looked up by host and must be registered for this check.
            if (agent.isVersionAbove7_9()) {
                socketChannelFactory = new ForwarderSocketChannelFactory(this.deviceInfo.getAgentHost().split(":")[0], agent.getRemotePort());
            }
        }
        if (socketChannelFactory == null) {
            socketChannelFactory = new SocketChannelFactoryImpl();
        }
        return socketChannelFactory;
    }

    /**
     * The APK must exist in the local adb folder, or the call throws before touching the device.
     */
    private void installSmsApp() {
        final File file = new File(AndroidDeviceUtils.getAdbDir(), "adb-sms-android-app.apk");
        if (!file.exists()) {
            throw new RuntimeException("File not found: " + file.getAbsolutePath());
        }
        final String adbShellWithDefaultTimeout = this.adbShellWithDefaultTimeout(Shell.PM.LIST_PACKAGES, new String[0]);
        // An SMS package already listed by pm is only force-stopped; otherwise any remnant is
        // uninstalled and the bundled APK installed.
        if (adbShellWithDefaultTimeout != null && adbShellWithDefaultTimeout.contains(AndroidDeviceController.smsPackage)) {
            this.forceStopSmsApp();
        }
        else {
            // Installing goes through getPackageActivityDetail, which requires the Open or Ready
            // state.
            this.uninstallApplication(AndroidDeviceController.smsPackage, false);
            this.getPackageActivityDetail(file.getAbsolutePath(), false);
        }
        try {
            // The app is then started by its main activity; a start failure is logged and followed
            // by a 4 s pause instead of an exception.
            this.adbShellWithDefaultTimeout(Shell.AM.START, "-a", "android.intent.action.MAIN", "-n", "com.codeslap.adb.sms/com.codeslap.sms.core.AdbSmsActivity");
        }
        catch (Exception ex) {
            this.println("Can't run sms activity");
            AndroidDeviceController._log.error("Exception caught", ex);
            Waiter.sleep(4000L);
        }
    }

    /**
     * Errors are ignored, since stopping only prepares a restart.
     */
    private void forceStopSmsApp() {
        try {
            this.forceStopApps(AndroidDeviceController.smsPackage);
        }
        catch (Exception ex) {}
    }

    /**
     * Splits "package/activity" or "package.Activity" into packageName and activityName. Null or
     * empty input leaves both unchanged.
     */
    protected void setPackageAndActivity(final String pkgActivity) {
        if (pkgActivity == null || pkgActivity.isEmpty()) {
            return;
        }
        // 47 is '/'. A slash after the first character splits at the last slash, so "com.a/.Main"
        // gives "com.a" and ".Main".
        if (pkgActivity.indexOf(47) > 0) {
            final int lastIndex = pkgActivity.lastIndexOf(47);
            this.packageName = pkgActivity.substring(0, lastIndex);
            this.activityName = pkgActivity.substring(lastIndex + 1);
        }
        else {
            // 46 is '.'. Without a usable slash there must be a dot after the first character, or
            // an InternalException is thrown.
            if (pkgActivity.lastIndexOf(46) <= 0) {
                AndroidDeviceController._log.error("Invalid activity name");
                throw new InternalException(null, "Invalid activity value", "OPERATION_FAILURE");
            }
            final int lastDot = pkgActivity.lastIndexOf(46);
            this.packageName = pkgActivity.substring(0, lastDot);
            // Split at the last dot, keeping the dot in the activity: "com.a.Main" gives "com.a"
            // and ".Main".
            this.activityName = pkgActivity.substring(lastDot);
        }
    }

    /**
     * Created with the controller and never replaced; getLaunchState hands out this same instance.
     */
    private final LaunchState launchState = new LaunchState();

    /**
     * The state of the application launch on this device.
     */
    protected LaunchState getLaunchState() {
        return this.launchState;
    }

    /**
     * Wakes the screen only when an injector and automator exist, waits for the launch, then
     * counts one LAUNCH for packageName.
     */
    protected void onLaunched() {
        if (this.deviceController != null && this.deviceController.getAutomator() != null) {
            this.deviceController.getAutomator().wakeScreen();
        }
        // This pause is skipped only when the "fast.launch" property is exactly "false".
        this.waitForFastLaunch();
        AppUsageTracker.track(this.packageName, this.getPlatformName(), AppLaunchType.LAUNCH, 2);
    }

    /**
     * Strips any cloud prefix, optionally closes the application first, starts the activity and
     * runs the post-launch steps.
     */
    protected void launchApplication(final String application, final String activity, final boolean stopFirst) {
        AndroidDeviceController._log.info("launching application " + application);
        final String stripCloudPrefix = this.stripCloudPrefix(application);
        // With stopFirst, the application is force-stopped and its instrumentation closed before
        // starting.
        if (stopFirst) {
            this.println("kill package: " + stripCloudPrefix);
            this.applicationClose(stripCloudPrefix);
        }
        // Uses the shellRunner field as it stands, so it relies on getShellRunner having built a
        // runner earlier.
        AndroidDeviceUtils.startActivity(this.shellRunner, stripCloudPrefix, activity);
        this.onLaunched();
    }

    /**
     * Sleeps 3 s unless "fast.launch" is exactly "false"; an unset property also sleeps.
     */
    protected void waitForFastLaunch() {
        if (!"false".equals(this.getDeviceProperty("fast.launch"))) {
            Waiter.sleep(3000L);
        }
    }

    /**
     * Polls until the element is found or timeout ms have passed. A plain miss waits 200 ms; an
     * InternalException or any other failure waits 1 s before the next try. When exactArea is set,
     * exactZone replaces zone as the search area. The element found is left in
     * this.webElement and also returned.
     */
    @Override
    public WebElement findWebElement(final String methodName, final String locator, final int index, final long timeout, final Rectangle zone, final boolean exactArea, final Rectangle exactZone) {
        // Instrumentation is required here unless the locator starts with "ui_"; no earlier
        // element is required.
        this.checkElementReady(false, locator);
        final long currentTimeMillis = System.currentTimeMillis();
        while (true) {
            try {
                // Retries every 200 ms while the path is not found; passing timeout throws
                // ElementNotFoundException, which the generic catch below handles.
                while (!this.findElementInPath(methodName, locator, index, exactArea ? exactZone : zone, exactArea)) {
                    if (System.currentTimeMillis() - currentTimeMillis > timeout) {
                        throw new ElementNotFoundException("timeout on nativeFind. Device: " + this.getDeviceInfo().getName());
                    }
                    Waiter.sleep(200L);
                }
            }
            catch (InternalException ex) {
                if (System.currentTimeMillis() - currentTimeMillis > timeout) {
                    AndroidDeviceController._log.warn("NativeFind Operation timed-out");
                    throw ex;
                }
                Waiter.sleep(1000L);
                continue;
            }
            catch (Exception cause) {
                if (this.logErrors) {
                    AndroidDeviceController._log.error("Failed to collect web", cause);
                }
                if (System.currentTimeMillis() - currentTimeMillis > timeout) {
                    throw new ElementNotFoundException("Failed to find element, " + methodName + ": " + locator);
                }
                Waiter.sleep(1000L);
                continue;
            }
            break;
        }
        return this.webElement;
    }

    /**
     * Returns all displayed elements matching a class or id, wrapped with the current scale
     * factors; requires instrumentation.
     */
    @Override
    public List<WebElement> getWebElements(final String methodName, final String locator) {
        String method = methodName;
        String value = locator;
        // No method and no value means every android.view.View.
        if (method == null && value == null) {
            method = "class";
            value = "android.view.View";
        }
        // With no method, a "method=value" locator is split at the first '=' (61), so "id=login"
        // gives method "id" and value "login".
        if (method == null) {
            final int index = value.indexOf(61);
            if (index >= 0) {
                method = value.substring(0, index);
                value = value.substring(index + 1);
            }
        }
        boolean byId = false;
        // Short class names such as "BUTTON" or "LISTVIEW" are expanded to full widget classes;
        // other class values pass through unchanged.
        if ("class".equalsIgnoreCase(method)) {
            if ("BUTTON".equalsIgnoreCase(value)) {
                value = "android.widget.Button";
            }
            else if ("CHECKBOX".equalsIgnoreCase(value)) {
                value = "android.widget.CheckBox";
            }
            else if ("CHECKED_TEXT_VIEW".equalsIgnoreCase(value)) {
                value = "android.widget.CheckedTextView";
            }
            else if ("EDIT_TEXT".equalsIgnoreCase(value)) {
                value = "android.widget.EditText";
            }
            else if ("RADIO_BUTTON".equalsIgnoreCase(value)) {
                value = "android.widget.RadioButton";
            }
            else if ("TEXT_VIEW".equalsIgnoreCase(value)) {
                value = "android.widget.TextView";
            }
            else if ("TOGGLE_BUTTON".equalsIgnoreCase(value)) {
                value = "android.widget.ToggleButton";
            }
            else if ("VIEW".equalsIgnoreCase(value)) {
                value = "android.view.View";
            }
            else if ("WEBVIEW".equalsIgnoreCase(value)) {
                value = "android.webkit.WebView";
            }
            else if ("LISTVIEW".equalsIgnoreCase(value)) {
                value = "android.widget.ListView";
            }
        }
        else {
            // Only "class" and "id" are accepted here; any other method throws.
            if (!"id".equalsIgnoreCase(method)) {
                throw new RuntimeException("Unknown by method, could be: class, text, partial_text or id");
            }
            byId = true;
        }
        // Checked after the locator is parsed, so a bad method reports that error first.
        if (!this.isInstrumentationMode()) {
            throw new InternalException(null, "instrumentation is not initialized", "INTERNAL_ERROR");
        }
        // For class lookups, all displayed elements are kept and the elapsed time is logged.
        if (!byId) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.println("Get all elements");
            final List identifyElements = this.instrumentation.identifyElements(method, value);
            final List<WebElement> list = new ArrayList<WebElement>();
            for (final WebElement webElement : (List<WebElement>) identifyElements) {
                final ScaledWebElement e = new ScaledWebElement(webElement, this.multiplierX, this.multiplierY);
                if (e.isDisplayed()) {
                    list.add(e);
                }
            }
            this.println("Get all elements (" + (System.currentTimeMillis() - currentTimeMillis) + ")");
            return list;
        }
        // For id lookups, instrumentation is queried with method "id" and the id is then compared
        // below.
        final List identifyElements = this.instrumentation.identifyElements(method, value);
        final List<WebElement> list = new ArrayList<WebElement>();
        for (final WebElement webElement : (List<WebElement>) identifyElements) {
            final ScaledWebElement e = new ScaledWebElement(webElement, this.multiplierX, this.multiplierY);
            // The id is the part before the first ";" of the element's CSS value "a";
            // "login;android.widget.Button" has id "login".
            if (value.equals(e.getCssValue("a").split(";")[0]) && e.isDisplayed()) {
                list.add(e);
            }
        }
        return list;
    }

    @Override
    public double getScaleX() {
        return this.multiplierX;
    }

    @Override
    public double getScaleY() {
        return this.multiplierY;
    }

    /**
     * Requires a found element, asks it for "list.size:true" or "list.size:false" according to b,
     * and parses the count. Non-numeric replies throw a RuntimeException that includes the raw
     * reply.
     */
    @Override
    public int getRowsCount(final String s, final int i, final boolean b) {
        this.checkElementReady(true, null);
        // The first two parameters are not used; the reply comes from the element found last.
        final String sendCommand = this.getElementProperty("list.size:" + (b ? "true" : "false"), null);
        try {
            String countText = sendCommand;
            // A "count:" prefix is stripped, so "count:12" gives 12; a plain "12" is accepted as
            // well.
            if (sendCommand != null && sendCommand.startsWith("count:")) {
                countText = sendCommand.substring("count:".length());
            }
            assert countText != null;
            return Integer.parseInt(countText);
        }
        catch (NumberFormatException ex) {
            final String message = "Could not get rows count, result from device: " + sendCommand;
            AndroidDeviceController._log.error(message);
            throw new RuntimeException(message);
        }
    }

    @Override
    public String getManufacturer() {
        return this.getInjectorLazily(true).getAutomator().getDeviceTime();
    }

    /**
     * Walks a path of locator segments, each searched inside the previous match; returns false at
     * the first segment with no match, leaving the last match in webElement.
     */
    private boolean findElementInPath(final String methodName, final String locator, final int index, final Rectangle zone, final boolean exactArea) {
        // With an explicit method, locator is a single value and no path splitting happens.
        if (methodName != null) {
            return this.matchElement(null, methodName, locator, index, zone, exactArea);
        }
        // Segments are separated by two backslash characters in the locator, so a locator with
        // "class=VIEW[2]" and "text=OK" joined by two backslashes gives two segments.
        final String[] split = locator.replaceAll("\\\\\\\\", "##SEP##").split("##SEP##");
        this.webElement = null;
        // A segment ending in "[n]" carries its own index: "class=VIEW[2]" searches class=VIEW at
        // index 2.
        final Pattern compile = Pattern.compile("(.*)\\[(\\d+)\\]");
        for (int i = 0; i < split.length; ++i) {
            String group = split[i];
            int segmentIndex = 0;
            final Matcher matcher = compile.matcher(group);
            if (matcher.matches()) {
                group = matcher.group(1);
                segmentIndex = Integer.parseInt(matcher.group(2));
            }
            else if (i == split.length - 1) {
                // Only the last segment without its own index uses the caller's index; earlier
                // ones default to 0.
                segmentIndex = index;
            }
            // The previous match is the parent; for the first segment webElement was cleared
            // above, so the whole instrumentation is searched.
            if (!this.matchElement(this.webElement, null, group, segmentIndex, zone, exactArea)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves one locator to the wantedIndex-th displayed, on-screen match and stores it in
     * webElement. Returns false when there are too few matches.
     */
    private boolean matchElement(final WebElement webElement, final String methodName, final String locator, final int elementIndex, final Rectangle zone, final boolean exactArea) {
        String method = methodName;
        String value = locator;
        int wantedIndex = elementIndex;
        if (method == null) {
            final int index = value.indexOf(61);
            if (index >= 0) {
                method = value.substring(0, index);
                value = value.substring(index + 1);
            }
        }
        // Methods starting with "ui_" are answered by the automator's findByProperty and count as
        // found without any check.
        if (method != null && method.startsWith("ui_")) {
            this.webElement = this.getInjectorLazily(true).getAutomator().findByProperty(method, value, wantedIndex);
            return true;
        }
        // The same class short names as in getWebElements, except that LISTVIEW is not expanded
        // here.
        if ("class".equalsIgnoreCase(method)) {
            if ("BUTTON".equalsIgnoreCase(value)) {
                value = "android.widget.Button";
            }
            else if ("CHECKBOX".equalsIgnoreCase(value)) {
                value = "android.widget.CheckBox";
            }
            else if ("CHECKED_TEXT_VIEW".equalsIgnoreCase(value)) {
                value = "android.widget.CheckedTextView";
            }
            else if ("EDIT_TEXT".equalsIgnoreCase(value)) {
                value = "android.widget.EditText";
            }
            else if ("RADIO_BUTTON".equalsIgnoreCase(value)) {
                value = "android.widget.RadioButton";
            }
            else if ("TEXT_VIEW".equalsIgnoreCase(value)) {
                value = "android.widget.TextView";
            }
            else if ("TOGGLE_BUTTON".equalsIgnoreCase(value)) {
                value = "android.widget.ToggleButton";
            }
            else if ("VIEW".equalsIgnoreCase(value)) {
                value = "android.view.View";
            }
            else if ("WEBVIEW".equalsIgnoreCase(value)) {
                value = "android.webkit.WebView";
            }
        }
        // An index written inside the value overrides the elementIndex that was passed in.
        final IndexedName indexedValue = new IndexedName(value);
        if (indexedValue.hasIndex) {
            value = indexedValue.value;
            wantedIndex = indexedValue.index;
        }
        boolean filterById = false;
        By by;
        // Text and partial text lookups use the native driver's own locators; ids need the
        // filtering below.
        if ("class".equalsIgnoreCase(method)) {
            by = com.google.android.testing.nativedriver.a.c.className(value);
        }
        else if ("text".equalsIgnoreCase(method)) {
            by = com.google.android.testing.nativedriver.a.c.qq(value);
        }
        else if ("partial_text".equalsIgnoreCase(method)) {
            by = com.google.android.testing.nativedriver.a.c.qr(value);
        }
        else {
            // Only id remains here. An id lookup fetches all views, and the loop below keeps those
            // whose id field equals the value; filterById turns that filter on.
            if (!"id".equalsIgnoreCase(method)) {
                throw new InternalException(null, "Unknown by method, could be: class, text, partial_text or id", "USER_INPUT_ERROR");
            }
            by = com.google.android.testing.nativedriver.a.c.className("android.view.View");
            filterById = true;
        }
        try {
            // Everything after this point needs instrumentation; without it an InternalException
            // is thrown.
            if (!this.isInstrumentationMode()) {
                throw new InternalException(null, "cannot connect to instrumentation", "INTERNAL_ERROR");
            }
            // The first plain View is requested directly from instrumentation, skipping list
            // filtering and the screen checks.
            if ("class".equals(method) && ("android.view.View".equals(value) || "VIEW".equals(value)) && wantedIndex == 0) {
                if (this.isInstrumentationMode()) {
                    this.webElement = (WebElement)this.instrumentation.identifyElement(method, value, wantedIndex);
                }
                return true;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            int matchIndex = 0;
            List<WebElement> list = null;
            // With a parent, its descendants are searched; otherwise instrumentation lists all
            // matches for method and value.
            if (webElement != null) {
                final List<WebElement> elements = webElement.findElements(by);
                if (elements != null) {
                    list = new ArrayList<WebElement>();
                    list.addAll(elements);
                }
            }
            else if (this.isInstrumentationMode()) {
                list = this.instrumentation.identifyElements(method, value);
            }
            this.println("Get all elements (" + (System.currentTimeMillis() - currentTimeMillis) + ")");
            // Each match is wrapped with the current scale factors before its position is checked,
            // so comparisons use scaled coordinates.
            for (final WebElement rawElement : list) {
                final WebElement scaledElement = new ScaledWebElement(rawElement, this.multiplierX, this.multiplierY);
                // The CSS value "a" carries "id;class"; only the id part is used here.
                final String elementId = scaledElement.getCssValue("a").split(";")[0];
                final boolean displayed = scaledElement.isDisplayed();
                // Id lookups need an equal id and a displayed element; other lookups need only a
                // displayed element.
                if ((filterById && value.equals(elementId) && displayed) || (!filterById && displayed)) {
                    // With a zone, the element must be visible in the zone or in its inner 80%;
                    // without one, it must appear on screen.
                    if (zone != null) {
                        final org.openqa.selenium.Point location = scaledElement.getLocation();
                        final org.openqa.selenium.Dimension size = scaledElement.getSize();
                        final Rectangle elementRect = new Rectangle(location.x, location.y, size.width, size.height);
                        Rectangle searchRect;
                        if (exactArea) {
                            searchRect = zone;
                        }
                        else {
                            // The inner rectangle keeps a 10% margin on each side: zone
                            // 0,0,1000,500 becomes 100,50,800,400.
                            searchRect = new Rectangle(zone.x + (int)(0.1 * zone.width), zone.y + (int)(0.1 * zone.height), (int)(zone.width * 0.8), (int)(zone.height * 0.8));
                        }
                        if (!ElementLocator.getInstance().isVisibleInArea(searchRect, elementRect, exactArea)) {
                            continue;
                        }
                    }
                    else {
                        // The inner screen rectangle is built the same way, with a 10% margin on
                        // every side.
                        final Rectangle screenRectangle = this.getScreenRectangle();
                        final Rectangle innerScreenRect = new Rectangle(screenRectangle.x + (int)(0.1 * screenRectangle.width), screenRectangle.y + (int)(0.1 * screenRectangle.height), (int)(screenRectangle.width * 0.8), (int)(screenRectangle.height * 0.8));
                        final org.openqa.selenium.Point location = scaledElement.getLocation();
                        final org.openqa.selenium.Dimension size = scaledElement.getSize();
                        // An element is skipped only when its clamped center lies off screen and
                        // it also misses the inner screen area; either test passing keeps it.
                        if (!screenRectangle.contains(new Point(this.computeCenter(location.x, size.width, screenRectangle.width), this.computeCenter(location.y, size.height, screenRectangle.height))) && !innerScreenRect.intersects(new Rectangle(location.x, location.y, size.width, size.height))) {
                            AndroidDeviceController._log.warn("Element is not seen on screen ..");
                            continue;
                        }
                    }
                    // Only qualifying elements are counted, so index 1 means the second element
                    // that passed every check.
                    if (matchIndex == wantedIndex) {
                        this.webElement = scaledElement;
                        AndroidDeviceController._log.warn("3-The element:" + String.valueOf(webElement) + ",method: " + method + ", value: " + value + "- is found");
                        return true;
                    }
                    ++matchIndex;
                }
            }
            this.println("Get all data (" + (System.currentTimeMillis() - currentTimeMillis) + ")");
            AndroidDeviceController._log.warn("The element:" + String.valueOf(webElement) + ",method: " + method + ", value: " + value + "- is not found");
            return false;
        }
        catch (NoSuchElementException ex) {
            this.println("Identify fail: " + ex.getMessage());
            AndroidDeviceController._log.warn("The element:" + String.valueOf(webElement) + ",method: " + method + ", value: " + value + "- is not found");
            return false;
        }
    }

    /**
     * Clamps a negative position to 0, then returns position + size / 2. When that exceeds a
     * positive limit, it returns position + limit / 2 instead: position 100, size 2000, limit 1080
     * gives 100 + 540 = 640.
     */
    private int computeCenter(int position, final int size, int limit) {
        if (position < 0) {
            position = 0;
        }
        final int center = position + size / 2;
        if (limit > 0 && center > limit) {
            limit = this.computeCenter(position, limit, 0);
        }
        else {
            limit = center;
        }
        return limit;
    }

    /**
     * Stops each package with force-stop and kill, checking up to three times with waits of 2 s
     * and 5 s, and reinstalls the package if it still runs. Returns whether the last package
     * processed is no longer running.
     */
    private boolean forceStopApps(String... array) {
        boolean b = false;
        // A null or empty list, or an empty first name while packageName is set, targets the
        // current application.
        if (array == null || array.length == 0 || (array[0].isEmpty() && this.packageName != null)) {
            array = new String[] { this.packageName };
        }
        // The SDK helper is built once per call and reused for every process check.
        final DeviceSdk forSerial = DeviceSdk.forSerial(this.deviceInfo.getSerialNumber(), DeviceSdk.getSdkVersion(this.getDeviceControl()));
        for (final String s : array) {
            this.adbShellWithDefaultTimeout(Shell.AM.FORCE_STOP, s);
            this.adbShellWithDefaultTimeout(Shell.AM.KILL, s);
            // Each further round repeats force-stop and kill and waits longer before checking
            // again.
            if (AndroidDeviceUtils.isProcessRunning(this.getShellRunner(), s, forSerial)) {
                this.adbShellWithDefaultTimeout(Shell.AM.FORCE_STOP, s);
                this.adbShellWithDefaultTimeout(Shell.AM.KILL, s);
                Waiter.sleep(2000L);
                if (AndroidDeviceUtils.isProcessRunning(this.getShellRunner(), s, forSerial)) {
                    this.adbShellWithDefaultTimeout(Shell.AM.FORCE_STOP, s);
                    this.adbShellWithDefaultTimeout(Shell.AM.KILL, s);
                    Waiter.sleep(5000L);
                    // After three rounds, clearPackageData reinstalls the package; its failure is
                    // only logged.
                    if (AndroidDeviceUtils.isProcessRunning(this.getShellRunner(), s, forSerial)) {
                        AndroidDeviceController._log.warn("Failed to force stop the app, try to re-install it");
                        try {
                            this.clearPackageData(s, false);
                        }
                        catch (Exception cause) {
                            AndroidDeviceController._log.error("Failed to re-install the app", cause);
                        }
                    }
                }
            }
            // Overwritten for each package, so only the last one decides the result.
            b = !AndroidDeviceUtils.isProcessRunning(this.getShellRunner(), s, forSerial);
        }
        return b;
    }

    /**
     * Despite its name, this clicks the element found last; a found element is required.
     */
    @Override
    public void refresh() {
        this.checkElementReady(true, null);
        this.webElement.click();
    }

    /**
     * Orientation keys rotate the device without needing a found element; any other text is typed
     * into the element found last.
     */
    @Override
    public void sendKeys(final String keys, final IdentifiedElement region) {
        this.checkElementReady(false, null);
        if (keys != null) {
            // Landscape and portrait keys switch the instrumentation's orientation when connected
            // and always the injector's landscape mode.
            if (Orientation.LANDSCAPE.equalsKey(keys)) {
                Waiter.sleep(100L);
                if (this.isInstrumentationMode()) {
                    this.instrumentation.setOrientation(true);
                }
                this.getInjectorLazily(true).setLandscapeMode(true);
                return;
            }
            if (Orientation.PORTRAIT.equalsKey(keys)) {
                Waiter.sleep(100L);
                if (this.isInstrumentationMode()) {
                    this.instrumentation.setOrientation(false);
                }
                this.getInjectorLazily(true).setLandscapeMode(false);
                return;
            }
            // Auto-rotate is accepted and does nothing.
            if (Orientation.AUTO_ROTATE.equalsKey(keys)) {
                return;
            }
        }
        // From here a found element is required, so plain typing fails without an earlier WebFind.
        this.checkElementReady(true, null);
        String replaceAll;
        assert keys != null;
        // Only "{enter}" and "{ENTER}" become newlines; other spellings are typed as written.
        replaceAll = keys.replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
        this.webElement.sendKeys(new CharSequence[] { replaceAll });
    }

    /**
     * Text of the element found last; fails without one.
     */
    @Override
    public String getText() {
        this.checkElementReady(true, null);
        return this.webElement.getText();
    }

    /**
     * Selectors starting with "ui_" skip these checks. requireElement also requires an element found earlier.
     */
    private void checkElementReady(final boolean requireElement, final String selector) {
        if (selector != null && selector.startsWith("ui_")) {
            return;
        }
        if (!this.isInstrumentationMode()) {
            throw new RuntimeException("Instrumentation has failed. Failed to identify UI elements or the application is not launched.");
        }
        if (requireElement && this.webElement == null) {
            throw new RuntimeException("Before you can operate on an object you should use WebFind.");
        }
    }

    /**
     * Scrolls a list to its top, its bottom, a position or an item. With instrumentation, the list
     * is driven directly; otherwise it is found first and driven through element properties.
     * Returns false when the item cannot be found.
     */
    @Override
    public boolean scrollToElement(final String locator, final String value, final int index) {
        String byMethod = locator;
        // An empty locator means the first android.view.View.
        if (this.isInstrumentationMode()) {
            if (byMethod == null || byMethod.isEmpty()) {
                byMethod = "class=android.view.View";
            }
            // "{top}" selects position 0 through reflection on the first matching element.
            if (value.equalsIgnoreCase("{top}")) {
                this.instrumentation.callReflection(byMethod, 0, "setSelection,i:0");
                return true;
            }
            if (value.equalsIgnoreCase("{bottom}")) {
                // "{bottom}" selects getCount() - 1, so a list of 20 items selects position 19.
                this.instrumentation.callReflection(byMethod, 0, "setSelection,i:" + (Integer.parseInt(this.instrumentation.callReflection(byMethod, 0, "getCount")) - 1));
                return true;
            }
            try {
                // Any other value asks instrumentation to bring the matching item into view at the
                // given index.
                this.instrumentation.makeElementVisable(byMethod, value, index);
                return true;
            }
            catch (InternalException ex) {
                // Only an identification failure becomes false; other InternalExceptions
                // propagate.
                if ("ELEMENT_IDENTIFICATION".equals(ex.getCauseId())) {
                    return false;
                }
                throw ex;
            }
        }
        // The list is located with a 2 s limit and becomes webElement for the property calls
        // below.
        if (byMethod == null || byMethod.isEmpty()) {
            this.findWebElement("class", "android.view.View", 0, 2000L, null, false, null);
        }
        else {
            this.findWebElement(null, byMethod, 0, 2000L, null, false, null);
        }
        String target = value;
        // A "text=" prefix is removed, so "text=Item" searches "Item".
        if (target.startsWith("text=")) {
            target = target.substring(5);
        }
        if (target.equalsIgnoreCase("{top}")) {
            try {
                this.getElementProperty("method:setSelection,i:0", null);
                return true;
            }
            catch (Exception ex) {
                AndroidDeviceController._log.error("Exception caught", ex);
                return false;
            }
        }
        if (target.equalsIgnoreCase("{bottom}")) {
            try {
                final int int1 = Integer.parseInt(this.getElementProperty("method:getCount", null));
                this.getElementProperty("method:setSelection,i:" + (int1 - 1), null);
                return true;
            }
            catch (Exception ex) {
                AndroidDeviceController._log.error("Exception caught", ex);
                return false;
            }
        }
        // A braced number selects that position: "{5}" sends setSelection with i:5.
        if (target.startsWith("{") && target.endsWith("}")) {
            try {
                this.getElementProperty("method:setSelection,i:" + target.substring(1, target.length() - 1), null);
                return true;
            }
            catch (Exception ex) {
                AndroidDeviceController._log.error("Exception caught", ex);
                return false;
            }
        }
        try {
            // Other text selects the item by index and Java-escaped text; only the reply "OK"
            // counts as success.
            return "OK".equals(this.getElementProperty("list.select:" + index + ":", StringEscapeUtils.escapeJava(target)));
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Exception caught", ex);
            return false;
        }
    }

    /**
     * A name of the form "jsExe:<script>" becomes the name "jsExe:" with the script as its value,
     * replacing any value passed in.
     */
    @Override
    public String getElementProperty(final String propertyName, final String value) {
        this.checkElementReady(true, null);
        String name = propertyName;
        String argument = value;
        // For other names, the name and value are passed through unchanged.
        if (propertyName != null && propertyName.startsWith("jsExe:")) {
            argument = propertyName.substring("jsExe:".length());
            name = "jsExe:";
        }
        return this.getElementAttribute(name, argument, this.webElement);
    }

    /**
     * Common names map to calls on the element: selected and checked read isChecked, enabled reads
     * isEnabled and slide reads isProgress. Any other name is sent as an attribute.
     */
    public String getElementAttribute(final String propertyName, final String value, final WebElement element) {
        if ("selected".equalsIgnoreCase(propertyName) || "checked".equalsIgnoreCase(propertyName)) {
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
        // The id is the first ";" field of the CSS value "a"; any failure returns null.
        if ("id".equalsIgnoreCase(propertyName)) {
            try {
                return element.getCssValue("a").split(";")[0];
            }
            catch (Exception ex) {
                return null;
            }
        }
        // The class is the second field, so a value without ";" makes this return null.
        if ("class".equalsIgnoreCase(propertyName)) {
            try {
                return element.getCssValue("a").split(";")[1];
            }
            catch (Exception ex2) {
                return null;
            }
        }
        // The value is encoded and appended directly to the name, so a null value is also passed
        // to encodeParameter.
        return element.getAttribute(propertyName + EncryptUtils.encodeParameter(value));
    }

    /**
     * Requires the Open or Ready state, then removes the application with both cleanData and
     * deleteSkeleton set.
     */
    @Override
    public boolean uninstallApplication(final String application, final boolean keepData) {
        if (this.isNotReady()) {
            throw new RuntimeException("Device is not ready");
        }
        return this.uninstallPackage(application, true, true);
    }

    /**
     * "cloud:" applications are removed through the cloud, where failures return false; others go
     * through ApkInstaller quietly.
     */
    protected boolean uninstallPackage(final String pkg, final boolean cleanData, final boolean deleteSkeleton) {
        if (pkg != null && pkg.startsWith("cloud:")) {
            try {
                return this.uninstallCloudApp(pkg);
            }
            catch (Exception ex) {
                AndroidDeviceController._log.error("Exception caught uninstalling cloud application", ex);
                return false;
            }
        }
        return ApkInstaller.uninstallQuietly(pkg, cleanData, deleteSkeleton, this);
    }

    /**
     * The cloud prefix is stripped before the cloud uninstall.
     */
    private boolean uninstallCloudApp(final String application) {
        return this.uninstallCloudApplication(this.stripCloudPrefix(application));
    }

    /**
     * Lists installed packages with system set to true.
     */
    @Override
    public List<String> listTestPackages() {
        return this.listInstalledApps(true);
    }

    /**
     * The system flag is passed to the helper unchanged.
     */
    @Override
    public List<String> listInstalledApps(final boolean system) {
        return AndroidDeviceUtils.listInstalledPackages(this.getShellRunner(), system);
    }

    /**
     * Closes instrumentation first, strips a cloud prefix and any "/activity" part, then clears
     * the package's data.
     */
    @Override
    public void applicationClearData(String substring) {
        this.resetInstrumentation();
        substring = this.stripCloudPrefix(substring);
        // "com.a/.Main" is reduced to "com.a" for the clear command.
        if (substring != null && substring.contains("/")) {
            substring = substring.split("/")[0];
        }
        // From 3.0, pm clear is used and its output logged; older versions reinstall the package
        // through clearPackageData.
        if (this.deviceInfo.getVersionNumber() >= 3.0) {
            this.println(this.adbShell(20000L, Shell.PM.CLEAR, substring));
        }
        else {
            this.clearPackageData(substring, true);
        }
    }

    /**
     * Copies an APK from the device into localDir and returns the local file. The file name comes
     * from the device path.
     */
    public File pullApk(final String packagePath, final String localDir) {
        final String[] split = packagePath.split("/");
        final int length = split.length;
        String fileName;
        // For a path with more than four parts ending in base.apk, the parent folder names the
        // file: "/data/app/com.a-1/base.apk" splits into five parts and gives "com.a-1.apk".
        if (length > 4 && split[length - 1].equalsIgnoreCase("base.apk")) {
            fileName = split[length - 2] + ".apk";
        }
        else {
            fileName = split[length - 1];
        }
        final File file = new File(localDir, fileName);
        String devicePath;
        // From 6.0 on, the APK is copied to a temporary path first, and that copy is pulled; both
        // steps allow 300 s.
        if (this.deviceInfo.getVersionNumber() >= 6.0) {
            devicePath = "data/local/tmp/tempApk.apk";
            this.adbShell(300000L, Shell.CP, packagePath, devicePath);
        }
        else {
            devicePath = packagePath;
        }
        this.adbShell(300000L, ADBCommand.PULL, devicePath, file.getAbsolutePath());
        return file;
    }

    /**
     * Reinstalls the package from its own APK to clear its state. keepData false wipes data during
     * the uninstall and passes true to installApp. Any failure becomes a RuntimeException naming
     * the package; the temp folder is always removed.
     */
    public void clearPackageData(final String pkg, final boolean keepData) {
        final File tempDir = Files.createTempDir();
        try {
            // Lines of "pm list packages -f" filtered through grep on the device are normalized to
            // "\n" before splitting.
            final String[] split = this.adbShell(10000L, Shell.PM.LIST_PACKAGES, "-f", "|", "grep", pkg).replace(AndroidDeviceController.LINE_SEPARATOR, AndroidDeviceController.NEW_LINE).split(AndroidDeviceController.NEW_LINE);
            if (split.length > 0) {
                for (final String s : split) {
                    // Lines ending in ".test" are skipped.
                    if (!s.endsWith(".test")) {
                        // Captures the APK path from "package:<path>.apk=<pkg>".
                        final Matcher matcher = Pattern.compile("package\\:(.*\\.apk)\\=" + pkg).matcher(s);
                        if (matcher.find()) {
                            final File pullApk = this.pullApk(matcher.group(1), tempDir.getPath());
                            ApkInstaller.uninstallApp(this, pkg, keepData);
                            // The pulled APK is uploaded to the agent for remote devices, then
                            // installed with the project's install timeout and grant flag.
                            ApkInstaller.installApp(!keepData, this.pushToDevice(pullApk.getAbsolutePath()), this, Long.valueOf(this.getInstallTimeout()), this.grantPermissions.get());
                        }
                    }
                }
            }
            else {
                AndroidDeviceController._log.warn("package: " + pkg + " not found on the device , nothing to clear");
            }
        }
        catch (Exception ex) {
            // The message keeps only the package name; the cause is not attached.
            throw new RuntimeException("Failed to identify package: " + pkg);
        }
        finally {
            org.apache.commons.io.FileUtils.deleteQuietly(tempDir);
        }
    }

    /**
     * Taken from the APP_INSTALL_TIMEOUT_MS project property.
     */
    private long getInstallTimeout() {
        return this.getIntProperty(ProjectProperty.APP_INSTALL_TIMEOUT_MS);
    }

    @Override
    public void setForceUnavailable(final boolean forceUnavailable) {
        this.forceUnavailable = forceUnavailable;
    }

    /**
     * Also true while the device is initializing, whatever the flag holds.
     */
    @Override
    public boolean isForceUnavailable() {
        return this.forceUnavailable || this.isInitializing();
    }

    /**
     * Describes the foreground application with application, packageName and activity keys plus
     * the key=value version fields from dumpsys package. Returns an empty map on failure.
     */
    @Override
    public Map<String, String> getProperties() {
        final Map map = new HashMap();
        try {
            String s = this.getForegroundApp();
            // A focused window name without "." is treated as invalid, and the automator's
            // foreground package is used instead.
            if (!s.contains(".")) {
                AndroidDeviceController._log.debug("Running app \"" + s + "\" does not contain \".\". Assuming invalid name. Getting package name from UIAutomator.");
                s = this.getInjectorLazily(true).getAutomator().getForegroundPackage();
            }
            // An empty name from both sources returns an empty map.
            if (s.isEmpty()) {
                AndroidDeviceController._log.error("Unable to acquire current application package version name");
                return (Map<String, String>)Collections.EMPTY_MAP;
            }
            map.put("application", s);
            map.put("packageName", extractPackage(s));
            map.put("activity", extractActivity(s));
            // Each whitespace-separated token of the form key=value is added: "versionCode=12
            // minSdk=21" adds versionCode 12 and minSdk 21. Tokens with no '=' or more than one
            // are skipped.
            for (final String entry : this.adbShell(300L, Dumpsys.PACKAGE, extractPackage(s), "|", "grep", "version").split("\\s+")) {
                final String[] keyValue = entry.split("=");
                if (keyValue.length == 2) {
                    map.put(keyValue[0], keyValue[1]);
                }
            }
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Unable to acquire current application package version name", ex);
            return (Map<String, String>)Collections.EMPTY_MAP;
        }
        return map;
    }

    /**
     * Returns the focused window's name, such as "com.a/com.a.Main", or "" when it cannot be read.
     */
    private String getForegroundApp() {
        StringBuilder builder = new StringBuilder();
        String s = "";
        try {
            // Until grep is known to work, up to two grep queries are made 50 ms apart; one that
            // returns output ends the attempts.
            if (!this.focusGrepSupported) {
                for (int i = 0; i < 2; ++i) {
                    builder = new StringBuilder(this.adbShell(300L, Dumpsys.WINDOW, "|", "grep", "mCurrentFocus"));
                    // Output without "grep: not found" marks grep as supported for later calls.
                    if (!builder.toString().contains("grep: not found")) {
                        this.focusGrepSupported = true;
                        break;
                    }
                    // A non-empty failure message ends the attempts, falling through to the full
                    // dump.
                    if (!builder.toString().equals("")) {
                        break;
                    }
                    Thread.sleep(50L);
                }
            }
            // Without a "}" the focus line is rebuilt from the full window dump.
            if (!builder.toString().contains("}")) {
                builder = new StringBuilder();
                boolean b = false;
                // A mCurrentFocus line without "}" continues on following lines; their trimmed
                // text is appended up to the first "}" (125).
                for (String substring : new ArrayList<String>(Arrays.asList(this.adbShell(300L, Dumpsys.WINDOW).split("\n")))) {
                    if (b) {
                        if (substring.contains("}")) {
                            substring = substring.substring(0, substring.indexOf(125));
                            b = false;
                        }
                        builder.append(substring.trim());
                    }
                    // Only the last mCurrentFocus line in the dump is kept.
                    if (substring.trim().startsWith("mCurrentFocus")) {
                        builder = new StringBuilder(substring.trim());
                        b = !substring.contains("}");
                    }
                }
            }
            // From "mCurrentFocus=Window{42a1 u0 com.a/com.a.Main}", the text after "{" gives
            // "com.a/com.a.Main}", the first token containing "}", and the name before it.
            final String[] split = builder.toString().split(Pattern.quote("{"));
            if (split.length > 1) {
                // Tokens are split on single spaces; the first token containing "}" ends the
                // search.
                for (final String token : new ArrayList<String>(Arrays.asList(split[1].split(" ")))) {
                    if (token.contains("}")) {
                        s = token.substring(0, token.indexOf("}"));
                        break;
                    }
                }
                AndroidDeviceController._log.debug("app=" + s);
            }
            else {
                // Thrown and then caught below, so a missing "{" ends with an error log and "".
                throw new InternalException(null, "Expected { is not found in focused app string: " + String.valueOf(builder), "INTERNAL_ERROR");
            }
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Failed to get current app data", ex);
        }
        return s;
    }

    @Override
    public void setNonInstrumentedMode(final boolean nonInstrumentedMode) {
        this.nonInstrumentedMode = nonInstrumentedMode;
    }

    @Override
    public boolean isNonInstrumentedMode() {
        return this.nonInstrumentedMode;
    }

    /**
     * The automator's dump as the element tree that the add-in, the multiplier and the window search.
     */
    @Override
    public com.torlelin.image.tree.UiNode getFrame2(final boolean recursive) {
        final ViewNode dump = this.getDump(DumpOptions.getDefaultInstance());
        return dump == null ? null : toUiNode(null, dump);
    }

    /**
     * Copies the dump tree depth-first: each node keeps its source and bounds, and every attribute
     * value is copied into its properties.
     */
    private static DeviceUiNode toUiNode(final DeviceUiNode parent, final ViewNode viewNode) {
        final DeviceUiNode node = new DeviceUiNode(parent, viewNode.getSource());
        node.setBounds(viewNode.getBounds());
        for (final Map.Entry<String, DumpAttribute> property : viewNode.getPropertyMap().entrySet()) {
            // The third NodeAttribute argument is false for every copied attribute.
            node.properties.put(property.getKey(), new com.torlelin.image.tree.NodeAttribute(property.getKey(), property.getValue().getValue(), false));
        }
        for (final ViewNode child : viewNode.getChildren()) {
            node.addChild(toUiNode(node, child));
        }
        return node;
    }

    /**
     * Returns the instrumented dump unless only the non-instrumented view is requested; failures
     * of the latter return null.
     */
    @Override
    public ViewNode getDump(final DumpOptions dumpOptions) {
        // Keyboard-only dumps are not available; the option is logged and the full dump returned.
        if (dumpOptions.isKeyboardOnly()) {
            AndroidDeviceController._log.warn("keyboard dump is not supported in android devices, will ignore");
        }
        // The default path goes through getDump(CodeLoc, ...), which itself falls back to the
        // automator dump.
        if (!dumpOptions.isNonInstrumentedOnly()) {
            return this.getDump(DumpCodeLocs.getDefault(), new String[0]);
        }
        try {
            // The automator dump is numbered in depth-first order before being returned.
            final ViewNode dump = this.getLastImage();
            assignOrder(dump, 0);
            return dump;
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Exception caught", ex);
            return null;
        }
    }

    /**
     * Numbers nodes depth-first and returns the next unused number. Root 0 with children A (child
     * A1) and B gives A 1, A1 2, B 3, and returns 4.
     */
    private static int assignOrder(final ViewNode viewNode, int order) {
        viewNode.setOrder(order++);
        final Iterator<ViewNode> iterator = viewNode.getChildren().iterator();
        while (iterator.hasNext()) {
            order = assignOrder(iterator.next(), order);
        }
        return order;
    }

    /**
     * Built from the injector's viewport size; a missing viewport throws.
     */
    public Rectangle getScreenBounds() {
        final Dimension viewportSize = this.getInjectorLazily(true).getViewportSize();
        if (viewportSize == null) {
            throw new InternalException(null, "Unable to get screen dimension", "OPERATION_FAILURE");
        }
        return new Rectangle(0, 0, viewportSize.width, viewportSize.height);
    }

    /**
     * Builds a tree from the automator's JSON dump, or returns null on any failure.
     */
    @Override
    public ViewNode getLastImage() {
        String s = null;
        try {
            final Gson gson = new Gson();
            // The all-windows dump needs version 5.0 or higher and the new automator; otherwise
            // the single-window dump is used.
            boolean remoteAgentVersionNumber = this.deviceInfo.getVersionNumber() < 5.0 || !this.useNewUiAutomator;
            if (this.deviceInfo.isRemote()) {
                final CloudAgentClient remoteAgentClient = getRemoteAgentClient(this.getDeviceInfo());
                // A remote device also needs an agent version of 11.4 or higher for the
                // all-windows dump.
                remoteAgentVersionNumber = (remoteAgentVersionNumber || (RemoteAgentManager.getAgentVersionNumber(remoteAgentClient) < 11.4));
            }
            if (!remoteAgentVersionNumber) {
                s = this.getInjectorLazily(true).getAutomator().dumpAllWindowsHierarchy();
                final AndroidAutomatorNode[] array = gson.fromJson(s, AndroidAutomatorNode[].class);
                if (array == null || array.length == 0) {
                    AndroidDeviceController._log.debug("Retrieved null root for dump: " + s);
                    throw new InternalException(null, "Retrieved null dump root", "OPERATION_FAILURE");
                }
                // The first window is the root, and the other windows are added as its children,
                // all sharing the same raw dump text and screen bounds.
                final AutomatorNodeElement automatorNodeElement = new AutomatorNodeElement(null, array[0], s, this.getScreenBounds());
                // getScreenBounds is requested again for every window.
                for (int i = 1; i < array.length; ++i) {
                    automatorNodeElement.addChild(new AutomatorNodeElement(null, array[i], s, this.getScreenBounds()));
                }
                return automatorNodeElement;
            }
            else {
                // The single-window dump parses as one root node; a null parse throws and ends in
                // null.
                s = this.getInjectorLazily(true).getAutomator().dumpWindowHierarchy();
                final AndroidAutomatorNode androidAutomatorNode = gson.fromJson(s, AndroidAutomatorNode.class);
                if (androidAutomatorNode == null) {
                    throw new InternalException(null, "Retrieved null dump root", "OPERATION_FAILURE");
                }
                return new AutomatorNodeElement(null, androidAutomatorNode, s, this.getScreenBounds());
            }
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Failed to get non instrumented dump : " + s, ex);
            return null;
        }
    }

    /**
     * Returns the instrumented tree, built from instrumentation or from the View element's dump
     * property, or else the automator dump.
     */
    @Override
    public ViewNode getDump(final CodeLoc dumpSource, final String... methods) {
        // With Chrome in front or non-instrumented mode set, the automator dump is used directly.
        if (this.isChromeInForeground() || this.isNonInstrumentedMode()) {
            return this.getLastImage();
        }
        try {
            // Up to three attempts; an empty reply tries again, and three empty replies fall
            // through to the automator dump.
            for (int i = 0; i < 3; ++i) {
                // The "extended.dump" setting must equal "true" to request the extended dump.
                final boolean b = "true".equals(ImageStudioConfiguration.getInstance2().getProperty3("extended.dump"));
                String s;
                // Instrumentation answers directly; otherwise the first View is found and asked
                // for "dump:extended" or "dump:".
                if (this.isInstrumentationMode()) {
                    s = this.instrumentation.dump(b);
                }
                else {
                    // A 1 s search, which itself requires instrumentation, so failures here fall
                    // back to the automator dump.
                    this.findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                    s = this.getElementProperty("dump:" + (b ? "extended" : ""), null);
                }
                if (s != null && !s.isEmpty()) {
                    final Gson gson = new Gson();
                    SimpleDumpNode simpleDumpNode = new SimpleDumpNode(null, s);
                    try {
                        // The reply is read first as an array of elements under a new root; the
                        // last activity seen becomes the root's activity.
                        final AndroidUiElement[] elements = gson.fromJson(s, AndroidUiElement[].class);
                        simpleDumpNode.setInstrumented(true);
                        if (elements == null || elements.length < 1) {
                            throw new Exception("Dump is empty.");
                        }
                        for (final AndroidUiElement androidUiElement : elements) {
                            final AndroidUiElementNode node = new AndroidUiElementNode(androidUiElement, null, s, this.multiplierX, this.multiplierY);
                            simpleDumpNode.addChild(node);
                            node.setParent(simpleDumpNode);
                            if (androidUiElement.getActivity() != null) {
                                simpleDumpNode.setActivity(androidUiElement.getActivity());
                            }
                        }
                    }
                    catch (Exception ex) {
                        // A reply that is not an array, or an empty one, is read as a single
                        // element that becomes the root itself.
                        final AndroidUiElement androidUiElement = gson.fromJson(s, AndroidUiElement.class);
                        simpleDumpNode = new AndroidUiElementNode(androidUiElement, null, s, this.multiplierX, this.multiplierY);
                    }
                    // The tree is post-processed in order: hidden elements marked, on-screen state
                    // computed from the screen bounds, then the top flag set where unset.
                    DumpElement.hideElements(simpleDumpNode, false);
                    DumpElement.markOnScreen(simpleDumpNode, this.getScreenBounds());
                    DumpElement.markTopIfUnset(simpleDumpNode, false);
                    return simpleDumpNode;
                }
            }
        }
        catch (Exception ex2) {
            return this.getLastImage();
        }
        // Reached after three empty replies.
        return this.getLastImage();
    }

    /**
     * Reads the element's getScale method; returns -1.0 for a null element or a value that fails
     * to parse.
     */
    @Deprecated
    public static double getElementScale(final WebElement webElement) {
        double double1 = -1.0;
        try {
            if (webElement != null) {
                double1 = Double.parseDouble(webElement.getAttribute("method:getScale"));
            }
        }
        catch (Exception cause) {
            AndroidDeviceController._log.error("Failed to get web element scale property; will use default scale value " + double1, cause);
        }
        return double1;
    }

    @Override
    public boolean isCloudDevice() {
        return false;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ANDROID;
    }

    /**
     * Strips a cloud prefix and any "/activity", closes instrumentation, and force-stops the
     * package. Returns whether it stopped.
     */
    @Override
    public boolean applicationClose(String stripCloudPrefix) {
        stripCloudPrefix = this.stripCloudPrefix(stripCloudPrefix);
        // "com.a/.Main" is reduced to "com.a".
        if (stripCloudPrefix != null && stripCloudPrefix.contains("/")) {
            stripCloudPrefix = stripCloudPrefix.split("/")[0];
        }
        // Closed first so instrumentation does not reconnect to the process being stopped.
        this.resetInstrumentation();
        return this.forceStopApps(stripCloudPrefix);
    }

    /**
     * Failures from the automator become an InternalException of kind INTERNAL_ERROR.
     */
    @Override
    public void closeAllApplications() {
        try {
            this.getInjectorLazily(true).getAutomator().closeRecentApps();
        }
        catch (Exception cause) {
            throw new InternalException(cause, "Unabled to close all applications", "INTERNAL_ERROR");
        }
    }

    /**
     * Builds the injector if needed and asks it, not the orientation tracker.
     */
    @Override
    public boolean isLandscape() {
        return this.getInjectorLazily(true).isLandscape();
    }

    protected void resetInstrumentation() {
        this.closeInstrumentation();
    }

    protected boolean isChromeDriverEnabled() {
        return this.chromeDriverEnabled;
    }

    /**
     * Decides whether lookups, dumps and properties may use the instrumentation handle; many
     * methods throw when it returns false.
     */
    protected abstract boolean isInstrumentationMode();

    /**
     * Deletes any earlier local copy, pulls the version file of the simple browser into the
     * originals folder, and returns that file, which may not exist when the pull fails.
     */
    private File ensureSimpleBrowserVersion() {
        this.getPackageMd5("com.torlelin.simplebrowser");
        final File dir = DeviceUtils.getOriginalApksDirectory();
        dir.mkdirs();
        // The file sits in the originals APK folder, which is created when missing.
        final File file = new File(dir, "SimpleBrowser.version");
        try {
            file.delete();
            // Pull errors are logged and not rethrown.
            final String result = this.adbShell(10000L, ADBCommand.PULL, "/data/data/com.torlelin.simplebrowser/files/SimpleBrowser.version", file.getAbsolutePath());
            AndroidDeviceController._log.debug("Result: " + result);
        }
        catch (Exception cause) {
            AndroidDeviceController._log.error("Cannot read version of simple browser from device", cause);
        }
        return file;
    }

    /**
     * Finds the package's APK path with "pm list packages -f" and returns the MD5 reported by the
     * device. Returns null when the list fails, the package is absent or md5 fails.
     */
    private String getPackageMd5(final String fullPackageName) {
        String adbShellWithDefaultTimeout;
        try {
            adbShellWithDefaultTimeout = this.adbShellWithDefaultTimeout(Shell.PM.LIST_PACKAGES, "-f");
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Can't run pm list packages on the device", ex);
            return null;
        }
        // The package name is quoted so its dots match literally, and the path must start with
        // "/".
        final Matcher matcher = Pattern.compile("package\\:(/.*)\\=" + Pattern.quote(fullPackageName)).matcher(adbShellWithDefaultTimeout);
        if (!matcher.find()) {
            return null;
        }
        final String group = matcher.group(1);
        try {
            // The first whitespace-separated field of the md5 output is the digest.
            adbShellWithDefaultTimeout = this.adbShellWithDefaultTimeout(Shell.MD5, group).split("\\s+")[0];
            // One leading "0" is dropped; openUrl compares the result case-insensitively with the
            // local MD5 of the bundled APK.
            if (adbShellWithDefaultTimeout.startsWith("0")) {
                adbShellWithDefaultTimeout = adbShellWithDefaultTimeout.substring(1);
            }
            return adbShellWithDefaultTimeout;
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Can't run md5 on the device", ex);
            return null;
        }
    }

    /**
     * Despite its name, this sets commandDelay, the gap clickElement uses between the taps of a
     * double tap.
     */
    @Override
    public void setTimeout(final long commandDelay) {
        this.commandDelay = commandDelay;
    }

    @Override
    public long getTimeout() {
        return this.commandDelay;
    }

    /**
     * An element is visible when it has positive size and a non-negative corner, its center is
     * inside the tracker's width and height, and its bottom and right edges do not go past the
     * dump root.
     */
    private boolean isElementVisibleInScreen(final ViewNode viewNode, final IdentifiedElement r) {
        if (viewNode == null || r == null) {
            return false;
        }
        final double bottom = r.getTopLeft().y + r.getHeight();
        final double right = r.getTopLeft().x + r.getWidth();
        final double nodeBottom = viewNode.getBounds().getHeight() + viewNode.getBounds().getY();
        final double nodeRight = viewNode.getBounds().getWidth() + viewNode.getBounds().getX();
        // For an element at 10,20 of size 100 by 50, bottom is 70 and right 110; it passes if the
        // root reaches at least that far and the center 60,45 is inside the tracked screen.
        return r.getWidth() > 0 && r.getHeight() > 0 && r.getTopLeft().x >= 0 && r.getTopLeft().y >= 0 && r.getCenter().y < screenSettings.getHeight() && r.getCenter().x < screenSettings.getWidth() && !(bottom > nodeBottom) && !(right > nodeRight);
    }

    /**
     * Makes timeout / 1000 attempts; each looks for the first xpath match in the dump and taps its
     * center when visible, returning true after a 1 s pause.
     */
    private boolean waitForElementOnScreen(ViewNode dump, final String xpath, final long timeout) {
        // A timeout of 3000 gives three attempts; one below 1000 gives none and returns false.
        for (int i = 0; i < timeout / 1000L; ++i) {
            IdentifiedElement locatorElement = ElementLocator.getInstance().findElementByIndex(0, null, false, null, xpath, dump);
            // An element outside the screen is treated as not found.
            if (!this.isElementVisibleInScreen(dump, locatorElement)) {
                AndroidDeviceController._log.warn("Element is not visible");
                locatorElement = null;
            }
            if (locatorElement != null) {
                // One short tap at the element's center.
                this.clickElement(null, -1, locatorElement.getCenter().x, locatorElement.getCenter().y, 1, false, 100);
                Waiter.sleep(1000L);
                return true;
            }
            dump = this.getLastImage();
        }
        return false;
    }

    @Override
    protected boolean isUrlUnsupported(final String url) {
        return super.isUrlUnsupported(url) || (!url.toLowerCase().startsWith("chrome:") && !url.toLowerCase().startsWith("chromebeta:") && !super.isUrlUnsupported(url));
    }

    /**
     * Arguments are added in this order: -a action, component, -c category, -e extra, --es extra,
     * -S. When waitActivity is given, the call waits for that activity in package waitPackage, or in pkg when waitPackage is
     * null. A leading package name is removed from waitActivity, so pkg "com.a" with "com.a.Main" waits for
     * ".Main". A timeout throws a user-input error.
     */
    /**
     * The device controller's name for startWithExtras.
     */
    @Override
    public void startActivity(final String pkg, final String activity, final String waitPackage, final String waitActivity, final String action, final String category, final String extra, final String stringExtra, final boolean forceStop, final long timeout) {
        this.startWithExtras(pkg, activity, waitPackage, waitActivity, action, category, extra, stringExtra, forceStop, timeout);
    }

    /**
     * Builds "am start" arguments, runs them, and when waitActivity is given waits for that
     * activity or throws.
     */
    @Override
    public void startWithExtras(final String pkg, final String activity, final String waitPackage, final String waitActivity, final String action, final String category, final String extra, final String stringExtra, final boolean forceStop, final long timeout) {
        // A null package or activity is a user input error.
        if (pkg == null || activity == null) {
            throw new InternalException(null, "Incorrect package or activity received.", "USER_INPUT_ERROR");
        }
        final ArrayList list = new ArrayList();
        if (action != null) {
            list.add("-a");
            list.add(action);
        }
        // The component goes right after the action: action VIEW, pkg "com.a", activity ".Main"
        // and forceStop give "-a VIEW com.a/.Main -S".
        list.add(pkg + "/" + activity);
        if (category != null) {
            list.add("-c");
            list.add(category);
        }
        if (extra != null) {
            list.add("-e");
            list.add(extra);
        }
        if (stringExtra != null) {
            list.add("--es");
            list.add(stringExtra);
        }
        if (forceStop) {
            list.add("-S");
        }
        // The output of am start is not checked; only the wait below reports failure.
        this.adbShellWithDefaultTimeout(AM.START, (String[])list.toArray(new String[list.size()]));
        if (waitActivity != null) {
            final String expectedPackage = (waitPackage == null) ? pkg : waitPackage;
            final String expectedActivity = waitActivity.startsWith(expectedPackage) ? waitActivity.substring(expectedPackage.length()) : waitActivity;
            if (!this.waitForActivity(expectedPackage, expectedActivity, timeout)) {
                final String message = "wait for " + expectedPackage + "/" + expectedActivity + " failed after timeout";
                AndroidDeviceController._log.warn(message);
                throw new InternalException(null, message, "USER_INPUT_ERROR");
            }
        }
    }

    /**
     * Polls the focused activity every 250 ms until timeout ms have passed.
     */
    private boolean waitForActivity(final String pkg, final String activity, final long timeout) {
        AndroidDeviceController._log.info("Waiting for activity " + pkg + "/" + activity);
        // A timeout of 0 or less returns false without checking.
        for (long deadline = System.currentTimeMillis() + timeout; System.currentTimeMillis() < deadline; Waiter.sleep(250L)) {
            final com.torlelin.device.AppInfo focused = AndroidDeviceUtils.getFocusedApp(this.getShellRunner());
            // Package and activity must both equal the focused app's exactly.
            if (pkg.equals(focused.getPackageName()) && activity.equals(focused.getActivityName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the browser by prefix. "firefox:" and "xwalk:" open those apps and attach DevTools.
     * URLs flagged by isUrlUnsupported go to Chrome, or to Chrome beta for "chromebeta:". All
     * other URLs are typed into the simple browser app. relaunch forces a relaunch, and instrumented is the
     * instrumented flag for xwalk. Returns false when navigation or page load fails.
     */
    @Override
    public boolean openUrl(final String url, final boolean relaunch, final boolean instrumented) {
        // "firefox:" starts that browser through the command handler, not instrumented, and
        // attaches DevTools to its debugger socket without adb forwarding.
        if (url.toLowerCase().startsWith("firefox:")) {
            this.registerCommandHandler("org.mozilla.firefox/org.mozilla.gecko.BrowserApp", ArgumentMap.empty().put("instrumented", Boolean.valueOf(false)).put("relaunch", Boolean.valueOf(relaunch)));
            this.launchChromeClient("/data/data/org.mozilla.firefox/firefox-debugger-socket", false, url, "");
        }
        else if (url.toLowerCase().startsWith("xwalk:")) {
            // The text after "xwalk:" names the application to launch; when empty, no application
            // is started.
            final String substring = url.substring("xwalk:".length());
            if (!substring.isEmpty()) {
                this.registerCommandHandler(substring, ArgumentMap.empty().put("instrumented", Boolean.valueOf(instrumented)).put("relaunch", Boolean.valueOf(relaunch)));
            }
            try {
                // A broadcast turns on remote debugging before the socket is looked up.
                this.adbShellWithDefaultTimeout(AM.BROADCAST, "-a", "org.xwalk.intent", "-e", "remotedebugging", "true");
            }
            catch (Exception cause) {
                throw new InternalException(cause, "Cannot enable remote debug", "INTERNAL_ERROR");
            }
            String group;
            try {
                // Abstract sockets are listed in /proc/net/unix; the first one ending in
                // "_devtools_remote" is taken.
                final String adbShellWithDefaultTimeout = this.adbShellWithDefaultTimeout(Shell.CAT, "/proc/net/unix");
                // A line such as " @app_devtools_remote" yields "app_devtools_remote".
                final Matcher matcher = Pattern.compile("\\s\\@(.*_devtools_remote)").matcher(adbShellWithDefaultTimeout);
                if (!matcher.find()) {
                    throw new InternalException(null, "Cannot identify debug process", "INTERNAL_ERROR");
                }
                group = matcher.group(1);
            }
            catch (Exception cause2) {
                throw new InternalException(cause2, "Cannot enable remote debug", "INTERNAL_ERROR");
            }
            // Connects with forwarding on; the xwalk URL itself is passed through unchanged.
            this.launchChromeClient(group, true, url, "");
        }
        else {
            // isUrlUnsupported URLs go to Chrome; all others go to the simple browser app below.
            final boolean unsupportedUrl = this.isUrlUnsupported(url);
            final boolean startsWith = url.toLowerCase().startsWith("chromebeta:");
            // The URL is normalized for the browser and given an HTTP scheme when missing.
            final String ensureHttpScheme = this.ensureHttpScheme(this.normalizeBrowserUrl(url));
            if (unsupportedUrl) {
                // A relaunch, or any Chrome beta URL, first tears down the driver or, without one,
                // stops Chrome and its client or forwarding.
                if (relaunch || startsWith) {
                    if (this.chromeDriver != null) {
                        this.closeChromeDriver();
                    }
                    else {
                        this.applicationClose(AndroidDeviceController.chromePackage);
                        if (this.chromeClient != null) {
                            this.chromeClient.close();
                            this.chromeClient = null;
                        }
                        else {
                            this.removeChromeForwarding();
                        }
                    }
                }
                // The driver path creates the driver on first use; an invalid URL is skipped and
                // true is still returned.
                if (this.isChromeDriverEnabled()) {
                    if (this.chromeDriver == null) {
                        this.chromeDriver = this.createChromeDriver();
                    }
                    // Navigation errors are logged and return false.
                    if (this.isValidUrl(ensureHttpScheme)) {
                        try {
                            this.chromeDriver.navigate(ensureHttpScheme);
                        }
                        catch (Exception ex) {
                            AndroidDeviceController._log.error("Failed to navigate to " + ensureHttpScheme, ex);
                            return false;
                        }
                    }
                }
                else {
                    String s;
                    if (startsWith) {
                        s = "com.chrome.beta";
                    }
                    else {
                        s = AndroidDeviceController.chromePackage;
                    }
                    // Chrome or Chrome beta is started by its main activity without stopping it
                    // first.
                    this.launchApplication(s, "com.google.android.apps.chrome.Main", false);
                    // The first-run screen is handled in the background while the DevTools client
                    // connects.
                    final Callable<Boolean> callable = this::skipChromeFirstRun;
                    final Future<Boolean> skipFirstActivityFuture = BackgroundExecutor.getInstance().submit("skipChromeFirstRunActivity", callable);
                    try {
                        this.launchChromeClient(null, true, ensureHttpScheme, s);
                    }
                    finally {
                        try {
                            // Waits for the first-run handling to finish; its failures and
                            // interruptions are ignored.
                            skipFirstActivityFuture.get();
                        }
                        catch (InterruptedException ex2) {}
                        catch (ExecutionException ex3) {}
                    }
                    // Checked only after the client is up, so Chrome is started even for an
                    // invalid URL.
                    if (!this.isValidUrl(ensureHttpScheme)) {
                        AndroidDeviceController._log.warn("Can not navigate to " + ensureHttpScheme + " . The given url does not have a valid syntax.");
                        return false;
                    }
                    this.chromeClient.navigate(ensureHttpScheme);
                    // Twice getDisplayRotation() is used as the page load limit; a timeout returns
                    // false.
                    if (!this.chromeClient.waitForPageToLoad(this.getDisplayRotation() * 2)) {
                        AndroidDeviceController._log.warn("Timeout loading web page in browser after" + this.getDisplayRotation() / 1000 + "s");
                        return false;
                    }
                }
            }
            else {
                // The bundled simple browser is imported into the repository first; its local copy
                // is used for the MD5 check and any install.
                final File importDemoApp = importDemoApp("com.torlelin.simplebrowser.WebViewActivity.2.apk");
                // The device's copy is trusted only when its MD5 matches the bundled file; a read
                // failure leaves the local hash null, so no match.
                if (!this.simpleBrowserInstalled) {
                    final String packageMd5 = this.getPackageMd5(AndroidDeviceController.simpleBrowserPackage);
                    String hex = null;
                    try {
                        final FileInputStream fileInputStream = new FileInputStream(importDemoApp);
                        Throwable t = null;
                        try {
                            hex = DigestUtils.md5Hex(fileInputStream);
                        }
                        catch (Throwable t2) {
                            t = t2;
                            throw t2;
                        }
                        finally {
                            if (fileInputStream != null) {
                                if (t != null) {
                                    try {
                                        fileInputStream.close();
                                    }
                                    catch (Throwable t3) {
                                        t.addSuppressed(t3);
                                    }
                                }
                                else {
                                    fileInputStream.close();
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        AndroidDeviceController._log.error("Cant open file input sream", ex);
                    }
                    // Equal MD5 values, ignoring case, mark the browser as installed for the rest
                    // of this controller's life.
                    if (packageMd5 != null && packageMd5.equalsIgnoreCase(hex)) {
                        this.simpleBrowserInstalled = true;
                    }
                }
                // A mismatched or missing browser is installed instrumented.
                if (!this.simpleBrowserInstalled) {
                    AndroidDeviceController._log.debug("Installing the Simple Browser application on the device.");
                    this.getPackageActivityDetail(importDemoApp.getAbsolutePath(), true);
                    this.simpleBrowserInstalled = true;
                }
                // The simple browser is launched instrumented, relaunching when asked.
                this.registerCommandHandler(AndroidDeviceController.simpleBrowserActivity, ArgumentMap.empty().put("instrumented", Boolean.valueOf(true)).put("relaunch", Boolean.valueOf(relaunch)));
                try {
                    // The URL is typed into the address field, found within 10 s.
                    this.findWebElement(null, "id=url_text_field", 0, 10000L, null, false, null);
                    this.webElement.sendKeys(new CharSequence[] { ensureHttpScheme });
                }
                catch (RuntimeException ex) {
                    AndroidDeviceController._log.error("Error in HybridGet: Cannot find address field " + ex.getMessage());
                    throw ex;
                }
                try {
                    this.findWebElement(null, "text=Go", 0, 10000L, null, false, null);
                    // The Go button is tapped at its center with one short tap.
                    this.clickElement(null, -1, this.webElement.getLocation().x + this.webElement.getSize().width / 2, this.webElement.getLocation().y + this.webElement.getSize().height / 2, 1, false, 100);
                }
                catch (RuntimeException ex) {
                    AndroidDeviceController._log.error("Error in HybridGet: Cannot press Go button" + ex.getMessage());
                    throw ex;
                }
            }
        }
        return true;
    }

    /**
     * Uses the shellRunner field as it stands, so a runner must have been built earlier.
     */
    private void startBrowserApp(final String packageName, final String args, final String url) {
        AndroidDeviceUtils.startBrowser(this.shellRunner, packageName, args, url);
    }

    /**
     * Remote devices get a cloud-side driver; local ones a driver using the project's chromedriver
     * path.
     */
    private synchronized BrowserDriver createChromeDriver() {
        return this.deviceInfo.isRemote() ? new CloudChromeDriverTabController(this.deviceInfo) : new ChromeBrowserDriver(this.deviceInfo.getSerialNumber(), DeviceSelection.getInstance().getProjectSettings().getChromeDriverPath());
    }

    /**
     * Removes the local tcp:9222 forwarding; remote devices are skipped, and failures are only
     * logged.
     */
    private void removeChromeForwarding() {
        if (this.deviceInfo.isRemote()) {
            return;
        }
        try {
            this.adbShellWithDefaultTimeout(ADBCommand.Forward.REMOVE, "tcp:9222");
        }
        catch (Exception cause) {
            AndroidDeviceController._log.warn("failed to remove chrome forwarding", cause);
        }
    }

    /**
     * Asks the automator to skip Chrome's first-run screen; if it cannot, polls for that screen
     * and answers its dialogs. Returns the automator's result unless both dialogs were handled.
     */
    private Boolean skipChromeFirstRun() {
        // The automator's answer is tried first and alone ends the method when true.
        final boolean skipped = this.getInjectorLazily(true).getAutomator().skipChromeFirstRunActivity();
        if (!skipped) {
            // Remote devices wait longer between checks and check more often: 7 times 2 s against
            // 4 times 1 s locally.
            final long retryDelay = this.deviceInfo.isRemote() ? 2000L : 1000L;
            final int attempts = this.deviceInfo.isRemote() ? 7 : 4;
            for (int i = 0; i < attempts; ++i) {
                final String activityName = this.getCurrentPackageActivity().getActivityName();
                // Either of the two first-run activity names triggers the dialog handling.
                if (StringUtils.contains(activityName, AndroidDeviceController.CHROME_FIRST_RUN_ACTIVITY) || StringUtils.contains(activityName, AndroidDeviceController.CHROME_TABBED_FIRST_RUN_ACTIVITY)) {
                    try {
                        // both dialogs are handled, even if the first one fails
                        if (this.waitForElementOnScreen(this.getLastImage(), "xpath=//*[@class='android.widget.Button' and contains(translate(@text, 'ACCEPT', 'Accept'), 'Accept')]", 3000L) & this.waitForElementOnScreen(this.getLastImage(), "xpath=//*[@class='android.widget.Button' and contains(translate(@text, 'NO', 'No'), 'No')]", 3000L)) {
                            AndroidDeviceController._log.info("Skipped Chrome FirstRunActivity");
                            return true;
                        }
                        AndroidDeviceController._log.warn("Failed to skip chrome first activity");
                    }
                    catch (Exception ex) {
                        AndroidDeviceController._log.warn("Failed to handle chrome's first run activity", ex);
                    }
                }
                Waiter.sleep(retryDelay);
            }
        }
        // Reached when the automator did not skip and no attempt handled both dialogs, so false in
        // that case.
        return skipped;
    }

    /**
     * With Chrome in front and a client connected, the page must load within timeout or an
     * InternalException is thrown, before the normal state wait.
     */
    @Override
    public boolean waitForState(final String required, final long timeout) {
        // The page check applies only with Chrome in front and a DevTools client present.
        if (this.isChromeInForeground() && this.chromeClient != null && !this.chromeClient.waitForPageToLoad(timeout)) {
            throw new InternalException(null, "Page did not load", "OPERATION_FAILURE");
        }
        return this.waitForState(required, timeout, true);
    }

    /**
     * Connects a DevTools tab controller for the given socket, retrying up to four times. A null
     * url means no new-tab attempt; a null socket name means Chrome's default.
     */
    public void launchChromeClient(String devToolsSocketName, final boolean forward, final String url, final String pkg) {
        // In driver mode the driver does the work, and no DevTools client is made.
        if (this.isChromeDriverEnabled() && this.chromeDriver != null) {
            return;
        }
        // The default socket name is the one Chrome exposes.
        if (devToolsSocketName == null) {
            devToolsSocketName = "chrome_devtools_remote";
        }
        // A client whose tab is still active is kept; an inactive one is closed and replaced.
        if (this.chromeClient != null) {
            // getDisplayRotation() is passed as the limit for the active-tab check.
            if (this.chromeClient.isCurrentTabActive(this.getDisplayRotation())) {
                return;
            }
            AndroidDeviceController._log.debug("Recent tab is no longer active. Initialize a new chrome client");
            this.chromeClient.close();
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // The first failure waits 1 s. The second waits the rest of getDisplayRotation(), at least
        // 10 s. The third, with a URL, opens it in a new tab. Any other failure throws.
        for (int i = 0; i < 4; ++i) {
            try {
                this.initChromeClient(devToolsSocketName, forward);
                this.webElementClient = new ChromeWebElement(this, null);
                break;
            }
            catch (Exception cause) {
                // After the first failure, retry after 1 s.
                if (i < 1) {
                    Waiter.sleep(1000L);
                }
                else {
                    // With getDisplayRotation() 30000 and 5000 ms elapsed, the wait is 25000 ms;
                    // with 25000 elapsed it would be 5000, raised to 10000.
                    if (i == 1) {
                        // The budget counts from the first attempt.
                        long n = this.getDisplayRotation() - (System.currentTimeMillis() - currentTimeMillis);
                        AndroidDeviceController._log.debug("Wait " + n + " for page to load");
                        if (n <= 10000L) {
                            n = 10000L;
                        }
                        Waiter.sleep(n);
                    }
                    else {
                        // The third failure without a URL, or any fourth failure, logs and throws
                        // an InternalException of kind INTERNAL_ERROR.
                        if (i != 2 || url == null) {
                            AndroidDeviceController._log.error("Failed to init Chrome client.", cause);
                            AndroidDeviceController._log.debug("Please, make sure that Chrome that is installed on your device is of version 55 or higher and in a debugging mode");
                            throw new InternalException(cause, "Failed to init Chrome client. ", "INTERNAL_ERROR");
                        }
                        AndroidDeviceController._log.warn("Try to load the page on a new tab.");
                        // Opening the URL in a new tab gives DevTools a fresh tab to attach to on
                        // the last attempt.
                        this.startBrowserApp(pkg, "com.google.android.apps.chrome.Main", url);
                    }
                    AndroidDeviceController._log.warn("Could not init Chrome client. try #" + i + ", " + cause.getMessage());
                }
            }
        }
    }

    /**
     * Local devices connect through adb forwarding; remote ones use the cloud controller for newer
     * agents and an agent tunnel for older ones.
     */
    private void initChromeClient(final String socketName, final boolean forward) {
        final SocketChannelFactory socketChannelFactory = this.createSocketChannelFactory();
        if (!this.deviceInfo.isRemote()) {
            this.initLocalChromeClient(socketName, forward, socketChannelFactory);
        }
        else {
            final CloudAgentClient remoteAgentClient = getRemoteAgentClient(this.getDeviceInfo());
            final double agentVersionNumber = RemoteAgentManager.getAgentVersionNumber(remoteAgentClient);
            // An agent version below 0 means unknown and is treated like 10.4 or newer.
            if (agentVersionNumber >= 10.4 || agentVersionNumber < 0.0) {
                this.chromeClient = new CloudChromeTabController(this.deviceInfo.getSerialNumber(), this.deviceInfo.getAgentHost(), this.deviceInfo.isSecured(), this.getDisplayRotation());
            }
            else {
                this.initRemoteChromeClient(socketChannelFactory, remoteAgentClient);
            }
        }
    }

    /**
     * Gets a free port from the agent; agents above 7.9 expose it directly, older ones need a
     * tunnel opened for "chrome".
     */
    private void initRemoteChromeClient(final SocketChannelFactory socketChannelFactory, final CloudAgentClient cloudAgentClient) {
        final int freePort = cloudAgentClient.getAgentManagementService().getFreePort();
        int openTunnel;
        // Newer agents use the free port as is.
        if (cloudAgentClient.isVersionAbove7_9()) {
            openTunnel = freePort;
        }
        else {
            openTunnel = cloudAgentClient.openTunnel("chrome", this.deviceInfo.getSerialNumber(), freePort);
        }
        // Later connections go to the agent host, the part before ":".
        this.chromeHost = this.deviceInfo.getAgentHost().split(":")[0];
        this.chromeClient = new AdbChromeTabController(this.chromeHost, openTunnel, socketChannelFactory, this.getDisplayRotation(), this.getAdbForwarder(), null, false, this.getShellRunner());
    }

    /**
     * Finds the agent for the host, registering it first when unknown. Returns null when
     * registration fails, only logging the error.
     */
    public static CloudAgentClient getRemoteAgentClient(final DeviceInfoImpl deviceInfoImpl) {
        CloudAgentClient cloudAgentClient = RemoteAgentManager.getInstance().findAgent(deviceInfoImpl.getAgentHost());
        // A failed registration is logged and null returned.
        if (cloudAgentClient == null) {
            try {
                RemoteAgentManager.getInstance().addAgent(deviceInfoImpl.getAgentHost(), deviceInfoImpl.isSecured());
                cloudAgentClient = RemoteAgentManager.getInstance().findAgent(deviceInfoImpl.getAgentHost());
            }
            catch (Exception cause) {
                AndroidDeviceController._log.error("Failed to get remote agent ", cause);
            }
        }
        return cloudAgentClient;
    }

    /**
     * Picks a free local port and builds the adb-based tab controller on chromeHost; failures
     * become an InternalException of kind OPERATION_FAILURE.
     */
    private void initLocalChromeClient(final String socketName, final boolean forward, final SocketChannelFactory factory) {
        try {
            // Free on the local machine; the tab controller uses the forwarder and shell runner to
            // connect it to the device socket.
            final int freePort = AndroidDeviceUtils.findFreePort();
            this.chromeClient = new AdbChromeTabController(this.chromeHost, freePort, factory, this.getDisplayRotation(), this.getAdbForwarder(), socketName, forward, this.getShellRunner());
        }
        catch (Exception cause) {
            throw new InternalException(cause, "Failed to create chrome client", "OPERATION_FAILURE");
        }
    }

    /**
     * Read from the existing injector only; null when none exists.
     */
    @Override
    public Date getLastUsedDate() {
        final DeviceInjector injectorLazily = this.getInjectorLazily(false);
        return (injectorLazily == null) ? null : injectorLazily.getLastUsedDate();
    }

    /**
     * Returns the forwarder, building an agent forwarder for remote devices or a local one
     * otherwise.
     */
    @Override
    public PortForwarder getAdbForwarder() {
        final boolean b = this.adbForwarder instanceof AgentPortForwarder;
        // A forwarder of the wrong kind for the current remote flag is closed and replaced.
        if (this.adbForwarder == null || b != this.getDeviceInfo().isRemote()) {
            // The old forwarder is closed before it is dropped.
            if (this.adbForwarder != null) {
                this.adbForwarder.close();
            }
            if (this.getDeviceInfo().isRemote()) {
                this.adbForwarder = new AgentPortForwarder(this.getDeviceControl(), this.getDeviceInfo().getSerialNumber(), this.getDeviceInfo().getAgentHost(), this.getDeviceInfo().isSecured());
            }
            else {
                this.adbForwarder = new PortForwarder2(this.getDeviceControl());
            }
        }
        // The current control object is attached every call, so a forwarder outlives a change of
        // control object.
        this.adbForwarder.attachDevice(this.getDeviceControl());
        return this.adbForwarder;
    }

    /**
     * Finds a web view outside Chrome, then evaluates the script in it; returns null when no web
     * view is found and throws when the evaluation returns null.
     */
    @Override
    public String getElementText(String locator, final int index, final String script, final long timeout) {
        // An empty locator means "class=WebViewType".
        if (locator == null || locator.isEmpty()) {
            locator = "class=" + this.getWebViewType();
        }
        // With Chrome in front no web view is searched, and the evaluation below uses webElement
        // as it stands.
        if (!this.isChromeInForeground()) {
            try {
                this.findWebElement(null, locator, index, timeout, null, false, null);
                this.checkElementReady(true, null);
            }
            catch (Exception ex) {
                AndroidDeviceController._log.warn("No webview was identified");
                return null;
            }
        }
        // The overload taking an element evaluates the script there with index and timeout.
        final String evaluateScript = this.getElementText(this.webElement, index, script, timeout);
        if (evaluateScript != null) {
            return evaluateScript;
        }
        // A null evaluation is reported as a timeout.
        throw new InternalException(null, "The operation was timed-out", "OPERATION_FAILURE");
    }

    @Override
    public WebElement findWebView(final String locator, final int index, final String url) {
        return this.findWebView(locator, index, url, (ViewNode)null);
    }

    /**
     * With Chrome in the foreground, a ChromeWebElement is returned. A numeric selector is taken
     * as the index, so "2" means index 2 with the selector taken from url. The last fallback is
     * "class=WebViewType".
     */
    @Override
    public WebElement findWebView(String locator, int index, final String url, final ViewNode viewNode) {
        if (this.isChromeInForeground()) {
            this.webElementClient = new ChromeWebElement(this, viewNode);
            return this.webElementClient;
        }
        if (locator != null && locator.matches("-?\\d+")) {
            index = Integer.parseInt(locator);
            locator = null;
        }
        if (locator == null || locator.isEmpty()) {
            locator = AbstractDevice.extractWebviewId(url);
            if (locator == null) {
                locator = "class=" + this.getWebViewType();
            }
        }
        // A 10 s search; failing to find throws instead of returning null.
        this.findWebElement(null, locator, index, 10000L, null, false, null);
        this.checkElementReady(true, null);
        return this.webElement;
    }

    /**
     * Applies the property to the element found last, since no dump node is given.
     */
    @Override
    public String setDeviceProperty(final String propertyName, final String value) {
        return this.setPropertyValue(propertyName, value, (ViewNode)null);
    }

    /**
     * Sets slide, date, time, value or checked/on on the node's element, or on the last found
     * element when viewNode is null. Text and any other name throw.
     */
    public String setPropertyValue(final String propertyName, final String value, final ViewNode viewNode) {
        // The slide value is passed through as an int argument to setProgress.
        if ("slide".equalsIgnoreCase(propertyName)) {
            return this.executeElementProperty(viewNode, "method:setProgress,i:" + value);
        }
        // The date value is day.month.year; the month is made zero-based, so a month of 3 becomes
        // 2.
        if ("date".equalsIgnoreCase(propertyName)) {
            int int1;
            int int2;
            int int3;
            try {
                // Fewer than three parts, or non-numbers, fail with "Failed to parse".
                final String[] split = value.split("\\.");
                int1 = Integer.parseInt(split[0]);
                int2 = Integer.parseInt(split[1]) - 1;
                int3 = Integer.parseInt(split[2]);
            }
            catch (Exception ex) {
                throw new RuntimeException("Failed to parse");
            }
            // updateDate receives year, zero-based month and day, in that order.
            this.executeElementProperty(viewNode, "method:updateDate,i:" + int3 + ",i:" + int2 + ",i:" + int1);
            // setDate receives epoch milliseconds of that day at local midnight; the Date
            // constructor counts years from 1900.
            this.executeElementProperty(viewNode, "method:setDate,l:" + new Date(int3 - 1900, int2, int1).getTime());
            return "";
        }
        // The time value is hour.minute, sent as two separate calls.
        if ("time".equalsIgnoreCase(propertyName)) {
            int int4;
            int int5;
            try {
                final String[] split2 = value.split("\\.");
                int4 = Integer.parseInt(split2[0]);
                int5 = Integer.parseInt(split2[1]);
            }
            catch (Exception ex2) {
                throw new RuntimeException("Failed to parse");
            }
            // Hour is set before minute.
            this.executeElementProperty(viewNode, "method:setCurrentHour,integer:" + int4);
            this.executeElementProperty(viewNode, "method:setCurrentMinute,integer:" + int5);
            return "";
        }
        // The value must be an integer and is passed to setValue.
        if ("value".equalsIgnoreCase(propertyName)) {
            int int6;
            try {
                int6 = Integer.parseInt(value);
            }
            catch (Exception ex3) {
                throw new RuntimeException("Failed to parse");
            }
            this.executeElementProperty(viewNode, "method:setValue,i:" + int6);
            return "";
        }
        // Only checked and on reach setChecked; the value is passed as the boolean argument as
        // written.
        if (!"checked".equalsIgnoreCase(propertyName) && !"on".equalsIgnoreCase(propertyName)) {
            if ("text".equalsIgnoreCase(propertyName)) {
                throw new RuntimeException("'Text' property type is not supported for this device");
            }
            throw new RuntimeException("Property type: " + propertyName + " is not supported");
        }
        else {
            // The value text goes to setChecked unchanged, so "true" or "false" is expected.
            this.executeElementProperty(viewNode, "method:setChecked,b:" + value);
            return "";
        }
    }

    /**
     * Builds the injector if needed and passes the flag to it.
     */
    @Override
    public void setRedToBlue(final boolean enableBlueChannel) {
        this.getInjectorLazily(true).setRedToBlue(enableBlueChannel);
    }

    /**
     * Takes a fresh dump, numbers it in depth-first order, and returns the element at the point.
     * Any failure returns null; the elapsed time is always logged.
     */
    @Override
    public ElementInfo findElementAtPoint(final Point point) {
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            // The default code locations are used with no extra methods.
            final ViewNode dump = this.getDump(DumpCodeLocs.getDefault(), new String[0]);
            assignOrder(dump, 0);
            return ElementInfo.findAt(dump, point);
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("dump exception", ex);
            return null;
        }
        finally {
            AndroidDeviceController._log.debug("Get location: " + (System.currentTimeMillis() - currentTimeMillis));
        }
    }

    @Override
    public boolean isDebugging() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getDevicePrefix() {
        return "adb:";
    }

    /**
     * Dumps the device log once with timestamps; the timeout of 0 is handed to the shell runner.
     */
    @Override
    public String getLog() {
        return this.adbShell(0L, ADBCommand.LOGCAT, "-d", "-v", "time");
    }

    /**
     * Clears the device log buffer.
     */
    @Override
    public void clearDeviceLog() {
        this.adbShellWithDefaultTimeout(ADBCommand.LOGCAT, "-c");
    }

    /**
     * Same state test as isScreenOn: Ready or Open.
     */
    @Override
    public boolean isEnabled() {
        return this.getState() == DeviceStatus.Ready || this.getState() == DeviceStatus.Open;
    }

    /**
     * "cpu" and "memory", optionally followed by ":<package>", read the last sample of the device
     * monitor. "battery" returns the raw battery dump. Anything else throws, and null returns
     * "-1".
     */
    @Override
    public String readCounter(final String counter) {
        // A null counter gives "-1" without touching the device.
        if (counter == null) {
            return "-1";
        }
        // Prefixes match case-insensitively, so "CPU:com.a" is accepted.
        final boolean isCpu = counter.toLowerCase().startsWith("cpu".toLowerCase());
        final boolean isMemory = counter.toLowerCase().startsWith("memory".toLowerCase());
        if (!isCpu && !isMemory) {
            if ("battery".equalsIgnoreCase(counter)) {
                return this.adbShellWithDefaultTimeout(Dumpsys.BATTERY, new String[0]);
            }
            throw new RuntimeException("Supports only the following counter format: (cpu|memory|battery)[:<packageName>]");
        }
        else {
            String packageName = "total";
            Double n = 0.0;
            // Split at the first ":" only, so "cpu:com.a" reads package "com.a"; without one,
            // "total" is read.
            final String[] split = counter.split(":", 2);
            if (split.length > 1) {
                packageName = split[1];
            }
            // Without a monitor for this serial the result is "0.0".
            final DeviceMonitor monitor = MonitorRegistry.getInstance().getMonitor(this.deviceInfo.getSerialNumber());
            if (monitor != null) {
                DeviceMonitorSample deviceMonitorSample = monitor.getLastSample();
                // A monitor with no sample yet gets one second chance after 500 ms.
                if (deviceMonitorSample == null) {
                    Waiter.sleep(500L);
                    deviceMonitorSample = monitor.getLastSample();
                }
                if (deviceMonitorSample != null) {
                    // A package with no measurements keeps 0.0.
                    final Map packageMeasurements = deviceMonitorSample.getPackageMeasurements(packageName);
                    if (packageMeasurements != null) {
                        n = (Double) packageMeasurements.get(isCpu ? DeviceMonitorSampleType.CPU : DeviceMonitorSampleType.MEMORY);
                    }
                }
                // A missing measurement in the sample also reads as 0.0.
                if (n == null) {
                    n = 0.0;
                }
            }
            return n.toString();
        }
    }

    /**
     * CPU keeps 2 fraction digits and memory 3, as plain numbers (no grouping, a dot before the
     * fraction), since they are fields of the monitor CSV. Battery takes the
     * number after "level:" in the dumpsys text, so "level: 87" gives "87", or "-1" when absent.
     * Unknown counters give "".
     */
    @Override
    public String formatCounter(final String counter, String format) {
        if (counter != null && counter.toLowerCase().startsWith("cpu".toLowerCase())) {
            // For example 3.14159 becomes "3.14"; a non-number in format throws
            // NumberFormatException.
            final NumberFormat instance = NumberFormat.getInstance(java.util.Locale.ROOT);
            instance.setGroupingUsed(false);
            instance.setMaximumFractionDigits(2);
            format = instance.format(Double.parseDouble(format));
        }
        else {
            if (counter != null && counter.toLowerCase().startsWith("memory".toLowerCase())) {
                final NumberFormat instance = NumberFormat.getInstance(java.util.Locale.ROOT);
                instance.setGroupingUsed(false);
                instance.setMaximumFractionDigits(3);
                return instance.format(Double.parseDouble(format));
            }
            if ("battery".equalsIgnoreCase(counter)) {
                // At least one whitespace character must follow "level:".
                final Matcher matcher = Pattern.compile("level:\\s+(\\d+)").matcher(format);
                if (matcher.find()) {
                    return matcher.group(1);
                }
                return "-1";
            }
            else {
                format = "";
            }
        }
        return format;
    }

    /**
     * The injector itself serves as the agent, and is null until one is built.
     */
    @Override
    public BaseDevice getAgent() {
        return this.deviceController;
    }

    /**
     * The image path is chosen by device type, remote flag, category and audio support.
     */
    @Override
    public String getDeviceModel() {
        return ImageStudioResources.getDeviceImagePath(this.getDeviceType(), this.getDeviceInfo().isRemote(), this.getSettings(), this.isAudioSupported());
    }

    /**
     * Reads the digit one character after "orientation" in the surface flinger dump:
     * "orientation=3" gives 3. Any other character gives -1.
     */
    @Override
    public int getDisplayOrientation() {
        char char1 = ' ';
        final String adbShellWithDefaultTimeout = this.adbShellWithDefaultTimeout(Dumpsys.SURFACE_FLINGER, new String[0]);
        if (adbShellWithDefaultTimeout.length() > "orientation".length() + 2) {
            // A dump too short to hold the digit leaves a space, which gives -1.
            char1 = adbShellWithDefaultTimeout.charAt(adbShellWithDefaultTimeout.indexOf("orientation") + "orientation".length() + 1);
        }
        if (char1 == '0') {
            return 0;
        }
        if (char1 == '1') {
            return 1;
        }
        if (char1 == '2') {
            return 2;
        }
        if (char1 == '3') {
            return 3;
        }
        return -1;
    }

    /**
     * Below 4.4, any "InputMethod" text in the surface flinger dump counts as open; from 4.4 on,
     * only "mInputShown=true" from the input method dump.
     */
    @Override
    public boolean isKeyboardOpen() {
        return this.deviceInfo.getVersionNumber() < 4.4 ? this.adbShellWithDefaultTimeout(Dumpsys.SURFACE_FLINGER, new String[0]).contains("InputMethod") : this.adbShellWithDefaultTimeout(Dumpsys.INPUT_METHOD, "|", "grep", "mInputShown").contains("mInputShown=true");
    }

    /**
     * Sends Back only when a keyboard is open, so no Back reaches the application otherwise.
     */
    @Override
    public void closeKeyboard() {
        if (this.isKeyboardOpen()) {
            this.isZonePresent(DeviceButton.BACK.getName());
        }
    }

    /**
     * A null node is an internal error. A null or non-error result counts as success; an error
     * result throws with its text.
     */
    @Override
    public void swipeWheelPicker(final ViewNode viewNode, final int stepSize, String direction, final int steps) {
        if (viewNode == null) {
            throw new InternalException(null, "Picker element is missing", "INTERNAL_ERROR");
        }
        final OperationResult performOperation = this.performAction(viewNode, ElementOperation.MOVE_WHEEL, String.valueOf(stepSize), String.valueOf(direction), String.valueOf(steps));
        // performAction may return null, which is treated as success here.
        if (performOperation == null || !performOperation.isError()) {
            return;
        }
        throw new InternalException(null, "Failed to swipe wheel picker " + steps + " steps. " + performOperation.getResult(), "OPERATION_FAILURE");
    }

    /**
     * Runs one element operation on a dump node, through the automator for automator nodes,
     * through instrumentation when connected, or else through an encoded command sent to the first
     * View. Unsupported cases throw.
     */
    @Override
    public OperationResult performAction(final ViewNode viewNode, final ElementOperation actionType, final String... array) {
        switch (actionType) {
            // Wheel moves need an automator node; automator failures become an InternalException
            // of kind OPERATION_FAILURE.
            case MOVE_WHEEL: {
                if (viewNode.isAutomator()) {
                    try {
                        return this.getInjectorLazily(true).getAutomator().swipeWheelBySteps(viewNode, array);
                    }
                    catch (Exception ex) {
                        AndroidDeviceController._log.error("Exception caught", ex);
                        throw new InternalException(ex, "Failed to move picker wheel", "OPERATION_FAILURE");
                    }
                }
                throw new InternalException(null, "Unsupported operation in instrumented mode" + String.valueOf(actionType), "USER_INPUT_ERROR");
            }
            // Asks the list for its size with the argument in array[0], such as "list.size:true".
            case TABLE_GET_ROWS: {
                if (this.isInstrumentationMode()) {
                    final OperationResult property = this.instrumentation.getProperty(viewNode.getPropertyValue("class"), viewNode.getBounds().x, viewNode.getBounds().y, viewNode.getBounds().width, viewNode.getBounds().height, "list.size:" + array[0]);
                    // A reply without "count:" is returned as is and marked not an error.
                    if (property.getResult() == null || !property.getResult().startsWith("count:")) {
                        try {
                            return new OperationResult(property.getResult(), false);
                        }
                        catch (Exception ex2) {
                            return new OperationResult(property.getResult(), true);
                        }
                    }
                    // "count:7" is returned as "7".
                    property.setResult(property.getResult().substring("count:".length()));
                    return new OperationResult(property.getResult(), false);
                }
                else {
                    // The command holds the encoded class, the node's x, y, width and height, and
                    // the encoded Java-escaped request, separated by commas.
                    String s = "operation:GET_PROPERTY," + EncryptUtils.encode(viewNode.getPropertyValue("class")) + "," + viewNode.getBounds().x + "," + viewNode.getBounds().y + "," + viewNode.getBounds().width + "," + viewNode.getBounds().height + "," + EncryptUtils.encode(StringEscapeUtils.escapeJava("list.size:" + array[0]));
                    // The first View carries the command to the application.
                    this.findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                    s = this.getElementProperty(s, null);
                    // A null reply counts as "Done.", and only a reply starting with "ERROR:" is
                    // an error.
                    if (s == null) {
                        s = "Done.";
                    }
                    String substring = s;
                    if (s.startsWith("count:")) {
                        substring = s.substring("count:".length());
                    }
                    // Only the upper-case "ERROR:" prefix marks an error here.
                    return new OperationResult(substring, substring.startsWith("ERROR:"));
                }
            }
            // Scrolls the list to the row in array[0], in the same two ways.
            case TABLE_SCROLL_TO_ROW: {
                if (this.isInstrumentationMode()) {
                    return this.instrumentation.getProperty(viewNode.getPropertyValue("class"), viewNode.getBounds().x, viewNode.getBounds().y, viewNode.getBounds().width, viewNode.getBounds().height, "list.scroll:" + array[0]);
                }
                final String command = "operation:GET_PROPERTY," + EncryptUtils.encode(viewNode.getPropertyValue("class")) + "," + viewNode.getBounds().x + "," + viewNode.getBounds().y + "," + viewNode.getBounds().width + "," + viewNode.getBounds().height + "," + EncryptUtils.encode(StringEscapeUtils.escapeJava("list.scroll:" + array[0]));
                this.findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                String sendCommand = this.getElementProperty(command, null);
                // A null reply becomes "error:command failed", and any reply starting with
                // "error:" in any case is an error.
                if (sendCommand == null) {
                    sendCommand = "error:command failed";
                }
                return new OperationResult(sendCommand, sendCommand.toLowerCase().startsWith("error:"));
            }
            // Swipes over text on automator nodes only; an automator failure is returned as an
            // error result.
            case SWIPE_TEXT: {
                if (viewNode.isAutomator()) {
                    try {
                        return this.getInjectorLazily(true).getAutomator().swipeText(viewNode, array);
                    }
                    catch (Exception ex) {
                        AndroidDeviceController._log.error("Exception caught", ex);
                        return new OperationResult(ex.getMessage(), true);
                    }
                }
                throw new InternalException(null, "Unsupported operation in instrumented mode" + String.valueOf(actionType), "USER_INPUT_ERROR");
            }
            // Tries the automator, then instrumentation, then the encoded command through the
            // first View.
            case SEND_TEXT: {
                if (viewNode.isAutomator()) {
                    try {
                        return this.getInjectorLazily(true).getAutomator().sendTextToElement(viewNode, array);
                    }
                    catch (Exception ex) {
                        AndroidDeviceController._log.error("Exception caught", ex);
                        return new OperationResult(ex.getMessage(), true);
                    }
                }
                // The text sent is array[0].
                if (this.isInstrumentationMode()) {
                    return this.instrumentation.sendTest(viewNode.getPropertyValue("class"), viewNode.getBounds().x, viewNode.getBounds().y, viewNode.getBounds().width, viewNode.getBounds().height, array[0]);
                }
                // Same command layout as GET_PROPERTY, with SEND_TEXT as the operation.
                String s3 = "operation:SEND_TEXT," + EncryptUtils.encode(viewNode.getPropertyValue("class")) + "," + viewNode.getBounds().x + "," + viewNode.getBounds().y + "," + viewNode.getBounds().width + "," + viewNode.getBounds().height + "," + EncryptUtils.encode(StringEscapeUtils.escapeJava(array[0]));
                this.findWebElement("class", "android.view.View", 0, 1000L, null, false, null);
                s3 = this.getElementProperty(s3, null);
                return new OperationResult(s3, s3.startsWith("ERROR:"));
            }
            // Pickers and properties share one path: automator nodes by class, others through
            // setPropertyValue.
            case SET_PICKER:
            case SET_PROPERTY: {
                if (viewNode.isAutomator()) {
                    return this.setElementProperty(viewNode, array);
                }
                return this.setPropertyFallback(viewNode, array);
            }
            // Answers from the dump node first, then from the application.
            case GET_PROPERTY: {
                // Only attributes matching the requested name or the position, size and class
                // names are scanned; the first whose type equals array[0] ignoring case wins.
                for (final DumpAttribute dumpAttribute : viewNode.getPropertiesMatching(NameFilter.of(array[0], "x", "y", "width", "height", "class"))) {
                    final String type = dumpAttribute.getType();
                    if (type.equalsIgnoreCase(array[0])) {
                        return new OperationResult(viewNode.getPropertyValue(type), false);
                    }
                }
                // "locationSize" returns "x,y,width,height" from the node, for example
                // "10,20,100,50".
                if ("locationSize".equals(array[0])) {
                    return new OperationResult(viewNode.getPropertyValue("x") + "," + viewNode.getPropertyValue("y") + "," + viewNode.getPropertyValue("width") + "," + viewNode.getPropertyValue("height"), false);
                }
                // Not found in the dump: instrumentation is asked when connected.
                if (this.isInstrumentationMode()) {
                    return this.instrumentation.getProperty(viewNode.getPropertyValue("class"), viewNode.getBounds().x, viewNode.getBounds().y, viewNode.getBounds().width, viewNode.getBounds().height, array[0]);
                }
                String s4 = "operation:GET_PROPERTY," + EncryptUtils.encode(viewNode.getPropertyValue("class")) + "," + viewNode.getBounds().x + "," + viewNode.getBounds().y + "," + viewNode.getBounds().width + "," + viewNode.getBounds().height + "," + EncryptUtils.encode(StringEscapeUtils.escapeJava(array[0]));
                // Without instrumentation, failing to find the first View is reported as "Could
                // not find the property" with the error flag.
                try {
                    this.findWebElement("class", "VIEW", 0, 1000L, null, false, null);
                }
                catch (Exception ex5) {
                    return new OperationResult("Could not find the property", true);
                }
                s4 = this.getElementProperty(s4, null);
                boolean b = false;
                String resultText;
                // A null reply is reported as an error with the same message.
                if (s4 == null) {
                    b = true;
                    resultText = "Could not find the property";
                }
                else {
                    resultText = s4;
                }
                return new OperationResult(resultText, b);
            }
            default: {
                throw new InternalException(null, "Unsupported operation " + String.valueOf(actionType), "USER_INPUT_ERROR");
            }
        }
    }

    /**
     * Sets a value on an automator node by its class: number pickers are swiped, switches and
     * check boxes tapped. Other classes and a missing class throw.
     */
    private OperationResult setElementProperty(final ViewNode viewNode, final String[] array) {
        final String propertyValue = viewNode.getPropertyValue("class");
        if (propertyValue == null) {
            throw new InternalException(null, "No class property was found", "INTERNAL_ERROR");
        }
        switch (propertyValue) {
            default: {
                throw new InternalException(null, "Class " + propertyValue + " is not supported for ElementSetProperty", "USER_INPUT_ERROR");
            }
            // The automator receives array[2] and array[1], in that order.
            case "android.widget.NumberPicker": {
                try {
                    // A failure reports the target value array[1].
                    return this.getInjectorLazily(true).getAutomator().setWheelValue(viewNode, new String[] { array[2], array[1] });
                }
                catch (Exception ex) {
                    throw new InternalException(ex, "Failed to swipe picker to " + array[1], "OPERATION_FAILURE");
                }
            }
            // Switch and CheckBox are handled alike; the node's text decides the current state
            // when present.
            case "android.widget.Switch":
            case "android.widget.CheckBox": {
                return this.setSwitchState(viewNode, array, viewNode.getPropertyValue("text"));
            }
        }
    }

    /**
     * Reads the current state from the text "on" when text exists, or else from the checked
     * attribute, and taps the center when it differs from array[1]. Only the property name "on" is
     * accepted.
     */
    private OperationResult setSwitchState(final ViewNode viewNode, final String[] array, final String s) {
        boolean equalsIgnoreCase;
        // Empty or missing text falls back to the checked attribute.
        if (s == null || s.isEmpty()) {
            equalsIgnoreCase = "true".equalsIgnoreCase(viewNode.getPropertyValue("checked"));
        }
        else {
            equalsIgnoreCase = "on".equalsIgnoreCase(s);
        }
        // The property name in array[0] must be "on", in any case.
        if (array[0].equalsIgnoreCase("on")) {
            // For text "OFF" and array "on","true", the current state false differs from true, so
            // one tap is sent.
            if (equalsIgnoreCase != Boolean.parseBoolean(array[1])) {
                final Rectangle bounds = viewNode.getBounds();
                this.clickElement(null, -1, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, 1, false, 100);
            }
            return new OperationResult("", false);
        }
        throw new InternalException(null, "Class switch support on property", "USER_INPUT_ERROR");
    }

    /**
     * Wraps setPropertyValue so failures become an error result with the exception message instead
     * of an exception.
     */
    private OperationResult setPropertyFallback(final ViewNode viewNode, final String[] array) {
        try {
            return new OperationResult(this.setPropertyValue(array[0], array[1], viewNode), false);
        }
        catch (Exception ex) {
            return new OperationResult(ex.getMessage(), true);
        }
    }

    /**
     * Runs a "method:..." string against the node through GET_PROPERTY, or against the last found
     * element when no node is given. An error result throws with its text.
     */
    private String executeElementProperty(final ViewNode viewNode, final String s) {
        // Without a node, the element found last receives the call.
        if (viewNode == null) {
            return this.getElementProperty(s, null);
        }
        // The whole method string is used as the property name.
        final OperationResult performOperation = this.performAction(viewNode, ElementOperation.GET_PROPERTY, s);
        if (performOperation.isError()) {
            throw new RuntimeException(performOperation.getResult());
        }
        return performOperation.getResult();
    }

    /**
     * The injector doubles as the location holder and is built if missing.
     */
    @Override
    public synchronized MockLocationHolder getLocationControl() {
        return this.getInjectorLazily(true);
    }

    /**
     * Converts every UiAutomator match for the selector into an xpath, in the order returned; no
     * match throws.
     */
    public String[] getUiObjectXpaths(final String selector, final boolean b) {
        final UiObject[] uiObjects = this.getInjectorLazily(true).getAutomator().findByUiAutomator(selector, b);
        // Null and empty results are both treated as no match.
        if (uiObjects == null || uiObjects.length == 0) {
            throw new InternalException(null, "Could not locate any UI elements matching " + selector, "OPERATION_FAILURE");
        }
        final String[] array = new String[uiObjects.length];
        int n = 0;
        for (final UiObject uiObject : uiObjects) {
            // Each match yields one xpath, so the array has exactly one entry per match.
            array[n++] = uiObject.toXpath();
        }
        return array;
    }

    /**
     * Installs the unlock helper on first use, or again when it is missing, launches it, then asks
     * the automator to unlock.
     */
    public void unlockDevice() {
        // Reinstalls by uninstalling first, keeping no data, with no install timeout and no
        // permission grant.
        if (!this.unlockDone || !this.isAppInstalled("com.torlelin.unlock", false)) {
            ApkInstaller.uninstallApp(this, "com.torlelin.unlock", true);
            ApkInstaller.installApp(false, this.pushToDevice(AndroidDeviceUtils.getUlmApkPath()), this, null, false);
            this.unlockDone = true;
        }
        // A short pause before launching the helper.
        Waiter.sleep(200L);
        this.launchApplication("com.torlelin.unlock", ".Unlock", false);
        this.getInjectorLazily(true).getAutomator().unlockDevice();
    }

    /**
     * Pinches on version 4.3 or higher around x, y with the given radius. Older versions log and
     * return false.
     */
    @Override
    public boolean pinch(final boolean in, final int x, final int y, final int radius, final boolean isHorizontal) {
        // Below 4.3 nothing is sent.
        if (this.deviceInfo.getVersionNumber() >= 4.3) {
            if (radius < 0) {
                throw new InternalException(null, "Radius parameter should have a positive value.", "USER_INPUT_ERROR");
            }
            final Dimension screenSize = this.getScreenImageSize();
            // Coordinates are checked against the screen image size, with both edges included.
            if (x > screenSize.getWidth() || x < 0 || y > screenSize.getHeight() || y < 0) {
                throw new InternalException(null, "Pinch cannot be executed. The coordinates you gave are out of the screen bounds", "USER_INPUT_ERROR");
            }
            try {
                AndroidDeviceController._log.debug("Pinch: in=" + in + ",x=" + x + ", y=" + y + ", radios=" + radius);
                this.getInjectorLazily(true).getAutomator().pinch(in, isHorizontal, x, y, radius);
                return true;
            }
            catch (Exception cause) {
                throw new RuntimeException(cause);
            }
        }
        // Logged only at debug; callers learn of it from the false result.
        AndroidDeviceController._log.debug("UIAutomator only supports pinch on Android 4.3 or higher");
        return false;
    }

    /**
     * Android license feature with its display name.
     */
    @Override
    public Pair<LicenseFeature, String> getLicenseInfo() {
        return Pair.of(LicenseFeature.ANDROID, "Android");
    }

    /**
     * All displayed android.webkit.WebView elements; needs instrumentation.
     */
    @Override
    public List<WebElement> getWebViews() {
        return this.getWebElements("class", "WEBVIEW");
    }

    /**
     * False when no control object is bound.
     */
    @Override
    public boolean isEmulator() {
        return this.getDeviceControl() != null && this.getDeviceControl().isEmulator();
    }

    /**
     * This device returns no operation result.
     */
    @Override
    public OperationResult getOperationResult(final String s, final int n, final int n2, final WebElement webElement) {
        return null;
    }

    /**
     * Chrome counts as in front when the automator's foreground package is the stable or beta
     * package, compared ignoring case. A null package or a failure gives false.
     */
    @Override
    public boolean isChromeInForeground() {
        String s = this.getInjectorLazily(true).getAutomator().getForegroundPackage();
        if (s == null) {
            try {
                AndroidDeviceController._log.trace("foregroundPackage is null, will try to get it using fetchForegroundPackage");
                s = this.getInjectorLazily(true).getAutomator().getForegroundPackage();
            }
            catch (Exception cause) {
                AndroidDeviceController._log.warn("Failed to get foreground application, will assume chrome is not in the foreground.", cause);
                return false;
            }
        }
        if (s != null) {
            // Both Chrome packages count, so a beta tab is treated like stable.
            final boolean b = AndroidDeviceController.chromePackage.equalsIgnoreCase(s) || "com.chrome.beta".equalsIgnoreCase(s);
            AndroidDeviceController._log.debug("Current foreground package is: " + s + " and isChrome equals " + b);
            return b;
        }
        AndroidDeviceController._log.debug("Can not get foreground activity, will assume chrome is not in the foreground.");
        return false;
    }

    /**
     * Judged only by version: 4.1 or higher.
     */
    @Override
    public boolean isRooted2() {
        return this.deviceInfo.getVersionNumber() >= 4.1;
    }

    @Override
    public boolean isInstrumented() {
        return true;
    }

    /**
     * Connects a DevTools client on first use with the default socket, forwarding on and no URL.
     */
    @Override
    public ChromeTabController getChromeDriver() {
        if (this.chromeClient == null) {
            this.launchChromeClient(null, true, null, null);
        }
        return this.chromeClient;
    }

    /**
     * Builds the injector when missing; true once one exists.
     */
    @Override
    public boolean isDeviceReady() {
        return this.getInjectorLazily(true) != null;
    }

    /**
     * Failures become an InternalException of kind INTERNAL_ERROR.
     */
    @Override
    public void setFlickSwipe(final boolean isSwipe) {
        try {
            this.getInjectorLazily(true).getAutomator().setFlickSwipe(isSwipe);
        }
        catch (Exception cause) {
            throw new InternalException(cause, "Unable to set android flick swipe", "INTERNAL_ERROR");
        }
    }

    /**
     * The arguments go to the automator's flickSwipe unchanged.
     */
    @Override
    public void sendGesture(final int cmdType, final int x, final int y, final int timeStep, final int gestureID) {
        try {
            this.getInjectorLazily(true).getAutomator().flickSwipe(cmdType, x, y, timeStep, gestureID);
        }
        catch (Exception cause) {
            throw new InternalException(cause, "Unable to flick swipe", "INTERNAL_ERROR");
        }
    }

    /**
     * Builds the injector if needed.
     */
    Dimension getDisplaySize() {
        return this.getInjectorLazily(true).getDisplaySize();
    }

    /**
     * Applies getDensity as screen quality and the default image rate as refresh rate; zero or
     * negative values are skipped, and failures only logged.
     */
    private void applyQualityAndRate() {
        final int screenQuality = this.getDensity();
        // Only positive values are applied.
        if (screenQuality > 0) {
            try {
                this.setScreenQuality(screenQuality);
            }
            catch (Exception cause) {
                AndroidDeviceController._log.warn("Can not change quality value to " + screenQuality, cause);
            }
        }
        // Same rule for the refresh rate.
        final int defaultImageRate = this.getDefaultImageRate();
        if (defaultImageRate > 0) {
            try {
                this.setScreenRefresh(defaultImageRate);
            }
            catch (Exception cause2) {
                AndroidDeviceController._log.warn("Can not change refresh value to " + this.imageRateOverride, cause2);
            }
        }
    }

    /**
     * Stores the quality in the base class, then applies it to the screen streamer when present,
     * or else to the automator followed by RATE_500.
     */
    @Override
    public void setScreenQuality(final int screenQuality) {
        super.setScreenQuality(screenQuality);
        // No injector is built here.
        if (this.getInjectorLazily(false) != null && this.getInjectorLazily(false).getScreenStreamer() != null) {
            try {
                this.getInjectorLazily(false).getScreenStreamer().setQuality(screenQuality);
            }
            catch (Exception cause) {
                throw new InternalException(cause, "Unable to set minicap screen quality", "DEVICE_INTERACTION");
            }
        }
        else {
            // Without a streamer, the automator receives the quality and the run mode is set to
            // RATE_500.
            try {
                this.getInjectorLazily(false).getAutomator().setQuality(screenQuality);
                this.setScreenRunMode(ScreenRunMode.RATE_500);
            }
            catch (Exception cause2) {
                throw new InternalException(cause2, "Unable to set screen quality", "DEVICE_INTERACTION");
            }
        }
    }

    /**
     * Passes size to the automator's setOrientationLock, then sets RATE_500; failures become an
     * InternalException of kind INTERNAL_ERROR.
     */
    @Override
    public void setWindowSize(final int size) {
        try {
            this.getInjectorLazily(false).getAutomator().setOrientationLock(size);
            this.setScreenRunMode(ScreenRunMode.RATE_500);
        }
        catch (Exception cause) {
            throw new InternalException(cause, "Unable to set screen quality", "INTERNAL_ERROR");
        }
    }

    /**
     * Stores the rate as the override even without an injector, then applies it to the streamer,
     * or to the automator followed by RATE_500.
     */
    @Override
    public void setScreenRefresh(final int refreshRate) {
        // Stored before any check, so the value survives until an injector exists.
        this.imageRateOverride = refreshRate;
        // Nothing is applied without an injector.
        if (this.getInjectorLazily(false) != null) {
            if (this.getInjectorLazily(false).getScreenStreamer() != null) {
                this.getInjectorLazily(false).getScreenStreamer().setRefreshRate(refreshRate);
            }
            else {
                try {
                    this.getInjectorLazily(false).getAutomator().setRefreshRate(refreshRate);
                    this.setScreenRunMode(ScreenRunMode.RATE_500);
                }
                catch (Exception cause) {
                    throw new InternalException(cause, "Unable to set screen refresh", "INTERNAL_ERROR");
                }
            }
        }
    }

    /**
     * Case-insensitive substring match on the ANDROID_SCREENSHOOTER setting.
     */
    @Override
    public boolean isScreenshooterAdb() {
        return DeviceSetting.ANDROID_SCREENSHOOTER.readProperty(this.getDeviceInfo()).toLowerCase().contains("adb");
    }

    @Override
    public boolean isScreenshooterUiAutomator() {
        return DeviceSetting.ANDROID_SCREENSHOOTER.readProperty(this.getDeviceInfo()).toLowerCase().contains("uiautomator");
    }

    /**
     * True when that setting contains "minicap" and the version is above 4.1.
     */
    @Override
    public boolean isUiAutomatorSupported() {
        return DeviceSetting.ANDROID_SCREENSHOOTER.readProperty(this.getDeviceInfo()).toLowerCase().contains("minicap") && this.deviceInfo.getVersionNumber() > 4.1;
    }

    /**
     * The foreground package and activity, as from getCurrentPackageActivity.
     */
    @Override
    public com.torlelin.device.AppInfo getCurrentPackage() {
        return this.getCurrentPackageActivity();
    }

    @Override
    public String getCurrentActivity() {
        return this.getCurrentPackageActivity().getActivityName();
    }

    @Override
    public String getCurrentApplicationName() {
        return this.getCurrentPackageActivity().getPackageName();
    }

    /**
     * Asks the automator for package and activity. If either is null, the focused app is read
     * through the shell. If that fails, the automator's package is used with an empty activity.
     */
    protected com.torlelin.device.AppInfo getCurrentPackageActivity() {
        String ht = this.getInjectorLazily(true).getAutomator().getForegroundPackage();
        String xf = this.getInjectorLazily(true).getAutomator().getCurrentAppActivity();
        // Both values must be present; one null value replaces both.
        if (ht == null || xf == null) {
            try {
                AndroidDeviceController._log.debug("Can not get current package in focus via uiautomator, will use adb shell");
                final com.torlelin.device.AppInfo b = AndroidDeviceUtils.getFocusedApp(this.getShellRunner());
                ht = b.getPackageName();
                xf = b.getActivityName();
            }
            catch (Exception ex) {
                // As a last resort the activity is empty; this second failure is only logged.
                try {
                    ht = this.getInjectorLazily(true).getAutomator().getForegroundPackage();
                    xf = "";
                }
                catch (Exception ex2) {
                    AndroidDeviceController._log.error("Failed to get current application and activity in focus");
                }
            }
        }
        final com.torlelin.device.AppInfo packageActivityVersion = new com.torlelin.device.AppInfo();
        packageActivityVersion.setActivityName(xf);
        packageActivityVersion.setPackageName(ht);
        return packageActivityVersion;
    }

    /**
     * Reads versionName from the foreground package's dumpsys entry, with whitespace removed:
     * "versionName=1.2.3" gives "1.2.3". Null on any failure.
     */
    private String getAppVersionName() {
        final String packageName = this.getCurrentPackageActivity().getPackageName();
        String s = null;
        try {
            s = this.adbShellWithDefaultTimeout(Dumpsys.PACKAGE, packageName, "|", "grep", "versionName");
            // The text after the first "=" is taken.
            s = s.split("=")[1];
        }
        catch (Exception ex) {
            AndroidDeviceController._log.error("Can not get " + packageName + "version", ex);
        }
        // deleteWhitespace passes null through, so a failure yields null.
        return StringUtils.deleteWhitespace(s);
    }

    /**
     * The tracker kept for this controller; close resets it, and setScreenSettings may replace it.
     */
    @Override
    public OrientationTracker getScreenSettings() {
        return this.screenSettings;
    }

    public void setScreenSettings(final OrientationTracker screenSettings) {
        this.screenSettings = screenSettings;
    }

    /**
     * The device information must exist; the assertion logs under the AbstractDevice logger.
     */
    void setCategory(final DeviceCategory category) {
        Assertions.assertNotNull(this.deviceInfo, "deviceinfo must be not null", LoggerFactory.getLogger(AbstractDevice.class));
        this.deviceInfo.setCategory(category);
    }

    /**
     * Rebuilds the injector if missing and wakes the screen; any failure becomes an
     * InternalException of kind INTERNAL_ERROR.
     */
    @Override
    public void releaseReservation() {
        try {
            this.reboot();
        }
        catch (Exception cause) {
            throw new InternalException(cause, "Failed to init deviceController", "INTERNAL_ERROR");
        }
    }

    /**
     * Sends the app-switch key with a 10 s limit, which shows the recent apps.
     */
    @Override
    public void clearState() {
        this.adbShell(10000L, Shell.INPUT_KEYEVENT, "KEYCODE_APP_SWITCH");
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    /**
     * Runs a simulated camera capture with the given file and watches logcat for "mctErr" messages
     * during it. Any such message fails the call. A missing file throws FileNotFoundException.
     */
    @Override
    @SneakyThrows
    public void simulateCapture(final String str) {
        final File file = new File(str);
        // The file must exist; isFile implies exists.
        if (file.exists() || file.isFile()) {
            // Messages are collected from the time reported by getManufacturer onward, filtered by
            // the "mctErr" tag.
            final MessageCollector messageCollector = new MessageCollector(new LogCatTimeFilter(this.getManufacturer(), "mctErr"));
            try {
                // The listener is registered before the action runs, so no early message is
                // missed.
                this.getLogger().addListener(messageCollector);
                new SimulateCaptureAction(this.getShellRunner(), file, this.getDeviceControl()).execute();
                // Waits 2 s for late messages before checking.
                Waiter.sleep(2000L);
                final List messages = messageCollector.getMessages();
                if (!messages.isEmpty()) {
                    AndroidDeviceController._log.error("Failed to simulate capture:\n " + messages.toString());
                    throw new RuntimeException("Camera might not be open.");
                }
            }
            catch (InternalException ex) {
                AndroidDeviceController._log.error(ex.getMessage(), ex);
                throw ex;
            }
            catch (Exception cause) {
                final String msg = "Failed to intent the application camera";
                AndroidDeviceController._log.error(msg, cause);
                throw new InternalException(cause, msg, "DEVICE_INTERACTION");
            }
            finally {
                // The listener is removed even when the action fails.
                this.getLogger().removeListener(messageCollector);
            }
            return;
        }
        // Thrown through SneakyThrows, although the method declares no checked exception.
        throw new FileNotFoundException(String.format("File %s not exists", str));
    }

    /**
     * Starts battery monitoring on the automator for an installed package, when the
     * MONITOR_BATTERY property allows it; otherwise only logs. All failures become an
     * InternalException of kind OPERATION_FAILURE.
     */
    public void startBatteryMonitor(final String packageName) {
        try {
            // The package must already be installed.
            if (!this.isAppInstalled(packageName, false)) {
                throw new RuntimeException("The application is not installed on the device.");
            }
            // The detailed-log switch comes from the project settings.
            if (this.getDevicePropertyBool(ProjectProperty.MONITOR_BATTERY)) {
                final boolean k = DeviceSelection.getInstance().getProjectSettings().getBoolean(ProjectProperty.MONITOR_BATTERY_DETAILED_LOG);
                this.getInjectorLazily(true).getAutomator().startBatteryMonitor(k);
            }
            else {
                AndroidDeviceController._log.warn("Battery monitoring is forbidden on Android device#" + this.getDeviceInfo().getSerialNumber());
            }
        }
        catch (Exception ex) {
            final String msg = "Failed to start BatteryMonitor. ";
            AndroidDeviceController._log.error(msg, ex);
            throw new InternalException(new Throwable(ex.getMessage()), msg, "OPERATION_FAILURE");
        }
    }

    /**
     * Stops monitoring and returns the full battery capacity from the automator; failures become
     * an InternalException of kind INTERNAL_ERROR without the cause.
     */
    public Double stopBatteryMonitor() {
        try {
            this.getInjectorLazily(true).getAutomator().stopBatteryMonitor();
            return this.getInjectorLazily(false).getAutomator().getFullBatteryCapacity();
        }
        catch (Exception ex) {
            final String msg = "Failed to stop BatteryMonitor";
            AndroidDeviceController._log.error(msg, ex);
            throw new InternalException(null, msg, "INTERNAL_ERROR");
        }
    }

    /**
     * Battery support is decided from the OS version string.
     */
    @Override
    public boolean isDeviceSupported() {
        return AndroidDeviceUtils.isBatterySupported(this.deviceInfo.getOsVersion());
    }

    /**
     * Interprets the stored mode string through BaseAutomatorInjector.isTrue.
     */
    public boolean isInjectorModeSet() {
        return BaseAutomatorInjector.isTrue(this.injectorMode.get());
    }

    /**
     * redToBlue and fastScreen carry the "redtoblue" and "fast.screen" properties read in reboot.
     */
    private void configureInjector(final boolean redToBlue, final boolean fastScreen, final Rotation portrait, final Rotation landscape, final boolean uiAutomatorSupported, final int density, final int imageRate) {
        // The streamer is set up before the capture thread, which receives the orientation
        // transforms and the version.
        this.deviceController.initScreenStreamer(uiAutomatorSupported, density, imageRate, this.getCapabilities(), this.getDeviceControl());
        // The capture thread works on the control object and this controller, with redToBlue as
        // its colour option.
        this.deviceController.attachScreenCapture(new ScreenCaptureThread(this.getDeviceControl(), this, redToBlue), fastScreen, portrait, landscape, this.deviceInfo.getVersionNumber());
    }

    /**
     * With the new automator the setting goes to the automator; otherwise it is written as a
     * global system setting through the shell.
     */
    @Override
    public void setBoolean(final String setting, final Boolean injectorSetting) {
        // InternalExceptions from the automator pass through unchanged.
        if (this.useNewUiAutomator) {
            try {
                this.setInjectorSetting(setting, injectorSetting);
            }
            catch (InternalException cause) {
                throw cause;
            }
        }
        else {
            this.applyConnectionSetting(setting, injectorSetting);
        }
    }

    /**
     * Builds the injector if needed.
     */
    private void setInjectorSetting(final String setting, final Boolean enabled) {
        this.getInjectorLazily(true).getAutomator().setConnection(setting, enabled);
    }

    /**
     * Writes the global setting behind airplane_mode, wifi or mobile_data as "1" or "0". Other
     * names are a user input error.
     */
    private void applyConnectionSetting(final String setting, final Boolean enabled) {
        // Remote devices get 5 s per command, local ones 1 s.
        final long n = this.deviceInfo.isRemote() ? 5000L : 1000L;
        try {
            switch (setting) {
                case "airplane_mode": {
                    // For example "wifi" with true writes wifi_on as "1".
                    this.adbShell(n, Put.GLOBAL, "airplane_mode_on", enabled ? "1" : "0");
                    break;
                }
                case "wifi": {
                    this.adbShell(n, Put.GLOBAL, "wifi_on", enabled ? "1" : "0");
                    break;
                }
                case "mobile_data": {
                    this.adbShell(n, Put.GLOBAL, "mobile_data", enabled ? "1" : "0");
                    break;
                }
                default: {
                    throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
                }
            }
        }
        catch (InternalException ex) {
            throw ex;
        }
        catch (Exception ex) {
            final String msg = "Failed to set connection " + setting + " for device " + this.getDeviceInfo().getSerialNumber() + " to " + (enabled ? "On" : "Off");
            AndroidDeviceController._log.error(msg, ex);
            throw new InternalException(ex, msg, "DEVICE_INTERACTION");
        }
    }

    /**
     * Despite its name, reports whether the connection named by name is on, from the automator or
     * from the global settings.
     */
    @Override
    public boolean isAppSupported(final String name) {
        if (this.useNewUiAutomator) {
            return this.getInjectorLazily(true).getAutomator().getConnectionStatus(name);
        }
        return this.readConnectionSetting(name);
    }

    /**
     * Reads the global setting for airplane_mode, wifi or mobile_data; any value other than "0"
     * after trimming counts as on, and a null reply as off.
     */
    private boolean readConnectionSetting(final String str) {
        final long timeout = this.deviceInfo.isRemote() ? 5000L : 1000L;
        try {
            boolean b = false;
            switch (str) {
                case "airplane_mode": {
                    final String settingValue = this.adbShell(timeout, Get.GLOBAL, "airplane_mode_on");
                    // A reply of "1\n" trims to "1" and reads as on.
                    b = (settingValue != null && !settingValue.trim().equals("0"));
                    break;
                }
                case "wifi": {
                    final String settingValue = this.adbShell(timeout, Get.GLOBAL, "wifi_on");
                    b = (settingValue != null && !settingValue.trim().equals("0"));
                    break;
                }
                case "mobile_data": {
                    final String settingValue = this.adbShell(timeout, Get.GLOBAL, "mobile_data");
                    b = (settingValue != null && !settingValue.trim().equals("0"));
                    break;
                }
                default: {
                    throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
                }
            }
            return b;
        }
        catch (InternalException ex) {
            throw ex;
        }
        catch (Exception ex) {
            final String msg = "Failed to get connection " + str + " for device " + this.getDeviceInfo().getSerialNumber();
            AndroidDeviceController._log.error(msg, ex);
            throw new InternalException(ex, msg, "DEVICE_INTERACTION");
        }
    }

    /**
     * Close failures are logged, and the driver is dropped anyway.
     */
    public void closeChromeDriver() {
        if (this.chromeDriver != null) {
            try {
                this.chromeDriver.close();
            }
            catch (Exception cause) {
                AndroidDeviceController._log.error("Failed to close chrome driver", cause);
            }
            // Always cleared, so the next use creates a new driver.
            this.chromeDriver = null;
        }
    }

    /**
     * Returns the raw mode string, "false" until changed.
     */
    public String getInjectorMode() {
        return this.injectorMode.get();
    }

    /**
     * Stores the mode, then passes it to the existing automator.
     */
    public void setInjectorMode(final String newValue) {
        this.injectorMode.set(newValue);
        // No injector is built here, so one must already exist.
        this.getInjectorLazily(false).getAutomator().setBatteryReportInPercents(newValue);
    }

    /**
     * The withInstrumentation flag is passed to the helper unchanged.
     */
    public boolean isAppInstalled(final String pkg, final boolean withInstrumentation) {
        return AndroidDeviceUtils.isPackageInstalled(this.getShellRunner(), pkg, withInstrumentation);
    }

    /**
     * Normalizes a command line to adb arguments and runs it with timeout n.
     */
    public String adbShellCommand(final Integer n, final String command) {
        String substring = command;
        // A quoted first token is treated as the adb path and dropped: "\"adb path\" shell ls"
        // becomes "shell ls".
        if (command.startsWith("\"")) {
            final int index = command.indexOf(34, 1);
            if (index >= 0) {
                substring = command.substring(index + 1).trim();
            }
        }
        else if (command.startsWith("adb")) {
            // A command starting with "adb" loses its first word: "adb shell ls" becomes "shell
            // ls". 32 is a space.
            final int index2 = command.indexOf(32);
            if (index2 >= 0) {
                substring = command.substring(index2 + 1);
            }
        }
        else if (!command.startsWith("shell")) {
            // Anything else not starting with "shell" is prefixed: "ls -l" becomes "shell ls -l".
            substring = "shell " + command;
        }
        // The result is split outside quotes, as in split, and run with n as an int.
        return this.getShellRunner().adbShell(n.intValue(), split(substring));
    }

    /**
     * The bound control object, typed as AndroidDevice.
     */
    @Override
    public Object getControlObject() {
        return this.getDeviceControl();
    }

    /**
     * refresh is passed as captureScreen's forCapture flag.
     */
    @Override
    public Screen getScreen(final boolean refresh) {
        return this.captureScreen(refresh);
    }

    /**
     * The element information at the point, or null when the dump fails.
     */
    @Override
    public Object getElementAt(final Point point) {
        return this.findElementAtPoint(point);
    }

    /**
     * The injector, as getAgent returns it.
     */
    @Override
    public InputDevice getLogWriter() {
        return this.getAgent();
    }

    /**
     * The members below are those of the Android device interface: adb arguments, the version,
     * orientation, system properties and injector under that interface's names. Operations this
     * device lacks throw; states it does not keep read false.
     */
    @Override
    public String executeCommand(final String... args) {
        return this.runAdb(args);
    }

    @Override
    public double getVersion() {
        return this.getAndroidVersion();
    }

    @Override
    public int getOrientation() {
        return this.getDisplayOrientation();
    }

    /**
     * Read from the control object, which must be bound.
     */
    @Override
    public Map<String, String> getSystemProperties() {
        return this.getDeviceControl().getProperties();
    }

    @Override
    public DeviceInjector getInjector() {
        return this.getScreenInjector();
    }

    /**
     * True once an injector with an automator exists.
     */
    @Override
    public boolean isUiAutomatorActive() {
        return this.deviceController != null && this.deviceController.getAutomator() != null;
    }

    /**
     * True while an instrumentation handle is held.
     */
    @Override
    public boolean isNativeConnected() {
        return this.instrumentation != null;
    }

    /**
     * The CPU ABI system property of the device.
     */
    @Override
    public String getCpuArchitecture() {
        return this.getDeviceControl().getProperty(AndroidProp.CPU_ABI.get());
    }

    /**
     * Registers the sender as the location capability.
     */
    @Override
    public void setLocationSource(final LocationSource locationSender, final boolean fromTouch) {
        this.addDeviceSupport(DeviceCapability.LOCATION, locationSender);
    }

    @Override
    public boolean isAccessibilityEnabled() {
        return false;
    }

    @Override
    public void setRecordVideoAndLogs(final boolean recordVideoAndLogs) {
    }

    @Override
    public boolean isRecordingVideoAndLogs() {
        return false;
    }

    @Override
    public com.torlelin.image.agent.android.adb.screen.injector.OrientationManager getOrientationManager() {
        throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
    }

    @Override
    public com.torlelin.device.control.ControlChannel getControlChannel() {
        throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
    }

    @Override
    public LaunchResult launch(final String commandKey, final boolean aMonkey, final boolean aStartOnSleepMode,
            final boolean aWakeup, final long timeout) {
        throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
    }
}

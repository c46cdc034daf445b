/*
 * Drives an iOS device through its connected agent and a bridge service on the device. It finds
 * native elements by attribute, dumps the UI into trees, runs JavaScript in web views or through a
 * webkit client, opens URLs, installs and launches applications locally or through a remote
 * agent's iOS service, and reads logs and counters. Element searches (attach, matchElement,
 * scrollToElement, findWebView) store the chosen element in the inherited webElement field, and
 * refresh, getText, readProperty, queryText and countElements then act on it, so a search must
 * come first. Bridge calls go through dumpBridge to dumpFromBridge, which serializes requests on
 * one shared service object. setBrowser and ensureWebkitClient build the web context state
 * (webContextActive, webkitClient, webElementHandle), and closeWebkitClient tears it down.
 */
package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosApplicationInfo;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.instrumentation.ios.InstrumentationStatus;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.instrumentation.ios.IosSigningBundle;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.IosUtils;
import com.torlelin.device.ios.AppLauncher;
import com.torlelin.device.ios.LocalWebkitClient;
import com.torlelin.device.ios.SafariWebkitClient;
import com.torlelin.device.ios.PortForwarder;
import com.torlelin.device.ios.profile.ProvisionProfileCache;
import com.torlelin.device.ios.profile.ProvisionProfileUtils;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.ErrorResult;
import com.torlelin.image.ElementFinder;
import com.torlelin.image.OperationResult;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.Snapshot;
import com.torlelin.device.mirror.Screen;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ElementType2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.SeeTestInternalError;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.appiphone.IosAppDevice;
import com.torlelin.image.agent.appiphone.WebDumpWorker;
import com.torlelin.image.agent.appiphone.uinative.SocketHttpClient;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.appiphone.uinative.NativeUiElement;
import com.torlelin.image.agent.appiphone.uinative.RectMatcher;
import com.torlelin.image.agent.appiphone.uinative.NativeHttpClient;
import com.torlelin.image.agent.appiphone.uinative.NativeLocator;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.device.ios.UsbmuxTransform;
import com.torlelin.image.agent.cloud2.CloudDeviceManager;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ConnectionMode;
import com.torlelin.image.agent.iphone.IosDevice;
import com.torlelin.image.agent.iphone.SocketDeviceBase;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.recorder.RecordingController;
import com.torlelin.recorder.element.ElementInfo;
import com.torlelin.utils.script.ScriptEngine2;
import com.torlelin.utils.Callback;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.OsUtils;
import com.torlelin.utils.TempFileManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import imagestudio.DemoSettings;
import com.torlelin.device.DeviceInfoImpl;
import imagestudio.ImageStudioApp;
import imagestudio.LicenseFeature;
import imagestudio.ProcessKiller;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.config.AgentFlags;
import imagestudio.model.DomainRepository;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Abstract class to handle iOS nativeagent and all behavior and features related to nativeagent type
 */
public abstract class IosDeviceController extends AbstractDevice implements ExtendedDevice {

    /**
     * Bundle id of a demo application. deleteOldDemoApps removes its repository entry before the
     * bundled demo applications are imported again.
     */
    private static String EXPERIBANK_BUNDLE = "com.torlelin.ExperiBank";
    /**
     * Bundle id of the instrumented browser. openHybridUrl closes it before a reinstall,
     * reinstallBrowser uninstalls it, and deleteOldDemoApps removes its repository entry.
     */
    public static String browserBundle = "com.torlelin.Browser";
    /**
     * Public bundle id; waitForZone names the same id in the monitoring task string it starts when
     * the webkit client cannot be set up.
     */
    public static String launchAgentBundle = "com.torlelin.LaunchAgent";
    /**
     * Bundle id of the system browser. launchAppOrFallback keeps a webkit client only while this
     * app is in front, setBrowser launches it for the web context, and hideKeyboard tries a script
     * blur when it is the frame's activity.
     */
    private static String safariBundle = "com.apple.mobilesafari";

    private static Logger log = Logger.getLogger(IosDeviceController.class);
    protected SocketDeviceBase agent;

    /**
     * When true, matchElement and scrollToElement also require the found element to overlap the
     * screen. The constructor sets it from the device setting "check.visible".
     */
    private boolean checkVisibleOnScreen = true;

    /**
     * Attribute, value and index of the last matchElement search, after the "attribute=value"
     * split and the IndexedName parsing. queryText("dump", ...) repeats that search over a fresh
     * dump to find the selected element's subtree again.
     */
    private String lastAttribute = null;
    private String lastValue = null;
    private int lastIndex = -1;
    /**
     * iOS version text as set by setVersion, for example "9.3". It decides the legacy flag,
     * createMapper's special case for versions starting with "8.", getZoom and getMajorVersion.
     * Null means unknown.
     */
    public String version = null;
    /**
     * Null until setVersion runs, then true for versions starting with 7, 8 or 9. isLegacyVersion
     * reads null as legacy.
     */
    private Boolean legacyIos = null;
    /** Hands the native element services to the agent, which routes them to the device. */
    UsbmuxTransform uiNativeCache = service -> getAgent().transform(service);
    public boolean nativeMode = false;
    /**
     * isForceTouchEnabled needs both this flag and forceTouchEnabled to be true, so the screen
     * window's toggle has no effect on a device without force touch support.
     */
    public boolean forceTouchSupported = false;
    /** Set by the screen window's force touch toggle; touches are then sent as force touches. */
    private volatile boolean forceTouchEnabled = false;
    /**
     * launchApp sleeps so that at least 32000 ms separate a local launch from this time. With the
     * initial -1 the difference already exceeds 32000, so nothing waits.
     */
    private long lastLaunchTime = -1;

    /**
     * Built once by searchAndOpenApp from the project under bin/proj in the working directory,
     * then reused for its "search" and "clean" template lookups.
     */
    private ElementFinder imageTemplateMatcher = null;
    /**
     * True while scripts go through webkitClient instead of a native web view element. setBrowser
     * and ensureWebkitClient set it; closeWebkitClient clears it.
     */
    private boolean webContextActive = false;
    /**
     * Client that lists the browser's pages by id (getPortInfo) and runs scripts on one of them
     * (launch). ensureWebkitClient makes a SafariWebkitClient for a remote device and a
     * LocalWebkitClient otherwise.
     */
    private PortForwarder webkitClient;
    /**
     * Page-level element that findWebElementInternal and setBrowser return in web context. It
     * stands for the whole page, not for a native view.
     */
    private ChromeElement webElementHandle;

    /**
     * markClickTime updates it only when clickInterval is positive. waitBeforeClick sleeps until
     * clickInterval ms have passed since it.
     */
    protected long lastClickTime = System.currentTimeMillis();
    /**
     * Minimum gap in milliseconds between clicks. It is static, so every controller shares it.
     * loadClickInterval reads it from the "clickTimeInterval" application property, and 0 turns
     * the wait off.
     */
    protected static long clickInterval = 0;
    /** Set when the instrumented browser must be installed again before the next hybrid open. */
    private boolean browserInstallNeeded = false;

    public IosDeviceController(DeviceInfoImpl deviceInfo) {
        super(deviceInfo);
        // Any value other than "false", in any case, keeps the on-screen check on. A missing
        // setting keeps it on too, because equalsIgnoreCase is false for null.
        this.checkVisibleOnScreen = !"false".equalsIgnoreCase(getSetting("check.visible"));
    }

    /**
     * Iterates through a given array of elements and its sub elements and adds the elements that match the values to a
     * list.
     *
     * @param accumulator the list that will contain the matching elements.
     * @param by          specifies what property of the elements to compare to the expected data.
     * @param data        the value to be compared to elements' given property
     * @param index       expected index to be matched along with the data.
     * @param allElements native elements to iterate through.
     */
    private static void collectMatchingElements(ArrayList<UIElement> accumulator, String by, String data, int index, UIElement... allElements) {
        // Depth first: each element is tested before its subviews, so the accumulator lists
        // matches in document order. queryText relies on that order when it takes the entry at the
        // last index. text, placeholder, labels, identifiers and class compare exactly;
        // partial_text looks for a substring.
        for (UIElement element : allElements) {
            switch (by.toLowerCase()) {
                case "text":
                    if (data.equals(element.text)) {
                        accumulator.add(element);
                    }
                    break;
                case "partial_text":
                    if (element.text != null && element.text.indexOf(data) != -1) {
                        accumulator.add(element);
                    }
                    break;
                case "placeholder":
                    if (data.equals(element.placeholder)) {
                        accumulator.add(element);
                    }
                    break;
                case "accessibilitylabel":
                case "al":
                    if (data.equals(element.accessibilityLabel)) {
                        accumulator.add(element);
                    }
                    break;
                case "accessibilityidentifier":
                case "ai":
                    if (data.equals(element.accessibilityIdentifier)) {
                        accumulator.add(element);
                    }
                    break;
                case "tag":
                    if (data.equals(String.valueOf(element.tag))) {
                        accumulator.add(element);
                    }
                    break;
                case "class":
                    if (data.equals(element.clazz)) {
                        accumulator.add(element);
                    }
                    break;
                default:
                    // An unknown attribute throws on the first element visited, so an empty array
                    // never reaches this check.
                    throw new RuntimeException("unsupported method: " + by);
            }
            if (element.subviews != null) {
                collectMatchingElements(accumulator, by, data, index, element.subviews);
            }
        }
    }

    /**
     * Sends a GET request to the bridge port of the device and returns the response, trying twice.
     *
     * @param client   used to access and fetch data through a native App that started on a given port.
     * @param hostname the host of the device.
     * @param resource the specific service on the Url: i.e dump, media etc.
     * @param params   the parameters that should be used on the GET request to access the service.
     */
    public static ByteArrayOutputStream dumpFromBridge(com.torlelin.image.agent.iphone.devices.IosDevice client, String hostname, String resource, Map<String, String> params) {
        // The static Service.OLD_UI object is the lock, so only one bridge request from any
        // controller in this JVM is in flight at a time.
        synchronized (Service.OLD_UI) {
            final Service socket = Service.OLD_UI;
            final Service realSocket = socket;
            int scanPort = socket.getPort();
            RuntimeException lastError = null;
            // Two attempts. A RuntimeException is logged and kept, and the second one is rethrown
            // after the loop. Any other Throwable is rethrown at once without a retry.
            for (int x = 0; x < 2; x++) {
                try {
                    SocketHttpClient cl = SocketHttpClient.connect(client, realSocket, hostname);
                    StringBuilder sb = new StringBuilder();
                    sb.append("http://").append(IosDevice.resolveHost(hostname)).append(":").append(scanPort).append('/')
                            .append(resource);
                    return executeGetRequest(params, sb, cl);
                } catch (RuntimeException e) {
                    // A cause of PortNotFoundOnDeviceException gets a short warning without a
                    // stack trace. Other runtime failures are logged in full.
                    if ((e.getCause() != null) && (e.getCause() instanceof PortNotFoundOnDeviceException)) {
                        // the bridge port is not open on the device
                        log.warn("Could not access device : could not connect to port " + scanPort + " on device.");
                    } else {
                        log.warn("Could not access device", e);
                    }
                    lastError = e;
                } catch (Throwable t) {
                    log.warn("Other error occorred while accessing an iOS device: " + t);
                    throw t;
                }
            }
            throw lastError;
        }
    }

    private static ByteArrayOutputStream executeGetRequest(Map<String, String> params, StringBuilder url, NativeHttpClient cl) {
        // Parameters are appended as given, each as key=value&, and a fixed "dummy=d" pair closes
        // the query so it does not end in '&'. For example {x=3} gives "...?x=3&dummy=d". An empty
        // map leaves the URL without a query.
        if (params.size() > 0) {
            url.append('?');
            for (Map.Entry<String, String> e : params.entrySet()) {
                url.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            url.append("dummy=d");
        }
        String urlStr = url.toString();

        HttpGet get = new HttpGet(urlStr);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            // The whole response body is copied into memory byte by byte. Any failure is logged
            // and rethrown as a RuntimeException, which is the type dumpFromBridge retries.
            HttpResponse resp = cl.execute(get);
            InputStream in = resp.getEntity().getContent();
            int b;
            while ((b = in.read()) != -1) {
                result.write(b);
            }
        } catch (Exception e) {
            log.warn("Could not access " + urlStr, e);
            throw new RuntimeException(e);
        }
        return result;
    }

    public static ByteArrayOutputStream executePostRequest(String data, String url, NativeHttpClient cl) {
        // Sends data as a UTF-8 JSON body and returns the whole response body. This path has no
        // retry, and failures come back as a RuntimeException wrapping the cause.
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-type", "application/json");
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            post.setEntity(new StringEntity(data, "UTF-8"));
            HttpResponse resp = cl.execute(post);
            InputStream in = resp.getEntity().getContent();
            int b;
            while ((b = in.read()) != -1) {
                result.write(b);
            }
        } catch (Exception e) {
            log.warn("Could not access " + url, e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Removes the old demo applications from the application manager and imports the bundled ones.
     */
    public static void deleteOldDemoApps() {
        // Each repository entry is removed by the index found for it. One try block covers both
        // removals, so a failure in the first one skips the second, but not the imports below.
        try {
            AppData bundle = AppRepository.getInstance().getApp(EXPERIBANK_BUNDLE);
            if (bundle != null) {
                int idx = AppRepository.getInstance().indexOf(bundle);
                AppRepository.getInstance().removeApplication(idx);
            }
            bundle = AppRepository.getInstance().getApp(browserBundle);
            if (bundle != null) {
                int idx = AppRepository.getInstance().indexOf(bundle);
                AppRepository.getInstance().removeApplication(idx);
            }
        } catch (Exception e) {
            log.warn("Cannot delete old demo ios applications from application manager", e);
        }
        // import the bundled demo applications
        importDemoApp("Browser.ipa");
        importDemoApp("EriBank.ipa");
    }

    /**
     * Imports a bundled demo application from the bin/ipas folder when the demo applications need to be updated.
     *
     * @param fileName the name of the ipa file.
     */
    private static void importDemoApp(String fileName) {
        try {
            // The ipa is read from bin/ipas under the installation directory.
            File targetFile = new File(new File(new File(AppSettings.getInstallDir().getAbsolutePath(), "bin"), "ipas"), fileName);
            File sourceFile = new File(getApkDirectory(), fileName);

            // The version check comes before the existence check, so a missing file is reported
            // only when an update is due. The missing-file exception is caught below and only
            // logged.
            if (!DemoSettings.isDemoUpdateNeeded()) {
                log.debug("Demo applications have the same version as of the current installation");
                return;
            }

            if (!targetFile.exists()) {
                throw new RuntimeException("File not found: " + targetFile.getAbsolutePath());
            }
            AppRepository.getInstance().importApp(targetFile, null);
        } catch (Exception e) {
            log.error("Error importing " + fileName, e);
        }
    }

    @Override
    public final boolean isScreenOn() {
        // Open and Ready both count as screen on. Any other state does not.
        return getState() == DeviceStatus.Open || getState() == DeviceStatus.Ready;
    }

    public final String getTextFieldLocator() {
        // The same class locator that openHybridUrl searches for the address field.
        return "class=UITextField";
    }

    public abstract void launchApplication(String bundleID) throws IOException;

    /**
     * Searches for an element until it is found or the timeout passes, and selects it.
     *
     * @param method   the attribute to compare, i.e accessibilityIdentifier, text, placeholder etc., or null when the
     *                 value is given as "attribute=value".
     * @param value    the expected value of the attribute.
     * @param index    the expected index of the element to find.
     * @param timeout  the time to keep searching, in milliseconds.
     * @param rec      the area the element should be in, or null.
     * @param ignoreCT selects aRec instead of rec as the area to compare with.
     * @param aRec     the area used when ignoreCT is set.
     * @return the found element.
     */
    public final Object attach(String method, String value, int index, long timeout, Rectangle rec, boolean ignoreCT, Rectangle aRec) {
        // Each pass calls matchElement with aRec when ignoreCT is set and with rec otherwise, and
        // a found element is returned from webElement. A false result is retried at once; the 500
        // ms pause below runs only after an exception. The test is strictly greater than, so a
        // timeout of 100 keeps searching until at least 101 ms have passed.
        long start = System.currentTimeMillis();
        for (; ; ) {
            try {
                if (matchElement(method, value, index, ignoreCT ? aRec : rec, ignoreCT)) {
                    return this.webElement;
                }

                if (System.currentTimeMillis() - start > timeout) {
                    throw new ElementNotFoundException("Failed to find element, " + method + ": " + value);
                }
            } catch (Exception e) {
                // The not-found exception thrown above also lands here. Its trace is not printed,
                // and it is thrown again as a new exception once the timeout has passed.
                if (!(e instanceof ElementNotFoundException)) e.printStackTrace();
                if (System.currentTimeMillis() - start > timeout) {
                    throw new ElementNotFoundException("Failed to find element, " + method + ": " + value);
                }

                try {
                    Thread.sleep(500); // Sleep to keep checking
                } catch (InterruptedException e2) {
                }
            }
        }
    }

    public abstract void setInstrumented(boolean analogRecording);

    /**
     * Taps the point (x, y) count times, holding each touch for holdMillis.
     */
    public abstract void tap(String objectId, int clientId, int x, int y, int count, boolean analog, int holdMillis);

    /**
     * The text may carry key tokens such as {HOME} and {BKSP}, which this class sends through this
     * method.
     */
    public abstract void sendText(String value, String objectId, int delay, boolean instr, int cachingInterval, int typingDelay);

    // The iOS operations below are carried out by the device kinds that support them (the
    // instrumented app device overrides them); any other iOS device reports them as unsupported.

    private static InternalException notSupported() {
        // Builds the error without throwing it, so each caller writes "throw notSupported()". The
        // error is classed as a user input error.
        return new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
    }

    public ArrayList<String> getInstalledApplications() {
        throw notSupported();
    }

    public void pushFile(String file, int timeout) {
        throw notSupported();
    }

    public boolean pressButton(String text) {
        throw notSupported();
    }

    public boolean writeWith(com.torlelin.image.agent.DeviceKey key) {
        // This message names the key; the messages of appendWith and replaceWith do not.
        throw new InternalException(null, "Button Click is not supported for button: " + key, "INTERNAL_ERROR");
    }

    public boolean appendWith(com.torlelin.image.agent.DeviceKey key) {
        throw new InternalException(null, "Button Multi Click is not supported for this type of device", "INTERNAL_ERROR");
    }

    public boolean replaceWith(com.torlelin.image.agent.DeviceKey key) {
        throw new InternalException(null, "Button Long Press is not supported for this type of device", "INTERNAL_ERROR");
    }

    /** The device controller's name for sendText. */
    public void flickElement(String value, String objectId, int delay, boolean instr, int cachingInterval, int typingDelay) {
        sendText(value, objectId, delay, instr, cachingInterval, typingDelay);
    }

    /** The device controller's name for tap. */
    public void clickElement(String objectId, int clientId, int x, int y, int count, boolean analog, int holdMillis) {
        tap(objectId, clientId, x, y, count, analog, holdMillis);
    }

    public String setDeviceProperty(String property, String value) {
        throw notSupported();
    }

    /** Installs the application, not for instrumentation. */
    public AppInfo getPackageActivityDetail(String applicationPath, boolean clean) {
        return getPackageActivityDetail(applicationPath, clean, false);
    }

    /** Online while open, ready or of unknown state, as isOnline. */
    public boolean isRooted() {
        return isOnline();
    }

    public boolean isCloudDevice() {
        // Remote means reached through an agent address. The agent service calls in this class
        // split getAgentAddress() at ':' into host and port.
        return getDeviceInfo().isRemote();
    }

    /** Attached over USB to this machine. */
    public boolean isLocal() {
        return "usb".equalsIgnoreCase(getDeviceInfo().getHost());
    }

    public com.torlelin.image.agent.InputDevice getLogWriter() {
        // Returns the agent itself as the input device, so the result is null whenever getAgent
        // is.
        return getAgent();
    }

    public java.net.InetAddress getIpAddress() {
        throw new InternalException(null, "Cannot retrieve the local WiFi address for this device", "OPERATION_FAILURE");
    }

    public com.torlelin.device.dump.ViewNode getLastImage() {
        throw new InternalException(null, "Non instrumented dump is not supported for this device", InternalException.USER_INPUT_ERROR);
    }

    public String getOsVersion() {
        return version;
    }

    protected boolean unlockDevice() {
        throw notSupported();
    }

    public void clickElement(String objectId, int indexFrom, int count, int holdMillis, int repeat) {
        throw notSupported();
    }

    public java.awt.Dimension getAgentScreenSize() {
        // No agent means no size, and getScaleFactor then falls back to 1.
        return getAgent() == null ? null : getAgent().getPreferredSize();
    }

    public void sendTouchUp(int x, int y) {
        throw notSupported();
    }

    public String getSmsMessage(long msgId) {
        throw notSupported();
    }

    public boolean supportsSms() {
        return false;
    }

    public IosInjector getAutomationInjector() {
        throw notSupported();
    }

    public void selectPickerRow(ViewNode node, String rowAndWheelNumber, boolean index) {
        throw notSupported();
    }

    public boolean isInjectorMode() {
        return false;
    }

    public void launchApp(String bundleOrId, ArgumentMap args) {
        throw notSupported();
    }

    public void waitForAppReady(long milliToWait, TriState isInstrumented) {
        throw notSupported();
    }

    public void loadAppInfo(String infoFilePath) {
        throw notSupported();
    }

    public com.torlelin.image.agent.iphone.devices.IosDevice getIphoneAgent() {
        throw notSupported();
    }

    public void scrollPickerWheel(ViewNode node, int row, String indexOrValue, int wheelNumber) {
        throw notSupported();
    }

    public String[] getPickerOptions(ViewNode node, int wheelId) {
        throw notSupported();
    }

    public void scrollPickerTo(String optionToScrollTo, Rectangle rect, int wheel, boolean scrollWithSpring) {
        throw notSupported();
    }

    public String getPerformanceCounter(String type) {
        throw notSupported();
    }

    public UIElement[] getUiElements(int count, int holdMillis, boolean ai, boolean a11yNodes, DumpOptions options, String[] subtreeId) {
        throw notSupported();
    }

    public String[] getEnvVars(long timeoutMillis) {
        throw notSupported();
    }

    public OperationResult scrollTableElement(String elementClassName, int indexFromTop, int indexFromBottom, WebElement nativeWebElement) {
        throw notSupported();
    }

    public void setInputBlocked(boolean enable) {
        throw notSupported();
    }

    public boolean isInputAllowed() {
        return true;
    }

    public void setAutomationFlag(boolean state) {
        throw notSupported();
    }

    public void setDeviceFeature(String text) {
        throw notSupported();
    }

    public void handleMultiTouch(List<TouchEvent> events) {
        performTouches(events);
    }

    public AbstractDevice getDump() {
        return this;
    }

    public SocketDeviceBase getWebSession() {
        return getAgent();
    }

    /**
     * The usbmux service to connect to for the given one; a device reached directly keeps it.
     */
    public com.torlelin.device.ios.usbmux.Service mapService(com.torlelin.device.ios.usbmux.Service service) {
        return service;
    }

    /**
     * The host to connect to for the given one; a device reached directly keeps it.
     */
    protected String mapHost(String host) {
        return host;
    }

    /**
     * Returns the agent connected to the device.
     */
    public abstract SocketDeviceBase getAgent();

    static String toQuery(String attribute, String value) {
        // Builds the device-side selector. For example ("text", "Log in") gives "view text:'Log
        // in' timeout:1", and ("ai", "ok") gives "view accessibilityIdentifier:'ok' timeout:1".
        // NativeLocator.escapeQuotes escapes the value for every attribute except partial_text,
        // which wraps the raw value in slashes. A null attribute passes the value through as a
        // script, and an unknown attribute gives null.
        String lowerAttribute = attribute == null ? "script" : attribute.toLowerCase();
        String baSel = null;
        String quotedValue = "'" + NativeLocator.escapeQuotes(value) + "'";
        if (lowerAttribute.equals("script")) {
            baSel = value;
        } else if (attribute != null && attribute.equals("class")) {
            baSel = "view:" + quotedValue;
        } else if (lowerAttribute.equals("text")) {
            baSel = "view text:" + quotedValue;
        } else if (lowerAttribute.equals("partial_text")) {
            baSel = "view text:'/" + value + "/'";
        } else if (lowerAttribute.equals("placeholder")) {
            baSel = "view placeholder:" + quotedValue;
        } else if (lowerAttribute.equals("accessibilitylabel") || lowerAttribute.equals("al")) {
            baSel = "view accessibilityLabel:" + quotedValue;
        } else if (lowerAttribute.equals("accessibilityidentifier") || lowerAttribute.equals("ai")) {
            baSel = "view accessibilityIdentifier:" + quotedValue;
        } else if (lowerAttribute.equals("tag")) {
            baSel = "view tag:" + quotedValue;
        }

        // compose new selector with default timeout for better performance on
        // the device side, the side will not wait.
        if (baSel != null && !baSel.contains("timeout:")) {
            // A selector that already names a timeout keeps it. For example "view text:'a'
            // timeout:5" stays as it is.
            baSel += " timeout:1";
        }
        return baSel;
    }

    /**
     * Find a visible ui element that matches to the given search criteria.
     *
     * @param method   Attribute of the element e.g 'text' or 'accessibilitLabel'.
     * @param value    Attribute value e.g 'send_button'.
     * @param index    Index of the matching element in case of multiple identical elements.
     * @param rec      optional area the element should be in.
     * @param ignoreCT passed to the area comparison.
     * @return true if an element was found and selected.
     */
    private boolean matchElement(String method, String value, int index, Rectangle rec, boolean ignoreCT) {

        // With no method, the value may carry one as "attribute=value", split at the first '='.
        // For example "text=a=b" gives method "text" and value "a=b". If there is no '=', the
        // method stays null and toQuery uses the value as a raw script.
        if (method == null) {
            int equalSign = value.indexOf('=');
            if (equalSign >= 0) {
                method = value.substring(0, equalSign);
                value = value.substring(equalSign + 1);
            }
        }
        // When IndexedName finds an index inside the value, that index and the remaining value
        // replace both arguments.
        IndexedName cloneName = new IndexedName(value);
        if (cloneName.hasIndex) {
            value = cloneName.value;
            index = cloneName.index;
        }
        // These are saved before the search, so they describe the last attempt even when it finds
        // nothing. queryText reads them.
        this.lastAttribute = method;
        this.lastValue = value;
        this.lastIndex = index;
        // With an area, matches are sorted by position and only those inside the area are counted.
        // Index 0 is therefore the first match in the area, not the first on the screen. This path
        // selects a plain WebElement, not a NativeUiElement.
        if (rec != null) {
            List<WebElement> elementByText = findElements(method, value);
            Collections.sort(elementByText, new ElementPositionComparator(this));

            int currentIndex = -1;
            for (WebElement e : elementByText) {
                Point loc = e.getLocation();
                Dimension d = e.getSize();
                if (Controller.isSatisfyRecCondis(rec, new Rectangle(loc.x, loc.y, d.width, d.height), ignoreCT)) {
                    // only elements in the area are counted for the index
                    if (index == ++currentIndex) {
                        this.webElement = e;
                        return true;
                    }
                }
            }
            return false;
        } else {
            String baSel = toQuery(method, value);
            // Without an area, the native element carries the selector and index to the device.
            // getLocation below is the first call on it. ElementNotFoundException is logged at
            // debug level as a plain miss and other exceptions as warnings; both give false, so
            // attach keeps trying.
            NativeUiElement element = new NativeUiElement(this.uiNativeCache, this.deviceInfo, baSel, index, this.getScaleFactor(),
                    this.isRotationEnabled(), this.getScreenBounds(), (com.torlelin.image.agent.iphone.devices.IosDevice) getControlObject(),
                    this.getAgent().getInstrumentationVersion());
            try {
                Point point = element.getLocation();
                if (this.checkVisibleOnScreen) {
                    log.debug("Check on screen");
                    Dimension elementSize = element.getSize();
                    Rectangle screen = this.getScreenBounds();

                    boolean isIPhone7or8;
                    // Screen widths 1536, 2048, 960 and 640 leave out a 40 pixel band at the top;
                    // any other width leaves out 20.
                    if (screen.getWidth() == 1536 || screen.getWidth() == 2048)
                        isIPhone7or8 = true;
                    else
                        isIPhone7or8 = (screen.getWidth() == 960) || (screen.getWidth() == 640);

                    // leaves the status bar out of the visible screen area
                    Rectangle screenReduced = new Rectangle(screen.x, screen.y, screen.width, screen.height);
                    // The band is set from y 0, not from screen.y. For example a 750 by 1334
                    // screen becomes y 20 and height 1314.
                    if (isIPhone7or8) {
                        screenReduced.y = 40;
                        screenReduced.height -= 40;
                    } else {
                        screenReduced.y = 20;
                        screenReduced.height -= 20;
                    }
                    // The element only has to overlap the reduced area, not fit inside it. An
                    // element lying wholly inside the top band is rejected.
                    if (!screenReduced.intersects(new Rectangle(point.x, point.y, elementSize.width, elementSize.height))) {
                        log.debug("Found but not on screen");
                        return false;
                    }
                    // isDisplayed is a second device query, made only after the geometry test
                    // passes.
                    if (!element.isDisplayed()) {
                        log.debug("Element is found but not visible.");
                        return false;
                    }
                }

                // The element becomes webElement, the target of refresh, getText, readProperty and
                // the other operations that call checkSelected.
                this.webElement = element;
                return true;
            } catch (ElementNotFoundException e2) {
                log.debug("Element could not be identified: " + e2.getMessage());
            } catch (Exception e2) {
                log.warn("Exception during getLocation() ", e2);
            }

            return false;
        }
    }

    @Override
    public final HybridWebElement findHybridElement(String elements, int maxElements, String scope, String selector, int timeout, boolean onScreen, Rectangle matching, boolean ignoreCT, boolean autoScroll) {
        // An empty elements string counts as null, so the default web view is searched.
        if (elements != null && elements.isEmpty()) elements = null;
        UiNode f = getFrame2(false);
        // The native web view is found first, in a frame dumped here. The second argument, 0, is
        // read by findWebElementInternal as the index among the matches. The scope and selector
        // form the action text.
        WebElement el = findWebElementInternal(elements, 0, scope + "=" + selector, 3000, f);
        // A selector of the form "<css>;__webview=<id>" keeps only the part before the marker for
        // the hybrid element; the full form already went into the action above.
        if (selector.contains(";__webview=")) {
            selector = selector.split(Pattern.quote(";__webview="))[0];
        }
        HybridWebElement newElement = new HybridWebElement(this, scope, selector, timeout, el, onScreen);
        newElement.setAutoScroll(autoScroll);
        newElement.setChrome(webContextActive);
        // With an area, getLocations decides the returned element. Without one, getLocation is
        // called and its result dropped before newElement is returned.
        if (matching != null) {
            return newElement.getLocations(matching, ignoreCT, timeout);
        } else {
            newElement.getLocation();
            return newElement;
        }
    }

    @Override
    public final void refresh() {
        // Clicks the selected element and keeps the click interval: waitBeforeClick sleeps first,
        // and markClickTime records the time afterwards.
        checkSelected();
        waitBeforeClick();
        this.webElement.click();
        markClickTime();
    }

    public final void attach(String text, Controller controller, SearchRegion region) {
        checkSelected();
        // Both {enter} and {ENTER} become a newline; other casings stay as written.
        text = text.replaceAll("\\{enter\\}", "\n");
        text = text.replaceAll("\\{ENTER\\}", "\n");
        this.webElement.sendKeys(text);
        if (text != null && text.isEmpty()) {
            // Make sure there is a text in the field
            // this is workaround to allow BKSP on empty text fields in
            // ios 8.1/8.2
            if (controller != null && region != null) {
                // Waits up to 1000 ms for a selection grabber inside the region. A {BKSP} is sent
                // only if one is found with a non-null "pos".
                Map params = controller.waitForElement("NATIVE",
                        "xpath=(//*[@class='UITextRangeView']/*[@class='UISelectionGrabber'])", 0, 1000,
                        new Rectangle(region.data.location, new java.awt.Dimension(region.data.width, region.data.height)),
                        ElementType2.NATIVE, false, null, false, false, null);
                if (params != null && params.containsKey("pos") && (params.get("pos") != null)) {
                    sendText("{BKSP}", null, -1, false, 0, 0);
                }
            }
        }
    }

    public final String getText() {
        checkSelected();
        return this.webElement.getText();
    }

    public String readProperty(String property, String params) {
        checkSelected();
        // Works only after a native search without an area, which selects a NativeUiElement.
        NativeUiElement selected = (NativeUiElement) this.webElement;
        return selected.selectPickerValue(property, params);
    }

    /**
     * @return the native to point scale of the screen: 1, 2 or 3.
     */
    public final double getScaleFactor() {

        // The shorter side of the agent's screen size decides. 640, 1536, 750 and 1080 give 2;
        // 1242 and 1125 give 3; any other size, or no size, gives 1. For example 750 by 1334 gives
        // 2.
        java.awt.Dimension d = this.getAgentScreenSize();
        int resolution = 1;
        if (d != null) {
            int w = Math.min(d.width, d.height);
            if (w == 640 || w == 1536 || w == 750 || w == 1080) {
                resolution = 2;
            } else if (w == 1242 || w == 1125) {
                resolution = 3;
            }
        }
        return resolution;
    }

    @Override
    public boolean waitForBoot(long timeout) {
        // The agent connection is closed before the reboot on both paths.
        SocketDeviceBase agent = this.getAgent();
        if (agent != null) agent.close();
        if (!deviceInfo.isRemote()) {
            try {
                IosUtils.rebootDevice(deviceInfo.getSerialNumber());
            } catch (Exception e) {
                log.warn("Could not reboot device " + deviceInfo, e);
            }
            try {
                // Local path: after the reboot request, which may fail and is only logged, the
                // device is polled every 30 s. The first property read that works gives true, and
                // a failed read past the deadline gives false. The sleep comes first, so even a
                // timeout of 0 waits 30 s once.
                long endTime = System.currentTimeMillis() + timeout;
                while (true) {
                    TimeUnit.SECONDS.sleep(30);
                    try {
                        IosUtils.getDeviceProperties(deviceInfo.getSerialNumber());
                        return true;
                    } catch (Exception e) {
                        if (System.currentTimeMillis() >= endTime) {
                            return false;
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        } else {
            // Remote path: the agent address "host:port" is split for the iOS service, which gets
            // a 30000 ms timeout and is closed in finally. A null properties result keeps polling,
            // just like a failure.
            IosDevicesService deviceService = null;
            try {
                String p[] = deviceInfo.getAgentAddress().split(":");
                deviceService = AgentManagementClientFactory.createIosService(p[0], Integer.parseInt(p[1]), 30000);
                deviceService.rebootDevice(deviceInfo.getSerialNumber());
                long endTime = System.currentTimeMillis() + timeout;
                while (true) {
                    TimeUnit.SECONDS.sleep(30);
                    try {
                        if (deviceService.getDeviceProperties(deviceInfo.getSerialNumber()) != null) {
                            return true;
                        }
                    } catch (Exception e) {

                    }
                    if (System.currentTimeMillis() >= endTime) {
                        break;
                    }
                }
            } catch (Exception e) {
                log.warn("Could not reboot device " + deviceInfo, e);
            } finally {
                if (deviceService != null) {
                    AgentManagementClientFactory.closeClient(deviceService);
                }
            }
        }
        // Reached after the remote deadline, after an interrupt on the local path, or after any
        // remote failure.
        return false;
    }

    /**
     * after launching on the device, app-specific needs could be handled using this method
     *
     * @param bid Bundle ID Bundle ID of launched application.
     */
    public final void launchAppOrFallback(String bid) {
        // Any app other than safariBundle, including a null bundle, drops the webkit client and
        // leaves web context. For safariBundle the client is created or kept, and a failure also
        // drops it. getFrame2 calls this after each dump, so a dump taken while another app is in
        // front ends web context.
        if (!safariBundle.equals(bid)) {
            closeWebkitClient();
        } else {
            try {
                ensureWebkitClient();
            } catch (Exception ex) {
                closeWebkitClient();
            }
        }
    }

    /**
     * Dumps the UI of the device into a frame tree.
     *
     * @return the root of the tree, or null when the dump has no elements.
     */
    public final UiNode getFrame2(boolean recursive) {
        long start = System.currentTimeMillis();
        // result[0] receives the dump text, which each node keeps as its source.
        String[] result = new String[1];

        // x and y are not sent because exactXY is false, and the windows are not flattened.
        UIElement[] element = dumpElements(-1, -2, false, false, ImageStudioApp.manualReportEnabled
                && ManualReportManager.getInstance().recording, false, false, result);
        log.debug("dump time: " + (System.currentTimeMillis() - start));
        if (element == null || element.length <= 0) {
            return null;
        } else {
            Rectangle b = this.getScreenBounds();
            RotatingScaleTransform rootMapper = new RotatingScaleTransform(this.getScaleFactor(), this.isRotationEnabled(),
                    this.getAgentScreenSize(), this.isIpad(), this.version);
            // The root is marked ignored and gets the rotating mapper. Each top-level window below
            // it gets its own mapper from createMapper, with the zoom from computeZoom.
            DeviceUiNode root = new DeviceUiNode(null, rootMapper, result[0]);
            root.setIgnored(true);
            // Get zoom and orientation
            double zoom = this.computeZoom(element, b);

            // Get all children of RootElement
            for (UIElement uiElement : element) {
                RectangleMapper mapper = this.createMapper(uiElement, zoom);
                NativeElementNode node = new NativeElementNode(uiElement, root, mapper, result[0]);
                root.addChild(node);
            }
            // The foreground bundle is set from the first window's automator flag before the
            // hidden, on-screen and top marks are computed.
            this.setActivityFromElement(root, element[0]);
            // find activity (bundle id) from the dump
            this.launchAppOrFallback(root.getActivity());
            // Hidden state is pushed down from the root, then on-screen flags are set against the
            // screen bounds b, then top elements are marked. markTopElements gets the inverse of
            // the automator flag.
            NativeElementNode.propagateHidden(root, false);

            NativeElementNode.updateOnScreen(root, b);
            NativeElementNode.markTopElements(root, !root.isAutomator);

            return root;
        }
    }

    /**
     * Builds the dump tree from the device's UI elements, each window under one root, with the
     * window mappers of getFrame2, then marks hidden, on-screen and top elements.
     */
    @Override
    public ViewNode getDump(com.torlelin.device.dump.CodeLoc dumpSource, String... methods) {
        // The elements come from getUiElements, which throws the unsupported error unless a
        // subclass overrides it. An empty result is an error here, where getFrame2 returns null.
        UIElement[] elements = getUiElements(-1, -1, false, false, DumpOptions.getDefaultInstance(), null);
        if (elements == null || elements.length == 0) {
            throw new InternalException(null, "Retrieved empty dump", "OPERATION_FAILURE");
        }
        Rectangle b = this.getScreenBounds();
        double zoom = this.computeZoom(elements, b);
        SimpleDumpNode root = new SimpleDumpNode(null, null);
        // The automator flag comes from the first window. The activity comes from the last window
        // that has a non-null activity.
        root.setAutomator(elements[0].isAutomator());
        for (UIElement uiElement : elements) {
            DumpElement node = new DumpElement(uiElement, root, this.createMapper(uiElement, zoom), null);
            root.addChild(node);
            if (node.getActivity() != null) {
                root.setActivity(node.getActivity());
            }
        }
        DumpElement.hideElements(root, false);
        DumpElement.markOnScreen(root, b);
        DumpElement.markTopLevel(root);
        return root;
    }

    public final double computeZoom(UIElement[] element, Rectangle b) {
        // find zoom according to 'auto' element
        Rectangle auto = null;
        for (UIElement uiElement : element) {
            if (uiElement.accessibilityFrame.origin.x == 0
                    && uiElement.accessibilityFrame.origin.y == 0) {
                auto = new Rectangle(
                        (int) uiElement.accessibilityFrame.origin.x,
                        (int) uiElement.accessibilityFrame.origin.y,
                        (int) uiElement.accessibilityFrame.size.width,
                        (int) uiElement.accessibilityFrame.size.height);
                break;
            }
        }
        double zoom = getScaleFactor();
        if (auto != null) {
            if ((this.deviceInfo.getIosModel() == IosDeviceModel.iPhone7_1
                    || this.deviceInfo.getIosModel() == IosDeviceModel.iPhone7_2)) {
                int autoDeviceRes = Math.min(auto.width, auto.height);
                int screenRes = (int) Math.min(b.getWidth(), b.getHeight());
                if (autoDeviceRes * zoom != screenRes) {
                    zoom = ((double) screenRes) / autoDeviceRes;
                }
            }
        }
        return zoom;
    }

    /**
     * Creates the coordinate mapper for a window element.
     */
    private RectangleMapper createMapper(UIElement u, double zoom) {
        RectangleMapper mapper;
        // The per-window mappers apply only when the screen is landscape and the version starts
        // with "8."; every other case gets the rotating mapper. In that case a UITextEffectsWindow
        // that is portrait by isFullScreenWindow gets a ScaleTransform. Otherwise a window wider
        // than tall gets a RotatedScaleTransform, then a portrait window (or one whose first
        // subview is portrait) gets a ScaleTransform. What is left, such as a square window, gets
        // the rotating mapper.
        if (this.isRotationEnabled()) {
            if (this.version != null && this.version.startsWith("8.")) {
                if (isFullScreenWindow(u) && u.clazz != null && u.clazz.equals("UITextEffectsWindow")) {
                    mapper = new ScaleTransform(zoom, true, getAgentScreenSize());
                } else if (u != null && u.accessibilityFrame != null && u.accessibilityFrame.size != null
                        && u.accessibilityFrame.size.width > u.accessibilityFrame
                        .size.height) {
                    mapper = new RotatedScaleTransform(zoom, true, this.getAgentScreenSize(), (byte) 0);
                } else if (isFullScreenWindow(u)) {
                    mapper = new ScaleTransform(zoom, true, getAgentScreenSize());
                } else {
                    mapper = new RotatingScaleTransform(zoom, this.isRotationEnabled(), this.getAgentScreenSize(), this.isIpad(),
                            this.version);
                }
            } else {
                mapper = new RotatingScaleTransform(zoom, this.isRotationEnabled(), this.getAgentScreenSize(), this.isIpad(), this.version);
            }
        } else {
            mapper = new RotatingScaleTransform(zoom, this.isRotationEnabled(), this.getAgentScreenSize(), this.isIpad(), this.version);
        }
        return mapper;
    }

    /**
     * Checks whether the element, or else its first subview, is in portrait orientation.
     *
     * @param u native element
     * @return true if the element or its first sub-element is portrait, false otherwise.
     */
    private static boolean isFullScreenWindow(UIElement u) {
        // A null element, frame or size gives false. A square or landscape element falls through
        // to its first subview.
        boolean flag = false;
        if (u != null && u.accessibilityFrame != null && u.accessibilityFrame.size != null) {
            flag = u.accessibilityFrame.size.width < u.accessibilityFrame.size.height;
            if (!flag && u.subviews != null && u.subviews.length > 0 && u.subviews[0] != null
                    && u.subviews[0].accessibilityFrame != null
                    && u.subviews[0].accessibilityFrame.size != null) {
                return u.subviews[0].accessibilityFrame.size.width < u.subviews[0].accessibilityFrame.size.height;
            }
        }
        return flag;
    }

    /**
     * Sets the automator flag and the foreground bundle of the root frame.
     */
    public final void setActivityFromElement(DeviceUiNode root, UIElement windowElement) {
        // A non-automator dump reads the bundle from the app info endpoint; an automator dump asks
        // getForegroundApp. A failure leaves the activity unset.
        root.isAutomator = windowElement.isAutomator;
        if (!root.isAutomator) {
            try {
                String bundle = this.getAppProperty(AppInfoEndpoint.BUNDLE_IDENTIFIER);
                root.setActivity(bundle);
            } catch (Exception e) {
            }
        } else {
            try {
                String app = this.getForegroundApp();
                if (app != null) {
                    root.setActivity(app);
                }
            } catch (Exception e) {
            }
        }
    }

    public final Map<AppInfoEndpoint, String> getAppInfo() {
        // The endpoints are read in turn, and the first failure stops the loop, so the map keeps
        // only the endpoints read before it.
        Map<AppInfoEndpoint, String> result = new HashMap<>();
        try {
            for (AppInfoEndpoint endPoint : AppInfoEndpoint.values()) {
                this.getAppProperty(endPoint);
                result.put(endPoint, this.getAppProperty(endPoint));
            }
        } catch (Exception e) {
            // After a failure in non-instrumented mode, the bundle id comes from the uiautomation
            // script instead.
            if (isNonInstrumentedEnabled()) {
                String activeApp = readProperty("uiautomation", "UIATarget.localTarget().frontMostApp().bundleID()");
                result.put(AppInfoEndpoint.BUNDLE_IDENTIFIER, activeApp);
            }
        }
        try {
            // A bundle id that is still missing, including one stored as null, is read through the
            // script once more in any mode. A failure there is only logged.
            if (result.get(AppInfoEndpoint.BUNDLE_IDENTIFIER) == null) {
                String activeApp = readProperty("uiautomation", "UIATarget.localTarget().frontMostApp().bundleID()");
                result.put(AppInfoEndpoint.BUNDLE_IDENTIFIER, activeApp);
            }
        } catch (Exception e) {
            log.warn("Could not retrieve application info using noninstrumented", e);
        }
        return result;
    }

    /**
     * Gets bundle of app running on device.
     *
     * @return String containing bundle id.
     */
    protected String getForegroundApp() {
        // Non-instrumented mode asks the uiautomation script directly; otherwise the bundle id
        // comes from getAppInfo. Any failure is logged and gives null, which launchApp and
        // setBrowser treat as a different app.
        try {
            if (isNonInstrumentedEnabled()) {
                return readProperty("uiautomation", "UIATarget.localTarget().frontMostApp().bundleID()");
            } else {
                // get from info endpoint
                Map<AppInfoEndpoint, String> result = getAppInfo();
                return result.get(AppInfoEndpoint.BUNDLE_IDENTIFIER);
            }
        } catch (Exception e) {
            log.warn("Could not retrieve frontmost application bundle." + e);
        }
        return null;
    }

    /**
     * Sends a "dump" request to the device and parses the returned string, representing the UI elements, into UI elements.
     *
     * @param x         x coordinate of the element to dump.
     * @param y         y coordinate of the element to dump.
     * @param exactXY   Flag indicating if a specific element was requested using x and y coordinates or the entire screen elements.
     * @param recursive Flattens the element trees into a single array.
     * @param orgSource when not null, receives the raw dump.
     * @return an array of UI elements.
     */
    public UIElement[] dumpElements(int x, int y, boolean exactXY, boolean recursive, boolean exactElm, boolean root, boolean forRecored, String[] orgSource) {
        long st = System.currentTimeMillis();

        // extract elements from nativeagent
        Map<String, String> data = new HashMap<>();
        // Only an exact point request sends x and y; a screen request has no query.
        if (exactXY) {
            data.put("x", String.valueOf(x));
            data.put("y", String.valueOf(y));
        }
        // The reply is decoded as UTF-16 first. It is decoded as UTF-8 only when that decoding or
        // the parse throws.
        ByteArrayOutputStream result = dumpBridge("dump", data);

        String resultStr = null;
        JsonParser parser = new JsonParser();
        JsonReader reader = null;
        JsonObject obj = null;

        // boolean flags are turned into numbers before parsing
        try {
            resultStr = new String(result.toByteArray(), "UTF-16");
            log.debug(resultStr);
            // For example "isEnabled":true becomes "isEnabled":1 and false becomes 0; the same is
            // done for isFirstResponder before the text is parsed.
            if (resultStr.contains("\"isEnabled\":true") || resultStr.contains("\"isEnabled\":false")) {
                resultStr = resultStr.replaceAll("\"isEnabled\":true", "\"isEnabled\":1");
                resultStr = resultStr.replaceAll("\"isEnabled\":false", "\"isEnabled\":0");
            }
            if (resultStr.contains("\"isFirstResponder\":true") || resultStr.contains("\"isFirstResponder\":false")) {
                resultStr = resultStr.replaceAll("\"isFirstResponder\":true", "\"isFirstResponder\":1");
                resultStr = resultStr.replaceAll("\"isFirstResponder\":false", "\"isFirstResponder\":0");
            }
            reader = new JsonReader(new StringReader(resultStr));
            obj = parser.parse(reader).getAsJsonObject();
        } catch (Exception e) {
            // The fallback repeats the replacements on a UTF-8 decoding. The parse below is
            // outside the try, so if it fails too, its exception reaches the caller.
            try {
                resultStr = new String(result.toByteArray(), "UTF-8");
                log.debug(resultStr);
                if (resultStr.contains("\"isEnabled\":true") || resultStr.contains("\"isEnabled\":false")) {
                    resultStr = resultStr.replaceAll("\"isEnabled\":true", "\"isEnabled\":1");
                    resultStr = resultStr.replaceAll("\"isEnabled\":false", "\"isEnabled\":0");
                }
                if (resultStr.contains("\"isFirstResponder\":true") || resultStr.contains("\"isFirstResponder\":false")) {
                    resultStr = resultStr.replaceAll("\"isFirstResponder\":true", "\"isFirstResponder\":1");
                    resultStr = resultStr.replaceAll("\"isFirstResponder\":false", "\"isFirstResponder\":0");
                }
                reader = new JsonReader(new StringReader(resultStr));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            obj = parser.parse(reader).getAsJsonObject();

        }
        // orgSource[0] gets the text after the replacements, not the raw bytes.
        if (orgSource != null) {
            orgSource[0] = resultStr;
        }

        // An exact point reply is a single element object. A screen reply is an object whose
        // "subviews" array holds the top-level windows.
        if (exactXY) {
            Gson gson = new Gson();
            UIElement elem = gson.fromJson(obj, UIElement.class);
            return new UIElement[]{elem};
        } else {
            JsonElement subviews = obj.get("subviews");
            Gson gson = new Gson();
            // Convert JSON to UIElement object.
            UIElement[] elements = gson.fromJson(subviews, UIElement[].class);
            // Flattening calls UIElement.collectElementIn with -1, -1 on each window, gathering
            // all of them into one list.
            if (recursive) {
                log.debug("gson object size: " + elements.length);
                ArrayList<UIElement> tmp = new ArrayList<>();
                for (UIElement s : elements) {
                    UIElement.collectElementIn(-1, -1, s, tmp);
                }
                log.debug("UI grap " + (System.currentTimeMillis() - st) + " element count = " + tmp.size());
                elements = tmp.toArray(new UIElement[0]);
            }
            return elements;
        }
    }

    public final ByteArrayOutputStream dumpBridge(String resource, Map<String, String> params) {
        // The control object is cast to the iphone devices IosDevice type, and the device host is
        // passed on as stored.
        com.torlelin.image.agent.iphone.devices.IosDevice client = (com.torlelin.image.agent.iphone.devices.IosDevice) getControlObject();
        return dumpFromBridge(client, deviceInfo.getHost(), resource, params);
    }

    private void checkSelected() {
        // Guards the operations on webElement. A search through attach, findWebView or
        // scrollToElement must have set it first.
        if (this.webElement == null) {
            throw new RuntimeException("Before you can operate on an object you should use nativeFind.");
        }
    }

    private static String[] parseSelector(String locator) {
        // The default is text with the whole locator as the value. The class and long
        // accessibility prefixes ignore case; al=, ai=, text= and placeholder= must be lower case.
        // For example "class=UIButton" gives class and "UIButton", "partial_text=abc" gives text
        // and "/abc/", and "AI=x" matches no prefix and stays text "AI=x".
        String by = "text";
        if (locator.toLowerCase().startsWith("class=")) {
            by = "class";
            locator = locator.substring(6);
        } else if (locator.toLowerCase().startsWith("accessibilitylabel=")) {
            by = "accessibilityLabel";
            locator = locator.substring(19);
        } else if (locator.toLowerCase().startsWith("accessibilityidentifier=")) {
            by = "accessibilityIdentifier";
            locator = locator.substring(24);
        } else if (locator.startsWith("al=")) {
            by = "accessibilitylabel";
            locator = locator.substring(3);
        } else if (locator.startsWith("ai=")) {
            by = "accessibilityIdentifier";
            locator = locator.substring(3);
        } else if (locator.startsWith("text=")) {
            by = "text";
            locator = locator.substring(5);
        } else if (locator.startsWith("partial_text")) {
            by = "text";
            locator = "/" + locator.substring(13) + "/";
        } else if (locator.startsWith("placeholder=")) {
            by = "placeholder";
            locator = locator.substring(12);
        }
        return new String[]{by, locator};
    }

    public final List<WebElement> findElements(String by, String data) {
        // Dumps and flattens the whole screen and maps the frame of each element. With both by and
        // data null, every element is returned.
        UIElement[] dump = dumpElements(-1, -1, false, true, false, false, false, null);
        List<WebElement> elements = new ArrayList<>();
        // A null by with data splits data with parseSelector; for example "ai=ok" becomes
        // accessibilityIdentifier and "ok".
        if (by == null && data != null) {
            String[] parts = parseSelector(data);
            by = parts[0];
            data = parts[1];
        }
        String locatorKey = null;
        if (by != null) {
            locatorKey = by.toLowerCase();
        }
        double zoom = computeZoom(dump, getScreenBounds());
        // The mapper starts as the rotating one and updateMapper replaces it at each window, so
        // each element is mapped with the mapper of the last window before it in the flattened
        // list.
        RectangleMapper mapper = new RotatingScaleTransform(this.getScaleFactor(), this.isRotationEnabled(),
                this.getAgentScreenSize(), this.isIpad(), this.version);
        for (UIElement u : dump) {
            NativeUiElement element = toNativeElement(u);
            mapper = this.updateMapper(zoom, mapper, u);
            // check if element must be mapped
            element.bounds = mapper.map(element.bounds);
            // Each match gets a device selector of the form toQuery builds, without the timeout
            // suffix.
            if (by == null && data == null) {
                elements.add(element);
            } else if (locatorKey.equals("text")) {
                if (data.equals(u.text)) {
                    String uiNativeText = "view text:'" + NativeLocator.escapeQuotes(data) + "'";
                    element.setLocator(uiNativeText);
                    elements.add(element);
                }
            } else if (locatorKey.equals("partial_text")) {
                if ((u.text != null) && (u.text.indexOf(data) != -1)) {
                    String uiNativeText = "view text:'/" + NativeLocator.escapeQuotes(data) + "/'";
                    element.setLocator(uiNativeText);
                    elements.add(element);
                }
            } else if (locatorKey.equals("placeholder")) {
                if (data.equals(u.placeholder)) {
                    String uiNativeText = "view placeholder:'" + NativeLocator.escapeQuotes(data) + "'";
                    element.setLocator(uiNativeText);
                    elements.add(element);
                }
            } else if (locatorKey.equals("accessibilitylabel") || locatorKey.equals("al")) {
                if (data.equals(u.accessibilityLabel)) {
                    String uiNativeText = "view accessibilityLabel:'"
                            + NativeLocator.escapeQuotes(data) + "'";
                    element.setLocator(uiNativeText);
                    elements.add(element);
                }
            } else if (locatorKey.equals("accessibilityidentifier") || locatorKey.equals("ai")) {
                if (data.equals(u.accessibilityIdentifier)) {
                    String uiNativeText = "view accessibilityIdentifier:'"
                            + NativeLocator.escapeQuotes(data) + "'";
                    element.setLocator(uiNativeText);
                    elements.add(element);
                }
            } else if (locatorKey.equals("tag")) {
                if (data.equals(String.valueOf(u.tag))) {
                    String uiNativeText = "view tag:'" + data + "'";
                    element.setLocator(uiNativeText);
                    elements.add(element);
                }
            } else if (locatorKey.equals("class")) {
                if (data.equals(u.clazz)) {
                    String uiNativeText = "view:'" + NativeLocator.escapeQuotes(data) + "'";
                    element.setLocator(uiNativeText);
                    elements.add(element);
                }
            } else {
                // An unsupported attribute throws on the first element; an empty dump returns an
                // empty list without reaching this check.
                throw new RuntimeException("unsupported method: " + by);
            }

        }
        return elements;
    }

    /**
     * Replaces the mapper when the element is a window.
     *
     * @param zoom   the zoom of the screen.
     * @param mapper the current mapper.
     * @param u      the element.
     * @return the mapper to use for the element and the following ones.
     */
    private RectangleMapper updateMapper(double zoom, RectangleMapper mapper, UIElement u) {
        // A window is recognized by its class or known superclass UIWindow, ignoring case; null
        // names count as empty. Any other element keeps the current mapper.
        String clazz = u.clazz != null ? u.clazz : "";
        String knownSuperClass = u.knownSuperClass != null ? u.knownSuperClass : "";
        if (clazz.equalsIgnoreCase("UIWindow")
                || knownSuperClass.equalsIgnoreCase("UIWindow")) {
            mapper = this.createMapper(u, zoom);
        }
        return mapper;
    }

    /**
     * Creates a native element for a dumped UI element.
     *
     * @param u the dumped element.
     * @return the native element with the bounds of the dumped element.
     */
    private NativeUiElement toNativeElement(UIElement u) {
        // The element has no selector and index 0. Its bounds are the frame truncated to int and
        // stay unmapped until the caller maps them.
        NativeUiElement nativeElement = new NativeUiElement(this.uiNativeCache, this.deviceInfo, null,
                0, this.getScaleFactor(), this.isRotationEnabled(), this.getScreenBounds(), (com.torlelin.image.agent.iphone.devices.IosDevice) getControlObject(),
                this.getAgent().getInstrumentationVersion());
        nativeElement.bounds = new Rectangle((int) u.accessibilityFrame.origin.x,
                (int) u.accessibilityFrame.origin.y,
                (int) u.accessibilityFrame.size.width,
                (int) u.accessibilityFrame.size.height);

        nativeElement.setUiElement(u);
        return nativeElement;

    }

    /**
     * Goes back one page in the web view, as the WEB_BACK key asks; the script may run for up to
     * 30 s.
     */
    public final void goBack() {
        getElementText("", 0, "window.history.back();", 30000L);
    }

    @Override
    public final String getElementText(String elements, int selectorIndex, String selectorProperty, long timeout) {
        // Outside web context the native web view is found by attach. The default class
        // UIWebBrowserView is used for empty elements and for class=UIWebView; selectorIndex is
        // the match index and timeout the search time. In web context no element is searched.
        WebElement el = this.webContextActive ? null : (NativeUiElement) attach(null,
                (elements == null || elements.isEmpty() || "class=UIWebView".equalsIgnoreCase(elements)) ? "class=UIWebBrowserView"
                        : elements,
                selectorIndex, timeout, null, false, null);
        return getElementText(el, selectorIndex, selectorProperty, timeout);
    }

    public final String evaluateJs(UiNode f, WebElement el, String script) {
        // addTimeStamp prepares the script, and the result is syntax checked before anything
        // reaches the device; a syntax error is reported as user input.
        String doubleBackSlash = HybridWebElement.addTimeStamp(script);

        Exception compile = ScriptEngine2.INSTANCE.getSyntexException(doubleBackSlash);
        if (compile != null) {
            throw new InternalException(compile, compile.getMessage(), InternalException.USER_INPUT_ERROR);
        }
        log.debug("script:\n" + doubleBackSlash);

        try {
            // Every script gets the result and element declarations in front. Unless it already
            // defines seelogger, the identification helper goes in front with its own copy of the
            // declarations; unless it already sets postScriptLoaded, the post script is appended.
            String loggerEnvironment = "var result = null; var element = \"\";";
            doubleBackSlash = loggerEnvironment + doubleBackSlash;
            if (!doubleBackSlash.contains("function seelogger(value) {")) {
                String postScript = HybridWebElement.initAndCompress("/com/torlelin/device/js/postIdentIOS.js");
                doubleBackSlash = loggerEnvironment + postScript + doubleBackSlash;
            }
            if (!doubleBackSlash.contains("var postScriptLoaded = true;")) {
                String postScript = HybridWebElement.initAndCompress("/com/torlelin/device/js/postIOS.js");
                doubleBackSlash += postScript;
            }
        } catch (IOException e) {
            // A resource that fails to load skips the rest of the wrapping, and the script runs
            // with whatever was added before the failure.
            log.debug("Cannot load or compress post script");
        }

        String result;
        // Outside the web context, el must be a NativeUiElement; its web view runs the escaped
        // script. In the web context the page id is found again before each attempt. The third
        // attempt rebuilds the webkit client first, and its failure reaches the caller.
        if (!this.webContextActive) {
            NativeUiElement nativeElement = (NativeUiElement) el;
            result = nativeElement.evaluateJs(doubleBackSlash);
        } else {
            // A ChromeElement carries the frame it was made with, so that frame is reused instead
            // of a new dump.
            if (f == null && el instanceof ChromeElement) f = ((ChromeElement) el).image;
            Integer mainWebkitId = findWebViewKey(f);
            try {
                result = this.webkitClient.launch(doubleBackSlash, mainWebkitId, this.getDisplayRotation());
            } catch (Exception e) {
                mainWebkitId = this.findWebViewKey(f);
                try {
                    result = this.webkitClient.launch(doubleBackSlash, mainWebkitId, this.getDisplayRotation());
                } catch (Exception e1) {
                    this.webkitClient.close();
                    this.ensureWebkitClient();
                    mainWebkitId = this.findWebViewKey(f);
                    result = this.webkitClient.launch(doubleBackSlash, mainWebkitId, this.getDisplayRotation());
                }
            }
        }
        log.debug("Javascript result:" + result);
        return result;
    }

    @Override
    public final String getElementText(WebElement el, int selectorIndex, String selectorProperty, long timeout) {
        // The selector property is the script itself, run by evaluateJs without a frame.
        String script = selectorProperty;
        String result = evaluateJs(null, el, script);

        return result;
    }

    private Integer findWebViewKey(UiNode f) {
        Integer mainWebkitId;
        // With several pages, the page is matched against the URL field of the dump. If none
        // matches, the client is rebuilt and the match is tried once more, which can still give
        // null. One page is taken directly; no pages give null.
        Map<Integer, Pair<String, String>> dumpUrls = webkitClient.getPortInfo();
        if (dumpUrls.size() > 1) {
            mainWebkitId = findUrlWebViewKey(f);
            if (mainWebkitId == null) {
                webkitClient.close();
                this.ensureWebkitClient();
                mainWebkitId = this.findUrlWebViewKey(f);
            }
        } else if (dumpUrls.keySet().size() == 1) {
            mainWebkitId = (Integer) dumpUrls.keySet().toArray()[0];
        } else {
            mainWebkitId = null;
        }
        return mainWebkitId;
    }

    private Integer findUrlWebViewKey(UiNode f) {
        // The attribute name depends on the uftAddon flag and is lower case when the flag is set.
        // A frame is dumped here when none is given.
        String by = AgentFlags.uftAddon ? "accessibilitylabel" : "accessibilityLabel";
        String locator = "//*[@" + by + "='URL']";
        if (f == null) {
            f = getFrame2(false);
        }
        UiNode[] found = XPathUtils.selectElements(locator, f, false, true);

        Integer mainWebkitId = findWebViewKeyByFrames(found);
        return mainWebkitId;
    }

    private Integer findWebViewKeyByFrames(UiNode[] frames) {
        Integer mainWebkitId = null;
        Map<Integer, Pair<String, String>> dumpUrls = webkitClient.getPortInfo();
        // A single page wins without looking at the frames.
        if (dumpUrls.size() == 1) {
            mainWebkitId = (Integer) dumpUrls.keySet().toArray()[0];
        } else if ((frames != null) && (frames.length > 0)) {
            for (UiNode anUrlFrame : frames) {
                String frameUrl = anUrlFrame.getPropertyValue("text");
                // the URL may differ between dump and webkit (but it should
                // start with the same characters)
                for (Integer id : dumpUrls.keySet()) {
                    Pair<String, String> pair = dumpUrls.get(id);
                    String url = pair.getRight();
                    String urlStr = frameUrl;
                    boolean equal = false;
                    if (url != null && urlStr != null) {
                        if (url.startsWith("http://")) {
                            url = url.substring(7);
                        }
                        if (url.startsWith("https://")) {
                            url = url.substring(8);
                        }
                        if (url.endsWith("/")) {
                            url = url.substring(0, url.length() - 1);
                        }
                        if (urlStr.endsWith("/")) {
                            urlStr = urlStr.substring(0, urlStr.length() - 1);
                        }

                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < urlStr.length(); i++) {
                            char c = urlStr.charAt(i);
                            if (c < 256)
                                sb.append(c);
                        }
                        String strippedUrlStr = sb.toString();

                        equal = url.startsWith(strippedUrlStr);
                        if (!equal) {
                            if (url.startsWith("www")) {
                                int dotIndex = url.indexOf('.');
                                if (dotIndex > 0 && dotIndex < (url.length() - 1)) {
                                    String strippedUrl = url.substring(dotIndex + 1);
                                    equal = strippedUrl.startsWith(strippedUrlStr);
                                }
                            }
                        }
                    }
                    // The first frame with any matching page decides; pages are tried in the map's
                    // iteration order.
                    if (equal) {
                        mainWebkitId = id;
                        break;
                    }
                }
                if (mainWebkitId != null) {
                    break;
                }
            }
        }
        return mainWebkitId;
    }

    @Override
    public final WebElement findWebView(String selector, int timeout, String action) {
        return findWebElementInternal(selector, timeout, action, 3000, null);
    }

    /**
     * As findWebView(String, int, String), with the frame to search in (a new one is taken when
     * null).
     */
    public final WebElement findWebView(String selector, int timeout, String action, UiNode f) {
        return findWebElementInternal(selector, timeout, action, 3000, f);
    }

    private WebElement findWebElementInternal(String selector, int timeout, String action, int waitTime, UiNode f) {
        if (this.webContextActive) { // in web context the page itself is the target
            this.webElementHandle = new ChromeElement(this, null);
            return this.webElementHandle;
        }

        // A selector made only of digits, such as "2", is an index: it replaces timeout and the
        // selector is cleared.
        if (selector != null && selector.matches("-?\\d+")) {
            timeout = Integer.parseInt(selector);
            selector = null;
        }

        // An empty selector falls back to the web view id taken from action. When that is also
        // empty or class=UIWebView, the selector becomes class=UIWebBrowserView.
        if ((selector == null || selector.isEmpty())
                && ((selector = extractWebviewId(action)) == null || selector.isEmpty()
                || "class=UIWebView".equalsIgnoreCase(selector))) {
            selector = "class=UIWebBrowserView";
        }

        int pos = selector.indexOf('=');
        if (pos > 0) { // we try to avoid native search, so we will try to find by XPath
            if (f == null) f = getFrame2(true);
            String by = selector.substring(0, pos);
            String value = selector.substring(pos + 1);
            String nativeSelector = toQuery(by, value);
            String locator = "//*[@" + by + "='" + value + "']";
            UiNode[] found = XPathUtils.selectElements(locator, f, true, true);
            // timeout here is the match index. With two matches, 0 and 1 pick one, and 2 or more
            // fail with the identification error.
            if (timeout < found.length) {
                final NativeUiElement element = new NativeUiElement(
                        this.uiNativeCache, this.deviceInfo, nativeSelector, timeout,
                        this.getScaleFactor(), this.isRotationEnabled(), this.getScreenBounds(), (com.torlelin.image.agent.iphone.devices.IosDevice) getControlObject(),
                        this.getAgent().getInstrumentationVersion(), found[timeout], this.version);
                element.getLocation();
                return element;
            }
            throw new InternalException(null, "WebView wasn't identify", InternalException.ELEMENT_IDENTIFICATION);
        }
        // A selector without '=', or one starting with it, goes to the native search for up to
        // 3000 ms, with timeout as the index.
        WebElement dom = (NativeUiElement) attach(null, selector, timeout, 3000, null, false, null);
        return dom;
    }

    public final boolean isWebContextActive() {
        return this.webContextActive;
    }

    public final boolean isWebOnly() {
        return isNonInstrumentedEnabled();
    }

    public final void setEnabled(boolean value) {
        // Sets browserInstallNeeded. openHybridUrl sets it after a failed USB attempt and clears
        // it after a reinstall.
        this.browserInstallNeeded = value;
    }

    private boolean needsBrowserInstall() {
        return this.browserInstallNeeded;
    }

    /**
     * Whether the screen is turned (landscape), so that element frames are mapped per window
     * orientation.
     */
    public final boolean isRotationEnabled() {
        return isLandscape();
    }

    public final void closeWebkitClient() {
        // A second call finds no client and only clears the flag.
        if (this.webkitClient != null) {
            webkitClient.close();
            webkitClient = null;
        }
        this.webContextActive = false;
    }

    @Override
    public boolean openUrl(String url, boolean closeSafari, boolean openHybrid) {
        // Reports true whenever setBrowser returns; failures arrive as exceptions from setBrowser.
        setBrowser(url, closeSafari, openHybrid);
        return true;
    }

    public final void setBrowser(String url, boolean closeSafari, boolean openHybrid) {
        // Parse the URL
        if ((url != null) && (url.toLowerCase().startsWith("chrome:") || url.toLowerCase().startsWith("safari:"))) {
            if (!isNonInstrumentedEnabled()) {
                throw new SeeTestInternalError("Non-instrumented mode is not enabled for the device.");
            }
            String actualUrl = url.toLowerCase().startsWith("chrome:") ? url.substring(7) : url.substring(7);
            url = actualUrl;

            // Open the webkit client, creates the safari browser as well
            closeWebkitClient();
            // The flag is set after closeWebkitClient because closing clears it.
            this.webContextActive = true;
        } else { // fallback to hybrid
            closeWebkitClient();
        }

        String actualUrl = this.normalizeBrowserUrl(url);

        if (this.webContextActive) {

            // With closeSafari the browser is closed first and launched again below.
            if (closeSafari) {
                // Close the active web context if it is safari
                try {
                    this.applicationClose(safariBundle);
                } catch (Exception e) {
                    log.warn("cannot close safari application", e);
                }
            }
            // Two launch attempts, 2 s apart. Each counts only if safariBundle is the foreground
            // app afterwards.
            if (!safariBundle.equals(this.getForegroundApp())) {
                if (!this.launchApp(safariBundle) || !safariBundle.equals(this.getForegroundApp())) {
                    log.warn("Could not start Safari, will wait 2 sec to try again.");
                    ImageStudioHelpers.sleep(2000);
                    if (!this.launchApp(safariBundle) || !safariBundle.equals(this.getForegroundApp())) {
                        throw new SeeTestInternalError("Could not start Mobile Safari");
                    }
                }
            }

            // When the address field still shows a placeholder text, a fixed page is typed and
            // opened with the go key. f is then cleared and the client dropped, so both are taken
            // again after the load.
            UiNode f = this.captureFrame(true, true, false, false);

            UiNode[] addrField = XPathUtils.selectElements(
                    "//*[@text='Search web or enter site name' or @text='Search or enter website name']", f, false, false);
            if ((addrField != null) && (addrField.length > 0)) {
                this.tap(null, -1,
                        (int) addrField[0].getBounds().getCenterX(),
                        (int) addrField[0].getBounds().getCenterY(), 1, false,
                        100);

                this.sendText("example.com", null, -1, false, 0, 0);

                f = this.captureFrame(true, true, false, false);
                UiNode[] gobtn = XPathUtils.selectElements("//*[@text='go']", f, false, false);
                if (gobtn != null && gobtn.length > 0) {
                    this.tap(null, -1, (int) gobtn[0].getBounds().getCenterX(),
                            (int) gobtn[0].getBounds().getCenterY(), 1, false, 100);
                    f = null;
                    this.closeWebkitClient();
                }
            }

            // The client is created only now, with the browser in front.
            this.ensureWebkitClient();

            this.webElementHandle = new ChromeElement(this, f);
            // registerPort gets the normalized URL and the rotation; getPortInfo then lists the
            // pages by id.
            this.webkitClient.registerPort(actualUrl, this.getDisplayRotation());

            // bring web page active by clicking an element on it
            Map<Integer, Pair<String, String>> dumpUrls = this.webkitClient.getPortInfo();

            // With several pages, an iPad taps the static text matching the title of the lowest
            // page id, or any static text when the title is empty. Other devices go through the
            // tab switcher in openSafariTabs.
            if (dumpUrls.size() > 1) {
                DeviceGenericInfo info = DeviceInfoCache.getInstance().getDeviceInfo(this);
                if (info.getModel() != null && info.getModel().toLowerCase().startsWith("ipad")) {
                    Pair<String, String> minVal = dumpUrls
                            .get(Collections.min(dumpUrls.keySet()));
                    if (minVal == null) return;

                    f = this.captureFrame(true, true, false, false);
                    String title = minVal.getLeft().replaceAll("'", "\\'");
                    String locator;
                    if (title.isEmpty()) {
                        locator = "//*[@class='UIAWindow']/*[@class='UIAStaticText']";
                    } else {
                        locator = "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @text='" + title + "']";
                    }
                    UiNode[] words = XPathUtils.selectElements(locator, f, false, true);
                    if (words != null && words.length > 0) {
                        UiNode w = words[0];
                        this.tap(null, -1,
                                (int) w.getBounds().x + w.getBounds().width / 2,
                                (int) w.getBounds().y + w.getBounds().height / 2,
                                1, false, 50);
                    }
                } else {
                    openSafariTabs(dumpUrls);
                }
            }
        } else {
            // Without a prefix the URL goes to openHybridUrl, where closeSafari decides whether
            // the browser is killed before it is relaunched.
            this.openHybridUrl(actualUrl, closeSafari);
        }
    }

    private void openSafariTabs(Map<Integer, Pair<String, String>> dumpUrls) {
        // open the desired page, not initial page
        Pair<String, String> minVal = dumpUrls
                .get(Collections.min(dumpUrls.keySet()));
        if (minVal == null) return;

        UiNode f = this.captureFrame(true, true, false, false);
        String title = minVal.getLeft().replaceAll("'", "\\'");

        // check if URL matches page title to avoid tabs view
        String by = AgentFlags.uftAddon ? "accessibilitylabel" : "accessibilityLabel";
        String locator = "//*[@class='UIAWindow']/*[@" + by + "='URL' and @class='UIAButton']" +
                "/*[@class='UIAElement']";

        // If the URL button's text already matches the target URL after the same trimming as
        // findWebViewKeyByFrames, nothing is tapped. Here the match is exact equality, not a
        // prefix.
        String dest = minVal.getRight();
        if (dest != null) {
            UiNode[] words = XPathUtils.selectElements(locator, f, false, true);
            if (words != null && words.length > 0) {
                String urlButtonText = words[0].getPropertyValue("text");
                if (dest.startsWith("http://")) {
                    dest = dest.substring(7);
                }
                if (dest.startsWith("https://")) {
                    dest = dest.substring(8);
                }
                if (dest.endsWith("/")) dest = dest.substring(0, dest.length() - 1);
                if (urlButtonText.endsWith("/")) urlButtonText = urlButtonText.substring(0, urlButtonText.length() - 1);

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < urlButtonText.length(); i++) {
                    char c = urlButtonText.charAt(i);
                    if (c < 256)
                        sb.append(c);
                }
                String strippedUrlButtonText = sb.toString();

                if (dest.equals(strippedUrlButtonText)) {
                    return;
                } else if (dest.startsWith("www")) {
                    int dotIndex = dest.indexOf('.');
                    if (dotIndex > 0 && dotIndex < (dest.length() - 1)) {
                        String strippedDest = dest.substring(dotIndex + 1);
                        if (strippedDest.equals(strippedUrlButtonText)) {
                            // destination matches current web page
                            return;
                        }
                    }
                }
            }
        }

        // check if current URL is in Pages mode to switch to tabs view
        locator = "//*[@class='UIAToolbar']/*[@" + by + "='Pages']";
        UiNode[] pages = XPathUtils.selectElements(locator, f, false, true);
        if (pages != null && pages.length > 0) {
            UiNode pagesBtn = pages[0];
            this.tap(null, -1, (int) pagesBtn.getBounds().x + pagesBtn.getBounds().width / 2,
                    (int) pagesBtn.getBounds().y + pagesBtn.getBounds().height / 2,
                    1, false, 50);
        }

        // select the desired page (assumes we are already in Pages mode)
        f = this.captureFrame(true, true, false, false);
        // The page button is chosen by title, or the first button when the title is empty. With no
        // button found, Done leaves the switcher.
        if (title.isEmpty()) {
            locator = "//*[@class='UIAWindow']/*[@class='UIAScrollView']/*[@class='UIAButton']";
        } else {
            locator = "//*[@class='UIAWindow']/*[@class='UIAScrollView']/*[@class='UIAButton' and @text='" + title + "']";
        }

        UiNode[] words = XPathUtils.selectElements(locator, f, false, true);
        if (words != null && words.length > 0) {
            UiNode w = words[0];
            this.tap(null, -1,
                    (int) w.getBounds().x + w.getBounds().width / 2,
                    (int) w.getBounds().y + w.getBounds().height / 2,
                    1, false, 50);
        } else {
            // exit Pages mode
            locator = "//*[@class='UIAWindow']//*[@class='UIAToolbar']/*[@" + by + "='Done']";
            words = XPathUtils.selectElements(locator, f, false, true);
            if (words != null && words.length > 0) {
                UiNode w = words[0];
                this.tap(null, -1,
                        (int) w.getBounds().x + w.getBounds().width / 2,
                        (int) w.getBounds().y + w.getBounds().height / 2,
                        1, false, 50);
            }
        }

    }

    private void ensureWebkitClient() {
        // A live client in web context is kept; anything else is closed and rebuilt. There is one
        // retry after 5 s, and a second failure is logged and thrown as a SeeTestInternalError
        // with its message.
        if (this.webkitClient != null) {
            if (this.webkitClient.isAlive() && this.webContextActive) {
                return;
            }
        }
        this.closeWebkitClient();
        this.webContextActive = true;

        try {
            if (this.deviceInfo.isRemote()) {
                this.webkitClient = new SafariWebkitClient(this.deviceInfo);
            } else {
                this.webkitClient = new LocalWebkitClient(this.deviceInfo);
            }
        } catch (Exception e1) {
            log.warn("Could not init WebKit client : " + e1.getMessage());
            try {
                ImageStudioHelpers.sleep(5000); // wait for safari to start, try again
                if (this.deviceInfo.isRemote()) {
                    this.webkitClient = new SafariWebkitClient(this.deviceInfo);
                } else {
                    this.webkitClient = new LocalWebkitClient(this.deviceInfo);
                }
            } catch (Exception e2) {
                log.error("Could not init WebKit client", e2);
                throw new SeeTestInternalError(e2.getMessage());
            }
        }
    }

    public final void initWebkitIfSafari() {
        // Does nothing when a client exists. Otherwise it creates one only in non-instrumented
        // mode with safariBundle in front. Failures are logged at debug level and dropped.
        if (this.webkitClient != null) {
            return;
        }
        try {
            boolean load = false;
            if (this.isNonInstrumentedEnabled()) {
                String app = this.getForegroundApp();
                if (app != null && app.equals(safariBundle)) {
                    load = true;
                }
            }
            if (load) {
                this.ensureWebkitClient();
            }
        } catch (Exception e) {
            log.debug("Failed to initialize the webkit client");
        }
    }

    private void openHybridUrl(final String url, boolean newBrowser) {
        // Two attempts. On a USB device a pending reinstall first closes and reinstalls the
        // browser and clears the flag; a reinstall failure throws at once.
        boolean notUsb = !this.getHost().equalsIgnoreCase("usb");
        for (int i = 0; i < 2; i++) {
            if (!notUsb && this.needsBrowserInstall()) {
                try {
                    this.applicationClose(browserBundle);
                } catch (Exception ignored) {
                }
                if (!this.reinstallBrowser()) {
                    throw new RuntimeException("Failed to install the Instrumented Browser on the iOS device.");
                }
                this.setEnabled(false);
            }
            // relaunchBrowser kills the browser first when newBrowser is set; then 2 s pass before
            // the address field is searched.
            this.relaunchBrowser(newBrowser);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            try {
                // A null url only relaunches the browser. Otherwise the address field (15 s) gets
                // the URL, the Go button (10 s) is clicked, and waitForElement waits up to 10 s
                // for the web view to stop loading.
                if (url != null) {
                    try {
                        this.attach(null, "class=UITextField", 0, 15000, null, false, null);
                        this.webElement.sendKeys(url);
                    } catch (RuntimeException e) {
                        log.error("Error in HybridGet: Cannot find address field " + e.getMessage());
                        throw e;
                    }
                    try {
                        this.attach(null, "text=Go", 0, 10000, null, false, null);
                        this.webElement.click();
                    } catch (RuntimeException e) {
                        log.error("Error in HybridGet: Cannot press Go button" + e.getMessage());
                        throw e;
                    }
                    this.waitForElement("class=UIWebView", 10000);
                }
                return;
            } catch (RuntimeException re) {
                // A first failure on USB marks the browser for reinstall and loops again; on any
                // other host it returns without an error. A second failure is rethrown.
                if (i == 0) {
                    if (!notUsb) {
                        this.setEnabled(true);
                    } else {
                        return;
                    }
                } else {
                    throw re;
                }
            }
        }
    }

    protected abstract void relaunchBrowser(boolean killFirst);

    /**
     * Scrolls until an element is shown.
     *
     * @param elementMethod the container to scroll in, or null or empty for the whole screen
     * @param elementValue  the element to scroll to, or {top} or {bottom}
     * @param pos           unused
     * @return true if the element is shown after scrolling
     */
    public final boolean scrollToElement(String elementMethod, String elementValue, int pos) {
        // XPath values are refused, and the value is split with parseSelector before the container
        // is looked at.
        if (elementValue != null && !elementValue.isEmpty() && elementValue.startsWith("xpath=//")) {
            throw new InternalException(null, "This operation doesn't support XPath", "");
        }
        String[] parts = parseSelector(elementValue);
        NativeUiElement el;
        // A container is found within 7 s and, with the check on, must overlap the screen. Without
        // one, an element with no selector stands for the whole screen.
        if (elementMethod != null && !elementMethod.isEmpty()) {
            el = (NativeUiElement) attach(null, elementMethod, 0, 7000, null, false, null);
            if (elementMethod != null && !elementMethod.isEmpty()) {
                try {
                    Point point = el.getLocation();
                    if (this.checkVisibleOnScreen) {
                        log.debug("Check on screen");
                        Dimension elementSize = el.getSize();
                        boolean on_screen = this.getScreenBounds().intersects(new Rectangle(point.x, point.y, elementSize.width, elementSize.height));
                        if (!on_screen) {
                            log.debug("Found but not on screen");
                            return false;
                        }
                    }
                } catch (Exception ex) {
                    return false;
                }
                // The container becomes the selected element.
                this.webElement = el;
            }
        } else {
            el = new NativeUiElement(this.uiNativeCache, this.deviceInfo, null, 0, this.getScaleFactor(), this.isRotationEnabled(),
                    this.getScreenBounds(), (com.torlelin.image.agent.iphone.devices.IosDevice) getControlObject(), this.getAgent().getInstrumentationVersion());
        }
        // {top} and {bottom}, in any case, scroll the container to its edge and report true unless
        // the device call throws.
        if (elementValue.equalsIgnoreCase("{top}")) {
            try {
                el.scrollToEdge(true);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        if (elementValue.equalsIgnoreCase("{bottom}")) {
            try {
                el.scrollToEdge(false);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        // scrollToItem gets the attribute and the escaped value. The item is then searched by
        // attach for 7 s as "attribute=value", which applies matchElement's own checks and selects
        // it, and with the check on it must finally overlap the full screen bounds. Any failure
        // prints its trace and gives false.
        try {
            String by = parts[0];
            String data = NativeLocator.escapeQuotes(parts[1]);
            el.scrollToItem(by, data);
            el = (NativeUiElement) attach(null, parts[0] + "=" + parts[1], 0, 7000, null, false, null);
            Point point = el.getLocation();
            if (this.checkVisibleOnScreen) {
                log.debug("Check on screen");
                Dimension elementSize = el.getSize();
                boolean on_screen = this.getScreenBounds().intersects(new Rectangle(point.x, point.y, elementSize.width, elementSize.height));
                if (!on_screen) {
                    log.debug("Found but not on screen");
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public final boolean matchesAlias(String uniqueUDID) {
        // Null never matches. Beyond the superclass rule, an id split at ':' must have 3 parts for
        // an IosDevice instance and 4 otherwise, and its second part must equal the host. For
        // example on host "h" the id "x:h:y:z" matches a controller that is not an IosDevice.
        if (uniqueUDID == null) {
            return false;
        }

        boolean onMachine = super.matchesAlias(uniqueUDID);
        if (onMachine) {
            return true;
        }
        final int required_length = (this instanceof IosDevice ? 3 : 4);
        String udidParts[] = uniqueUDID.split(":");
        if (udidParts.length != required_length) {
            return false;
        }
        if (getHost() != null && getHost().equals(udidParts[1])) {
            return true;
        }
        return false;
    }

    public final ElementInfo getRecordingAction(java.awt.Point point) {
        // Versions starting with "8.", or browser-mode recording on a legacy version, take the
        // element under the point from a full frame tree. Otherwise the point is divided by the
        // scale factor and sent as an exact dump request, and the returned frame is scaled back.
        // For example at scale 2 the point (300, 500) asks the device for (150, 250).
        if ((this.version != null && this.version.startsWith("8.")) ||
                (RecordingController.getInstance().isBrowserMode() && this.isLegacyVersion())) {
            UiNode f = this.getFrame2(true);
            ElementInfo found = ElementInfo.fromPoint(f, point);
            return found;
        }
        double zoom = getScaleFactor();
        UIElement[] tree = this.dumpElements((int) (point.x / zoom), (int) (point.y / zoom), true, true, false, false, false, null);
        if (tree == null || tree.length == 0 || tree[0] == null) {
            return null;
        }
        UIElement u = tree[0];
        ElementInfo elementInfo = new ElementInfo();
        elementInfo.point = point;
        Rectangle rec = new Rectangle((int) (u.accessibilityFrame.origin.x * zoom),
                (int) (u.accessibilityFrame.origin.y * zoom),
                (int) (u.accessibilityFrame.size.width * zoom),
                (int) (u.accessibilityFrame.size.height * zoom));
        elementInfo.bounds = rec;
        // Only non-empty attributes are recorded.
        if (u.accessibilityIdentifier != null && !u.accessibilityIdentifier.isEmpty()) {
            elementInfo.putAttribute("accessibilityIdentifier", u.accessibilityIdentifier);
        }
        if (u.placeholder != null && !u.placeholder.isEmpty()) {
            elementInfo.putAttribute("placeholder", u.placeholder);
        }
        if (u.text != null && !u.text.isEmpty()) {
            elementInfo.putAttribute("text", u.text);
        }
        if (u.accessibilityLabel != null && !u.accessibilityLabel.isEmpty()) {
            elementInfo.putAttribute("accessibilityLabel", u.accessibilityLabel);
        }
        if (u.clazz != null && !u.clazz.isEmpty()) {
            elementInfo.putAttribute("class", u.clazz);
            if (u.clazz.equals("UITextFieldBorderView")) {
                // workaround
                elementInfo.putAttribute("class", "UISearchBarTextField");
            }
        }
        // A null tag means the element has no tag.
        if (u.tag != null) {
            elementInfo.putAttribute("tag", String.valueOf(u.tag));
        }
        return elementInfo;
    }

    @Override
    public final boolean isRemoteOnly() {

        // Accepts the same states as isScreenOn.
        return getState() == DeviceStatus.Ready || getState() == DeviceStatus.Open;
    }

    public final boolean launchApp(String bundleIdToLaunch) {
        log.info("Trying to launch " + bundleIdToLaunch + " directly.");

        // Nothing is launched when the target is already in front. A remote device tries the
        // springboard search in non-instrumented mode, then the agent service. A local device
        // needs developer mode, keeps the 32 s spacing since lastLaunchTime, and tries the
        // springboard, then AppLauncher.
        String bundleId = getForegroundApp();
        boolean ok = bundleIdToLaunch.equals(bundleId);
        if (!ok) {
            if (this.deviceInfo.isRemote()) {
                if (isNonInstrumentedEnabled()) {
                    ok = startAppIfRunning(bundleIdToLaunch, bundleId);
                }
                if (!ok) {
                    ok = startIosApp(this.deviceInfo, bundleIdToLaunch);
                }
            } else {
                boolean devModeOn = IosUtils.setupDeveloperMode(deviceInfo.getSerialNumber());
                if (!devModeOn) {
                    log.warn("Could not run application " + bundleIdToLaunch + " on device " + this.deviceInfo
                            + ", - Could not setup development mode on the device.");
                } else {
                    try {
                        long delta = System.currentTimeMillis() - this.lastLaunchTime;
                        // For example a launch 10000 ms after the previous one sleeps 22000 ms.
                        if (delta < 32000) {
                            Thread.sleep(32000 - delta);
                        }
                        if (isNonInstrumentedEnabled()) {
                            ok = startAppIfRunning(bundleIdToLaunch, bundleId);
                        }
                        if (!ok) {
                            ok = AppLauncher.getInstance(deviceInfo.getSerialNumber()).launchApp(bundleIdToLaunch);
                        }

                        if (ok) {
                            log.info("Started application " + bundleIdToLaunch + " on " + this.deviceInfo);
                        } else {
                            log.info(
                                    "Could not start application " + bundleIdToLaunch + " on " + this.deviceInfo);
                        }
                    } catch (Exception e) {
                        log.warn("Failure. could not launch application " + bundleIdToLaunch, e);
                        ok = false;
                        // Only an InternalException escapes here; other failures give false.
                        if (e instanceof InternalException) {
                            throw (InternalException) e;
                        }
                    }
                }
            }
        }
        return ok;
    }

    public static boolean startIosApp(final DeviceInfoImpl device, final String bid) {
        boolean ok;
        IosDevicesService deviceService = null;
        try {
            // The agent address "host:port" is split, and the service gets a 120000 ms timeout.
            // The service message "User interaction is needed" becomes a user-facing
            // InternalException; other failures are logged and give false. The client is closed in
            // finally.
            String p[] = device.getAgentAddress().split(":");
            deviceService = AgentManagementClientFactory.createIosService(p[0],
                    Integer.parseInt(p[1]), 120000);
            deviceService.startApplication(device.getSerialNumber(), bid);
            ok = true;
            log.info("Started application " + bid + " on " + device);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().equals("User interaction is needed")){
                throw new InternalException(null, "Please Launch iOS Bridge Application On The Device. This Is Only Required Upon First Connection.", InternalException.INTERNAL_ERROR);
            }
            log.warn("Failure. Could not launch application " + bid + " on "
                    + device, e);
            ok = false;
        } finally {
            if (deviceService != null) {
                AgentManagementClientFactory.closeClient(deviceService);
            }
        }
        return ok;
    }

    @Override
    public boolean uninstallApplication(String identifier, boolean inSeleniumApps) {
        return uninstallApp(identifier, inSeleniumApps);
    }

    public final boolean uninstallApp(String identifier, boolean inSeleniumApps) {
        // The app is closed first; a failure to close is dropped.
        try {
            applicationClose(identifier);
        } catch (Exception ignored) {

        }
        // An identifier starting with "cloud:" is uninstalled through the cloud server. The
        // method otherwise returns true, and remote agent failures reach the caller.
        if (identifier != null && identifier.startsWith("cloud:")) {
            return uninstallCloudApplication(stripCloudPrefix(identifier));
        }

        // Remote: the agent service uninstalls with a 30000 ms timeout. Local: the app is
        // uninstalled only when IosUtils finds its path, so an absent app still gives true.
        if (deviceInfo.isRemote()) {
            DeviceInfoImpl device = deviceInfo;
            IosDevicesService deviceService = null;
            try {
                String p[] = device.getAgentAddress().split(":");
                int port = Integer.parseInt(p[1]);
                deviceService = AgentManagementClientFactory.createIosService(p[0],
                        port, 30000);
                deviceService.uninstallApplication(identifier, device.getSerialNumber());
            } finally {
                if (deviceService != null) {
                    AgentManagementClientFactory.closeClient(deviceService);
                }
            }
        } else {
            String appPath = IosUtils.getApplicationPath(this.deviceInfo.getSerialNumber(), identifier);
            if (appPath != null) IosUtils.uninstallApplication(identifier, this.deviceInfo.getSerialNumber());
        }
        return true;
    }

    public final ArrayList<String> listDevices() {
        // Collects bundle ids, not names, of apps whose display name is neither null nor the text
        // "null". Local devices ask IosUtils; remote ones ask the agent service.
        ArrayList<String> applications = new ArrayList<>();
        if (!getDeviceInfo().isRemote()) {
            List<com.torlelin.device.ios.AppInfo> apps = IosUtils.getApplicationsInfo(this.getDeviceInfo().getSerialNumber());
            for (com.torlelin.device.ios.AppInfo app : apps) {
                String name = app.getBundleDisplayName();
                if (name != null && !"null".equals(name)) {
                    applications.add(app.getBundleId());
                }
            }
        } else {
            List<IosApplicationInfo> apps = IosDeviceController
                    .getAppsInfo(this.getDeviceInfo());
            for (IosApplicationInfo app : apps) {
                String name = app.getBundleDisplayName();
                if (name != null && !"null".equals(name)) {
                    applications.add(app.getBundleId());
                }
            }
        }
        return applications;
    }

    public final String getCurrentApplicationName() {
        return getForegroundApp();
    }

    /**
     * @return Boolean indicating whether the non-instrumented mode is enabled.
     */
    public final boolean isNonInstrumentedEnabled() {
        // Only the text "true", in any case, enables it; a missing setting gives false.
        String nonInstrumentedEnabled = getSetting("enable-non-instrumented-mode");
        return Boolean.parseBoolean(nonInstrumentedEnabled);
    }

    /**
     * Sets whether the non-instrumented mode is enabled.
     */
    public void setNonInstrumented(boolean nonInstrumented) {
        // Turning the mode off always succeeds. Turning it on first makes sure a signing profile
        // exists, fetching it from the cloud when needed, then looks it up again; any failure
        // leaves the setting as it was and throws a configuration error.
        if (!nonInstrumented) {

            saveSetting("enable-non-instrumented-mode", "false");
        } else {
            try {
                ensureSigningProfile(this.deviceInfo.getSerialNumber());
                ProvisionProfileCache.getInstance().findProfile(this.deviceInfo.getSerialNumber(), true, null);
            } catch (Exception ex) {
                throw new WrongConfigurationException("Developer iOS code signing is not configured.");
            }
            saveSetting("enable-non-instrumented-mode", "true");
        }
    }

    public final InstallResult installApplication(String file, boolean forInstrumentation) {
        return installApp(file, true, forInstrumentation);
    }

    /**
     * Installs an application file or a registered application on the device.
     */
    public final InstallResult installApp(String file, boolean clean, boolean forInstrumentation) {

        // resolveAppFile turns the argument into a path. When no file exists there, the path is
        // looked up as an application in the repository.
        String path = resolveAppFile(file);
        File f = new File(path);
        String pkg = null;
        AppData app = null;
        boolean instrumented = false;
        String v = null;
        try {
            // For instrumentation, an existing file is checked for being already instrumented and
            // its bundle version is read; failures are dropped.
            if (f.exists() && forInstrumentation) {
                IosInstrumentation instr = new IosInstrumentation(f,
                        ImageStudioHelpers.getApkDir(), null, null, NoOpProgressMonitor.getInstance());
                instrumented = instr.checkInstrumentationStatus() == InstrumentationStatus.ALREADY_INSTRUMENTED;
                v = instr.getBundleVersion();
            }
        } catch (Exception ignored) {

        }
        // An existing file for instrumentation is registered in the repository, which is then
        // reloaded. Package and version come from the registered entry, and its cached
        // instrumented ipas are deleted.
        if (forInstrumentation) {
            if (f.exists()) {
                try {
                    log.info("Will load IPA: " + f.getAbsolutePath());
                    Properties p = ProvisionProfileCache.getInstance().createAppProperties(f, NoOpProgressMonitor.getInstance());
                    if (p != null) {
                        AppRepository.registerApplication(f, p.getProperty("file.name"));
                        AppRepository.getInstance().load();
                        pkg = p.getProperty("bundleIdentifier");
                        app = AppRepository.getInstance().getApp(pkg);
                        v = String.valueOf(app.getVersion());
                        ProvisionProfileCache.getInstance().deleteIpas(app.toAppInfo(), true);
                    }
                } catch (Exception e) {
                    log.error("could not load properties for application " + f, e);
                }
            }
        }

        boolean removeTemporaryFile = false;
        // A missing file is looked up by name, after loading the repository if it is empty. A
        // cloud application is installed through the cloud server instead and returns here.
        if (!f.exists()) {
            if (AppRepository.getInstance().size() == 0) {
                AppRepository.getInstance().load();
            }
            app = AppRepository.getInstance().getApp(path);
            if (app != null) {
                if (app.cloudApp) {
                    return installCloudAppBundle(app, forInstrumentation, false);
                }
                File appFile = app.getFile();

                path = appFile.getAbsolutePath();
                pkg = app.getPackageName();
                v = String.valueOf(app.getVersion());
            }
            // With clean false, the original file from the original-files directory is installed.
            if (!clean) {
                File original = new File(ImageStudioHelpers.getOriginalApksDir(), app.getOriginalName());
                if (original.exists()) {
                    path = original.getAbsolutePath();
                } else {
                    throw new InternalException(null,
                            "The original file is not exist in the originalApkDir", InternalException.OPERATION_FAILURE);
                }
            }
        }
        f = new File(path);
        // A file placed directly in the apk directory and not meant for instrumentation counts as
        // temporary.
        if (!forInstrumentation && f.exists() && f.getParentFile() != null &&
                f.getParentFile().equals(AbstractDevice.getApkDirectory())) {
            removeTemporaryFile = true;
        }
        try {
            this.applicationClose(pkg);
        } catch (Exception ex) {
            // Do nothing
        }
        try {
            ensureSigningProfile(this.deviceInfo.getSerialNumber());
        } catch (Exception ex) {
            log.error("Failed to sign data from cloud", ex);
        }

        // The given path is installed when there is no repository entry, the file is temporary or
        // already instrumented, or clean is false. Otherwise the instrumented ipa for this device
        // from ProvisionProfileCache is installed.
        if (app == null || removeTemporaryFile || instrumented || !clean) {
            remoteInstall(this.deviceInfo, path);
        } else {
            f = ProvisionProfileCache.getInstance().getInstrumentedIpa(this.deviceInfo.getSerialNumber(), app.toAppInfo());
            remoteInstall(this.deviceInfo, f.getAbsolutePath());
        }
        // The result carries the package and version found above; either may be null.
        InstallResult result = new InstallResult();
        result.packageName = pkg;
        result.version = v;
        return result;
    }

    /**
     * Installs an application that a cloud server holds, through the cloud server.
     */
    private InstallResult installCloudAppBundle(AppData app, boolean forInstrumentation, boolean keepData) {
        AppInfo info = installCloudApplication(app.getPackageName(), app.getAppVersion(), app.getMainActivity(),
                forInstrumentation, keepData, null);
        InstallResult result = new InstallResult();
        result.packageName = info.getPackageName();
        result.version = info.getVersion();
        return result;
    }

    public static void ensureSigningProfile(String deviceId) {
        // An existing profile for the device ends the method. Otherwise the mode comes from the
        // first cloud server: MODE_1 when it is connected, MODE_2 when it is known but not
        // connected, MODE_3 when there is none. Only MODE_1 fetches signing data.
        try {
            ProvisionProfileCache.getInstance().findProfile(deviceId, true, null);
            log.info("existing profiles was found for: " + deviceId);
        } catch (Exception ex) {
            log.info("No profile was found for: " + deviceId + ", will try to get it from the cloud");
            CloudServerManager cloudManager = CloudServerManager.getInstance();
            int conMode;
            String server = cloudManager.getFirstServerName();
            if (server != null && cloudManager.connections.containsKey(server)) {
                CloudDeviceManager connection = cloudManager.getConnection(server);
                if (connection != null && connection.connected) {
                    conMode = ConnectionMode.MODE_1;
                } else {
                    conMode = ConnectionMode.MODE_2;
                }
            } else {
                conMode = ConnectionMode.MODE_3;
            }
            if (conMode == ConnectionMode.MODE_1) {
                byte[] data = null;
                String connName = cloudManager.getFirstServerName();
                if (connName != null) {
                    CloudDeviceManager connection = cloudManager.getConnection(connName);
                    data = connection.facade.getSigningDataFor(deviceId);
                }
                // The data is written to a temporary zip and unpacked into a signing bundle. Its
                // profile, key file and password are added to the cache on macOS and imported
                // elsewhere. The bundle's directory is deleted afterwards, and failures are only
                // logged.
                if (data != null) {
                    File dir = null;
                    try {
                        File zip = TempFileManager.getInstance().createTempFile();
                        FileUtils.writeByteArrayToFile(zip, data);
                        IosSigningBundle bundle = new IosSigningBundle(zip);
                        bundle.createBundle();
                        dir = bundle.getProvisioningFile().getParentFile();
                        zip.delete();

                        if (OsUtils.isMac()) {
                            ProvisionProfileCache.getInstance().addProfile(bundle.getProvisioningFile(), bundle.getP12File(),
                                    bundle.getPassword());
                        } else {
                            ProvisionProfileUtils.importProfile(bundle.getProvisioningFile(), bundle.getP12File(),
                                    bundle.getPassword());
                        }
                    } catch (Exception e1) {
                        log.warn("Could not import signing data from cloud", e1);
                    } finally {
                        if (dir != null) {
                            try {
                                FileUtils.deleteDirectory(dir);
                            } catch (IOException e1) {
                            }
                        }
                    }

                }
            }
        }
    }

    public static void remoteInstall(DeviceInfoImpl deviceToInstall, String filePath) {
        // Installing the file on the device
        if (deviceToInstall.isRemote()) {
            IosDevicesService deviceService = null;
            try {
                String p[] = deviceToInstall.getAgentAddress().split(":");
                int port = Integer.parseInt(p[1]);
                UploadFileLogic uploader = new UploadFileLogic(new File(filePath),
                        p[0], port, 300000);
                String uploadedPath = uploader.upload();
                deviceService = AgentManagementClientFactory.createIosService(p[0],
                        port, 120000);
                deviceService.installApplication(uploadedPath, deviceToInstall.getSerialNumber());
            } catch (IOException e) {
                log.error("could not upload file to " + deviceToInstall.getAgentAddress(), e);
            } finally {
                if (deviceService != null) {
                    AgentManagementClientFactory.closeClient(deviceService);
                }
            }
        } else {
            IosUtils.installApplication(filePath, deviceToInstall.getSerialNumber());
        }
    }

    public static void runMayfly(DeviceInfoImpl device) {
        // Calls the agent service's mayfly for the device with a 120000 ms timeout. Any failure is
        // logged, and the client is closed in finally.
        IosDevicesService deviceService = null;
        try {
            String p[] = device.getAgentAddress().split(":");
            int port = Integer.parseInt(p[1]);
            deviceService = AgentManagementClientFactory.createIosService(p[0],
                    port, 120000);
            deviceService.mayfly(device.getSerialNumber());
        } catch (Exception e) {
            log.error("could not run mayfly on " + device.getAgentAddress(), e);
        } finally {
            if (deviceService != null) {
                AgentManagementClientFactory.closeClient(deviceService);
            }
        }
    }

    public final String queryText(String property, String params) {
        // A prior search is required. For "dump", the last search's attribute, value and index
        // pick one element out of an unflattened dump in depth-first order; its subtree is
        // flattened, mapped like findElements, and turned into visible text, and no match gives
        // "". Any other property is read from the selected native element.
        checkSelected();
        if ("dump".equals(property)) {
            UIElement[] element = dumpElements(-1, -1, false, false, false, false, false, null);

            double zoom = this.computeZoom(element, this.getScreenBounds());
            RectangleMapper mapper = new RotatingScaleTransform(
                    this.getScaleFactor(), this.isRotationEnabled(), this.getAgentScreenSize(), this.isIpad(),
                    this.version);

            ArrayList<UIElement> es = new ArrayList<>();
            String matchedAttribute = this.lastAttribute;
            String matchedValue = this.lastValue;
            int matchedIdx = this.lastIndex;

            collectMatchingElements(es, matchedAttribute, matchedValue, matchedIdx, element);
            UIElement e = null;
            // For example index 1 with three matches takes the second match in depth-first order;
            // an index of 3 or more gives no element.
            if (matchedIdx < es.size()) {
                e = es.get(matchedIdx);
            }

            if (e != null) {
                ArrayList<UIElement> tmp = new ArrayList<>();
                // Get all children of RootElement
                UIElement.collectElementIn(-1, -1, e, tmp);
                ArrayList objectToren = new ArrayList();
                for (UIElement u : tmp) {
                    NativeUiElement nativeElement = toNativeElement(u);
                    mapper = this.updateMapper(zoom, mapper, u);
                    // check if element must be mapped
                    nativeElement.bounds = mapper.map(nativeElement.bounds);
                    objectToren.add(nativeElement);
                }
                return ImageStudioHelpers.getVisibleText(objectToren, null, false, null);
            }
            return "";
        }
        return ((NativeUiElement) this.webElement).getProperty(property);
    }

    public final int countElements(String timeout, boolean isTable) {
        // isTable reads totalVisibleRows, otherwise totalRows, from the selected native element. A
        // reply that is not an integer throws with the reply in the message.
        String result;
        if (isTable) {
            result = ((NativeUiElement) this.webElement).getProperty("totalVisibleRows");
        } else {
            result = ((NativeUiElement) this.webElement).getProperty("totalRows");
        }

        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            String m = "Could not get rows count, result from device: " +
                    result;
            log.error(m);
            throw new RuntimeException(m);
        }
    }

    @Override
    public final boolean waitForElement(String timeout, long intTimeout) {
        // timeout here is the web view selector: null picks the default web view, and anything
        // else is searched by attach for 3 s. intTimeout is the wait in ms.
        try {
            long wait = System.currentTimeMillis() + intTimeout;
            if (timeout == null) {
                webElement = findWebView(null, 0, null);
            } else {
                attach(null, timeout, 0, 3000, null, false, null);
            }

            // Polls isLoading every 500 ms until it reads "0". The deadline is checked after each
            // sleep, so at least one poll happens. Search and read failures are logged and give
            // false.
            for (; ; ) {
                String result = ((NativeUiElement) this.webElement).getProperty("isLoading");
                if ("0".equalsIgnoreCase(result)) {
                    return true;
                }

                try {
                    Thread.sleep(500); // Sleep to stop the loop from running too fast.
                } catch (InterruptedException e2) {
                }

                if (System.currentTimeMillis() >= wait) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            log.warn("Could not check loading state of webview " + this.webElement, e);
        }
        return false;
    }

    @SneakyThrows
    @Override
    public final Rectangle waitForZone(String s, int i) {
        // An InternalException from the client setup is rethrown; any other failure starts the
        // LaunchAgent monitoring task instead.
        try {
            ensureWebkitClient();
        } catch (Exception e) {
            if (e instanceof InternalException) throw e;
            try {
                setMonitoring("task:com.torlelin.LaunchAgent", true, false);
            } catch (Exception ex) {
                log.warn("Failure. Cannot not launch instrumented browser through iOS bridge.", ex);
            }

        }
        if (getAgent() != null) {
            getAgent().getPreferredSize();
            // A zero width means no frame has arrived yet, so frames are captured for up to 4 s
            // until one has an image.
            if (getAgent().getPreferredSize().width == 0) {
                long st = System.currentTimeMillis();
                // wait up to 4 seconds for the first screen image
                while ((System.currentTimeMillis() - st) <= 4000) {
                    try {
                        Screen imagePayload = getAgent().captureFrame(false);
                        if (imagePayload.getImage() != null) {
                            break;
                        }
                    } catch (Exception ex) {
                        log.warn(ex.getMessage(), ex);
                    }
                }
                if (getAgent() == null) {
                    return new Rectangle();
                }
                getAgent().getPreferredSize();
            }
        }

        // Returns the agent's preferred size at origin (0, 0), or null without an agent.
        Rectangle bounds = null;
        if (getAgent() != null) {
            bounds = new Rectangle(0, 0, getAgent().getPreferredSize().width,
                    getAgent().getPreferredSize().height);
        }
        return bounds;
    }

    public final String getElementBoundsAtNative(String counter, String counters) {
        if (counters == null || counters.isEmpty()) {
            return "";
        }
        // counters is the tab-separated "cpu, memory, battery" text built by getAppVersion, and
        // counter names the field. The cpu value keeps at most two decimals in the default locale,
        // for example "12.3456" becomes "12.35". A missing field gives "".
        String[] args = counters.split("\\t");
        if ("cpu".equalsIgnoreCase(counter)) {
            if (args.length > 0) {
                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setMaximumFractionDigits(2);
                return formatter.format(Double.parseDouble(args[0]));
            }
            return "";
        } else if ("memory".equalsIgnoreCase(counter)) {
            if (args.length > 1) {
                return args[1];
            }
        } else if ("battery".equalsIgnoreCase(counter)) {
            if (args.length > 2) {
                return args[2];
            }
        }
        return "";
    }

    private boolean startAppIfRunning(String bundleIdToLaunch, String foregroundBundle) {
        boolean result = false;
        Pair<String, String> p;
        // Local: the app's display name, or its bundle name when the display name is missing, must
        // be unique among installed apps; another app with the same name at a different path
        // discards the match. Remote: the agent's app properties give the bundle id and display
        // name.
        if (!this.getDeviceInfo().isRemote()) {
            com.torlelin.device.ios.AppInfo info = AppLauncher.getInstance(this.getDeviceInfo().getSerialNumber()).findApp(bundleIdToLaunch);
            if (info != null) {
                String name = info.getBundleDisplayName();
                if (name == null || "null".equals(name)) {
                    name = info.getBundleName();
                }
                List<com.torlelin.device.ios.AppInfo> apps = IosUtils.getApplicationsInfo(this.getDeviceInfo().getSerialNumber());
                for (com.torlelin.device.ios.AppInfo app : apps) {
                    String namex = app.getBundleDisplayName();
                    if (namex == null || "null".equals(namex)) namex = app.getBundleName();
                    if (namex.equals(name) && !app.getPath().equals(info.getPath())) {
                        // can't rely on displayed name, since devs tend to use the same name for different apps (including SDK)
                        info = null;
                        break;
                    }
                }
                p = info != null ? Pair.of(info.getBundleId(), name) : null;
            } else {
                p = null;
            }
        } else {
            p = getRemoteAppProps(this.getDeviceInfo(), bundleIdToLaunch);
        }

        // No properties give false, and an app already in front gives true. Otherwise home is
        // pressed and the display name is searched on the springboard and tapped.
        if (p == null) {
            log.info("could not retrieve application properties for " + bundleIdToLaunch + " or there are two apps with the same name.");
        } else if (foregroundBundle != null && foregroundBundle.equals(p.getLeft())) {
            log.info("It seems like " + bundleIdToLaunch + " is already running.");
            result = true;
        } else {
            String displayName = p.getRight();

            this.sendText("{HOME}", null, -1, false, -1, -1);
            result = findAppOnSpringboard(displayName, true);
        }
        return result;
    }

    private boolean findAppOnSpringboard(String displayName, boolean shouldTap) {
        boolean result = false;
        // we assume the app exists on the springboard, we seek for it
        Rectangle b = this.getScreenBounds();
        // Up to 10 frames are examined, and a keyboard on the first frame stops the search with
        // false.
        UiNode previous = null;
        boolean forward = false;
        for (int i = 0; i < 10; i++) {
            UiNode f = this.getFrame2(false);
            if (i == 0 && this.hasKeyboard(f)) {
                break;
            }
            String fragment = ImageStudioHelpers.generateConcatForXPath(displayName);
            String locator = "//*[@text=" + fragment + "]";
            UiNode[] matches = XPathUtils.selectElements(locator, f, false, false);

            if (matches != null && matches.length != 0) {
                Rectangle elementB = matches[0].getBounds();
                // A match left of the screen drags right and one right of it drags left. A visible
                // match is tapped when shouldTap is set, with a 2 s pause, and gives true.
                if (elementB.x < 0) {
                    this.drag(100, 10, b.height / 2, b.width - 10, b.height / 2, 1000);
                } else if (elementB.x > b.width) {
                    this.drag(100, b.width - 10, b.height / 2, 10, b.height / 2, 1000);
                } else {
                    if (shouldTap) {
                        tap(null, -1, elementB.x + elementB.width / 2, elementB.y + elementB.height / 2, 1, false, 100);
                    }
                    ImageStudioHelpers.sleep(2000); // allows the app to show or become active
                    return true;
                }
            } else {
                log.warn("Could not find name " + fragment + " in Springboard");
                // After a miss, the button texts of this frame and the previous one are compared;
                // when the current set holds every previous text, paging made no progress. The
                // first time, the direction flips to forward and the springboard is dragged back i
                // - 1 pages; the second time the search gives false.
                if (previous != null) {
                    UiNode[] currBtns = XPathUtils.selectElements("//*[@class='UIAScrollView']/*[@class='UIAButton']", f, false, false);
                    UiNode[] prevBtns = XPathUtils.selectElements("//*[@class='UIAScrollView']/*[@class='UIAButton']", previous, false, false);
                    HashSet<String> curr = new HashSet<>();
                    HashSet<String> prev = new HashSet<>();
                    if (currBtns != null && prevBtns != null) {
                        curr.addAll(collectButtonTexts(currBtns));
                        prev.addAll(collectButtonTexts(prevBtns));
                        // the same page again means the last page was reached
                        boolean stop = curr.containsAll(prev);
                        if (stop) {
                            if (forward) {
                                return false;
                            }

                            forward = true;
                            for (int j = 0; j < i - 1; j++) {
                                dragSpringboard(b, true);
                            }
                        }
                    }
                }

                dragSpringboard(b, forward);
                previous = f;
            }
        }
        return result;
    }

    private void dragSpringboard(Rectangle b, boolean forward) {
        // Forward drags from the right edge to the left edge at mid height, and backward the other
        // way; both stay 10 pixels from the edges.
        if (forward) {
            this.drag(100, b.width - 10, b.height / 2, 10, b.height / 2, 1000);
        } else {
            this.drag(100, 10, b.height / 2, b.width - 10, b.height / 2, 1000);
        }
    }

    private static HashSet<String> collectButtonTexts(UiNode[] currBtns) {
        HashSet<String> btnTexts = new HashSet<>();
        for (UiNode btn : currBtns) {
            String t = btn.getPropertyValue("text");
            if (t != null) {
                btnTexts.add(t);
            }
        }
        return btnTexts;
    }

    private static List<IosApplicationInfo> getAppsInfo(
            DeviceInfoImpl device) {
        // Any failure is logged and gives null.
        IosDevicesService deviceService = null;
        try {
            String p[] = device.getAgentAddress().split(":");
            deviceService = AgentManagementClientFactory.createIosService(p[0],
                    Integer.parseInt(p[1]), 120000);
            List<IosApplicationInfo> result = deviceService
                    .getApplicationsInfo(device.getSerialNumber());
            return result;
        } catch (Exception e) {
            log.warn("Failure. Could not get applications info on " + device, e);
            return null;
        } finally {
            if (deviceService != null) {
                AgentManagementClientFactory.closeClient(deviceService);
            }
        }
    }

    /**
     * Presses home on a device of a remote agent, through the agent's iOS service.
     */
    public static void sendHome(DeviceInfoImpl device) {
        // Failures reach the caller; the client is still closed in finally.
        IosDevicesService deviceService = null;
        try {
            String p[] = device.getAgentAddress().split(":");
            deviceService = AgentManagementClientFactory.createIosService(p[0],
                    Integer.parseInt(p[1]), 30000);
            deviceService.sendHome(device.getSerialNumber());
        } finally {
            if (deviceService != null) {
                AgentManagementClientFactory.closeClient(deviceService);
            }
        }
    }

    /**
     * Reads the NSBundleId and NSBundleDisplayName values. Null properties or any failure give
     * null.
     */
    private static Pair<String, String> getRemoteAppProps(DeviceInfoImpl device, String bid) {
        IosDevicesService deviceService = null;
        try {
            String p[] = device.getAgentAddress().split(":");
            deviceService = AgentManagementClientFactory.createIosService(p[0],
                    Integer.parseInt(p[1]), 120000);
            Map props = deviceService.getAppProps(device.getSerialNumber(), bid);
            if (props == null) return null;
            String displayName = (String) props.get("NSBundleDisplayName");
            String bundleId = (String) props.get("NSBundleId");
            return Pair.of(bundleId, displayName);
        } catch (Exception e) {
            log.warn(
                    "Failure. Could not launch application " + bid + " on "
                            + device, e);
            return null;
        } finally {
            if (deviceService != null) {
                AgentManagementClientFactory.closeClient(deviceService);
            }
        }
    }

    /**
     * Opens the application by tapping its name on the home screen; one already in the foreground
     * is left as it is.
     */
    public final boolean launchByClick(String bundleId, String displayName) {
        if (bundleId != null && bundleId.equals(getForegroundApp())) {
            return true;
        }
        return launchAppByName(displayName, true);
    }

    /**
     * Whether this device kind launches applications with launch options, that is, overrides
     * launchApplication(String, ArgumentMap) of Device.
     */
    public boolean supportsLaunchOptions() {
        try {
            return getClass().getMethod("launchApplication", String.class, ArgumentMap.class)
                    .getDeclaringClass() != Device.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Taps the center of the first element that the locator finds in a fresh dump; false when
     * none is found.
     */
    public boolean tapElement(String locator, com.torlelin.device.dump.CodeLoc codeLoc) {
        ViewNode[] elements = com.torlelin.image.xpath.ElementLocator.getInstance()
                .findElements(locator, getDump(codeLoc), false, false);
        if (elements == null || elements.length == 0) {
            return false;
        }
        Rectangle bounds = elements[0].getBounds();
        tap(null, -1, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, 1, false, 100);
        return true;
    }

    public final boolean launchAppByName(String displayName, boolean shouldTap) {
        // Legacy devices in non-instrumented mode search the home screen by text. All others
        // search through the template matcher in searchAndOpenApp.
        if (this.legacyIos && this.isNonInstrumentedEnabled()) {
            this.sendText("{HOME}", null, -1, false, -1, -1);
            Rectangle b = this.getScreenBounds();
            // Up to 5 frames. When no text form matches, the paged springboard search decides, and
            // its failure throws an identification error.
            for (int i = 0; i < 5; i++) {
                UiNode f = this.getFrame2(false);
                String fragment = ImageStudioHelpers.generateConcatForXPath(displayName);
                // exact text first, then ignoring case, then partial text
                UiNode[] matches = XPathUtils.selectElements("//*[@text=" + fragment + "]", f, false, false);
                if (matches == null || matches.length == 0) {
                    matches = XPathUtils.selectElements("//*[@text=" + fragment.toLowerCase() + "]", f, false, false, true);
                }
                if (matches == null || matches.length == 0) {
                    matches = XPathUtils.selectElements("//*[contains(@text," + fragment + ")]", f, false, false);
                }
                if (matches == null || matches.length == 0) {
                    matches = XPathUtils.selectElements("//*[contains(@text," + fragment.toLowerCase() + ")]", f, false, false, true);
                }
                if (matches == null || matches.length == 0) {
                    if (!findAppOnSpringboard(displayName, shouldTap)) {
                        throw new InternalException(null, "Element " + displayName + " wasn't found",
                                InternalException.ELEMENT_IDENTIFICATION);
                    }
                    return true;
                }
                Rectangle elementB = matches[0].getBounds();
                // An off-screen match left of the screen drags right; any other off-screen match
                // drags left, then the loop looks again.
                if (!b.contains(elementB)) {
                    if (elementB.x < 0) {
                        this.drag(100, 10, b.height / 2, b.width - 10, b.height / 2, 1000);
                    } else {
                        this.drag(100, b.width - 10, b.height / 2, 10, b.height / 2, 1000);
                    }
                    continue;
                }
                if (shouldTap) {
                    tap(null, -1, elementB.x + elementB.width / 2, elementB.y + elementB.height / 2, 1, false, 100);
                }
                ImageStudioHelpers.sleep(2000);
                return true;
            }
            return false;
        } else {
            // When the stream quality is below 90, it is raised to 90 for the image search on an
            // IosInjector agent and restored in finally.
            int qualityBeforeClick = 90;
            boolean changedQuality = false;
            try {
                if ((qualityBeforeClick = ImageSetting.QUALITY.getIntValue(this)) < 90) {
                    SocketDeviceBase ia = getAgent();
                    if (ia instanceof IosInjector) {
                        IosInjector aa = (IosInjector) ia;
                        aa.setQuality(90);
                    }
                    changedQuality = true;
                }
            } catch (Exception e) {
                log.warn("Cannot change quality value to: "+qualityBeforeClick+" for device: "+getDeviceInfo().getSerialNumber());
            }

            try {
                if (searchAndOpenApp(displayName)) {
                    return true;
                }
            } finally {
                if (changedQuality) {
                    // return quality to previous value
                    try {
                        SocketDeviceBase ia = getAgent();
                        if (ia instanceof IosInjector) {
                            IosInjector aa = (IosInjector) ia;
                            aa.setQuality(qualityBeforeClick);
                        }
                    } catch (Exception e) {
                        log.warn("Cannot restore quality value to: " + qualityBeforeClick + " for device: " + getDeviceInfo().getSerialNumber());
                    }
                }
            }
        }
        return false;
    }

    private boolean searchAndOpenApp(String displayName) {
        if (imageTemplateMatcher == null) {

            File bin = new File(System.getProperty("user.dir"), "bin");
            File proj = new File(bin, "proj");
            final Project project = new Project(null, proj, 2);
            final DomainRepository model = DomainRepository.load(project, false);
            imageTemplateMatcher = new ElementFinder(model);
        }
        Screen payload = getScreen(true);
        BufferedImage im = payload.getImage();
        // An image more than 1200 pixels high gets the longer pauses. The "search" template is
        // looked for in the top fifth of the left half, and the "clean" template in the top fifth
        // of the right half.
        boolean likePlus = im.getHeight() > 1200;
        final Rectangle leftT = new Rectangle(im.getWidth() / 2, im.getHeight() / 5);
        final Rectangle rightT = new Rectangle(im.getWidth() / 2, 0, im.getWidth() / 2, im.getHeight() / 5);
        for (int i = 0; i < 5; i++) {
            payload = getScreen(true);
            im = payload.getImage();
            SearchRegion result = imageTemplateMatcher.findElement("search", "default", 0, leftT, im);
            // When the field is found, any clear button is tapped, the name is typed, and the
            // first result is tapped on the vertical center line, 7% of the image height below the
            // field. For example a field ending at y 200 on a 2000 pixel high image taps y 340.
            if (result != null) {
                SearchRegion cross = imageTemplateMatcher.findElement("clean", "default", 0, rightT, im);
                if (cross != null) {
                    this.tap(null, -1, cross.data.position.x, cross.data.position.y, 1, false, 100);
                    try {
                        Thread.sleep(likePlus ? 1000 : 500);
                    } catch (InterruptedException e) {

                    }
                }
                this.sendText(displayName, null, -1, false, 0, 0);
                long wait = likePlus ? 2000 : 1000;
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {

                }
                this.tap(null, -1, im.getWidth() / 2, (int) (result.data.location.y + result
                        .data.height + 0.07 * im.getHeight()), 1, false, 100);
                return true;
            }

            // Without the field, home is pressed and the next pass tries again, up to 5 passes.
            this.sendText("{HOME}", null, -1, false, 0, 0);
            long wait = likePlus ? 3000 : 1500;
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {

            }
        }
        return false;
    }

    @Override
    public String getAppVersion(String property) {
        // Only cpu, memory and battery, in any case, are accepted. All three are fetched on each
        // call, decoded as UTF-16, and returned tab-separated as cpu, memory, battery;
        // getElementBoundsAtNative picks one field from this text.
        if (!"cpu".equalsIgnoreCase(property) && !"memory".equalsIgnoreCase(property)
                && !"battery".equalsIgnoreCase(property)) {
            throw new RuntimeException("Unknown counter: " + property +
                    ", (try cpu or memory)");
        }
        ByteArrayOutputStream dumpStream = dumpBridge("memory",
                Collections.EMPTY_MAP);
        String mem;
        try {
            mem = new String(dumpStream.toByteArray(), "UTF-16");
        } catch (Exception e) {
            throw new RuntimeException("Could not get monitor data", e);
        }

        dumpStream = dumpBridge("cpu",
                Collections.EMPTY_MAP);
        String cpu;
        try {
            cpu = new String(dumpStream.toByteArray(), "UTF-16");
        } catch (Exception e) {
            throw new RuntimeException("Could not get monitor data", e);
        }


        dumpStream = dumpBridge("batteryinfo",
                Collections.EMPTY_MAP);
        String battery;
        try {
            battery = new String(dumpStream.toByteArray(), "UTF-16");
        } catch (Exception e) {
            throw new RuntimeException("Could not get monitor data", e);
        }


        return cpu + '\t' + mem + '\t' + battery;
    }

    /**
     * @param endPoint end point for reaching agent bridge to get native information.
     * @return required field (if exists) or null.
     */
    public final String getAppProperty(AppInfoEndpoint endPoint) {
        // Gives null without an agent. The endpoint maps to the AppInfoKey of the same name, and
        // valueOf throws if there is none.
        if (this.getAgent() == null) {
            return null;
        }
        return this.getAgent().getDeviceId(AppInfoKey.valueOf(endPoint.name()));
    }

    @Override
    public String getDeviceModel() {
        String host = ImageStudioHelpers.getPlatformIconPath(this.getDeviceType(),
                this.getDeviceInfo().isRemote(), this.getSettings());
        return host;
    }

    public static String getEmptyPrefix() {
        return "";
    }

    @Override
    public String getLog() {
        final StringBuilder builder = new StringBuilder();

        // The default timeout is 5 minutes. The "ios.device.log.timeout" property, in ms,
        // overrides it when it parses.
        Long timeout = 5 * 60 * 1000L;
        String timeoutStr = AppSettings.getInstance().getProperty("ios.device.log.timeout");
        if (timeoutStr != null) {
            try {
                timeout = Long.parseLong(timeoutStr);
            } catch (NumberFormatException e) {
                log.warn("Could not parse ios.device.log.timeout property " + e);
            }
        }

        // Local reads go through IosUtils and only log failures; remote reads go through the agent
        // service and let failures through.
        if (!this.deviceInfo.isRemote()) {
            try {
                IosUtils.readSyslog(deviceInfo.getSerialNumber(), timeout,
                        builder);
            } catch (Exception e) {
                log.warn("Could not get console log from device " + deviceInfo, e);
            }
        } else {
            IosDevicesService deviceService = null;
            try {
                String p[] = deviceInfo.getAgentAddress().split(":");
                deviceService = AgentManagementClientFactory.createIosService(p[0],
                        Integer.parseInt(p[1]), 120000);
                builder.append(deviceService.getDeviceLog(deviceInfo.getSerialNumber(), timeout));
            } finally {
                if (deviceService != null) {
                    AgentManagementClientFactory.closeClient(deviceService);
                }
            }
        }

        LogTimestampParser.getInstance();
        String fullLog = builder.toString();
        // the log is cut at the timestamp saved when it was last cleared
        String threshold = LogTimestampParser.properties.get(deviceInfo.getSerialNumber());
        if (threshold == null || threshold.isEmpty()) {
            return fullLog;
        }

        // The last occurrence of the saved timestamp starts the returned text. When it does not
        // occur, the whole log is returned.
        int ind = fullLog.lastIndexOf(threshold);
        if (ind == -1) {
            return fullLog;
        }
        return fullLog.substring(ind);
    }

    @Override
    public void clearDeviceLog() {
        // Nothing on the device is cleared. A timestamp is extracted from the current log and
        // saved per serial number, and getLog later cuts its output there.
        try {
            LogTimestampParser.getInstance();
            String tStamp = LogTimestampParser.extractTimestamp(getLog());
            LogTimestampParser.getInstance();
            LogTimestampParser.setProperty(deviceInfo.getSerialNumber(), tStamp);
        } catch (Exception ex) {
            log.debug("Could not clear device log", ex);
            throw new InternalException(ex, "Could not clear device log", InternalException.INTERNAL_ERROR);
        }
    }

    public final boolean getNativeMode() {
        return nativeMode;
    }

    /** Native mode follows analog recording (setInstrumented), in which touches are recorded. */
    @Override
    public boolean isTouchRecordingEnabled() {
        return getNativeMode();
    }

    public final boolean saveLog(String path) {
        // Writes the cut log with FileUtils in the platform's default encoding; failures give
        // false.
        try {
            String logText = getLog();
            File f = new File(path);
            FileUtils.write(f, logText);
            return true;
        } catch (Exception exception) {
            log.error(exception.getMessage(), exception);
        }
        return false;
    }

    public final boolean reinstallBrowser() {
        // Uninstall failures are only logged. The ipa comes from bin/ipas under the working
        // directory and is installed without instrumentation; a missing file or a failed install
        // gives false.
        try {
            this.uninstallApp(browserBundle, true);
        } catch (Exception e) {
            log.warn("Could not uninstall simple Browser", e);
        }
        File browserIpa = new File(new File(new File(System.getProperty("user.dir"), "bin"), "ipas"), "Browser.ipa");
        if (browserIpa.exists()) {
            try {
                this.installApplication(browserIpa.getAbsolutePath(), false);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * @return true if the device is an iPad.
     */
    public final boolean isIpad() {
        // A cached model name starting with "ipad" decides first; otherwise the device info's iOS
        // model decides. Neither gives false.
        final DeviceGenericInfo info = DeviceInfoCache.getInstance().getDeviceInfo(this);
        if (info != null && info.getModel() != null) {
            return info.getModel().toLowerCase().startsWith("ipad");
        }
        if (deviceInfo.getIosModel() != null) {
            return deviceInfo.getIosModel().isPad();
        }
        return false;
    }

    /**
     * The frame-tree node as a dump node (its properties and bounds), for the calls that read dump
     * nodes.
     */
    private static ViewNode toDumpNode(UiNode node) {
        SimpleDumpNode dumpNode = new SimpleDumpNode(null, null);
        for (Map.Entry<String, NodeAttribute> attribute : node.getAttributes().entrySet()) {
            dumpNode.setProperty(attribute.getKey(),
                    new AttributeBuilder().name(attribute.getKey()).value(attribute.getValue().value).build());
        }
        dumpNode.setBounds(node.getBounds());
        return dumpNode;
    }

    /**
     * An element operation on a dump node runs as the iOS form, on the node's attributes, its
     * bounds and its frame in device points.
     */
    @Override
    public OperationResult performAction(ViewNode node, ElementOperation operation, String... args) {
        DeviceUiNode uiNode = new DeviceUiNode(null, node.getSource());
        for (Map.Entry<String, com.torlelin.device.dump.DumpAttribute> property : node.getPropertyMap().entrySet()) {
            uiNode.properties.put(property.getKey(), new NodeAttribute(property.getKey(), property.getValue().getValue(), false));
        }
        Rectangle b = node.getBounds();
        uiNode.setBounds(b);
        double scale = getScaleFactor();
        // Device bounds are the pixel bounds divided by the scale factor and truncated. For
        // example (300, 600, 150, 90) at scale 2 gives (150, 300, 75, 45).
        uiNode.deviceBounds = new Rectangle((int) (b.x / scale), (int) (b.y / scale), (int) (b.width / scale), (int) (b.height / scale));
        return runCommand(uiNode, operation, args);
    }

    public final OperationResult runCommand(UiNode nativeElement, ElementOperation commandType, final String... args) {
        // Each operation works on the device elements of the node's class, matched by comparing
        // their device rectangle with the node's device location.
        NativeLocator locator = new NativeLocator(this.uiNativeCache, this.deviceInfo.getHost(),
                (com.torlelin.image.agent.iphone.devices.IosDevice) getControlObject(), this.getAgent().getInstrumentationVersion(), this.isRotationEnabled(), this.getZoom());

        switch (commandType) {
            // The first device element at the node's device location gets the picker command. A
            // UIPickerView set by text or index on an IosAppDevice is also scrolled to the result.
            // Elements without a rectangle or at another place are skipped.
            case SET_PROPERTY: {
                String key = args[0];
                String value = args[1];
                String locator_str = toQuery("class",
                        ((NodeAttribute) nativeElement.getAttributes().get("class")).value);
                try {
                    for (Object item : locator.findAllElements(locator_str)) {
                        RectMatcher deviceElement = (RectMatcher) item;
                        if (deviceElement.rec == null
                                || !deviceElement.rec.equals(nativeElement
                                .getDeviceLocation())) {
                            continue;
                        }
                        String retValue = NativeUiElement.buildPickerCommand(key, value, locator, deviceElement.matchIndex,
                                locator_str);
                        // a picker set by text or index is updated on the device
                        boolean isPicker = false;
                        if (key != null && nativeElement != null) {
                            if ((key.equals("text") || key.equals("index"))
                                    && ((NodeAttribute) nativeElement.getAttributes().get("class")).value != null
                                    && nativeElement.getAttributes() != null
                                    && nativeElement.getAttributes().containsKey("class")) {
                                isPicker = ((NodeAttribute) nativeElement.getAttributes().get("class")).value != null
                                        ? ((NodeAttribute) nativeElement.getAttributes().get("class")).value
                                        .contains("UIPickerView") : false;
                            }
                            if (isPicker && this instanceof IosAppDevice) {
                                ((IosAppDevice) this).scrollPickerTo(retValue, nativeElement.getDeviceLocation(), 2, false);
                            }
                        }
                        return new OperationResult(retValue, false);
                    }
                } catch (Exception ex) {
                    // When the device search throws, index and text fall back to selecting the
                    // picker row on a dump node made from this node, by value for text and by
                    // index for index. Any other key, or no element at the location, gives an
                    // error result.
                    if (key.equalsIgnoreCase("index")) {
                        ((IosAppDevice) this).selectPickerRow(toDumpNode(nativeElement), value, false);
                        return new OperationResult(value, false);
                    } else if (key.equalsIgnoreCase("text")) {
                        ((IosAppDevice) this).selectPickerRow(toDumpNode(nativeElement), value, true);
                        return new OperationResult(value, false);
                    }
                }
                return new OperationResult(null, true);
            }
            // A node attribute answers directly. "locationSize" joins x, y, width and height with
            // commas, for example "10,20,100,40". A "jsExe:" prefix is dropped, and the rest is
            // read from the device element.
            case GET_PROPERTY: {
                String key = args[0];
                if (nativeElement.getAttributes().containsKey(key)) {
                    return new OperationResult(nativeElement.getPropertyValue(key), false);
                }
                if ("locationSize".equals(key)) {
                    return new OperationResult(
                            nativeElement.getPropertyValue("x") + ","
                                    + nativeElement.getPropertyValue("y") + ","
                                    + nativeElement.getPropertyValue("width") + ","
                                    + nativeElement.getPropertyValue("height"), false);
                }
                if (key.startsWith("jsExe:")) {
                    key = key.replace("jsExe:", "");
                }
                return getPickerProperty(nativeElement, locator, key);
            }
            case SEND_TEXT: {
                // {enter} and {ENTER} become newlines, then the text is set on the device element
                // at the node's device location; no such element gives an error result.
                String text = args[0];
                text = text.replaceAll("\\{enter\\}", "\n");
                text = text.replaceAll("\\{ENTER\\}", "\n");


                String locator_str = toQuery("class",
                        ((NodeAttribute) nativeElement.getAttributes().get("class")).value);
                for (Object item : locator.findAllElements(locator_str)) {
                    RectMatcher deviceElement = (RectMatcher) item;
                    if (deviceElement.rec == null
                            || !deviceElement.rec.equals(nativeElement
                            .getDeviceLocation())) {
                        continue;
                    }
                    locator.setText(locator_str, deviceElement.matchIndex, text);
                    return new OperationResult(null, false);
                }
                return new OperationResult(null, true);
            }
            case TABLE_GET_ROWS: {
                // An args[0] of "true", in any case, counts visible rows only.
                boolean visible = Boolean.parseBoolean(args[0]);
                String property = visible ? "totalVisibleRows" : "totalRows";
                return getPickerProperty(nativeElement, locator, property);
            }
            case TABLE_SCROLL_TO_ROW: {
                String by = nativeElement.getPropertyValue("class");
                // The table is identified by its position among the UITableView elements that
                // findElements returns. args[0] is the row to scroll to.
                if (by != null && (by == null || by.equals("UITableView"))) {
                    List<WebElement> elementByText = this.findElements("class", "UITableView");
                    int index = 0;
                    for (WebElement elem : elementByText) {
                        Rectangle tableBounds = new Rectangle(
                                nativeElement.getBounds());
                        // A table matches when its position and size equal the node's bounds. Its
                        // position among the UITableView matches becomes the index for the
                        // "view:'UITableView'" selector.
                        if (elem.getLocation().x == tableBounds.getLocation().x &&
                                elem.getLocation().y == tableBounds.getLocation().y &&
                                elem.getSize().height == tableBounds.height &&
                                elem.getSize().width == tableBounds.width) {
                            return scrollToRow("view:'UITableView'", index, Integer.parseInt(args[0]));
                        }
                        index++;
                    }
                    return new OperationResult("Cannot find the element.", true);
                } else {
                    return new OperationResult("the element must have the property class \"UITableView\"", true);

                }
            }
        }

        // Any other operation throws.
        throw new RuntimeException("Operation " + commandType + " is not supported");
    }

    public final OperationResult scrollToRow(String locator_str, int index, int value) {
        NativeLocator locator = new NativeLocator(this.uiNativeCache, this.deviceInfo.getHost(),
                (com.torlelin.image.agent.iphone.devices.IosDevice) getControlObject(), this.getAgent().getInstrumentationVersion(), this.isRotationEnabled(), this.getZoom());

        // For example selector "view:'UITableView'", index 1 and row 5 send "view:'UITableView'
        // index:1 scrollToRow:5". A reply starting with {"error": marks an error; any other reply,
        // null included, does not.
        String result = locator.executeScript(locator_str + " index:" + index + " scrollToRow:" + value);
        boolean error = false;
        if (result != null && !result.isEmpty()) {
            if (result.startsWith("{\"error\":")){
                error = true;
            }
        }
        return new OperationResult(result, error);
    }

    private OperationResult getPickerProperty(UiNode nativeElement, NativeLocator locator,
                                              String key) {
        // Finds the device element of the node's class at the node's device location and reads the
        // key through buildPropertyCommand; none found gives an ErrorResult.
        String locator_str = toQuery("class",
                ((NodeAttribute) nativeElement.getAttributes().get("class")).value);
        for (Object item : locator.findAllElements(locator_str)) {
            RectMatcher deviceElement = (RectMatcher) item;
            if (deviceElement.rec == null
                    || !deviceElement.rec.equals(nativeElement
                    .getDeviceLocation())) {
                continue;
            }
            String retValue = NativeUiElement.buildPropertyCommand(key, locator, deviceElement.matchIndex,
                    locator_str);
            return new OperationResult(retValue, false);
        }
        return new ErrorResult();
    }

    /**
     * Hides the keyboard, by blurring the inputs in Safari or by swiping down.
     */
    public final void hideKeyboard() {
        final NativeLocator locator = createLocator(this);
        // The device-side dismiss runs first. A manual search for the keyboard follows only if it
        // fails and auto-hide is on for an IosAppDevice (the device setting "auto.hide.keyboard").
        boolean seekKeyboard = !locator.closeKeyboard() && (this instanceof IosAppDevice) &&
                "true".equalsIgnoreCase(getSetting("auto.hide.keyboard"));
        if (seekKeyboard) {
            final UiNode f = this.captureFrame(true, true, false, true);
            // A frame with no children, or without "UIAKeyboard" in its source, has nothing to
            // hide.
            if (f.getChildren().size() <= 0
                    || !f.getSource().contains("\"UIAKeyboard\"")) {
                // No keyboard initialized, no need for further action.
                return;
            } else {
                if (f.getActivity() != null
                        && f.getActivity().equals(safariBundle)) {
                    // we can try faster solution
                    StringBuffer buf = new StringBuffer();
                    // to remove the keyboard it's best to remove the focus
                    // from the text field and click outside an input field.
                    buf.append("document.activeElement.blur();");
                    buf.append("var inputs = document.querySelectorAll('input');");
                    buf.append("for(var i=0; i < inputs.length; i++) {");
                    buf.append("inputs[i].blur()};");
                    // The blur script runs through getElementText in the default web view with
                    // timeout 0; a fresh frame then shows whether the keyboard went away.
                    this.getElementText((String) null, 0, buf.toString(), 0);

                    // look for keyboard
                    final UiNode frameAfterBlur = this.captureFrame(true, true, false, true);
                    if (frameAfterBlur.getChildren().size() <= 0
                            || !frameAfterBlur.getSource().contains("\"UIAKeyboard\"")) {
                        // Keyboard closed, no need for further action.
                        return;
                    }
                }
                // When the keyboard is still there, or the app is not safariBundle, a downward
                // drag follows.
                swipeUp();
            }
        }
    }

    private void swipeUp() {
        // Drags from a quarter of the height to the bottom edge on the vertical center line. For
        // example a 750 by 1334 screen drags from (375, 333) to (375, 1333).
        java.awt.Dimension d = this.getAgentScreenSize();
        this.drag(0, d.width / 2, d.height / 4,
                d.width / 2, d.height - 1, 100);
    }

    public void setRole(Role role) {
    }

    public final String getVersion() {
        return this.version;
    }

    public final int getMajorVersion() {
        // Parses the text before the first dot; for example "10.3.1" gives 10. A null or
        // non-numeric version is caught and gives 0.
        try {
            String[] ver = version.split("\\.", 2);
            String majVer = ver[0];
            return Integer.parseInt(majVer);
        } catch (Exception e) {
            log.debug("Failed to parse the iOS version number, will return 0");
        }
        return 0;
    }

    /**
     * @return the major and minor iOS version as a number, or 0 when it cannot be parsed.
     */
    @Override
    public final double getZoom() {
        if (version == null) {
            return 0;
        }
        // For example "10.3" gives 10.3 and "11" gives 11.
        try {
            String[] parts = version.split("\\.", 2);
            if (parts.length == 0) {
                return 0;
            } else if (parts.length == 1) {
                return Integer.parseInt(parts[0]);
            } else {
                return Double.parseDouble(parts[0] + "." + parts[1]);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True when the major and minor iOS version (see getZoom) is the given one or later.
     */
    public final boolean isOsAtLeast(double version) {
        return getZoom() >= version;
    }

    public final boolean isVersionAtLeast(double version) {
        return isOsAtLeast(version);
    }

    public boolean isForceTouchEnabled() {
        return forceTouchSupported && forceTouchEnabled;
    }

    public void setHybridEnabled(boolean enabled) {
        // Sets the force touch toggle kept in forceTouchEnabled.
        forceTouchEnabled = enabled;
    }

    /**
     * Whether the home key reaches the device on the versions past 6: not on the legacy ones
     * (7 to 9, or a version still unknown).
     */
    public boolean isHomeKeySupported() {
        return !isLegacyVersion();
    }

    public boolean isRebootInProgress() {
        return isBusy();
    }

    public final void setVersion(String version) {
        this.version = version;
        // Only the first character decides, so "7.1" and "9.3" are legacy. After setVersion(null)
        // the flag is false, unlike the never-set state, which isLegacyVersion reads as legacy.
        if (version != null && (version.startsWith("7") || version.startsWith("8") || version.startsWith("9"))) {
            legacyIos = true;
        } else {
            legacyIos = false;
        }
    }

    public final boolean isLegacyVersion() {
        // The device info cache is consulted while the flag is unknown; if it is still unknown
        // afterwards, the device counts as legacy.
        if (legacyIos == null) {
            DeviceInfoCache.getInstance().getDeviceInfo(this);
        }
        if (legacyIos == null) return true;
        return legacyIos;
    }

    protected final String getTypeName() {
        return "iOS";
    }

    protected final LicenseFeature getLicenseFeature() {
        return LicenseFeature.IOS;
    }

    @Override
    public Pair<LicenseFeature, String> getLicenseInfo() {
        return Pair.of(getLicenseFeature(), getTypeName());
    }

    public final void setHandler(ElementTree tree, Callback callback) {
        // Attaches a web dump fetched with an empty selector to the tree, with the screen bounds.
        tree.attach(WebDumpWorker.fetchDumpBySelector(this, ""), this.getScreenBounds());
    }

    /**
     * The iOS class names that the element analyzer knows as web views, in its order.
     */
    public final Collection<String> getWebViewClassNames() {
        List<String> names = new ArrayList<>();
        for (org.apache.commons.lang3.tuple.ImmutablePair<DeviceType, String> pair : com.torlelin.image.deviceactions.analyzer.ElementAnalyzer.knownClassesByType
                .get(com.torlelin.image.agent.qtpaddin.MWebView.class).platformClasses) {
            if (pair.getLeft() == DeviceType.IOS) {
                names.add(pair.getRight());
            }
        }
        return names;
    }

    @Override
    public final List<WebElement> getWebViews() {
        // One web view element per web dump; getWebDumps gives a single dump, so the list has one
        // element.
        List<WebElement> elements = new ArrayList<>();
        for (WebDump html : this.getWebDumps(false, NoOpProgressMonitor.getInstance())) {
            elements.add(html.webViewElement);
        }
        return elements;
    }

    public final List<WebDump> getWebDumps(boolean imagePayload, final Callback callback) {
        List<WebDump> responses = new ArrayList<>();
        // Fetches one web dump with an empty selector.
        WebDump htmlResult = WebDumpWorker.fetchDumpBySelector(
                this, "");
        responses.add(htmlResult);
        return responses;
    }

    /**
     * Clicks the back icon when it is shown.
     *
     * @return true if the back icon was clicked.
     */
    public final boolean checkItunesForUsbResult() {

        // Searches by accessibilityLabel for "backIcon.png", then for "backIcon", each for about
        // 100 ms, and clicks the first one found.
        try {
            WebElement img = null;
            try {
                img = (WebElement) this.attach("accessibilityLabel",
                        "backIcon.png", 0, 100, null, false, null);
            } catch (Exception ignored) {
            }
            if (img == null) {
                try {
                    img = (WebElement) this.attach("accessibilityLabel",
                            "backIcon", 0, 100, null, false, null);
                } catch (Exception ignored) {
                }
            }
            if (img == null) {
                return false;
            } else {
                img.click();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean checkItunesForUsb(String v) {

        // Only the value "usb" on a non-Unix host is checked, and remote devices pass. The "net
        // start" output is searched for the required service name or for the text printed when the
        // command is not recognized; otherwise the user is asked whether to continue.
        if ("usb".equalsIgnoreCase(v) && !OsUtils.isUnix()) {
            if (this.getDeviceInfo().isRemote()) {
                return true;
            }
            // Check if already installed
            String result = ProcessKiller.execute(null, new String[]{"cmd.exe", "/C", "net", "start"});
            if (result != null && (result.contains("Apple Mobile Device") ||
                    result.contains("is not recognized as an"))) {
                return true;
            }
            if (!ImageStudioHelpers.checkFlag("In order to connect an iOS device, iTunes should be " +
                    "installed on the machine and 'Apple Mobile Device' service should be started. Continue?", "Failure. iTunes is not installed on the machine.")) {
                return false;
            }
        }
        return true;
    }

    public final String getCloudBundleId(String cloudApp) {
        // Local devices are refused. The first cloud server's facade maps the file name, without
        // its cloud prefix, to a bundle id for this device; failures become an operation failure.
        if (!this.getDeviceInfo().isRemote()) {
            throw new InternalException(null, "Cloud Applications actions are forbidden for local devices", InternalException.USER_INPUT_ERROR);
        }
        CloudServerManager cloudManager = CloudServerManager.getInstance();
        String connName = cloudManager.getFirstServerName();
        CloudDeviceManager con = cloudManager.getConnection(connName);
        String bid = null;
        try {
            String file = this.stripCloudPrefix(cloudApp);
            bid = con.facade.getBundleIdForApplication(file, getDeviceInfo().getSerialNumber());
        } catch (Exception ex) {
            throw new InternalException(ex, "Failed to get bundle id for cloud application: " + cloudApp, InternalException.OPERATION_FAILURE);
        }
        return bid;
    }

    @Override
    public final boolean waitForIdle(long timeout) {
        // Polls the bridge dump every 2 s, and any reply means idle. Failures count as busy until
        // the timeout passes.
        long started = System.currentTimeMillis();
        while (true) {
            try {
                ByteArrayOutputStream dump = dumpBridge("dump", Collections.emptyMap());
                if (dump != null) return true;
            } catch (Exception ex) {

            }
            if ((System.currentTimeMillis() - started) > timeout) break;
            ImageStudioHelpers.sleep(2000);
        }
        return false;
    }

    public final boolean isRunning() {
        return isNonInstrumentedEnabled();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * The keyboard shown in the given dump, or null when the dump is missing or shows none.
     */
    public final IdentifiedElement findKeyboard(ViewNode dump) {
        if (dump == null) {
            return null;
        }
        ViewNode[] kb = com.torlelin.image.xpath.ElementLocator.getInstance().findElements("//*[@class='UIAKeyboard']", dump, false, false);
        if (kb == null || kb.length == 0) {
            return null;
        }
        return new IdentifiedElement(null, kb[0].getBounds());
    }

    public final boolean hasKeyboard(UiNode f) {
        // A null frame is replaced by a fresh dump first.
        if (f == null) {
            f = this.getFrame2(false);
        }
        // look for keyboard
        UiNode[] kb = XPathUtils.selectElements("//*[@class='UIAKeyboard']", f, false, false);
        if (kb != null && kb.length > 0) {
            return true;
        }
        return false;
    }

    public void waitBeforeClick() {
        long currentTime;
        // For example with an interval of 500 and a click 200 ms ago, it sleeps 300 ms.
        if (clickInterval > 0 && (currentTime = System.currentTimeMillis() - this.lastClickTime) < clickInterval) {
            long sleepTime = clickInterval - currentTime;
            ImageStudioHelpers.sleep(sleepTime);
            log.warn("Sleeping before click: " + sleepTime);
        }
    }

    public static void loadClickInterval() {
        // A missing or unparsable property resets the interval to 0. The value is shared by every
        // controller.
        try {
            clickInterval = Long.parseLong(AppSettings.getInstance().getProperty("clickTimeInterval"));
        } catch (Exception e) {
            clickInterval = 0;
        }
        if (clickInterval > 0) {
            log.warn("ClickTimeInterval was set to: " + clickInterval);
        }
    }

    public final void markClickTime() {
        // The time is recorded only when an interval is set.
        if (clickInterval > 0) {
            this.lastClickTime = System.currentTimeMillis();
        }
    }

    public final void openUrl(String url) {
        log.info("open url: " + url);
        // Always goes through web context with the "safari:" prefix and closeSafari false.
        this.setBrowser("safari:" + url, false, true);
    }

    public final String[] getWebItems(ViewNode nativeElement, int componentIndex) {
        try {
            String pickerValues = null;
            PickerInteraction pickerIntractionObj = new PickerInteraction(this,
                    nativeElement);
            // The picker replies with values separated by ";;;", and a leading separator is
            // dropped. For example ";;;Red;;;Blue" gives Red and Blue; a null or empty reply gives
            // no values.
            if ((pickerValues = pickerIntractionObj.send("getListdOfValues:" + componentIndex)) == null || pickerValues.isEmpty()) {
                return new String[]{};
            } else {
                if (pickerValues.startsWith(";;;")) {
                    pickerValues = pickerValues.substring(3);
                }
                return pickerValues.split(";;;");
            }
        } catch (Exception e) {
            throw new InternalException(e, "Failed to get all values for picker: " + nativeElement, InternalException.OPERATION_FAILURE);
        }
    }

    public final int getWebIndex(ViewNode nativeElement) {
        int numOfComponents = -1;
        Exception exception = null;
        try {
            String numOfComponentsResponse = null;
            PickerInteraction pickerIntractionObj = new PickerInteraction(this,
                    nativeElement);
            // The reply has its quotes removed, and the number after the first ':' is the
            // component count; for example "components: 3" gives 3. A null, empty or unparsable
            // reply throws an operation failure.
            if (((numOfComponentsResponse = pickerIntractionObj.send("getNumOfComponents")) == null || numOfComponentsResponse.isEmpty())) {
                // not supported
            } else {
                numOfComponentsResponse = numOfComponentsResponse.replace("\"", "");
                String[] response = numOfComponentsResponse.split(":");
                numOfComponents = Integer.parseInt(response[1].trim());
            }
        } catch (Exception e) {
            exception = e;
        }

        if (numOfComponents == -1) {
            throw new InternalException(exception, "Failed to get component count in picker: " + nativeElement, InternalException.OPERATION_FAILURE);
        }
        return numOfComponents;

    }

    /**
     * return the value selected
     *
     * @param nativeElement
     * @param componentIndex
     */
    public final String getWebTextAt(ViewNode nativeElement, int componentIndex) {
        try {
            PickerInteraction pickerIntractionObj = new PickerInteraction(this,
                    nativeElement);
            // it is not order of row but actual current value int the row in
            // selected component.
            String result = pickerIntractionObj.send("getSelectedValueInComponents:" + componentIndex);
            // The reply holds the index, then ';', then the value, each after a ':'. For example
            // "a:2;b:Red" gives "Red" here and 2 in getWebCount.
            result = result.split(";")[1].split(":")[1].trim();
            return result;
        } catch (Exception e) {
            throw new InternalException(e, "Failed to get selected value in picker: " +
                    nativeElement + " component: " + componentIndex, InternalException.OPERATION_FAILURE);
        }
    }

    public final int getWebCount(ViewNode nativeElement, int componentIndex) {
        try {
            PickerInteraction pickerIntractionObj = new PickerInteraction(this,
                    nativeElement);
            // it is not order of row but actual current value int the row in
            // selected component.
            String result = pickerIntractionObj.send("getSelectedValueInComponents:" + componentIndex);
            // The part before ';' holds the index after its ':'.
            result = result.split(";")[0].split(":")[1].trim();
            return Integer.parseInt(result);
        } catch (Exception e) {
            e.printStackTrace();
            throw new InternalException(e, "Failed to get selected index in picker: " +
                    nativeElement + " component: " + componentIndex, InternalException.OPERATION_FAILURE);
        }
    }

    /** The date picker at the node is set to the date; its reply is returned. */
    public String getWebAttribute(ViewNode node, String date) {
        // Slashes become dots; for example "1/2/3" is sent as selectDate:'1.2.3'.
        return new PickerInteraction(this, node).send("selectDate:'" + date.replace('/', '.') + "'");
    }

    /** The date picker at the node is set to the time; its reply is returned. */
    public String getWebProperty(ViewNode node, String time) {
        return new PickerInteraction(this, node).send("selectTime:'" + time + "'");
    }

    /** The date picker at the node is set to the date and time; its reply is returned. */
    public String getWebValue(ViewNode node, String dateTime) {
        return new PickerInteraction(this, node).send("selectDateTime:'" + dateTime.replace('/', '.') + "'");
    }

    /** Selects the row at the position in the component of the picker at the node. */
    public void setWebValue(ViewNode node, Integer componentIndex, int position) {
        // For example position 4 and component 1 send "selectRow:4 inComponent:1".
        new PickerInteraction(this, node).send("selectRow:" + position + " inComponent:" + componentIndex);
    }

    public void setWebValueAt(ViewNode node, Integer componentIndex, int position, Integer count) {
        throw notSupported();
    }

    /** Runs the script in the web view. */
    public String getWebText(ViewNode node, WebElement webView, int index, String script, long timeout) {
        return getElementText(webView, index, script, timeout);
    }

    /** The values of the foreground application, as getAppInfo reads them. */
    public Map<AppInfoKey, String> getWebValues() {
        // Each AppInfoEndpoint name must also be an AppInfoKey name, or valueOf throws.
        Map<AppInfoKey, String> values = new HashMap<>();
        for (Map.Entry<AppInfoEndpoint, String> e : getAppInfo().entrySet()) {
            values.put(AppInfoKey.valueOf(e.getKey().name()), e.getValue());
        }
        return values;
    }

    /** Whether the device is connected. */
    public boolean isUpdating() {
        return isOnline();
    }

    public boolean isScaleSupported(double version) {
        return isVersionAtLeast(version);
    }

    public double getScale() {
        return getScaleFactor();
    }

    public int getWebTimeout() {
        return getMajorVersion();
    }

    public boolean isWebReady() {
        return isWebContextActive();
    }

    /** Installs the application and gives its bundle id and version. */
    public AppInfo getPackageActivityDetail(String applicationPath, boolean clean, boolean forInstrumentation) {
        InstallResult result = installApp(applicationPath, clean, forInstrumentation);
        return new AppInfo().setPackageName(result.packageName).setVersion(result.version);
    }

    public AppInfo findPackageActivityDetail(String applicationPath, boolean clean, boolean forInstrumentation, String version) {
        return getPackageActivityDetail(applicationPath, clean, forInstrumentation);
    }

    public boolean setAutoFocus(String method, boolean explicit) {
        throw notSupported();
    }

    public void setJsEnabled(boolean jsEnabled) {
        throw notSupported();
    }

    public void setNative(boolean nativeApp) {
        throw notSupported();
    }

    public boolean isWebLoaded() {
        throw notSupported();
    }

    public void setWebLoaded(Boolean loaded) {
        throw notSupported();
    }

    public void setWebFocused(Boolean focused) {
        throw notSupported();
    }

    public void setWebTitle(String title) {
        throw notSupported();
    }

    public final UiNode getFrameSource() {
        // Only legacy devices in non-instrumented mode give a frame tree; all others throw a user
        // input error.
        if (this.isNonInstrumentedEnabled() && this.isLegacyVersion()) {
            return getFrame2(true);
        } else {
            throw new InternalException(null, "Non instrumented dump is not supported for this device", InternalException.USER_INPUT_ERROR);
        }
    }

    static NativeLocator createLocator(
            IosDeviceController controller) {
        // Builds the locator with the same parameters as runCommand: host, control object,
        // instrumentation version, rotation and getZoom's version number.
        return new NativeLocator(
                controller.uiNativeCache, controller.deviceInfo.getHost(),
                (com.torlelin.image.agent.iphone.devices.IosDevice) controller.getControlObject(), controller.getAgent().getInstrumentationVersion(),
                controller.isRotationEnabled(), controller.getZoom());
    }

}

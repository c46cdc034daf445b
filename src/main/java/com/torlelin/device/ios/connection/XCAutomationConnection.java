/*
 * Drives an on-device automation agent by sending it JSON commands over a socket and turning its
 * JSON replies into return values or exceptions. Nearly every public operation builds a command
 * string and hands it to executeCommand. executeCommand may rewrite the command through a
 * configured script, checks the alive flag, serializes sends with commandLock, counts failures per
 * command name, and on a timeout reinitializes the connection and tries once more.
 * sendToAutomation runs each exchange on a background executor and reads the reply's result,
 * status and launch counter fields. Commands are ignored until the connection is marked alive;
 * init prepares the connection, starts or attaches to the agent, probes it with a pid command and
 * starts the monitors.
 */
package com.torlelin.device.ios.connection;

import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceNeedsRecoveryException.DeviceRecoveryMethod;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ProcessInfoKey;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.InstrumentsConnection;
import com.torlelin.device.ios.ProcessInfo;
import com.torlelin.device.ios.screenshot.ScreenshotCache;
import com.torlelin.device.ios.usbmux.AbstractBridge;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.LaunchFailedOnLockedDeviceException;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.OperationSucceedWithInfoException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.iphone.CodeSignatureException;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.Holder;
import com.torlelin.utils.NumberUtils;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.torlelin.utils.script.ScriptEngine2;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the transport and lifecycle hooks (close, prepareConnection, startAutomation,
 * closeForcibly, checkAppExists, getClassName). This class owns command building, reply
 * interpretation, retry and failure bookkeeping, and the length-prefixed socket framing.
 */
public abstract class XCAutomationConnection implements IosDevice {

    protected final static Logger _log = LoggerFactory.getLogger(XCAutomationConnection.class);

    private static final int defaultPriority = 1;
    /**
     * Read once at class load from the connect.to.palx system property, defaulting to false.
     * shouldConnectToRunningApp uses it as the fallback when the configuration engine gives no
     * answer for this device.
     */
    public static final boolean connectToPalx = Boolean.parseBoolean(System.getProperty("connect.to.palx", "false"));
    /**
     * Sent under DUMP_ATTRIBUTES_EXCLUDE_KEY by addExcludedAttributes on dump and alert-handling
     * commands for devices at 11.0 or later.
     */
    public static final int[] defaultExcludedAttributes = {2025};

    public static final String DUMP_ATTRIBUTES_EXCLUDE_KEY = "dump.attributes.exclude";
    /**
     * Guarded by stateLock. While false, executeCommand logs a warning and returns null without
     * sending anything.
     */
    private boolean alive = false;
    /**
     * Fair read/write lock for the alive flag. reinitialize holds the write lock across close and
     * init; because the lock is reentrant, setAlive and isAlive called inside init do not
     * deadlock.
     */
    protected ReadWriteLock stateLock = new ReentrantReadWriteLock(true);
    /**
     * A value of -1 means no counter has been set. reinitialize reapplies any value above -1 after
     * init has rebuilt the connection.
     */
    protected int launchCounter = -1;
    protected Socket socket = null;
    protected String springboardBundleId = "com.apple.springboard";
    protected AbstractBridge usbmuxConnection;
    public String deviceId;
    protected final DeviceInfoImpl deviceInfo;
    /**
     * Applied to the socket as its read timeout. sendToAutomation also adds it to every command's
     * wait, so a 1000 ms command waits up to 21000 ms.
     */
    protected int socketTimeout = 20 * 1000;
    /**
     * Holds the interpreted reply of the latest command. checkLaunchCount and checkStatus attach
     * it to the exceptions they throw.
     */
    protected String lastResult = null;
    /**
     * Fair lock that serializes every send made through executeCommand and the pid probe in init,
     * so replies are not interleaved on the shared socket.
     */
    protected Lock commandLock = new ReentrantLock(true);
    protected long lastCommandTime = System.currentTimeMillis();
    /**
     * Checked after a timeout-driven reinitialize. If it is still true at that point,
     * executeCommand gives up with "Command timed out" instead of retrying.
     */
    protected volatile boolean closed = false;
    /**
     * Incremented before each send, so the first command gets index 2. The index only tags log
     * lines.
     */
    protected AtomicInteger commandIndex = new AtomicInteger(1);
    /**
     * Consecutive InternalException count per command name. All access synchronizes on the map
     * itself.
     */
    protected final Map<String, Integer> failureCounts = new HashMap<>();
    private boolean forceEscapeAttributes = false;
    /**
     * Rules reloaded from settings on every applyDumpRules call. They are used only when the
     * secondary rules are not valid.
     */
    DumpParameters primaryDumpRules = new DumpParameters();
    /**
     * Rules set by setDumpParameters. They take precedence over the primary rules whenever they
     * are valid.
     */
    DumpParameters secondaryDumpRules = new DumpParameters();
    /**
     * Loaded once per class. It maps a bundle id to a dump mode, and dump switches to node-based
     * behaviour only for the ios.non-instrumented.dump.node-based.bundle value.
     */
    private static Properties iosProperties = IosDumpSettings.loadDumpProperties();
    /**
     * dump overwrites it before choosing dump rules. It is also read by addXcElementType and
     * passed to the command-options script in executeCommand.
     */
    private String currentBundleId = null;
    protected String osVersion = null;
    /**
     * Set by init to true when the OS version is at least 10.3. dump uses it to choose between
     * default parameters and the dump_node_based command.
     */
    boolean legacyDumpMode = false;
    /**
     * Empty until setSettings is called. getSettings then falls back to
     * AppConfiguration.getInstance().
     */
    private final Holder<AppConfiguration> settingsHolder;
    /**
     * On 11.0 or later, dumps of these bundles get the excluded-attributes list instead of the
     * per-bundle lookup in iosProperties.
     */
    private static final Set<String> systemBundleIds = new HashSet<>();
    /**
     * Prepended to the wait-idle keys when reading configuration, for example
     * "ios.wait.for.accessibility.idle.timeout". The unprefixed key is used in the command JSON.
     */
    private static final String prefix = "ios.";
    private static final String WAIT_IDLE_TIMEOUT_KEY = "wait.for.accessibility.idle.timeout";
    private static final String WAIT_IDLE_DURATION_KEY = "wait.for.accessibility.idle.duration";
    public static final String PALTIELX_RUNNER_BUNDLE_ID = "com.apple.test.PaltielX-Runner";
    public static final String CYDER_BUNDLE_ID = "com.torlelin.Cyder";
    public static final String SAFARI_WEBVIEW_INCLUDE_KEY = "safari.webview.include";

    static {
        systemBundleIds.add("com.apple.Preferences");
        systemBundleIds.add("com.apple.springboard");
    }
    /**
     * Set once in the constructor from getDeviceScale for the device's model type and returned
     * as-is by getScaleFactor.
     */
    private final double iosVersion;

    /**
     * Captures the serial number and OS version from deviceInfo. It opens no connection; init does
     * that.
     */
    public XCAutomationConnection(DeviceInfoImpl deviceInfo) {
        this.deviceInfo = deviceInfo;
        deviceId = deviceInfo.getSerialNumber();
        this.osVersion = deviceInfo.getOsVersion();
        this.iosVersion = getDeviceScale(IosDeviceModel.getIosType(deviceInfo.getIosModel()));
        // Starts empty so that getSettings uses the global configuration until setSettings
        // supplies one.
        settingsHolder = new Holder<>();
    }

    public DeviceInfoImpl getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public String getDeviceSerialNumber() {
        return deviceId;
    }

    @Override
    public double getScaleFactor() {
        return iosVersion;
    }

    public void setCurrentBundleId(String bundleId) {
        currentBundleId = bundleId;
    }

    public String getCurrentBundleId() {
        return currentBundleId;
    }

    private AppConfiguration getSettings() {
        // Checked on every call, so a later setSettings takes effect immediately for escape,
        // scale-factor and connect-to-running-app decisions.
        return settingsHolder.getOptional().orElseGet(AppConfiguration::getInstance);
    }

    public void setSettings(AppConfiguration settings) {
        this.settingsHolder.set(settings);
    }

    @Override
    public boolean isAlive() {
        // Read lock so concurrent callers can check the flag while only setAlive and reinitialize
        // exclude them.
        stateLock.readLock().lock();
        try {
            return alive;
        } finally {
            stateLock.readLock().unlock();
        }
    }

    public void setAlive(boolean alive) {
        // The write lock waits for any readers. While reinitialize holds the lock, it blocks until
        // reinitialize finishes.
        stateLock.writeLock().lock();
        try {
            this.alive = alive;
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    public String getVersion() {
        // The short timeout is extended by socketTimeout inside sendToAutomation. A null return
        // means the connection is not alive or the command failed without throwing.
        return executeCommand("{\"command\":\"version\"}", 1000);
    }

    @Override
    public abstract void close();

    @Override
    public void touch(int x, int y, boolean isDown) {
        // Coordinates are converted before formatting; the agent receives the converted point,
        // while the log shows the caller's values.
        Point screenRelativePoint = convertCoordinates(x, y);
        _log.debug(String.format("iOS XCAutomation click (%d, %d)", x, y));

        executeCommand(String.format("{\"command\":\"tap\",\"point1\":{\"x\":%d,\"y\":%d}}", screenRelativePoint.x, screenRelativePoint.y), 1000);
    }

    @Override
    public void touchAt(int x, int y, boolean isDown, int clickNumber, int downTime, int timeBetweenClicks) {
        Point screenRelativePoint = convertCoordinates(x, y);
        // The timeout grows with the total gesture length. For example, 3 clicks with 100 ms down
        // time and 200 ms between clicks give 1000 + 3 × 300 = 1900 ms.
        int timeout = 1000 + (clickNumber * (downTime + timeBetweenClicks));
        _log.debug(String.format("iOS XCAutomation genericMultiClick (%d, %d)", x, y));
        executeCommand(String.format("{\"command\":\"repeated_click\",\"point1\":{\"x\":%d,\"y\":%d},\"numOfClicks\":%d,\"downTime\":%d,\"timeBetweenClicks\":%d}",
                screenRelativePoint.x,
                screenRelativePoint.y,
                clickNumber,
                downTime,
                timeBetweenClicks),
                timeout);
    }

    @Override
    public void type(String text) {
        _log.debug(String.format("iOS XCAutomation type (%s)", text));
        // escapeJson keeps quotes, backslashes and control characters in the text from breaking
        // the hand-built JSON string.
        executeCommand(String.format("{\"command\":\"type\",\"string\":\"%s\"}", StringEscapeUtils.escapeJson(text)), 2000);
    }

    @Override
    public void clearTextAt(Point point) {
        _log.debug("iOS XCAutomation clear text from focused field");
        executeCommand(String.format("{\"command\":\"clear_text\",\"elementCenterX\":%d,\"elementCenterY\":%d}", point.x, point.y), 2000);
    }

    @Override
    public void closeKeyboard() {
        _log.debug("iOS XCAutomation close keyboard");
        executeCommand("{\"command\":\"close_keyboard\"}", 10000);
    }

    @Override
    public void toggleKeyboardConnection() {
        _log.debug("iOS XCAutomation toggle keyboard");
        executeCommand("{\"command\":\"device_event\",\"button\":\"toggle_keyboard_connection\"}", 2000);
    }

    @Override
    public String getKeyboardState() {
        _log.debug("iOS XCAutomation get keyboard state");
        return executeCommand("{\"command\":\"get_keyboard_state\"}", 2000);
    }

    @Override
    public void clearSafariCache() {
        _log.debug("iOS XCAutomation clear Safari cache");
        executeCommand("{\"command\":\"clear_safari_cache\"}", 50000);
    }

    @Override
    public String runScript(String script) {
        // Only the device-orientation script is recognized. Any other script returns "N/A" without
        // contacting the device.
        if ("UIATarget.localTarget().deviceOrientation();".equals(script)) {
            String res = executeCommand("{\"command\":\"orientation\"}", 1000);
            // The reply may be the whole JSON object or just the bare value, depending on how
            // sendToAutomation picked lastResult, so both forms are checked. A reply of 1 maps to
            // "3" and 0 maps to "1"; anything else falls through to "N/A".
            if ("{\"orientation\":1}".equals(res) || "1".equals(res)) {
                return "3";
            } else if ("{\"orientation\":0}".equals(res) || "0".equals(res)) {
                return "1";
            }
        }
        return "N/A";
    }

    protected List<ProcessInfo> getRunningApps() {
        // The base returns no processes, so name and id lookups in addFocusProcess find nothing
        // unless a subclass overrides this.
        return Collections.emptyList();
    }

    protected Integer getPidForBundleId(String bundleId) {
        // The base never resolves a pid, so a bundle-id focus request in addFocusProcess throws
        // ProcessNotRunningException unless a subclass overrides this.
        return null;
    }

    @Override
    public String dump(DumpOptions dumpOptions) {

        // Waits up to a minute for a pending running-apps push, so the agent has the current
        // pid-to-bundle map before the dump runs.
        awaitRunningAppsUpdate();
        JSONObject json = new JSONObject();

        json.put("command", "dump");
        // The value from getDeviceUdid replaces currentBundleId here and drives every branch
        // below, as well as addXcElementType.
        currentBundleId = getDeviceUdid();

        // For Safari on 11.0 or later, dump rules are not applied at all. Unless the caller's
        // safari.webview.include option is exactly "true", the dump is limited to UI elements.
        if ("com.apple.mobilesafari".equalsIgnoreCase(currentBundleId) && NumberUtils.isVersionAtLeast(osVersion, "11.0")) {
            String value = dumpOptions.getOptionForName("safari.webview.include");
            if(!"true".equals(value)) {
                json.put("uielements.only", "true");
            }
        } else if (applyDumpRules(json)) {
            if (!NumberUtils.isVersionAtLeast(osVersion, "11.0") && shouldEscapeAttributes()) {
                json.put("escape_attributes", true);
            }
        } else if (!NumberUtils.isVersionAtLeast(osVersion, "11.0") && shouldEscapeAttributes()) {
            json.put("escape_attributes", true);
        } else if (StringUtils.isNotEmpty(currentBundleId)) {
            if (NumberUtils.isVersionAtLeast(osVersion, "11.0") && systemBundleIds.contains(currentBundleId)) {
                addExcludedAttributes(json);
            } else {
                String instrumentMode = iosProperties.getProperty(currentBundleId);
                // Only the node-based mode changes the command. A missing or different property
                // leaves the plain dump command.
                if (instrumentMode != null && instrumentMode.equals("ios.non-instrumented.dump.node-based.bundle")) {
                    if ("com.apple.mobilesafari".equalsIgnoreCase(currentBundleId) && NumberUtils.isVersionAtLeast(osVersion, "11.0")) {
                        json.put("maxDepth", 10);
                    } else if ("com.apple.mobilesafari".equalsIgnoreCase(currentBundleId) && legacyDumpMode) {
                        DumpParameters.createDefault().writeToJson(json);
                    } else if (!legacyDumpMode) {
                        // Non-Safari bundles switch to the node-based command only when
                        // legacyDumpMode is false, that is, on versions below 10.3.
                        json.put("command", "dump_node_based");
                    }
                }
            }
        }
        // Unless the caller explicitly asked about visibility, 11.0+ dumps drop the excluded
        // attributes. Writing the same key twice simply replaces the first value.
        if (NumberUtils.isVersionAtLeast(osVersion, "11.0") && !dumpOptions.containsIsVisible()) {
            addExcludedAttributes(json);
        }
        // Order matters. Caller options are copied after the rules, so they replace any rule key
        // with the same name. addFocusProcess then removes the raw focus option copied here.
        addDumpOptions(dumpOptions, json);
        addFocusProcess(dumpOptions, json);
        addXcElementType(json, dumpOptions);
        addInterestingAttributes(dumpOptions, json);
        addWaitIdleOptions(json);
        // Serialized once so that every retry below resends exactly the same command.
        String command = json.toString();
        try {
            int CLICK_POPUP_RETRIES = 2;
            int maxRetries = CLICK_POPUP_RETRIES;
            int tries = 0;
            // An AlertHandled info reply means the agent dismissed an alert instead of dumping.
            // The loop waits 2 s and retries: attempts 1 and 2 retry, and a third AlertHandled
            // returns the result carried by the exception.
            while (true) {
                try {
                    return executeCommand(command, 30000);
                } catch (OperationSucceedWithInfoException e) {
                    if (e.getMessage().equals("AlertHandled")) {
                        if (tries >= maxRetries)
                            return e.operationResult.toString();
                        else {
                            Waiter.sleep(2000);
                            tries++;
                            continue;
                        }
                    } else
                        throw e;
                }
            }
        } catch (DeviceNeedsRecoveryException e) {
            _log.error("Failed to get dump from XCT (" + getAutomationName() + ")", e);
            throw e;
        } catch (InternalException e) {
            _log.error("Failed to get dump from XCT (" + getAutomationName() + "), retry.", e);
            return executeCommand(command, 30000);
        }
    }

    private void addFocusProcess(DumpOptions dumpOptions, JSONObject json) {
        // The option format is "key:value". For example, "a:b:c" splits into three parts and is
        // logged and ignored, while a missing option leaves the command untouched.
        String value = dumpOptions.getOptionForName("ios.dump.focus.process");
        if (value == null) {
            return;
        }
        String[] valueAr = value.split(":");
        if ((valueAr == null || valueAr.length != 2) || (valueAr[0] == null || valueAr[1] == null)) {
            _log.error("Failed to parse ios.dump.focus.process , got: " + value);
            return;
        }
        Integer pid;
        // The first part selects how the second part is resolved. A pid that cannot be resolved
        // raises ProcessNotRunningException, which aborts the dump.
        ProcessInfoKey processInfoKey = ProcessInfoKey.fromString(valueAr[0]);
        switch (processInfoKey) {
            case PROCESS_NAME: {
                String processName = valueAr[1];
                pid = pidResolver.getPidByName(processName, this::getRunningApps);
                if (pid == null) {
                    throw new ProcessNotRunningException("Process: " + processName + " is not running");
                }
                break;
            }
            case BUNDLE_ID: {
                String bundleId = valueAr[1];
                pid = getPidForBundleId(bundleId);
                if (null == pid) {
                    throw new ProcessNotRunningException("BundleId: " + bundleId + " is not running");
                }
                break;
            }
            case PROCESS_ID: {
                String processId = valueAr[1];
                // Integer.valueOf throws NumberFormatException on a non-numeric id, and that
                // exception propagates out of dump.
                pid = pidResolver.getPidById(Integer.valueOf(processId), this::getRunningApps);
                if (pid == null) {
                    throw new ProcessNotRunningException("Process: " + processId + " is not running");
                }
                break;
            }
            default: {
                _log.warn("ios.dump.focus.process - unexpected ProcessIdentifier value: " + value);
                return;
            }
        }
        json.put("pid", pid);
        // Removes the raw option if addDumpOptions copied it, so the agent receives only the
        // resolved pid.
        json.remove("ios.dump.focus.process");
    }

    /**
     * Name and id lookups go through this cache, with getRunningApps as the source. It is
     * constructed with 60,000 ms.
     */
    private final ProcessCache pidResolver = new ProcessCache(TimeUnit.SECONDS.toMillis(60));

    private boolean shouldEscapeAttributes() {
        // Escaping is on when forced by setForceEscapeAttributes, or when the setting equals
        // "true" in any letter case.
        return forceEscapeAttributes ||
                "true".equalsIgnoreCase(getSettings().getProperty3("ios.non-instrumented.dump.escape.attributes"));
    }

    private void awaitRunningAppsUpdate() {
        Future future = runningAppsFuture.get();
        // No pending task, or a finished one, means there is nothing to wait for.
        if (future == null || future.isDone()) {
            return;
        }
        try {
            future.get(1, TimeUnit.MINUTES);
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            _log.warn("Failed to update on " + getAutomationName() + "running  on running apps");
        }
    }

    protected String getAutomationName() {
        // Picks the agent label by OS version for log and error messages. It does not change any
        // command.
        return NumberUtils.isVersionAtLeast(osVersion, "11.0") ? "Cyder" : "PaltielX";
    }

    private static void addExcludedAttributes(JSONObject json) {
        json.put(DUMP_ATTRIBUTES_EXCLUDE_KEY, defaultExcludedAttributes);
    }

    private void addWaitIdleOptions(JSONObject commandObject) {
        // Reads the global configuration directly, so setSettings does not affect these values. A
        // non-numeric value makes parseInt throw out of dump.
        String timeoutStr = AppConfiguration.getInstance().getPropertyOrDefault(prefix + WAIT_IDLE_TIMEOUT_KEY, "0");
        int timeout = Integer.parseInt(timeoutStr);
        if (timeout > 0) {
            // Configured milliseconds are sent as seconds. For example, 1500 becomes 1.5, and 0 or
            // negative values send nothing.
            commandObject.put(WAIT_IDLE_TIMEOUT_KEY, timeout / 1000f);
            _log.debug("got " + WAIT_IDLE_TIMEOUT_KEY + " : " + timeout);
        }

        String idleTimeoutStr = AppConfiguration.getInstance().getPropertyOrDefault(prefix + WAIT_IDLE_DURATION_KEY, "0");
        int duration = Integer.parseInt(idleTimeoutStr);
        if (duration > 0) {
            commandObject.put(WAIT_IDLE_DURATION_KEY, duration / 1000f);
            _log.debug("got " + WAIT_IDLE_DURATION_KEY + " : " + duration);
        }
    }

    private void addDumpOptions(DumpOptions dumpOptions, JSONObject commandObject) {
        try {
            JSONObject dumpProps = dumpOptions.getOptionAsJson();
            Iterator<?> keys = dumpProps.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Keys that DumpParameters recognizes are forced to int through getInt; all other
                // values are copied unchanged.
                if (DumpParameters.getValidKeys().contains(key)) {
                    commandObject.put(key, dumpProps.getInt(key));
                } else {
                    commandObject.put(key, dumpProps.get(key));
                }
            }
        } catch (Exception e) {
            _log.warn("Failed to add dump properties to command", e);
        }
    }

    private void addXcElementType(JSONObject json, DumpOptions options) {
        boolean value;
        // An explicit option wins. Otherwise Safari defaults to false, and other bundles use the
        // xcelement.type.include setting, defaulting to true.
        if (options.isIncludeXCElementType() != null) {
            value = options.isIncludeXCElementType();
        } else {
            if ("com.apple.mobilesafari".equalsIgnoreCase(currentBundleId)) {
                value = false;
            } else {
                value = Boolean.parseBoolean(AppConfiguration.getInstance().getPropertyOrDefault("xcelement.type.include", "true"));
            }
        }
        try {
            // Only false is sent. Inclusion is the agent-side default when the key is absent.
            if (!value) {
                json.put("xcelement.type.include", "false");
            }
        } catch (Exception e) {
            _log.warn("Failed to add dump properties to command", e);
        }
    }

    private void addInterestingAttributes(DumpOptions dumpOptions, JSONObject commandObject) {
        String[] interestingAttributes = dumpOptions.getInterestingAttributes();
        // A null or empty array adds nothing, so the agent's own attribute choice applies.
        if (!ArrayUtils.isEmpty(interestingAttributes)) {
            try {
                commandObject.put("dump.attributes", interestingAttributes);
            } catch (Exception e) {
                _log.warn("Failed to add specific dump attributes to command", e);
            }
        }
    }

    @Override
    public void swipe(int startX, int startY, int endX, int endY, long duration, boolean checkByTime, int delayBtwEvents) {
        // Duration is raised to at least 50 ms before the long-press decision, so a zero-distance
        // swipe still presses for 50 ms or more.
        if (duration < 50) {
            duration = 50;
        }
        // On 11.0 or later, the end point is kept at y 20 or below is lifted to 20 before the
        // equality check. For example, a swipe from (100, 20) to (100, 5) becomes a long press at
        // (100, 20).
        if (NumberUtils.isVersionAtLeast(osVersion, "11.0") && endY < 20) {
            endY = 20;
        }
        if (startX == endX && startY == endY) {
            longPress(startX, startY, duration);
            return;
        }
        Point startPoint = convertCoordinates(startX, startY);
        Point endPoint = convertCoordinates(endX, endY);
        // Capped at 10 s only for real drags; the long-press path has its own 40 s cap.
        duration = Math.min(duration, 10 * 1000);
        _log.debug(String.format("iOS XCAutomation swipe (%d, %d) -> (%d,%d) %d", startX, startY, endX, endY, duration));
        // A positive delay adds a hold before the drag starts and is added to the wait. For
        // example, 300 ms with a 100 ms delay waits 300 + 100 + 2000 = 2400 ms before
        // sendToAutomation adds socketTimeout.
        if (delayBtwEvents > 0) {
            executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" +
                            duration +
                            ",\"down_time_before_drag\":" +
                            delayBtwEvents +
                            "}",
                    startPoint.x,
                    startPoint.y,
                    endPoint.x,
                    endPoint.y),
                    duration + delayBtwEvents + 2000);
        } else {
            executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" +
                            duration +
                            "}",
                    startPoint.x,
                    startPoint.y,
                    endPoint.x,
                    endPoint.y),
                    duration + 2000);
        }
    }

    @Override
    public void longPress(int x, int y, long duration) {
        Point adjPoint = convertCoordinates(x, y);
        duration = Math.min(duration, 40 * 1000);
        _log.debug(String.format("iOS XCAutomation long click (%d, %d) %d millis", x, y, duration));
        long start = System.currentTimeMillis();
        // A press is sent as a drag to a point one pixel away, held for the whole duration.
        executeCommand(String.format("{\"command\":\"drag\",\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d},\"duration\":" +
                        duration +
                        "}",
                adjPoint.x,
                adjPoint.y,
                adjPoint.x + 1,
                adjPoint.y + 1),
                duration + 2000);

        // If the agent replies before the press time has elapsed, the method sleeps for the rest.
        // For example, a 3000 ms press answered after 1200 ms sleeps 1800 ms, so the call always
        // lasts at least the duration.
        long timePassed = System.currentTimeMillis() - start;
        long remaining = duration - timePassed;
        if (remaining > 0) {
            Waiter.sleep(remaining);
        }
    }

    @Override
    public void setFlag(boolean isLand) {
        // Landscape is sent as 0 and portrait as 1.
        int val = isLand ? 0 : 1;
        _log.debug("iOS XCAutomation change orientation " + val);
        executeCommand(String.format("{\"command\":\"orientation\",\"orientation\":%d}", val), 2000);
    }

    public void syncOrientation() {
        executeCommand("{\"command\":\"orientation\",\"application_orientation\":\"application_orientation\",\"correct_orientation\":\"correct_orientation\"}", 2000);
    }

    @Override
    public String getStatus(boolean once) {
        String res;
        // With once set, the application_orientation key is added; otherwise the plain orientation
        // query is sent.
        if (once) {
            res = executeCommand("{\"command\":\"orientation\",\"application_orientation\":\"application_orientation\"}", 2000);
        } else {
            res = executeCommand("{\"command\":\"orientation\"}", 2000);
        }
        return res;
    }

    @Override
    public void pinch(Point startPoint1, Point endPoint1, Point startPoint2, Point endPoint2, long duration) {
        // Duration is raised to at least 1 s, then capped at 10 s for real pinches.
        if (duration < 1000) {
            duration = 1000;
        }
        // When neither finger moves, both share the same start x and the same end y, the pinch
        // collapses to a single tap at the first start point.
        if (startPoint1.x == endPoint1.x && startPoint1.y == endPoint1.y && startPoint2.x == endPoint2.x && startPoint2.y == endPoint2.y && startPoint1.x == startPoint2.x && endPoint1.y == endPoint2.y) {
            touch(startPoint1.x, startPoint1.y, true);
        } else {
            Point p1S = convertCoordinates(startPoint1.x, startPoint1.y);
            Point p1E = convertCoordinates(endPoint1.x, endPoint1.y);
            Point p2S = convertCoordinates(startPoint2.x, startPoint2.y);
            Point p2E = convertCoordinates(endPoint2.x, endPoint2.y);
            duration = Math.min(duration, 10 * 1000);
            _log.debug(String.format("simulating pinch from (%d,%d)-->(%d,%d) " +
                            "and from (%d,%d)-->(%d,%d)",
                    p1S.x, p1S.y, p1E.x, p1E.y,
                    p2S.x, p2S.y, p2E.x, p2E.y));
            String command = "\"command\":\"pinch_command\"";
            String firstPair = String.format("\"pair1_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}",
                    p1S.x, p1S.y, p1E.x, p1E.y);
            String secondPair = String.format("\"pair2_key\":{\"point1\":{\"x\":%d,\"y\":%d},\"point2\":{\"x\":%d,\"y\":%d}}",
                    p2S.x, p2S.y, p2E.x, p2E.y);

            // Both finger paths are sent as two point pairs, with a wait of duration + 2000 ms.
            executeCommand(String.format("{" +
                            command + "," +
                            firstPair + "," +
                            secondPair + "," +
                            "\"duration\":%d}",
                    duration),
                    duration + 2000);
        }
    }

    protected void setLaunchCounter(int launchCounter) {
        // Only stores the value; subclasses may override it to push the counter to the device.
        // reinitialize calls it again after a reconnect.
        this.launchCounter = launchCounter;
    }

    @Override
    public void runApp(String elementType, int x, int y, int width,
                       int height, String wheel, String targetIndex,
                       boolean isTargetValue, boolean ui, DumpOptions dumpOptions) {
        final JSONObject commandObject = new JSONObject();
        commandObject.put("command", "picker_set_value")
                .put("x", x)
                .put("y", y)
                .put("width", width)
                .put("height", height)
                .put("wheel", Funcs.parseInt(wheel, 0))
                .put("class", elementType);
        // The target is sent either as the raw value string or as a numeric index, never both.
        if (isTargetValue) {
            commandObject.put("targetValue", targetIndex);
        } else {
            commandObject.put("target_index", Funcs.parseInt(targetIndex, 0));
        }
        // Options are written before the rules here, so valid dump rules replace option keys with
        // the same name. dump uses the opposite order.
        addDumpOptions(dumpOptions, commandObject);
        applyDumpRules(commandObject);
        executeCommand(commandObject.toString(), 10000);
    }

    @Override
    public void moveWheel(String elementType, int x, int y, int width,
                          int height, String wheel, int numOfSteps,
                          String direction, DumpOptions options) {
        final JSONObject commandObject = new JSONObject();
        commandObject.put("command", "picker_move_by_steps")
                .put("x", x)
                .put("y", y)
                .put("width", width)
                .put("height", height)
                .put("wheel", Funcs.parseInt(wheel, 0))
                .put("class", elementType)
                .put("steps", numOfSteps)
                .put("direction", "direction_" + direction);
        addDumpOptions(options, commandObject);
        applyDumpRules(commandObject);
        executeCommand(commandObject.toString(), 10000);
    }

    @Override
    public String[] findElements(String elementType, int x, int y, int width,
                                 int height, int wheel, DumpOptions options) {
        final JSONObject commandObject = new JSONObject();
        commandObject.put("command", "picker_values");
        commandObject.put("x", x);
        commandObject.put("y", y);
        commandObject.put("width", width);
        commandObject.put("height", height);
        commandObject.put("wheel", wheel);
        commandObject.put("class", elementType);
        addDumpOptions(options, commandObject);
        applyDumpRules(commandObject);
        String result = executeCommand(commandObject.toString(), 5000);
        String[] values = null;
        try {
            // Expects the returned text to be a JSON object with a "result" array. A null reply or
            // any parse failure is logged, and null is returned.
            JsonObject  obj = new JsonParser().parse(result).getAsJsonObject();
            JsonElement intElement = obj.get("result");
            Gson gson = new Gson();
            values = gson.fromJson(intElement, String[].class);
        } catch (Exception e) {
            _log.warn("Failed to parse data picker values, with message: " + e.getMessage(), e);
        }
        return values;
    }

    @Override
    public void setQuality(int quality) {
        _log.info("will set image quality to: " + quality);
        executeCommand(String.format("{\"command\":\"set_image_quality\",\"image_quality\":%d}", quality), 2000);

        // The scale factor is sent again after each quality change, computed by readScaleFactor.
        refreshScaleFactor();
    }

    @Override
    public String getDeviceTime() {
        String deviceTime = executeCommand("{\"command\":\"get_device_time\"}", 2000);
        _log.debug(String.format("device time for device id: %s  is: %s", deviceId, deviceTime));
        return deviceTime;
    }

    @Override
    public void handleAllAlerts(Map<String, Object> rules) {
        // Uses default dump options and ignores whether an alert was actually handled.
        didHandleAllAlerts(rules, DumpOptions.getDefaultInstance());
    }

    @Override
    public boolean didHandleAllAlerts(Map<String, Object> rules, DumpOptions options) {
        final JSONObject commandObject = new JSONObject();
        commandObject.put("command", "handle_alerts");
        // With null or empty rules, the key is omitted, so the agent uses its default rules.
        if (MapUtils.isNotEmpty(rules)) {
            commandObject.put("rules", rules);
            _log.debug("will close all alerts with rules: " + rules);
        } else {
            _log.debug("will close all alerts with default rules");
        }
        addDumpOptions(options, commandObject);
        applyDumpRules(commandObject);
        // Dump options and rules go in first; the 11.0+ excluded-attributes list comes last, so it
        // replaces any caller value for that key.
        if (NumberUtils.isVersionAtLeast(osVersion, "11.0")) {
            addExcludedAttributes(commandObject);
        }
        int CLICK_POPUP_RETRIES = 2;
        int maxRetries = CLICK_POPUP_RETRIES;
        int tries = 0;
        // The return tells whether any AlertHandled reply was seen. Immediate success returns
        // false; one AlertHandled followed by success returns true; three AlertHandled replies
        // return true without a fourth send.
        while (true) {
            try {
                executeCommand(commandObject.toString(), 30000);
                return tries > 0; // a popup was handled;
            } catch (OperationSucceedWithInfoException e) {
                if (e.getMessage().equals("AlertHandled")) {
                    if (tries >= maxRetries)
                        return true;
                    else {
                        Waiter.sleep(2000);
                        tries++;
                        continue;
                    }
                } else
                    throw e;
            }
        }
    }

    @Override
    public void setAlertsHandlingRules(Map<String, Object> rules) {
        // A non-null map, even an empty one, is sent as Gson JSON. Only null sends the command
        // without a rules key.
        if (null != rules) {
            String jsonRules = new Gson().toJson(rules);
            _log.debug("will close all alerts with rules: " + rules);
            executeCommand(String.format("{\"command\":\"set_alert_handling_rules\",\"rules\":%s}",
                    jsonRules), TimeUnit.SECONDS.toMillis(10));
        } else {
            _log.debug("will close all alerts with default rules");
            executeCommand("{\"command\":\"set_alert_handling_rules\"}",
                    TimeUnit.SECONDS.toMillis(10));
        }
    }

    @Override
    public void activateVoiceAssistance(String text) {
        _log.debug("will send siri text: " + text);
        // Below 11.0 the interface default runs first, and the siri command is then still sent.
        if (!NumberUtils.isVersionAtLeast(osVersion, "11.0")) {
            IosDevice.super.activateVoiceAssistance(text);
        }
        executeCommand(String.format("{\"command\":\"siri\",\"text\":\"%s\"}",
                StringEscapeUtils.escapeJson(text)), TimeUnit.SECONDS.toMillis(10));
    }

    /**
     * Builds leading-comma fragments for splicing into hand-built JSON. For example, {a=1} becomes
     * ,"a":1, and an empty map gives "". Values are serialized by Gson; keys are inserted as-is.
     */
    private String toJsonParams(Map<String, Object> capabilities) {
        String params = "";
        Gson gson = new Gson();
        for (Map.Entry<String, Object> capability : capabilities.entrySet()) {
            Object value = capability.getValue();
            params += ",\"" + capability.getKey() + "\":" + gson.toJson(value);
        }
        return params;
    }

    @Override
    public void setImageRate(long millis) {
        // When screenshots are cached, a rate of 0 or of 30,000 ms or more is ignored. For
        // example, 500 is sent and 45,000 is dropped; without the cache, every rate is sent.
        if ((millis != 0 && 30 * 1000 > millis) || !ScreenshotCache.isCached(deviceInfo)) {
            _log.info("will set image rate to: " + millis);
            executeCommand(String.format("{\"command\":\"set_image_rate\",\"image_rate_key\":%d}", millis), 2000);
        } else {
            _log.warn("Ignoring setImageRate with rate of " + millis + " - value might cause socket timeouts.");
        }
    }

    private void clickButton(VolumeKey button, Long seconds) {
        // The duration is in seconds and extends the wait. For example, 2 s waits 2 × 1000 + 3000
        // = 5000 ms.
        if (seconds != null) {
            _log.debug("will click " + button + " for duration: " + seconds);
            executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\",\"duration\":%d}",
                    button.toString(), seconds), (seconds * 1000) + 3000);
        } else {
            _log.debug("will click " + button);
            executeCommand(String.format("{\"command\":\"device_event\",\"button\":\"%s\"}",
                    button.toString()), 3000);
        }
    }

    @Override
    public void clickVolume(boolean up) {
        if (up) {
            clickButton(VolumeKey.UP, null);
        } else {
            clickButton(VolumeKey.DOWN, null);
        }
    }

    @Override
    public void clickVolumeDown() {
        _log.debug("will click power");
        executeCommand("{\"command\":\"device_event\",\"button\":\"power\",\"duration\":0.1}", 3000);
    }

    public void setSyncImage(boolean value) {
        _log.info("setting the set_sync_image = " + value);
        executeCommand("{\"command\" : \"set_sync_image\", \"value\" : " + value + "}", 1000);
    }

    @Override
    public Dimension getScreenSize() {
        try {
            // Returns null on any failure, including a not-alive connection whose null reply
            // cannot be parsed.
            String screenSize = executeCommand("{\"command\":\"get_screen_size\"}", 1000);
            JsonObject obj = new JsonParser().parse(screenSize).getAsJsonObject();
            int width = obj.get("width").getAsInt();
            int height = obj.get("height").getAsInt();
            return new Dimension(width, height);
        } catch (Exception e) {
            _log.error("Failed to get screen size from " + getAutomationName() + " - invalid dimensions.");
            return null;
        }
    }

    @Override
    public Map<UiAutomatorDeviceProp, String> getDeviceProperties() {
        try {
            String carrierInfo = executeCommand("{\"command\":\"carrier_info\"}", 1000);
            JsonObject obj = new JsonParser().parse(carrierInfo).getAsJsonObject();
            // The reply keys are the property names from UiAutomatorDeviceProp. A map is returned
            // only when both name and id are non-empty; otherwise the result is null.
            String carrierName = obj.get(UiAutomatorDeviceProp.NETWORK_OPERATOR_NAME.get()).getAsString();
            if (StringUtils.isNotEmpty(carrierName)) {
                Map<UiAutomatorDeviceProp, String> result = new HashMap<>();
                result.put(UiAutomatorDeviceProp.NETWORK_OPERATOR_NAME, carrierName);

                String carrierCode = obj.get(UiAutomatorDeviceProp.NETWORK_OPERATOR_ID.get()).getAsString();
                if (StringUtils.isNotEmpty(carrierCode)) {
                    result.put(UiAutomatorDeviceProp.NETWORK_OPERATOR_ID, carrierCode);
                    return new EnumMap<>(result);
                } else {
                    _log.warn("Failed to get carrier number from " + getAutomationName() + " for device " + deviceInfo.getName());
                }
            } else {
                _log.warn("Failed to get carrier name from " + getAutomationName() + " for device " + deviceInfo.getName());
            }
        } catch (Exception e) {
            _log.error("Failed to get carrier info from " + getAutomationName() + " for device " + deviceInfo.getName(), e);
        }
        return null;
    }

    public boolean launchApp(String bundleId, long waitForBackground, Map<String, Object> capabilities, boolean relaunchApp, boolean suppressFailure) {
        _log.info("Will launch application with bundle ID: " + bundleId);
        try {
            // Capabilities are appended after the timeout field, so a capability named "timeout"
            // or "bundleID" would also appear in the JSON.
            String jsonParams = toJsonParams(capabilities);
            if (relaunchApp) {
                executeCommand(String.format("{\"command\":\"kill_and_launch\",\"bundleID\":\"%s\",\"timeout\":%d%s}", bundleId, waitForBackground, jsonParams), waitForBackground + 2000);
            } else {
                executeCommand(String.format("{\"command\":\"launch\",\"bundleID\":\"%s\",\"timeout\":%d%s}", bundleId, waitForBackground, jsonParams), waitForBackground + 2000);
            }
            return true;
        } catch (DeviceNeedsRecoveryException e) {
            throw e;
        } catch (Exception e) {
            // The specific codes 3, 4 and 7 must be tested before the generic domain match,
            // because that substring also matches them.
            if (e.getMessage() != null && e.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=3")) {
                throw new CodeSignatureException(bundleId);
            } else if (e.getMessage() != null && e.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=4")) {
                throw new InternalException(null, "The application: " + bundleId + " is not installed on the device", "USER_INPUT_ERROR");
            } else if (e.getMessage() != null && e.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain Code=7")) {
                throw new LaunchFailedOnLockedDeviceException();
            } else if (e.getMessage() != null && e.getMessage().contains("Error Domain=FBSOpenApplicationErrorDomain")) {
                throw new InternalException(null, "The application: " + bundleId + " can not be opened on the device.", "OPERATION_FAILURE");
            }
            // Only failures outside that error domain can be suppressed, and suppressing them
            // returns false.
            if (suppressFailure) {
                return false;
            } else {
                throw e;
            }
        }
    }

    @Override
    public void killApp(String bundleId) {
        _log.info("Killing application with bundle ID: " + bundleId);
        executeCommand(String.format("{\"command\":\"kill_application\",\"bundleID\":\"%s\",\"throw_exception_key\":true}",
                bundleId), 2000);

    }

    @Override
    public void launch(String bundleID, long pLMinTime, ArgumentMap args) {
        boolean r = args.getBoolean("relaunch");
        // Two attempts at most. The first suppresses ordinary failures and returns false; the
        // second does not, so it either launches or throws, and the loop never ends without one of
        // those.
        int retry = 1;
        while (retry >= 0) {
            boolean launched = launchApp(bundleID, pLMinTime, args.toMap(), r, retry > 0);
            if (launched) {
                return;
            }
            --retry;
        }
    }

    @Override
    public String getFrontMostAppDisplayName() {
        String displayName = executeCommand("{\"command\":\"display_name\"}", 2000);
        _log.info("Got Front Most App Display Name: " + displayName);
        return displayName;
    }

    private void refreshScaleFactor() {
        int val = readScaleFactor();
        setImageScaleFactor(val);
    }

    private int readScaleFactor() {
        // Local devices always use 1. Remote devices use the setting only if it is 1, 2 or 4; for
        // example, "3" or "abc" logs a warning and keeps 1.
        int valueToSend = 1;
        if (deviceInfo.isRemote()) {
            String value = getSettings().getProperty3("ios.paltielx.screenshoter.scale.factor");
            if (value == null || value.isEmpty()) {
                _log.debug("Set scale factor : will use scale factor of : " + valueToSend);
            } else {
                try {
                    int intValue = Integer.parseInt(value);
                    if (intValue == 1 || intValue == 2 || intValue == 4) {
                        valueToSend = intValue;
                        _log.debug("Set scale factor : will use scale factor of : " + valueToSend);
                    } else {
                        _log.warn("Got scale factor of : " + intValue + " but scale factor can only be 1 / 2 / 4 will use scale factor of : " + valueToSend);
                    }
                } catch (NumberFormatException e) {
                    _log.warn("Got scale factor of : " + value + " , but scale factor can only be Integer value(1 / 2 / 4), will use scale factor of : " + valueToSend);
                }
            }
        }
        return valueToSend;
    }

    @Override
    public void setImageScaleFactor(int val) {
        _log.info("will set image scale factor to: " + val);
        executeCommand(String.format("{\"command\":\"set_image_scale_factor\",\"image_scale_factor_key\":%d}", val), 2000);
    }

    /**
     * Synchronized so that only one exchange uses the socket at a time, even for callers that
     * bypass commandLock.
     */
    protected synchronized String sendToAutomation(long timeout, String message, int cmdIndex)
            throws ExecutionException, InterruptedException, TimeoutException {
        String reply = null;
        Future task = null;
        try {
            // The wait is extended by socketTimeout. For example, 1000 becomes 21000, and the
            // command object receives both the total and the original 1000.
            timeout = timeout + socketTimeout;
            UiAutomationCommand command = new UiAutomationCommand(this, message, timeout, timeout - socketTimeout);
            _log.trace("Sending command :" + cmdIndex);
            task = BackgroundExecutor.getInstance().submitNamedCallable("UIAutomationCommand",
                    command);

            // Cleared before waiting so that a failed wait leaves no reply from an earlier command
            // in lastResult.
            lastResult = null;
            reply = (String) task.get(timeout, TimeUnit.MILLISECONDS);

            if (reply != null && reply.startsWith("{")) {
                try {
                    JsonObject obj = new JsonParser().parse(reply).getAsJsonObject();
                    JsonPrimitive resultPrimitive = obj.getAsJsonPrimitive("result");
                    JsonElement resultDictObject = obj.get("result_dict");
                    // Picks result_dict as JSON text, else the result string, else the whole
                    // reply. For example, {"status":"true","result":"3"} yields "3", and
                    // {"status":"true"} yields the full reply.
                    lastResult = resultDictObject != null ? resultDictObject.toString() : resultPrimitive != null ? resultPrimitive.getAsString() : reply;
                    // Status is checked after lastResult is set, so an info exception carries this
                    // reply's result.
                    checkStatus(reply, obj);
                    JsonPrimitive launchCounter = obj.getAsJsonPrimitive("launchCounter");
                    if (null != launchCounter && launchCounter.isNumber()) {
                        _log.debug(deviceId + ": " + getAutomationName() + " last launch counter = " + launchCounter);
                        checkLaunchCount(launchCounter.getAsInt());
                    }

                } catch (DeviceNeedsRecoveryException e) {
                    _log.trace(e.getMessage(), e);
                    throw e;
                } catch (InternalException e) {
                    throw e;
                } catch (Exception e) {
                    _log.error(e.getMessage(), e);
                    throw new ExecutionException(e);
                }
            } else {
                lastResult = reply;
            }

            return lastResult;

        } catch (Throwable e) {
            // Every throwable, checked or not, is rethrown with its original type, so
            // executeCommand can catch the exceptions this method declares.
            throw sneakyThrow(e);
        }
    }

    protected void checkLaunchCount(int count) {
        // At 64 launches by default, local devices first run a resource stability check. A
        // recovery request asking for an automation restart is then thrown.
        if (count >= getMaxLaunchCount()) {
            if (!deviceInfo.isRemote()) {
                InstrumentsConnection.getInstrumentsConnection(deviceId).checkResourceUsageStability();
            }
            throw new DeviceNeedsRecoveryException(DeviceRecoveryMethod.RestartAutomation, "Too many successive launch operations.", lastResult);
        }
    }

    private void checkStatus(String reply, JsonObject obj) {
        JsonPrimitive statusPrimitive = obj.getAsJsonPrimitive("status");
        // Only a JSON string status that is not "true" (in any letter case) fails. An absent or
        // non-string status passes.
        if (statusPrimitive != null && statusPrimitive.isString() && !statusPrimitive.getAsString().equalsIgnoreCase("true")) {
            JsonPrimitive errorPrimitive = obj.getAsJsonPrimitive("error");
            JsonPrimitive warnPrimitive = obj.getAsJsonPrimitive("warn");
            JsonPrimitive infoPrimitive = obj.getAsJsonPrimitive("info");
            // Severity is taken in order error, warn, info. For example,
            // {"status":"false","info":"AlertHandled"} becomes the
            // OperationSucceedWithInfoException that dump and didHandleAllAlerts retry on.
            if (null != errorPrimitive) {
                _log.error("Got error on connection:" + reply);
                throw new InternalException(null, errorPrimitive.getAsString(), "OPERATION_FAILURE");
            } else if (null != warnPrimitive) {
                _log.warn("Got warning on operation:" + reply);
                throw new OperationFailureException(null, warnPrimitive.getAsString());
            } else if (null != infoPrimitive) {
                _log.info("Got info:" + infoPrimitive.getAsString());
                throw new OperationSucceedWithInfoException(infoPrimitive.getAsString(), lastResult);
            } else {
                _log.warn("Got error on operation - status was false, but severity is unknown. Result was: " + reply);
                throw new InternalException(null, "Operation failed.", "OPERATION_FAILURE");
            }
        }
    }

    public int getMaxLaunchCount() {
        return 64;
    }

    protected String executeCommand(String command, long timeout) {
        String jsScript = IosDumpSettings.readCommandOptScript();
        // When a script defining processCommandOptions is configured, a call with the command, the
        // device JSON and the current bundle id is appended. The script's return value replaces
        // the command; on failure, the original command is kept.
        if (jsScript != null && jsScript.startsWith("function processCommandOptions(")) {
            try {
                jsScript += "\nprocessCommandOptions(" + command + ", " + deviceInfo.toJson() + ", \"" + currentBundleId + "\");";
                command = ScriptEngine2.INSTANCE.runJavaScript(jsScript, 10);
            } catch (Exception e) {
                _log.warn("Could not process js for command", e);
            }
        }
        String commandName;

        try {
            // The command name keys the failure counter. Unparsable text uses the whole command
            // string as its name.
            JsonObject obj = new JsonParser().parse(command).getAsJsonObject();
            commandName = obj.get("command").getAsString();
            // The timeout field is read as seconds. If it exceeds the wait, the wait doubles it;
            // for example, "timeout":30 with a 10000 ms wait gives 30000, so the wait becomes
            // 60000 ms.
            if (obj.has("timeout")) {
                long cmdTimeout = obj.get("timeout").getAsInt() * 1000L;
                if (cmdTimeout > timeout) {
                    timeout = cmdTimeout * 2;
                }
            }
        } catch (Exception e) {
            _log.error("Command does not look like expected command JSON", e);
            commandName = command;
        }

        if (!isAlive()) {
            _log.warn("XCAutomation command will be ignored - no connection to " + getAutomationName() + ".");
            return null;
        }

        int retries = 2;
        boolean recover;
        String result = null;
        // At most two sends. Only a timeout sets recover and allows the second send; every other
        // outcome breaks, returns or throws.
        for (int i = 1; i <= 2; i++) {
            recover = false;
            try {
                // The lock is released in finally, even when a handler below throws.
                commandLock.lock();
                int index = commandIndex.incrementAndGet();
                _log.info("send command with index " + index + ": " + command);
                result = sendToAutomation(timeout, command, index);
                // Success clears this command's counter, so only consecutive failures count.
                resetFailures(commandName);
                _log.info("result (command index " + index + "): " + result);
                break;
            } catch (OperationFailureException e) {
                _log.debug("Operation failed", e);
                throw e;
            } catch (DeviceNeedsRecoveryException e) {
                // A recovery request that carries a suppressed result is returned as this
                // command's result instead of propagating.
                if (e.suppressedResult != null) {
                    _log.warn("Suppressing suggestion to restart automation process for device " + deviceId + ".");
                    _log.trace("DeviceNeedsRecoveryException", e);
                    return e.suppressedResult;
                } else {
                    throw e;
                }
            } catch (OperationSucceedWithInfoException t) {
                throw t;
            } catch (InternalException e) {
                _log.error("XCAutomation command: " + command + " failed!", e);
                // The second consecutive failure of the same command closes the connection
                // forcibly. The first failure only rethrows. The retries value appears only in the
                // log text.
                if (incrementFailures(commandName) > 1) {
                    _log.error("Closing connection to XCAutomation for "
                            + deviceId
                            + " after "
                            + retries
                            + " sequential failures in "
                            + commandName, e);
                    closeForcibly();
                }
                // Some agent errors close the connection and turn into an AutomationRestarted
                // recovery request instead of the plain error.
                if (e.getMessage().contains("Code=14") && e.getMessage().contains("Timed out waiting for key event to complete")) {
                    closeForcibly();
                    throw new DeviceNeedsRecoveryException(DeviceRecoveryMethod.AutomationRestarted,
                            "Timed out waiting for key event to complete. "
                                    + "This indicates testmanager connection is probably unstable and should be restarted. "
                                    + "It is recommended to release used devices occasionally during long tests.");
                }

                if (e.getMessage().contains("setShouldHaltWhenReceivesControl(YES)")) {
                    closeForcibly();
                    throw new DeviceNeedsRecoveryException(DeviceRecoveryMethod.AutomationRestarted,
                            "Operation failed with unexpected reason. "
                                    + "See stack trace in log for more information (Search for 'setShouldHaltWhenReceivesControl'). "
                                    + "If this issue persists, the connection should be restarted.");
                }

                throw e;
            } catch (ExecutionException e) {
                _log.error("Closing connection to XCAutomation for " + deviceId + ", " + e.getMessage(), e);
                // The connection is closed, and the loop ends with a null result.
                close();
            } catch (InterruptedException e) {
                _log.error(deviceId + " XCAutomation " + e.getMessage(), e);
                // The interrupt flag is restored, and the method returns null.
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                recover = true;
                _log.error(deviceId + " XCAutomation " + e.getMessage() + " will ping device side.", e);
                try {
                    // Rebuilds the connection under the state write lock, then resends once. A
                    // second timeout ends the loop with a null result.
                    reinitialize();
                } catch (Exception ee) {
                    throw new InternalException(ee, "Failed to re initialize XCAutomation after timeout.", "INTERNAL_ERROR");
                }
                if (closed) {
                    throw new RuntimeException("Command timed out");
                }
            } finally {
                commandLock.unlock();
            }
            if (recover == false) {
                break;
            }
        }

        // Updated only when no exception escapes, including for null results.
        lastCommandTime = System.currentTimeMillis();
        return result;
    }

    private void resetFailures(String commandName) {
        synchronized (failureCounts) {
            // Stores 0 rather than removing the entry, so the next failure counts as 1 either way.
            failureCounts.put(commandName, 0);
        }
    }

    private int incrementFailures(String commandName) {
        try {
            synchronized (failureCounts) {
                // The first failure of a name yields 1 and later ones add 1. If the update fails,
                // 1 is returned, so the failure does not close the connection.
                if (!failureCounts.containsKey(commandName)) {
                    failureCounts.put(commandName, 1);
                    return failureCounts.get(commandName);
                }
                failureCounts.put(commandName, failureCounts.get(commandName) + 1);
                return failureCounts.get(commandName);
            }
        } catch (Exception e) {
            _log.warn("Didn't increment failure counter", e);
            return 1;
        }
    }

    protected void reinitialize() {
        // Holding the write lock makes isAlive callers wait until the new connection is up.
        stateLock.writeLock().lock();
        try {
            _log.info("Reinit of " + getAutomationName() + " connection to " + deviceId);
            close();
            init();
            closed = false;
            // The counter is pushed again because init has just replaced the connection it applied
            // to.
            if (launchCounter > -1) {
                setLaunchCounter(launchCounter);
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    protected abstract void prepareConnection();

    protected boolean launchLastFrontMostApp(String[] frontMostApps) {
        // Returns false immediately if the home-screen bundle is already among the front-most
        // apps.
        if (springboardBundleId != null) {
            for (String bundleId : frontMostApps) {
                if (springboardBundleId.equals(bundleId)) {
                    return false;
                }
            }
            boolean passed = false;
            boolean opened = false;
            Exception error = null;
            try {
                executeCommand(String.format("{\"command\":\"launch\",\"bundleID\":\"%s\",\"timeout\":%d}", springboardBundleId, 2000), 4000);
                opened = true;
                passed = true;
            } catch (InternalException t) {
                if ("OPERATION_FAILURE".equals(t.getCauseId())) {
                    if (t.getMessage() != null && t.getMessage().toLowerCase().contains("unknown")) {
                        // The existence check only changes which log line is written. The return
                        // value also requires opened, which is set only when the launch command
                        // returned normally.
                        passed = checkAppExists(springboardBundleId);
                    }
                }
                error = t;
            } catch (Exception e) {
                error = e;
            }
            if (passed) {
                _log.info("runLastfrontMostApp " + springboardBundleId + " on " + deviceInfo);
            } else {
                _log.warn("Failed to runLastfrontMostApp " + springboardBundleId + " on " + deviceInfo, error);
            }
            return passed && opened;
        }
        return false;
    }

    protected abstract boolean checkAppExists(String bundleId);

    protected AtomicReference<Thread> monitorThread = new AtomicReference<Thread>();

    protected abstract String getClassName();

    public void init() {
        // Must be set before any dump, since dump reads legacyDumpMode to pick the node-based
        // command.
        legacyDumpMode = NumberUtils.isVersionAtLeast(osVersion, "10.3");
        prepareConnection();

        // Attaching to a running agent marks the connection alive at once. The other path restarts
        // the platform, starts the agent, and on a RestartAutomation request from release closes
        // forcibly and restarts the platform again.
        if (shouldConnectToRunningApp()) {
            startAutomation();
            setAlive(true);
        } else {
            restartPlatform();
            startAutomation();
            try {
                release();
            } catch (DeviceNeedsRecoveryException e) {
                if (e.suggestedRecoveryMethod == DeviceRecoveryMethod.RestartAutomation) {
                    closeForcibly();
                    restartPlatform();
                } else {
                    throw e;
                }
            }
        }

        // The pid probe calls sendToAutomation directly, bypassing executeCommand's alive check.
        // On failure the connection is closed and the error rethrown, and the monitors are not
        // started.
        try {
            commandLock.lock();
            int cmdIndex = commandIndex.incrementAndGet();
            sendToAutomation(1000, "{\"command\":\"pid\"}", cmdIndex);
        } catch (Exception e) {
            close();
            throw sneakyThrow(e);
        } finally {
            commandLock.unlock();
        }

        // A new monitor thread, named after the subclass and device, replaces the stored reference
        // and is started.
        monitorThread.getAndSet(new DeviceMonitorThread(this, "XCDeviceMonitor " + getClassName() + ": " + deviceId));
        monitorThread.get().start();
        startRunningAppsMonitor();
    }

    protected void startRunningAppsMonitor() {
        // Emulators and versions below 11.0 get no running-apps push.
        if (deviceInfo.isEmulator() || ! NumberUtils.isVersionAtLeast(osVersion, "11.0")) {
            return;
        }
        Future newFuture = BackgroundExecutor.getInstance().submitNamedTask("running apps for deviceId: " + deviceId, () -> {
            Map<String, ProcessInfo> runningAppsByBundleId = InstrumentsConnection.getInstrumentsConnection(deviceId).getRunningAppsByBundleId();
            Map<String, String> res = new HashMap<>();
            // The map is inverted from bundle-to-process into pid-string-to-bundle. For example,
            // pid 412 of com.apple.springboard becomes "412" → "com.apple.springboard".
            runningAppsByBundleId.forEach((bundleId, processInfo) ->
                    res.put(String.valueOf(processInfo.pid), bundleId));
            setRunningApps(res);
        });
        // Only the newest task is kept. An earlier one still pending is cancelled with
        // interruption.
        Future previousFuture = runningAppsFuture.getAndSet(newFuture);
        if (previousFuture != null) {
            previousFuture.cancel(true);
        }
    }

    protected final void setRunningApps(Map<String, String> runningApps) {
        _log.debug(String.format("iOS set running apps (%s)", runningApps));
        final JSONObject commandObject = new JSONObject();
        commandObject.put("command", "set_running_applications");
        commandObject.put("apps", runningApps);
        executeCommand(commandObject.toString(), 2000);
    }

    protected boolean shouldConnectToRunningApp() {
        // The configuration engine's answer for this device wins; connectToPalx applies only when
        // it returns null.
        return Funcs.defaultIfNull(getSettings().getConfigurationEngine().
                shouldConnectToRunningPaltielX(deviceInfo), connectToPalx);
    }

    protected abstract void closeForcibly();

    protected abstract void startAutomation();

    @Override
    public void performGesture(String gesture, int timeout) {
        _log.debug("Perform gesture - convert points for UiAutomation.");
        long t_start = System.currentTimeMillis();
        try {
            // gesture is already a full command JSON string and is sent as-is.
            executeCommand(gesture, timeout);
        } catch (InternalException e) {
            // A busy-device error is rethrown as a DEVICE_INTERACTION failure, and the exact
            // touch-move error is rethrown unchanged. Any other InternalException is logged away,
            // and the duration is still reported.
            if (null != e.getMessage() && e.getMessage().contains("Error Domain=XCTestManagerErrorDomain Code=8")) {
                _log.error("Error - device is busy with a previous operation.", e);
                throw new InternalException(null, "Error - device is busy with a previous operation.", "DEVICE_INTERACTION");
            } else {
                if ("touch-move without touch-down".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
        long t_end = System.currentTimeMillis();
        _log.debug("iOS XCAutomation - perform gesture took " + String.valueOf(t_end - t_start) + "ms.");
    }

    @Override
    public void resetConnection() {
        executeCommand("{\"command\":\"home\"}", 1000);
    }

    @Override
    public void reset() {
        executeCommand("{\"command\":\"double_home\"}", 1000);
    }

    @Override
    public String getDeviceName() {
        return executeCommand("{\"command\":\"local_ip\"}", 1000);
    }

    @Override
    public String getDeviceModel() {
        return executeCommand("{\"command\":\"get_lock_status\"}", 1000);
    }

    @Override
    public String executeCommand(Map<String, Object> command) {
        // Sends an unlock command with the map's entries spliced in as extra fields, waiting 20 s.
        return executeCommand("{\"command\":\"unlock\"" + toJsonParams(command) + "}", 20000);
    }

    /**
     * Holds the latest running-apps task, which dump waits on and startRunningAppsMonitor
     * replaces.
     */
    private AtomicReference<Future> runningAppsFuture = new AtomicReference<>();

    protected void createSocketConnection() {
        try {
            socket = openSocket();
            // Sets the read timeout that readImage temporarily changes and restores. Any failure
            // here closes the connection.
            socket.setSoTimeout(socketTimeout);
            _log.info("created " + getAutomationName() + " connection");
        } catch (Exception e) {
            _log.warn("Could not create permanent connection to " + getAutomationName() + " on " + deviceId, e);
            _log.error("Closing connection to " + getAutomationName() + " on " + deviceId, e);
            close();
        }
    }

    protected Socket openSocket() {
        return usbmuxConnection.getSocket();
    }

    protected int readMessageLength() throws IOException {
        // Loops because a single read may return fewer than four bytes. For example, the bytes 10
        // 00 00 00 decode little-endian to 16. Without an open socket, it returns -1.
        if (null != socket && !socket.isClosed()) {
            byte[] buffer = new byte[4];
            int readSoFar = 0;
            int amountToRead = 4;
            while (readSoFar < amountToRead) {
                int read = socket.getInputStream().read(buffer, readSoFar, amountToRead - readSoFar);
                if (read < 0) {
                    throw new EOFException("Connection closed while reading message length");
                }
                readSoFar += read;
            }
            return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } else {
            return -1;
        }
    }

    protected String readImage(int timeout) {
        try {
            if (null != socket && !socket.isClosed()) {
                // The caller's timeout applies only to this message. The original is restored
                // after a successful read, not after a failure.
                int originalTimeout = socket.getSoTimeout();
                socket.setSoTimeout(timeout);
                int len = readMessageLength();
                // Lengths above 16 MiB (16,777,216 bytes) are rejected before any buffer is
                // allocated.
                if (16 * 1024 * 1024 < len) {
                    String message = "Invalid image size was read from iOS device - image size was too large: " + len;
                    _log.error(message);
                    throw new IOException(message);
                }
                byte[] buffer = new byte[len];
                // readFully blocks until exactly len bytes arrive, or throws EOFException if the
                // stream ends first.
                new LittleEndianDataInputStream(socket.getInputStream()).readFully(buffer);
                socket.setSoTimeout(originalTimeout);
                return new String(buffer, StandardCharsets.UTF_8);
            } else {
                return "";
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected void writeMessage(String msg) {
        try {
            if (null != socket && !socket.isClosed()) {
                // The prefix counts UTF-8 bytes, not characters. For example, "{}" is sent as 02
                // 00 00 00 followed by the two bytes, and "é" counts as 2.
                byte[] message = msg.getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4 + message.length);
                LittleEndianDataOutputStream waw = new LittleEndianDataOutputStream(baos);
                waw.writeInt(message.length);
                waw.write(message);
                // Header and body are assembled first and written in one call. Without an open
                // socket, nothing is sent and no error is raised.
                socket.getOutputStream().write(baos.toByteArray());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void setForceEscapeAttributes(boolean forceEscapeAttributes) {
        this.forceEscapeAttributes = forceEscapeAttributes;
    }

    @Override
    public void setDumpParameters(String dumpParameters) {
        // Once these parameters parse as valid, they override the settings-based rules in every
        // applyDumpRules call.
        secondaryDumpRules.parseParameters(dumpParameters);
    }

    private boolean applyDumpRules(JSONObject commandObject) {
        // Primary rules are reloaded on every call, so settings changes apply to the next command.
        // The return value tells dump whether any rules were written.
        primaryDumpRules.loadFromSettings();
        if (secondaryDumpRules.isParametersValid()) {
            secondaryDumpRules.writeToJson(commandObject);
            return true;
        } else if (primaryDumpRules.isParametersValid()) {
            primaryDumpRules.writeToJson(commandObject);
            return true;
        }
        return false;
    }

    @Override
    public String getLocation() {
        return executeCommand("{\"command\":\"current_location\"}", 10000);
    }

    @Override
    public boolean isDumpSupported() {
        return true;
    }

    @Override
    public void clearLocation() {
        executeCommand("{\"command\":\"enable_location\"}", 10000);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so a checked exception escapes with its own type and
        // is not wrapped. The RuntimeException return type is never produced; it lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

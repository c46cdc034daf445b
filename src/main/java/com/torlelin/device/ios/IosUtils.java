/*
 * Wraps a native iOS device library, ExperideviceLibrary, called through JNA, with static helpers
 * that act on a device named by its udid. They read properties and pairing state, install,
 * uninstall and launch apps, mount a developer disk image, read the system log, set location,
 * reboot and download app containers. Native strings come back as Pointers that are copied into
 * Java strings, freed with experifree where the code does so, and parsed as plists with dd-plist.
 * Many entry points first call checkNotRebooting, which reads a per-udid RebootTracker that
 * rebootDevice sets and a background watcher updates. App lists are cached per udid for ten
 * minutes.
 */
package com.torlelin.device.ios;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.device.instrumentation.ios.IpaExtractor;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.iphone.DeviceLockedException;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.NumberUtils;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.base.Strings;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IosUtils {
    /**
     * Keys of the map built by parseDeviceInfo. The ICCID and IMEI constants below are also used
     * as the plist keys read from the device, so their text must match the device's key names
     * exactly.
     */
    public static final String PROP_DEVICE_NAME = "DEVICE_NAME";
    public static final String PROP_DEVICE_TYPE = "DEVICE_TYPE";
    public static final String PROP_PRODUCT_VERSION = "PRODUCT_VERSION";
    public static final String BUILD_VERSION = "BUILD_VERSION";
    public static final String PROP_ICCID = "IntegratedCircuitCardIdentity";
    public static final String PROP_IMEI = "InternationalMobileEquipmentIdentity";
    /**
     * File names used both for the entries read from the bundled image archive and for the copies
     * written into a temporary directory; the signature name is always the image name plus
     * ".signature".
     */
    public static final String DEVELOPER_DISK_IMAGE = "DeveloperDiskImage.dmg";
    public static final String DEVELOPER_DISK_IMAGE_SIGNATURE = DEVELOPER_DISK_IMAGE + ".signature";

    /**
     * Single-thread scheduler used only to time ProcessDestroyer runs for the external tool.
     * Because it has one thread, a destroyer that takes long delays any others that are due.
     */
    public static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("ios-utils-"));
    /**
     * Maps udid to a pair of (time stored in epoch milliseconds, app list). fetchApplicationsInfo
     * treats entries older than ten minutes as stale, and install or uninstall removes the entry
     * outright.
     */
    private static final Map<String, Pair<Long, List<AppInfo>>> applicationsCache = new ConcurrentHashMap<>(4);
    /**
     * Read once when the class loads; when it is true, the static block raises the native USB
     * debug level.
     */
    private static boolean debugConnection = "true".equalsIgnoreCase(AppConfiguration.getInstance().getProperty3("ios.debug.ios.device.connection"));
    static Logger _log = LoggerFactory.getLogger(IosUtils.class);
    /**
     * One fair ReentrantLock per udid, created on demand by getDeviceLock and removed by
     * releaseDeviceLock once no thread is waiting for it.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> deviceLocks = new ConcurrentHashMap<>();
    /**
     * Reboot record per udid, written by beginReboot. A udid with no record counts as never
     * rebooted.
     */
    private static final Map<String, RebootTracker> rebootStates = new ConcurrentHashMap<>();

    static {
        // Enabling the native log relay can fail; the failure is logged rather than thrown, so
        // loading the class still succeeds without the relay.
        try {
            setLogRelayEnabled(true);
        } catch (Exception e) {
            _log.warn("problem enabling logging", e);
        }

        if (debugConnection) {
            ExperideviceLibrary.set_usb_debug_level(1);
        }
    }

    private static NativeLogThread logRelay = null;

    /**
     * Deletes the host's stored pairing record for the udid. The directory comes from ProgramData,
     * then ALLUSERSAPPDATA, on hosts where isWindows is true, and from a fixed path otherwise. If
     * neither variable is set, dir stays null and nothing is deleted. A missing file is skipped,
     * and a failed delete is ignored.
     */
    private static void removeLockdownRecord(String udid) {
        File dir = null;
        if (isWindows()) {
            String programData = System.getenv("ProgramData");
            if (programData == null || programData.isEmpty()) {
                programData = System.getenv("ALLUSERSAPPDATA");
            }
            if (programData != null && !programData.isEmpty()) {
                dir = new File(programData + "\\libimobiledevice");
            }
        } else {
            dir = new File("/var/db/lockdown");
        }

        if (dir != null) {

            File lockDownFile = new File(dir, udid + ".plist");
            if (lockDownFile.exists()) {
                _log.info("iOS device, check: " + lockDownFile);
                FileUtils.deleteQuietly(lockDownFile);
            }
        }
    }

    /**
     * Passes the coordinates to the native call as strings, without parsing them, and returns its
     * status code unchanged. Any Throwable from the native side, including link errors, is
     * rethrown as a RuntimeException with the cause attached.
     */
    public static int setDeviceLocation(String udid, String latitude, String longitude) {
        _log.info("Setting device location of device #" + udid);
        int ret = 0;
        checkNotRebooting(udid, "setDeviceLocation");

        try {
            ret = ExperideviceLibrary.set_device_location(udid, latitude, longitude);
        } catch (Throwable e) {
            _log.error("Cannot update device location of device #" + udid, e);
            throw new RuntimeException("Cannot update device location of device #" + udid, e);
        }
        return ret;
    }

    /**
     * Resets the simulated location through the native library and returns its status code. Native
     * failures are wrapped the same way as in setDeviceLocation.
     */
    public static int clearLocation(String udid) {
        _log.info("Clear device location of device #" + udid);
        int ret = 0;
        checkNotRebooting(udid, "clearLocation");

        try {
            ret = ExperideviceLibrary.reset_device_location(udid);
        } catch (Throwable e) {
            _log.error("Cannot clear device location of device #" + udid, e);
            throw new RuntimeException("\"Cannot clear device location of device #" + udid, e);
        }
        return ret;
    }

    /**
     * Turns a native plist string into the fixed six-key map. A NULL pointer or a root that is not
     * a dictionary gives an empty map. Keys missing from the plist are stored with null values, so
     * callers must null-check each value.
     */
    private static Map<String, String> parseDeviceInfo(Pointer ptr) {
        Map<String, String> result = new HashMap<>();
        if (ptr == Pointer.NULL) {
            return result;
        }
        // The string is copied before experifree releases the native buffer; reading ptr after the
        // free would touch released memory.
        String value = ptr.getString(0);
        ExperideviceLibrary.experifree(ptr);
        try {
            NSObject xml = PropertyListParser.parse(value.getBytes("UTF-8"));
            if (xml instanceof NSDictionary) {
                NSDictionary deviceInfoXml = (NSDictionary) xml;
                result.put(PROP_DEVICE_NAME, getPlistString(deviceInfoXml, "DeviceName"));
                result.put(PROP_DEVICE_TYPE, getPlistString(deviceInfoXml, "ProductType"));
                result.put(PROP_PRODUCT_VERSION, getPlistString(deviceInfoXml, "ProductVersion"));
                result.put(BUILD_VERSION, getPlistString(deviceInfoXml, "BuildVersion"));
                result.put(PROP_ICCID, getPlistString(deviceInfoXml, PROP_ICCID));
                result.put(PROP_IMEI, getPlistString(deviceInfoXml, PROP_IMEI));
            }
        } catch (Exception e) {
            _log.error("Could not parse plist:" + value, e);
            throw new RuntimeException("Could not parse device information.", e);
        }

        return result;
    }

    /**
     * The simple flag is passed to the native query as 1 when true and 0 when false. There is no
     * fallback, so a NULL result yields an empty map.
     */
    public static Map<String, String> getDevicePropertiesSimple(String udid, boolean simple) {
        _log.info("Getting device properties from " + udid + " simple = " + simple);
        checkNotRebooting(udid, "getDeviceProperties");
        int flag = simple ? 1 : 0;
        try {
            Pointer ptr = ExperideviceLibrary.get_device_info(udid, flag);
            Map<String, String> result = parseDeviceInfo(ptr);
            return result;
        } catch (Throwable e) {
            _log.error("Could not get info of device #" + udid, e);
            throw new RuntimeException("Could not get info of device #" + udid, e);
        }
    }

    /**
     * Tries the full query (flag 0) first. If it returns NULL, the simple query (flag 1) is tried,
     * so some device info is still returned when only the reduced query answers.
     */
    public static Map<String, String> getDeviceProperties(String udid) {
        _log.info("Getting device properties from " + udid);
        checkNotRebooting(udid, "getDeviceProperties");
        try {
            Pointer ptr = ExperideviceLibrary.get_device_info(udid, 0);
            if (ptr == Pointer.NULL) {
                ptr = ExperideviceLibrary.get_device_info(udid, 1);
            }
            Map<String, String> result = parseDeviceInfo(ptr);
            return result;
        } catch (Throwable e) {
            _log.error("Could not get info of device #" + udid, e);
            throw new RuntimeException("Could not get info of device #" + udid, e);
        }
    }

    /**
     * Maps the pairing status text by prefix: "Paired:" gives false, "Not Paired" gives true, and
     * "Error:" throws with that text. A null status or any other prefix ends in the generic
     * pairing-validation InternalException, so the method never returns for an unrecognised state.
     */
    public static boolean isTrustNeeded(String udid) {
        _log.info("Checking whether device is authorized " + udid);
        checkNotRebooting(udid, "deviceNeedsTrust");
        String pairingStatus = getPairingStatus(udid);
        if (pairingStatus != null) {
            _log.debug("Pairing status description: " + pairingStatus);
            if (pairingStatus.startsWith("Paired:")) {
                return false; // ok
            }

            if (pairingStatus.startsWith("Not Paired")) {
                return true;
            }

            if (pairingStatus.startsWith("Error:")) {
                throw new InternalException(null, pairingStatus, "INTERNAL_ERROR");
            }
        }
        throw new InternalException(null, "Error: Pairing validation failed - could not get pairing status.", "INTERNAL_ERROR");
    }

    /**
     * Converts the native pairing status code to its text description. A native failure returns a
     * fixed "Error:" string, which isTrustNeeded then turns into an exception. A NULL text pointer
     * gives null.
     */
    private static String getPairingStatus(String udid) {
        String pairingStatus = null;
        Pointer ptr;
        try {
            ptr = ExperideviceLibrary.str_pairing_status(ExperideviceLibrary.device_pairing_status(udid));
        } catch (Throwable e) {
            _log.error("Error: Pairing validation failed - could not get pairing status. UDID #" + udid, e);
            return "Error: Pairing validation failed - could not get pairing status.";
        }
        if (ptr != Pointer.NULL) {
            pairingStatus = ptr.getString(0);
        }

        return pairingStatus;
    }

    /**
     * Any positive native result counts as enabled; zero or a negative value reads as not enabled.
     */
    public static boolean isDeveloperModeEnabled(String udid) {
        _log.info("Getting device development status from " + udid);
        checkNotRebooting(udid, "isDevelopmentEnabled");
        return ExperideviceLibrary.is_developer_mode_enabled(udid) > 0;
    }

    /**
     * Returns the string value of a plist dictionary entry.
     *
     * @param xml parsed plist object
     * @param key target key
     * @return null if not exist
     */
    public static String getPlistString(NSDictionary xml, String key) {
        // Values that are not strings, such as numbers or booleans, are returned as the toString
        // of their Java form.
        NSObject obj = xml.get(key);
        if (obj != null) {
            return obj.toJavaObject().toString();
        }
        return null;
    }

    /**
     * Creating a spare lock and calling putIfAbsent under the map's monitor means every caller for
     * a udid receives the same lock while an entry exists. The new lock is dropped when one
     * already exists. Fair ordering makes waiting threads acquire it in arrival order.
     */
    static ReentrantLock getDeviceLock(String udid) {
        synchronized (deviceLocks) {
            ReentrantLock lock = new ReentrantLock(true);
            ReentrantLock currentLock = deviceLocks.putIfAbsent(udid, lock);
            if (currentLock != null) {
                return currentLock;
            } else {
                return lock;
            }
        }
    }

    /**
     * Runs under the same monitor as getDeviceLock. The entry is removed only when no thread is
     * queued, so a waiter keeps the shared lock. The caller must hold the lock, since
     * ReentrantLock.unlock throws IllegalMonitorStateException otherwise. A null lock is ignored.
     */
    private static void releaseDeviceLock(String udid, ReentrantLock lock) {
        if (lock != null) {
            synchronized (deviceLocks) {
                if (!lock.hasQueuedThreads()) {
                    deviceLocks.remove(udid);
                }
                lock.unlock();
            }
        }
    }

    public static void installApplication(String app, String udid) {
        _log.info("Installing " + app + " on " + udid);
        runInstall(app, udid);
        // Dropping the cache entry makes the next app lookup query the device instead of returning
        // a list from before the install.
        applicationsCache.remove(udid); // force refresh application info
    }

    /**
     * Runs InstallAppTask on the background executor and waits for it. The task receives the
     * one-slot error array, and a non-null entry after the wait is reported as an
     * OPERATION_FAILURE InternalException.
     */
    private static void runInstall(String app, String udid) {
        final String[] error = new String[1];
        File appFile = new File(app);
        if (!appFile.exists())
            throw new RuntimeException(appFile.getAbsolutePath() + " not found.");
        final long len = appFile.length();
        final Future<?> future = BackgroundExecutor.getInstance().submitNamedCallable("Install to " + udid, new InstallAppTask(app, udid, error));
        try {
            // The wait scales with file size at one minute per 5,000,000 bytes, with a floor of
            // five minutes. For example, 60,000,000 bytes gives 12 minutes, while 10,000,000 bytes
            // gives 2 and is raised to 5. A timeout does not cancel the task; it only ends the
            // wait.
            long timeout = Math.max(len / 5_000_000, 5);
            future.get(timeout, TimeUnit.MINUTES);
        } catch (Exception e) {
            _log.error("Installing " + app + " on " + udid, e);
            // On a timeout or a task failure, a message already stored by the task is preferred
            // over the generic text.
            if (null != error[0]) {
                throw new InternalException(null, error[0], "OPERATION_FAILURE");
            } else {
                throw new RuntimeException("Failure during installation operation.");
            }
        }

        if (null != error[0])
            throw new InternalException(null, error[0], "OPERATION_FAILURE");
    }

    /**
     * Same wait-and-check pattern as runInstall, with a fixed five-minute limit. Failures surface
     * as plain RuntimeExceptions carrying the task's message when one was set.
     */
    private static void runUninstall(String bundleId, String udid) {
        final String[] error = new String[1];
        final Future<?> future = BackgroundExecutor.getInstance().submitNamedCallable("Uninstall from " + udid, new UninstallAppTask(udid, bundleId, error));
        try {
            future.get(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            _log.error("Uninstalling " + bundleId + " on " + udid, e);
            if (null != error[0]) {
                throw new RuntimeException(error[0]);
            } else {
                throw new RuntimeException("Failure during installation operation.");
            }
        }

        if (null != error[0])
            throw new RuntimeException(error[0]);
    }

    /**
     * Appends syslog text to out until one of three things happens: five seconds pass without a
     * non-empty line, the overall timeout elapses, or the native reader returns NULL. The first
     * five-second window starts before the one-second settle sleep. For example, with a 30,000 ms
     * timeout and lines arriving every second, reading stops near the 30-second mark; if no line
     * arrives, it stops about 4 seconds after the sleep. The native reader is always stopped in
     * finally.
     */
    public static void readSyslog(String udid, long timeout, StringBuilder out) throws InterruptedException {
        _log.info("Getting log from " + udid + ", timeout: " + timeout);

        checkNotRebooting(udid, "getDeviceLog");
        long start = System.currentTimeMillis();
        PointerByReference refSysLog = new PointerByReference();
        int ret = ExperideviceLibrary.experi_start_syslog(udid, null, refSysLog);
        // The sleep happens before the start code is checked, so a failed start still costs one
        // second before the IllegalStateException.
        Waiter.sleep(1000);
        if (ret != 0) {
            _log.error("Could not get log from device " + udid + ", code : " + ret);
            throw new IllegalStateException("Could not get log from device " + udid);
        }

        ExperideviceLibrary.experi_syslog_t syslogT = new ExperideviceLibrary.experi_syslog_t(refSysLog.getValue());
        long endTimeout = System.currentTimeMillis() + timeout;
        try {
            long last = System.currentTimeMillis();
            while (last < (start + 5000) && last < endTimeout) {
                Pointer line = ExperideviceLibrary.experi_syslog_get(syslogT);
                if (line == Pointer.NULL) {
                    break;
                }
                final String result = line.getString(0);
                ExperideviceLibrary.experifree(line);
                if (result != null && !result.isEmpty()) {
                    // Only non-empty lines reset the idle window; empty strings do not extend the
                    // read.
                    start = System.currentTimeMillis();
                    out.append(result);
                }

                last = System.currentTimeMillis();
            }
        } finally {
            ExperideviceLibrary.experi_stop_syslog(syslogT);
        }
    }

    public static void uninstallApplication(String bundleId, String udid) {
        _log.info("Uninstalling " + bundleId + " from " + udid);
        runUninstall(bundleId, udid);
        applicationsCache.remove(udid); // force refresh application info
    }

    /**
     * Checks that developer mode is on and that the app is installed before choosing the run-app
     * binary. The springboard bundle id skips the install check. The native/win32 path is chosen
     * whenever isWindows, which delegates to OsUtils2.isNotMacOs, returns true.
     */
    private static File getDevModeUtility(String bundleId, String udid) {
        if (!isDeveloperModeEnabled(udid)) {
            throw new RuntimeException("Failure. Device is not configured for development use.");
        }
        File runAppBinary;
        if (isWindows())
            runAppBinary = new File("bin/native/win32-x86/run-app.exe");
        else
            runAppBinary = new File("bin/native/darwin/run-app");

        if (!bundleId.equals("com.apple.springboard"))
            assertApplicationInstalled(bundleId, udid);

        return runAppBinary;
    }

    /**
     * Launches through the external binary in "home" mode. A missing binary and a launch that
     * never reports success each throw a RuntimeException with their own message.
     */
    public static void launchApplication(String bundleId, String udid) {
        File runAppBinary = getDevModeUtility(bundleId, udid);
        if (runAppBinary.exists()) {
            if (!runAppDirectly(bundleId, udid, runAppBinary, true))
                throw new RuntimeException("Failure. Could not launch application " + bundleId + ".");
        } else {
            throw new RuntimeException("Could not find iOS utility.");
        }
    }

    private static boolean isWindows() {
        return OsUtils2.isNotMacOs();
    }

    /**
     * Looks the bundle up in the app list. If the udid had a cache entry when the call began, a
     * miss drops that entry and retries once. The retry sees no entry, so it queries the device
     * and either returns or throws, and cannot recurse again.
     */
    public static void assertApplicationInstalled(String bundleId, String udid) {
        boolean fromCache = applicationsCache.containsKey(udid);
        List<AppInfo> apps = getApplicationsInfo(udid);
        for (AppInfo app : apps) {
            if (app.getBundleId().equals(bundleId)) {
                return;
            }
        }

        if (fromCache) {
            applicationsCache.remove(udid);
            assertApplicationInstalled(bundleId, udid);
            return;
        }

        throw new RuntimeException("Application " + bundleId + " is not installed on the device.");
    }

    /**
     * Returns true if developer mode is already on or the developer image was mounted. It returns
     * false when the product version is empty or an unexpected exception occurs. A trust problem
     * or another InternalException is rethrown, and a MountingDeveloperImageException becomes a
     * DeviceLockedException. The finally block logs the reason and cause whenever the result is
     * false, including on rethrown paths.
     */
    public static boolean setupDeveloperMode(String udid) {
        boolean res = false;
        String reason = "";
        Exception cause = null;
        try {
            if (isDeveloperModeEnabled(udid)) {
                res = true;
                return res;
            }

            if (isTrustNeeded(udid)) {
                throw new InternalException(null, IosUtils.getPairingStatus(udid), "INTERNAL_ERROR");
            }

            Map<String, String> devProps = getDeviceProperties(udid);
            final String prodVersion = devProps.get(IosUtils.PROP_PRODUCT_VERSION);
            if (!Strings.isNullOrEmpty(prodVersion)) {
                mountDeveloperImage(udid, prodVersion);
                res = true;
                return res;
            } else {
                reason = "Unsupported version";
                res = false;
                return res;
            }
        } catch (MountingDeveloperImageException e) {
            throw new DeviceLockedException(e, e.getMessage(), "DEVICE_INTERACTION");
        } catch (InternalException e) {
            reason = "Unknown. See stack trace";
            cause = e;
            throw e;
        } catch (Exception e) {
            reason = "Unknown. See stack trace";
            cause = e;
            return res;
        } finally {
            if (!res) {
                _log.error("Failed to setup developer mode on device " + udid + ". Reason: " + reason + ".", cause);
            }
        }
    }

    /**
     * Extracts the matching disk image and signature into a fresh temporary directory and runs the
     * mount tool on them. The directory is deleted in finally on success and failure alike. A
     * missing image gives "Unsupported version", and a false tool result gives "Dev mode utility
     * failed".
     */
    private static void mountDeveloperImage(String udid, String prodVersion) {
        File runAppBinary = null;
        if (isWindows())
            runAppBinary = new File("bin/native/win32-x86/run-app.exe");
        else
            runAppBinary = new File("bin/native/darwin/run-app");

        File tempDirectory = null;
        try {
            tempDirectory = TempFileManager.getInstance().createTempDirectory();
            File[] imageAndSignature = fetchDeveloperDiskImage(prodVersion, tempDirectory);
            if (imageAndSignature == null)
                throw new InternalException(null, "Unsupported version", "INTERNAL_ERROR");
            if (!runMountTool(udid, runAppBinary, imageAndSignature[0], imageAndSignature[1]))
                throw new InternalException(null, "Dev mode utility failed", "INTERNAL_ERROR");
        } finally {
            FileUtils.deleteQuietly(tempDirectory);
        }
    }

    /**
     * SneakyThrows lets the IOException from starting the process escape without a throws clause.
     */
    @SneakyThrows
    private static boolean runMountTool(String udid, File runAppBinary, File diskImage, File signature) {
        boolean res = false;
        Process process;
        int exitValue = 1;
        // Arguments are image path, signature path and udid, in that order. The working directory
        // is the binary's own folder, and stderr is merged into stdout.
        process = new ProcessBuilder(
                runAppBinary.getAbsolutePath(),
                diskImage.getAbsolutePath(), signature.getAbsolutePath(), udid).
                directory(runAppBinary.getParentFile()).redirectErrorStream(true).start();

        BackgroundExecutor.getInstance().trackProcess(process);

        ProcessDestroyer destroyer = new ProcessDestroyer(process);

        // If the tool is still running after three minutes, the scheduled ProcessDestroyer gets
        // the process. Reading its output to end of stream below would otherwise have no upper
        // bound.
        executor.schedule(destroyer, 3, TimeUnit.MINUTES);

        // Stderr is merged into stdout, so this holds all the tool printed. It is logged only
        // after a nonzero exit.
        String errMsg = IOUtils.toString(process.getInputStream());
        try {
            exitValue = process.waitFor();
        } catch (InterruptedException e) {
            // An interrupted wait is treated as a failed exit, so the method then returns false or
            // throws, and the interrupt status is not restored.
            exitValue = 1;
        }
        if (exitValue != 0) {
            _log.warn("Could not mount image: " + errMsg);
            // Only this specific service-start message becomes a MountingDeveloperImageException.
            // Any other nonzero exit just returns false.
            if (errMsg != null && errMsg.contains("Could not start mobile_image_mounter service"))
                throw new MountingDeveloperImageException(udid);
        } else
            res = true;

        return res;
    }

    /**
     * Delegates to IosVersionParser, which turns version text into a single double.
     */
    public static double toVersionNumber(String version) {
        return IosVersionParser.parseVersion(version);
    }

    /**
     * Returns null, after logging a warning, when the device reports no product version. Native
     * query failures still propagate from getDeviceProperties as RuntimeExceptions.
     */
    public static Double getProductVersionNumber(String udid) {
        final Map<String, String> devProps = getDeviceProperties(udid);
        if (null != devProps) {
            final String prodVersion = devProps.get(IosUtils.PROP_PRODUCT_VERSION);
            if (null != prodVersion) {
                return toVersionNumber(prodVersion);
            } else {
                _log.warn("Could not retrieve property 'PRODUCT_VERSION' of iOS device#" + udid);
            }
        } else {
            _log.warn("Could not retrieve the device properties of iOS device#" + udid);
        }
        return null;
    }

    /**
     * Combines the two versions as "<product> (<build>)". Null is returned when either one is
     * missing.
     */
    public static String getVersionString(String udid) {
        final Map<String, String> devProps = getDeviceProperties(udid);
        if (null != devProps) {
            final String prodVersion = devProps.get(IosUtils.PROP_PRODUCT_VERSION);
            final String buildVersion = devProps.get(IosUtils.BUILD_VERSION);
            if (null != prodVersion && null != buildVersion) {
                return prodVersion + " (" + buildVersion + ")";
            } else {
                _log.warn("Could not retrieve properties 'PRODUCT_VERSION' and 'BUILD_VERSION' of iOS device#" + udid);
            }
        } else {
            _log.warn("Could not retrieve the device properties of iOS device#" + udid);
        }
        return null;
    }

    /**
     * Finds an image for the major version by stepping the minor version down until both files
     * extract. For example, "12.4" uses the tps2 folder (major 10 or above) and tries entries
     * 12.4, 12.3 and so on down to 12.0, then returns null once the minor version reaches -1. A
     * major version below 10, such as 9.x, uses the tps folder. The assert expects at least two
     * version parts.
     */
    private static File[] fetchDeveloperDiskImage(String prodVersion, File tempDirectory) {
        int[] version = NumberUtils.parseVersionParts(prodVersion);

        int v = version[0];
        assert version.length > 1;
        String subdir = "tps" + ((v >= 10) ? "2" : "");
        File ddis = new File("bin/native/" + subdir);
        File diskImage = null, signature = null;
        // falls back to lower minor versions until an image is found
        while (diskImage == null || signature == null) {
            if (version[1] < 0)
                return null;
            try {
                // diskImage is assigned before extraction and never reset, so the loop condition
                // depends on signature being nulled in the catch whenever either extraction fails.
                diskImage = new File(tempDirectory, DEVELOPER_DISK_IMAGE);
                IpaExtractor.extractEntryByName(ddis, diskImage, v + "." + version[1] + "/" + DEVELOPER_DISK_IMAGE);
                signature = new File(tempDirectory, DEVELOPER_DISK_IMAGE_SIGNATURE);
                IpaExtractor.extractEntryByName(ddis, signature, v + "." + version[1] + "/" + DEVELOPER_DISK_IMAGE_SIGNATURE);
            } catch (Exception e) {
                signature = null;
                version[1]--;
            }
        }
        return new File[]{diskImage, signature};
    }

    /**
     * Starts run-app with either (bundleId, udid) or ("home", bundleId, udid) and scans its merged
     * output one character at a time. It returns true as soon as "Process launched" appears. A
     * ProcessDestroyer is scheduled for 90 seconds and cancelled on success. An IOException from
     * starting or reading is logged and gives false.
     */
    private static boolean runAppDirectly(String bundleId, String udid, File runAppBinary, boolean launch) {
        boolean res = false;
        Process process;
        try {
            if (!launch) {
                process = new ProcessBuilder(
                        runAppBinary.getAbsolutePath(),
                        bundleId, udid).
                        directory(runAppBinary.getParentFile()).redirectErrorStream(true).start();
            } else {
                process = new ProcessBuilder(
                        runAppBinary.getAbsolutePath(),
                        "home", bundleId, udid).
                        directory(runAppBinary.getParentFile()).redirectErrorStream(true).start();
            }

            ScheduledFuture<?> future = executor.schedule(new ProcessDestroyer(process),
                    90, TimeUnit.SECONDS);

            final InputStream in = process.getInputStream();
            final StringBuilder output = new StringBuilder();
            int ch;
            while ((ch = in.read()) > -1) {
                output.append((char) ch);
                if (output.indexOf("Process launched") > -1) {
                    res = true;
                    future.cancel(true);
                    break;
                }
            }

            if (!res) {
                // exitValue throws if the process has not ended, so 99999 stays as the logged code
                // in that case.
                int returnCode = 99999;
                try {
                    returnCode = process.exitValue();
                } catch (Exception ignore) { //NOSONAR
                }

                _log.warn("could not run app [" + bundleId + "] directly (" + output.toString() + "), return code:" + returnCode);
                _log.warn("OUT:" + output.toString());
            }
        } catch (IOException e) {
            // log it and continue processing
            _log.warn("could not run app [" + bundleId + "] directly, will use another API.");
        }

        return res;
    }

    /**
     * The reboot record is written and the watcher started before the restart command, so guarded
     * calls are rejected from that moment. The record stays even when the native restart fails;
     * true means the native call returned 0.
     */
    public static boolean rebootDevice(String udid) {
        _log.info("Rebooting device " + udid);
        beginReboot(udid);
        startRebootWatcher(udid);
        return ExperideviceLibrary.experi_device_restart(udid) == 0;
    }

    /**
     * Passes false as the cache flag, so each call queries the device rather than returning a
     * cached list.
     */
    public static List<String> getInstalledApplications(String udid,
                                                        boolean showSysApps) {
        return listApplicationIds(udid, showSysApps, false);
    }

    /**
     * checkShowInSpotlight is forwarded as fetchApplicationsInfo's cache flag; false forces a
     * fresh device query. An app is kept only if its display name is present and not the text
     * "null", it has a bundle id, and its bundle name contains neither of two fixed substrings.
     * Ids starting with "com.apple." are also dropped unless showSysApps is true.
     */
    public static List<String> listApplicationIds(
            String udid,
            boolean showSysApps,
            boolean checkShowInSpotlight) {

        final List<String> bundleIdList = new ArrayList<String>();
        List<AppInfo> apps = fetchApplicationsInfo(udid, checkShowInSpotlight);

        for (AppInfo app : apps) {
            String bundleDisplayName = app.getBundleDisplayName();

            if (null != bundleDisplayName &&
                    !"null".equals(bundleDisplayName) &&
                    null != app.getBundleId() && (showSysApps || !app.getBundleId().startsWith("com.apple.")) &&
                    !app.getBundleName().toLowerCase().contains("paltiel") &&
                    !app.getBundleName().toLowerCase().contains("mayfly")) {
                bundleIdList.add(app.getBundleId());
            }
        }

        return bundleIdList;
    }

    public static List<AppInfo> getApplicationsInfo(String udid) {
        return fetchApplicationsInfo(udid, true);
    }

    /**
     * Returns the cached list when cache is true and the entry is under ten minutes old. Otherwise
     * it queries the device and parses the plist array, falling back to parseApplicationsXml if
     * that parse fails. A NULL result gives an empty list. Only a non-empty result is cached, so
     * an empty answer is queried again next time. The fresh list is stored even when cache is
     * false.
     */
    public static List<AppInfo> fetchApplicationsInfo(String udid, boolean cache) {
        checkNotRebooting(udid, "getApplicationsInfo");
        Pair<Long, List<AppInfo>> result = applicationsCache.get(udid);
        // Cutoff timestamp: an entry stored at or before now minus ten minutes counts as stale.
        long resultValidPeriod = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
        if (cache && result != null && result.getLeft() > resultValidPeriod)
            return result.getRight();

        String xmlUser = null;
        Pointer ptr = ExperideviceLibrary.get_applications_info(udid);
        if (ptr != Pointer.NULL) {
            xmlUser = ptr.getString(0);
            ExperideviceLibrary.experifree(ptr);
        }
        String xml = null;
        ptr = ExperideviceLibrary.get_applications_info(udid);
        if (ptr != Pointer.NULL) {
            xml = ptr.getString(0);
            ExperideviceLibrary.experifree(ptr);
        }

        List<AppInfo> apps = new LinkedList<>();
        if (xml == null)
            return apps; // no apps found

        try {
            try {
                NSObject parsedXml = PropertyListParser.parse(xml.getBytes("UTF-8"));
                if (parsedXml instanceof NSArray) {
                    NSArray appsXml = (NSArray) parsedXml;
                    NSObject[] arr = appsXml.getArray();
                    for (NSObject obj : arr) {
                        AppListParser.parseAppInfo(apps, obj);
                    }
                }
            } catch (Exception e) {
                // The fallback either fills apps or rethrows the original parse exception. The
                // outer catch then wraps it as a RuntimeException and logs the raw text.
                _log.warn("Could not parse application data, will try alternative method", e);
                parseApplicationsXml(xml, apps, e);
            }
        } catch (Exception e) {
            _log.error("Could not parse plist:" + xml, e);
            throw new RuntimeException("Could not parse applications data from device", e);
        }

        if (!apps.isEmpty()) {
            applicationsCache.put(udid, new ImmutablePair<>(System.currentTimeMillis(), apps));
        }

        return apps;
    }

    /**
     * Fallback parser for app data that dd-plist rejected as a whole. It takes the first element
     * child of the root, serialises each of that child's elements as a standalone plist, and
     * parses each one separately, so one bad entry skips only that app. DTD loading and external
     * entities are switched off. If no element child exists or no app was parsed, the original
     * exception is rethrown.
     */
    @SneakyThrows
    private static void parseApplicationsXml(String xml, List<AppInfo> apps, Exception exception) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setIgnoringComments(true);
        dbf.setCoalescing(true);
        dbf.setFeature("http://xml.org/sax/features/namespaces", false);
        dbf.setFeature("http://xml.org/sax/features/validation", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The declaration is omitted because nodeToPlistString adds its own header, and a second
        // declaration inside the wrapper would not parse.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        DocumentBuilder db = dbf.newDocumentBuilder();
        org.w3c.dom.Document appliesDoc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        NodeList xmlNodeList = appliesDoc.getDocumentElement().getChildNodes();
        if (xmlNodeList.getLength() > 0) {
            NodeList childNodes = null;
            for (int i = 0; i < xmlNodeList.getLength(); i++) {
                if (xmlNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    childNodes = xmlNodeList.item(i).getChildNodes();
                    break;
                }
            }

            if (childNodes == null) {
                throw exception;
            }

            // each element is parsed as a standalone plist fragment
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node xmlNode = childNodes.item(i);
                if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
                    String fragment = nodeToPlistString(transformer, xmlNode);
                    try {
                        NSObject parsedXml = PropertyListParser.parse(fragment.getBytes("UTF-8"));
                        AppListParser.parseAppInfo(apps, parsedXml);
                    } catch (Exception e1) {
                        _log.warn("can't parse fragment:\n" + fragment, e1);
                    }

                }
            }
        }
        if (apps.isEmpty()) {
            throw exception;
        }
    }

    /**
     * Serialises a DOM node and wraps it in a plist header, DOCTYPE and plist element so dd-plist
     * can parse a single entry as a complete document.
     */
    private static String nodeToPlistString(Transformer transformer, Node xmlNode) throws IOException, TransformerException {
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(xmlNode);
        transformer.transform(source, result);
        sw.close();
        String fragment = sw.toString();
        fragment = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">" +
                fragment + "</plist>";
        return fragment;
    }

    /**
     * Returns the first app matching the predicate, or null. It follows the same rule as
     * assertApplicationInstalled: a miss on a list that may have come from the cache drops the
     * entry and retries exactly once against the device.
     */
    public static AppInfo findApplicationInfo(String udid, Predicate<AppInfo> predicate) {
        boolean fromCache = applicationsCache.containsKey(udid);
        List<AppInfo> apps = getApplicationsInfo(udid);
        for (AppInfo app : apps) {
            if (predicate.test(app)) {
                return app;
            }
        }
        if (fromCache) {
            applicationsCache.remove(udid);
            return findApplicationInfo(udid, predicate);
        }

        return null;
    }

    public static String getApplicationPath(String udid, String bundleId) {
        // Bundle ids are compared with equals on the app's id. An app with a null id would throw
        // here.
        AppInfo appInfo = findApplicationInfo(udid, app -> app.getBundleId().equals(bundleId));
        return Optional.ofNullable(appInfo).map(AppInfo::getPath).orElse(null);
    }

    /**
     * Turns a device type name into the model name from IosDeviceModel. A null input returns null,
     * and an input that converts to UNKNOWN is returned unchanged.
     */
    public static String transliterateName(String name) {
        if (name == null) return null;
        // The input name is returned when the conversion finds no model.
        IosDeviceModel model = IosDeviceModel.convert(name);
        String retVal = model == IosDeviceModel.UNKNOWN ? null : model.toString();
        return retVal == null ? name : retVal;
    }

    /**
     * Synchronized and idempotent: a request that matches the current state returns at once.
     * Enabling starts a NativeLogThread and registers it with the native library. Disabling
     * interrupts the thread and unregisters it by passing null.
     */
    private static synchronized void setLogRelayEnabled(boolean enabled) {
        if (enabled == (logRelay != null)) {
            return;
        }
        if (enabled) {
            logRelay = new NativeLogThread();
            logRelay.start();
            ExperideviceLibrary.register_logger(logRelay);
        } else {
            logRelay.interrupt();
            logRelay = null;
            ExperideviceLibrary.register_logger(null);
        }
    }

    /**
     * Keys are the lowercased, untrimmed bundle executable names. Blank or missing names are
     * skipped, and when two apps share a key the later one in the list wins.
     */
    public static Map<String, AppInfo> getExecutablesMap(String udid) {
        List<AppInfo> apps = getApplicationsInfo(udid);
        Map<String, AppInfo> exec2bundle = new HashMap<>();
        for (AppInfo app : apps) {
            String bundleExecutable = app.getBundleExecutable();
            if (bundleExecutable != null && !bundleExecutable.trim().isEmpty()) {
                exec2bundle.put(bundleExecutable.toLowerCase(), app);
            }
        }

        return exec2bundle;
    }

    /**
     * A udid without a record gets the shared neverRebootInstance, so callers never receive null.
     */
    public static RebootTracker getRebootState(String udid) {
        RebootTracker rebootState = rebootStates.get(udid);
        return rebootState == null ? RebootTracker.neverRebootInstance : rebootState;
    }

    /**
     * Each reboot stores a new tracker, replacing the one from any earlier reboot of the same
     * udid.
     */
    private static void beginReboot(String udid) {
        rebootStates.put(udid, new RebootTracker());
    }

    public static boolean isRebooting(String udid) {
        return getRebootState(udid).isRebootStarted();
    }

    /**
     * Waits 5 seconds, then probes up to getRebootTimeout times, one second apart, with the simple
     * device-info query. The first non-NULL answer marks the reboot ended. If all probes fail, the
     * timeout is marked instead. For example, a timeout value of 60 allows roughly 65 seconds
     * before giving up. Exceptions from a probe are swallowed so the loop keeps going.
     */
    private static void startRebootWatcher(String udid) {
        _log.debug("startCheckIfRebootEndedHandler(): starting thread to check if reboot ended");

        BackgroundExecutor.getInstance().submitNamedTask("checkIfDeviceRebootEndedThread " + udid, () -> {
            _log.debug("startCheckIfRebootEndedHandler(): thread to check if reboot ended has started");

            int attemptNumber = RebootTracker.getRebootTimeout();

            Waiter.sleep(5000); // initial wait of 5 seconds before starting reboot check
            for(int count=0 ; count< attemptNumber;count++){
                Waiter.sleep(1000);
                try{
                    _log.debug("startCheckIfRebootEndedHandler() : checking is device finished reboot");
                    Pointer ptr = ExperideviceLibrary.get_device_info(udid,1);
                    if (ptr != Pointer.NULL) {
                        _log.debug("startCheckIfRebootEndedHandler() : device finished reboot");
                        getRebootState(udid).setRebootEnded2();
                        return;
                    }
                }
                catch(Throwable e){/*NO-OP*/}
            }

            _log.debug("startCheckIfRebootEndedHandler() : device reboot timeout expired");
            getRebootState(udid).setRebootTimeoutPassed2();
        });
    }


    /**
     * Throws a RuntimeException naming the operation while the udid's tracker reports a reboot in
     * progress. Guarded methods call it before any native work.
     */
    public static void checkNotRebooting(String udid, String operation) {
        if(isRebooting(udid)){
            String methodCallBlockedMsg = "IphoneUtils::" + operation + "() was called when device is in reboot phase. rejecting the call.";
            _log.warn(methodCallBlockedMsg);
            throw new RuntimeException(methodCallBlockedMsg);
        }
    }

    /**
     * Uses the full, non-simple property query, so no fallback to the reduced query happens here.
     * Empty identifiers are left out. An empty result, or any exception including the reboot
     * guard, yields null instead of an empty map.
     */
    public static Map<UiAutomatorDeviceProp, String> getSimCardIdentifiers(String udid) {
        Map<UiAutomatorDeviceProp, String> identifiers;
        try {
            final Map<String, String> deviceProperties = getDevicePropertiesSimple(udid, false);
            final String simSerialNumber = deviceProperties.get(PROP_ICCID);

            final Map<UiAutomatorDeviceProp, String> simCardIdentifiers = new HashMap<>();
            if (StringUtils.isNotEmpty(simSerialNumber)) {
                simCardIdentifiers.put(UiAutomatorDeviceProp.SIM_SERIAL_NUMBER, simSerialNumber);
            } else {
                _log.info("Failed to get the ICCID of the SIM of #" + udid);
            }
            final String imei = deviceProperties.get(PROP_IMEI);
            if (StringUtils.isNotEmpty(imei)) {
                simCardIdentifiers.put(UiAutomatorDeviceProp.IMEI, imei);
            } else {
                _log.info("Failed to get the IMEI of the SIM of #" + udid);
            }

            // EnumMap is built from the HashMap only when it is non-empty; an empty map is turned
            // into null here.
            identifiers = simCardIdentifiers.isEmpty() ? null : new EnumMap<>(simCardIdentifiers);
        } catch (Exception e) {
            identifiers = null;
        }
        return identifiers;
    }
    /**
     * Downloads the data container of an application from the device.
     * @param udid device unique id
     * @param bundleId application bundle id
     * @param destinationPath local target path
     */
    public static void downloadContainer(String udid, String bundleId, String destinationPath) {
        // The reboot check runs before logging, so a rejected call is logged only by
        // checkNotRebooting. A Throwable from the native call and a nonzero return code both
        // become RuntimeExceptions; only the nonzero case adds the code to the message.
        checkNotRebooting(udid, "downloadContainer");
        _log.info(String.format("Download Container from device: %s, bundleId: %s, to path: %s", udid, bundleId, destinationPath));
        int ret = 0;
        String errorMsg =  String.format("Failed to Download Container from device: %s, bundleId: %s, to path: %s", udid, bundleId, destinationPath);
        try {
            ret = ExperideviceLibrary.experi_download_container(udid, bundleId, destinationPath);
        } catch (Throwable e) {
            _log.error(errorMsg, e);
            throw new RuntimeException(errorMsg, e);
        }
        if (ret != 0) {
            throw new RuntimeException(errorMsg + ", with error code:" + ret);
        }
    }

}

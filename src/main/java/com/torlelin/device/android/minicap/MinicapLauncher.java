/*
 * Brings up a minicap screen-capture server on an Android device over adb and wires it to a
 * MinicapSession. start runs in two modes. With no previous DeviceState it probes ABI and SDK,
 * prepares /data/local/tmp/minicap-devel, pushes the scripts, libraries and minicap.so, and builds
 * the launch command. With a previous state it reuses that state's binary, command list,
 * orientation controller and shell. Port search, screen-size lookup and the killing of old minicap
 * processes run as background futures that start waits on before launching. Most setup failures
 * are logged and end in a null return rather than an exception.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.PortForwarder2;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.MinicapArtifacts;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ShellExecutor;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ProtectedByteArraySnapshot;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

class MinicapLauncher {
    static final AppLogger log = AppLogger.forClass(MinicapLauncher.class);
    /**
     * A single static process runner carries every adb call made here, in MinicapKiller and in
     * MinicapMonitor.
     */
    static final ProcessRunner adb = ProcessRunner.get();

    /**
     * The stop timeout from the display config bounds each adb call made here and in
     * MinicapKiller.
     */
    final Duration timeout;
    final DisplayConfig settings;
    final String deviceId;
    private final MinicapClientManager host;
    /**
     * Sent to minicap as the value after -Q and passed on to the session.
     */
    private final int quality = 100;
    private final StepReporter config;

    MinicapLauncher(String deviceId, MinicapClientManager host, StepReporter config, DisplayConfig settings) {
        this.deviceId = deviceId;
        this.host = host;
        this.config = config;
        this.settings = settings;
        timeout = settings.getStopTimeout();
    }

    MinicapSession start(AtomicReference<PortForwarder> refToForwardPortHolder, DeviceState src, MapWithCollection<String, Integer> idStore, IDevice device) {
        // src == null selects first-time setup; otherwise the session is rebuilt from src.
        boolean initial = src == null;
        String abi = null;
        String rel = null;
        String bin;
        int sdk = -1;
        DeviceController orientation = null;
        Future<AtomicReference<Object>> processKiller = null;
        Future<String> screenSize;

        MinicapClientManager.ignore("SetUp 1");

        ShellExecutor shell;

        if (initial) {
            // Find device's ABI and SDK
            abi = getProp("ro.product.cpu.abi");
            rel = getProp("ro.build.version.release");
            // Without an ABI or an Android release the library and minicap.so paths cannot be
            // built, so setup stops.
            if (StringUtils.isEmpty(abi) || StringUtils.isEmpty(rel)) {
                return null;
            }
            try {
                // A missing or non-numeric SDK property makes parseInt throw, which ends setup in
                // the catch below. Below SDK 16 the non-PIE build is chosen.
                sdk = clampSdk(Integer.parseInt(getProp("ro.build.version.sdk")));
                bin = sdk >= 16 ? "minicap" : "minicap-nopie";
            } catch (Exception ex) {
                log.logWarning(() -> "Could not retrieve integer property ro.build.version.sdk from " + deviceId);
                return null;
            }
            shell = new MinicapArtifacts(deviceId, adb.getAdbPath());
        } else {
            bin = src.binaryName;
            orientation = src.runner;
            MinicapClientManager.ignore("SetUp 2");
            // On restart the kill search starts right away; in first-time setup it is started only
            // once psgrep.sh has been pushed.
            processKiller = findRunningMinicaps("/data/local/tmp/minicap-devel", bin, idStore);
            shell = src.shellExecutor;
        }

        // Runs at the same time as the pushes below. With no IDevice it yields -1, which later
        // becomes the port handed to minicap.
        Future<Integer> portsFuturizer = BackgroundExecutor.getInstance().submit("Find three free consequent ports on " + this.deviceId,
                () -> device == null ? -1 : AndroidDeviceUtils.findFreePorts(shell, null, true));
        // Find device orientation. If it fails, then there is no point
        // to launch minicap.
        MinicapClientManager.ignore("SetUp 3");

        // 1. Find device's screen resolution
        // 2. Obtain minicap's binary and supporting files.
        // 3. Push and run orientation detector. It will retrieve a screen's
        //    orientation angle initially and also watch for it's changes.
        // 4. Find a minicap process used by this device and kill it before
        //    launching it's own.
        // 5. Push minicap binary and support files.
        // 6. Launch minicap
        List<String> launchArgs = null;
        // In first-time setup orientation is still null here, so this yields null and is requested
        // again at the end of that branch; on restart it uses src's controller.
        screenSize = fetchScreenSize(orientation);
        if (initial) {
            // An empty PID store for the device means a fresh start: the remote directory is
            // wiped, recreated and refilled. With stored PIDs, every rm, mkdir and push is skipped
            // and the files already on the device are used.
            boolean noMinicapDevelDir = idStore.isEmpty(deviceId);
            // Argument layout: 0 adb, 1 -s, 2 device id, 3 shell, 4 rm, 5 -rf, 6 remote directory.
            // Slots 4 to 6 are rewritten below.
            ProcessBuilder lPb = new ProcessBuilder(adb.getAdbPath(), "-s", deviceId, "shell", "rm", "-rf", "/data/local/tmp/minicap-devel");
            if (noMinicapDevelDir && adb.runProcess(lPb, timeout) != null) {
                return null;
            }
            // ProcessBuilder.command() returns the builder's own list, so each later set also
            // edits this builder's command.
            launchArgs = lPb.command();
            if (noMinicapDevelDir) {
                // Turns the command into adb -s <id> shell mkdir -p <dir>.
                launchArgs.set(4, "mkdir");
                launchArgs.set(5, "-p");
                lPb.command(launchArgs);
                if (adb.runProcess(lPb, timeout) != null) {
                    return null;
                }
            }
            // Local files come from minicap_bins under the location returned by adb.getAdbFile().
            File minicapR = new File(adb.getAdbFile(), "minicap_bins");
            File dumpsysDir = null;
            if (noMinicapDevelDir) {
                File scriptsDir = new File(minicapR, "scripts");
                // The dumpsys script folder is "b4_kitkat" below SDK 19 and "kitkat+" otherwise,
                // based on the clamped SDK.
                dumpsysDir = new File(scriptsDir, sdk < 19 ? "b4_kitkat" : "kitkat+");
                if (!pushFiles("/data/local/tmp/minicap-devel", true, scriptsDir,
                        "displaysize.sh", "monitor_orientation.sh", "psgrep.sh", "curdisp.sh")) {
                    return null;
                }
                if (!pushFiles("/data/local/tmp/minicap-devel", true, dumpsysDir,
                        "dumpsys_window.sh")) {
                    return null;
                }
            }
            // Started only after psgrep.sh has been pushed, because MinicapKiller sources it from
            // this directory when the PID store is empty.
            processKiller = findRunningMinicaps("/data/local/tmp/minicap-devel", bin, idStore);
            if (noMinicapDevelDir) {
                // A clamped SDK below 23 picks libsOld, otherwise libs; e.g. SDK 21 with ABI
                // armeabi-v7a gives minicap_bins/libsOld/armeabi-v7a.
                File libsDir = new File(new File(minicapR, "libs" + (sdk < 23 ? "Old" : "")), abi);
                if (!pushFiles("/data/local/tmp/minicap-devel", true, libsDir, bin, "unspace", "replace")) {
                    return null;
                }
                // minicap.so is first looked up by release string, e.g.
                // .../aosp/libs/android-7.1.1/<abi>/minicap.so, then by clamped SDK, e.g.
                // android-25. If neither file exists, setup stops.
                File minicap_so = new File(new File(new File(
                        new File(new File(minicapR, "jni"), "minicap-shared"), "aosp"), "libs"), "android-" + rel);
                minicap_so = new File(new File(minicap_so, abi), "minicap.so");
                if (!minicap_so.isFile()) {
                    File minicap_so1 = minicap_so;
                    minicap_so = new File(new File(new File(
                            new File(new File(minicapR, "jni"), "minicap-shared"), "aosp"), "libs"), "android-" + sdk);
                    minicap_so = new File(new File(minicap_so, abi), "minicap.so");
                    if (!minicap_so.isFile()) {
                        log.error("Neither ", minicap_so1.getAbsolutePath(), " nor ", minicap_so.getAbsolutePath(), " are files");
                        return null;
                    }
                }
                String exeDirP = libsDir.getAbsolutePath();
                String exeDirS = minicap_so.getAbsolutePath();
                // dumpsysDir is non-null here because it is assigned under the same
                // noMinicapDevelDir condition.
                log.debug("exeDir=", exeDirP, " bin=", bin, " minicap_so=", exeDirS, " dumpsys_window_dir=", dumpsysDir.getAbsolutePath(), " sdk=", sdk, " abi=", abi, " rel=", rel);
                if (!pushFile("/data/local/tmp/minicap-devel", true, minicap_so)) {
                    return null;
                }
            }
            // The command now reads adb -s <id> shell LD_LIBRARY_PATH=<dir> <dir>/<bin> <dir>, and
            // the orientation watcher replaces slot 6 with -i on its own copy.
            launchArgs.set(4, "LD_LIBRARY_PATH=/data/local/tmp/minicap-devel");
            launchArgs.set(5, "/data/local/tmp/minicap-devel/" + bin);
            orientation = startOrientationWatcher(launchArgs, "/data/local/tmp/minicap-devel");
            // Orientation is required, so a null controller stops setup before minicap itself is
            // run.
            if (orientation == null) {
                log.logWarning(() -> "Could not detect the orientation of device#" + deviceId + " using mincap. It's worthless to try to invoke minicap for screenshot capturing. Aborting...");
                return null;
            }
            // Final layout: 6 -P, 7 projection, 8 -Q, 9 quality, 10 -b, 11 port, and 12 -T only
            // when the config is locked. Both null slots are filled below before the list reaches
            // a ProcessBuilder, which cannot start with null elements.
            launchArgs.set(6, "-P");
            launchArgs.add(null);
            launchArgs.add("-Q");
            launchArgs.add(Integer.toString(quality));
            launchArgs.add("-b");
            launchArgs.add(null);
            if (settings.isLocked()) {
                launchArgs.add("-T");
            }
            lPb.command(launchArgs);
            // Now that a controller exists, the screen size is requested from it.
            screenSize = fetchScreenSize(orientation);
        } else {
            // The previous command list is reused, and its slots 7 and 11 are overwritten in place
            // below.
            launchArgs = src.arguments;
            MinicapClientManager.ignore("SetUp 4");
        }
        String weNeed, ourWeNeed;
        try {
            // Compute the virtual screen size
            weNeed = ourWeNeed = screenSize.get();
            // A null size from the controller ends setup.
            if (weNeed == null) {
                return null;
            }
        } catch (Exception ex) {
            log.logError(() -> "Getting the display size of #" + this.deviceId + " has cause an error", ex);
            return null;
        }
        MinicapClientManager.ignore("SetUp 5");
        // Each dimension goes through MinicapClientManager.scale with the configured image scale;
        // a size in an unrecognised format passes through unchanged.
        weNeed = scaleScreenSize(weNeed, settings.getImageScale());
        // The projection is real size, @, scaled size, then /0; e.g. 1080x1920@540x960/0 when the
        // scale halves each side.
        launchArgs.set(7, ourWeNeed + '@' + weNeed + "/0");

        // Launch minicap and also keep track of its later events.

        int realPort;
        String port;
        try {
            Integer freePort = portsFuturizer.get();
            // A null result becomes Short.MIN_VALUE, that is -32768.
            realPort = freePort == null ? Short.MIN_VALUE : freePort;
            port = Integer.toString(realPort);
            // Slot 11 follows -b, so minicap receives the first of the three ports.
            launchArgs.set(11, port);
        } catch (ExecutionException | InterruptedException ex) {
            log.logWarning(() -> "Failed to find three consequent ports on the device");
            return null;
        }
        final ProcessBuilder lpb = new ProcessBuilder(launchArgs);
        MinicapClientManager.ignore("SetUp 6");
        // Without an IDevice there is no forwarder, and the connections below receive null.
        final PortForwarder2 refHandle = device == null ? null : new PortForwarder2(device);
        // The forwarder is visible to the caller while setup runs and is cleared only after a
        // successful start, so on any later null return the holder still refers to it.
        refToForwardPortHolder.set(refHandle);
        final MinicapSession service;
        service = new MinicapSession(deviceId, host, config, quality, orientation, settings, src);
        service.settings.ports = refHandle;
        service.settings.shellExecutor = shell;
        service.settings.device = device;
        service.setServerParams(bin, launchArgs);
        MinicapClientManager.ignore("SetUp 7");
        final ProcessExecution session;
        session = new ProcessExecution();
        // The launch counts as successful only once its output matches the server-started pattern.
        session.setAcceptor(new ServerStartedPredicate(this));
        MinicapClientManager.ignore("SetUp 9");
        try {
            // Waiting here makes the old minicap processes get killed before the new process is
            // started; a failed kill is only logged and the launch goes on.
            processKiller.get();
        } catch (InterruptedException | ExecutionException ex) {
            log.warn("Killing previous processes of minicap for device#" + this.deviceId + " seems to have failed", ex);
        }
        MinicapClientManager.ignore("SetUp 10");
        adb.start(lpb, StreamSelection.BOTH, session);
        ExecutionResult result = session.waitForResult(Duration.ofSeconds(20), timeout);
        MinicapClientManager.ignore("SetUp 11");
        // Now, is everything good?
        if (result.getState() != ResultState.ACCEPTED) {
            log.logWarning(() -> "Running " + MinicapLauncher.adb.commandLineOf(lpb) + " resulted in " + result);
            return null;
        }

        // Finally, let the orientation manager listen for all changes
        orientation.start(service);

        // Start listening for minicap's events
        final MinicapMonitor continuer = new MinicapMonitor(this, session, service, lpb);
        // From here the monitor owns the process: it keeps waiting on its output and stops the
        // session when the process ends.
        BackgroundExecutor.getInstance().submit("minicap continuer for device " + this.deviceId, continuer);
        // Connect to minicap's demon
        MinicapClientManager.ignore("SetUp 12");
        // Three consecutive ports from the found base, e.g. 1313 for the stream, 1314 for config
        // and 1315 for orientation.
        final MinicapConnection streamConn = new MinicapConnection(this, refHandle, "minicap", realPort);
        final MinicapConnection configConn = new MinicapConnection(this, refHandle, "minicap_config", ++realPort);
        final MinicapConnection orientConn = new MinicapConnection(this, refHandle, "minicap_orientation", ++realPort);

        // Only the stream and config connections are required; the orientation connection is
        // handed to the session even when it is not initialised.
        if (!streamConn.isInitialized() || !configConn.isInitialized()) {
            log.logWarning(() -> "Failed to set adb-forwarder for one of minicap's services on device#" + this.deviceId);
            return null;
        } else {
            service.setStreams(streamConn, configConn, orientConn);
            MinicapClientManager.ignore("SetUp 13");
            service.start();
            refToForwardPortHolder.set(null);
            MinicapClientManager.ignore("SetUp 14");
            return service;
        }
    }

    private Future<String> fetchScreenSize(DeviceController orientation) {
        // Null when there is no controller yet.
        return orientation == null ? null : BackgroundExecutor.getInstance().submit("Get screen size of #" + deviceId, () -> orientation.getScreenSize());
    }

    private String scaleScreenSize(String weNeed, double ratio) {
        // Expects WxH, such as 1080x1920; any other number of x-separated parts is logged and
        // returned unchanged.
        String[] dims = weNeed.split("x");
        if (dims == null || dims.length != 2) {
            log.warn("unknown screen size format " + weNeed);
        } else {
            weNeed = MinicapClientManager.scale(dims[0], ratio) + "x" + MinicapClientManager.scale(dims[1], ratio);
        }
        return weNeed;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private OrientationPoller startOrientationWatcher(List<String> launchArgs, String remoteDir) {
        OrientationPoller result;

        // Get the first orientation reported by minicap itself
        // Launch via shell
        List<String> launchViaShell = new ArrayList<>(launchArgs);
        // Slot 6 becomes -i on a copy, leaving the caller's list untouched.
        launchViaShell.set(6, "-i");
        ProcessBuilder lwb = new ProcessBuilder(launchViaShell);
        ShellOrientationPoller shellOrientationPoller = new ShellOrientationPoller(this, lwb, remoteDir);
        if (shellOrientationPoller.isRunning()) {
            result = shellOrientationPoller;
        } else {
            MinicapOrientationPoller minicapOrientationPoller = shellOrientationPoller.getMinicapPoller();
            if (minicapOrientationPoller.getOrientation() != null) {
                result = minicapOrientationPoller.startPolling();
            } else {
                result = null;
                minicapOrientationPoller.stop();
            }
        }
        return result;
    }

    /**
     * Caps the SDK at 25, e.g. 28 becomes 25 with a warning while 23 stays 23. The capped value
     * drives the binary, script folder, library folder and minicap.so fallback.
     */
    private int clampSdk(int sdk) {
        int result = sdk;
        if (result > 25) { // We assume that SDKs > 25 are also compliant
            result = 25;
        }
        if (result != sdk) {
            int finalResult1 = result;
            log.logWarning(() -> "We will be assuming that SDK of device#" + this.deviceId + " is " + finalResult1 + " despite that in real it is " + sdk + ", but these SDKs are compliant");
        }
        return result;
    }

    private String getProp(String propName) {
        ProcessBuilder lpb;
        ProtectedByteArraySnapshot lResult;
        String result = null;
        try {
            lpb = new ProcessBuilder(adb.getAdbPath(), "-s", deviceId, "shell", "getprop", propName);
            lResult = adb.execute(lpb, StreamSelection.STDOUT, timeout);
            if (lResult != null && !lResult.isEmpty()) {
                // Splits the output into non-empty lines; split also drops trailing empty parts.
                String[] lines = lResult.toString().split("[\\r?\\n]+");
                int lineNo = 0;
                int maxLineNo = lines.length;
                for (String tmp : lines) {
                    ++lineNo;
                    // Skip adb's own status lines
                    if (tmp.startsWith("adb server is out of date.  killing...")
                            || (tmp.startsWith("* daemon ") && tmp.endsWith(" *"))) {
                        continue;
                    }
                    // The first line that is not an adb status line is accepted only if it is also
                    // the last one. E.g. "* daemon started successfully *" followed by "23" yields
                    // 23, while two value lines log a warning and yield null.
                    if (lineNo == maxLineNo) {
                        result = tmp;
                    } else {
                        log.logWarning(() -> "Retrieval of property " + propName + " from device " + deviceId + " yielded a multiline output: " + lResult);
                    }
                    break;
                }
            }
        } catch (IOException ex) {
            // An IOException, like empty output, leaves the result null.
            log.logError(() -> "Failed to retrieve property " + propName + " from device " + deviceId, ex);
        }
        return result;
    }

    private Future<AtomicReference<Object>> findRunningMinicaps(String remotePath, String bin, MapWithCollection<String, Integer> idStore) {
        // Each call submits a fresh MinicapKiller to the shared background executor.
        return BackgroundExecutor.getInstance().submit("ps | grep minicap of #" + deviceId, new MinicapKiller(this, idStore, remotePath, bin));
    }

    private boolean pushFiles(String dir, boolean needsX, File orientationDscSh, String... lib) {
        // Stops at the first file that fails, leaving the later ones unpushed.
        for (String file : lib) {
            final File f = new File(orientationDscSh, file);
            if (!pushFile(dir, needsX, f)) {
                return false;
            }
        }
        return true;
    }

    private boolean pushFile(String dir, boolean needsX, File f) {
        if (!f.isFile()) {
            log.logWarning(() -> f.getAbsolutePath() + " is not a file");
            return false;
        }
        ProcessBuilder lpb = new ProcessBuilder(adb.getAdbPath(), "-s", deviceId, "push", f.getAbsolutePath(), dir);
        // runProcess returns null on success, so any returned exception means the push failed.
        if (adb.runProcess(lpb, timeout) != null) {
            return false;
        }
        if (needsX) {
            // Reuses the push command list: adb -s <id> push <local> <dir> becomes adb -s <id>
            // shell chmod 777 <dir>/<name>.
            List<String> rest = lpb.command();
            rest.set(3, "shell");
            rest.set(4, "chmod");
            rest.set(5, "777");
            rest.add(dir + '/' + f.getName());
            lpb.command(rest);
            return adb.runProcess(lpb, timeout) == null;
        } else {
            return true;
        }
    }
}

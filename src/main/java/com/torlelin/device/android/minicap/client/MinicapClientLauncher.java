/*
 * Prepares an Android device for a minicap capture session and returns a started client, or null
 * if any step fails. A first launch reads the device's ABI, release and SDK and, when they are
 * missing, pushes helper scripts, the minicap binary and its shared library into a device
 * directory. A relaunch instead reuses the command list, binary name and shell service held in a
 * DeviceContext. In both cases an orientation poller, a free-port search and a ProcessKiller task
 * run in the background. Minicap is then started over adb shell, its three sockets are forwarded,
 * and the client is started. Resources opened along the way go on a stack that launch closes
 * unless doLaunch succeeds and takes them back off.
 */
package com.torlelin.device.android.minicap.client;

import com.android.ddmlib.IDevice;
import com.torlelin.device.Orientation;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.android.AdbShellRunner;
import com.torlelin.device.android.DeviceSdk;
import com.torlelin.device.android.PortForwarder2;
import com.torlelin.device.android.ShellService;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.displaysize.BaseOrientationPoller;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.CloseUtils;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.torlelin.utils.scheduling.ManagedProcess;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;

class MinicapClientLauncher {
    final static AppLogger log = AppLogger.getLogger(MinicapClientLauncher.class);

    private final StepReporter deviceHolder;
    private final MinicapClientManager session;
    final String deviceId;
    final IMinicapClientCustomization customization;
    /**
     * Timeout passed to the adb commands run here and to the wait for minicap's startup output.
     */
    final Duration timeout;
    /**
     * Image quality, sent to minicap as the -Q argument and given to the client.
     */
    private final int quality = 100;

    MinicapClientLauncher(final String deviceId, final MinicapClientManager session, final StepReporter deviceHolder,
                          final IMinicapClientCustomization customization) {
        this.deviceId = deviceId;
        this.session = session;
        this.deviceHolder = deviceHolder;
        this.customization = customization;
        this.timeout = ProcessRunner.defaultTimeout;
    }

    /**
     * Runs doLaunch and then cleans up whatever it left behind. An exception is logged and turned
     * into null, a poller still held in pollerHolder is asked to stop, and each Closeable still on
     * the stack is closed quietly. A successful doLaunch has already cleared the holder and taken
     * its four resources off the stack, so only the client touch applies then.
     */
    MinicapClient launch(final DeviceContext deviceContext, final MapWithCollection<String, Pair<Integer, Boolean>> execNamesAndPids,
                         final IDevice iDevice, final int portnum, final AndroidDeviceControl deviceControl) {
        final MutableObject<ManagedProcess> pollerHolder = new MutableObject<>();
        final Stack<Closeable> stack = new Stack<>();
        final MutableObject<MinicapClient> clientHolder = new MutableObject<>();
        try {
            return doLaunch(stack, pollerHolder, clientHolder, deviceContext, execNamesAndPids, iDevice, portnum, deviceControl);
        } catch (final Exception e1) {
            log.e(() -> "Setting-up a minicap client of device# " + deviceId + " has ended up with an exception", e1);
            return null;
        } finally {
            if (pollerHolder.getValue() != null) {
                try {
                    pollerHolder.getValue().requestStop();
                } catch (final Exception e1) {
                    log.f(() -> "There was an error while stopping a minicap-orientation-poller of #" + deviceId);
                }
            }
            stack.forEach(closeable -> CloseUtils.closeQuietly(closeable, log));
            ConcurrencyUtils.plain(clientHolder.getValue()).ifPresent(MinicapClient::touch);
        }
    }

    /**
     * Builds the minicap command in one list and changes it in place through the stages. On a
     * first launch the list starts as adb -s <id> shell rm -rf <dir> (indices 0 to 6) and then
     * becomes mkdir -p <dir>. It ends as adb -s <id> shell LD_LIBRARY_PATH=<dir> <dir>/<bin> -P
     * <size> -Q 100 -b <port>, with an optional -w at index 12. A relaunch takes the list from the
     * DeviceContext and only rewrites indices 7 and 11.
     */
    private MinicapClient doLaunch(final Stack<Closeable> stack, final MutableObject<ManagedProcess> pollerHolder,
                                   final MutableObject<MinicapClient> clientHolder,
                                   final DeviceContext deviceContext,
                                   final MapWithCollection<String, Pair<Integer, Boolean>> execNamesAndPids,
                                   final IDevice iDevice, final int portnum,
                                   final AndroidDeviceControl delegate) {
        Future<?> killTask = null;
        String cpuAbi = null;
        String verRel = null;
        int verSdk = -1;
        final String bin;
        Future<BaseOrientationPoller> pollerTask = null;
        List<String> cmd;
        String deviceScreenSize = null;
        final ProcessBuilder pb;
        // 1. delete old directory
        // 2. push files
        // 3. run minicap
        final DeviceSdk deviceSdk = DeviceSdk.forSerial(deviceId, DeviceSdk.getSdkVersion(iDevice));

        ShellService shellService;
        Future<Integer> portsTask;
        MinicapClientManager.logStage("SetUp 1");
        // Without a DeviceContext the device is probed from scratch. An empty ABI or release, or
        // an SDK that is not positive, ends the launch with null.
        if (deviceContext == null) {
            cpuAbi = iDevice.getProperty(AndroidProp.CPU_ABI.get());
            verRel = iDevice.getProperty(AndroidProp.VERSION_RELEASE.get());
            if (StringUtils.isEmpty(cpuAbi) || StringUtils.isEmpty(verRel)) {
                return null;
            }
            verSdk = deviceSdk.getSdk();
            if (verSdk <= 0) {
                log.f(() -> "Could not retrieve integer property ro.build.version.sdk from " + deviceId);
                return null;
            }
            verSdk = clampSdk(verSdk);
            // After clamping, SDK 16 and above uses the minicap binary and older devices use
            // minicap-nopie. The same SDK later chooses the script and library folders.
            bin = (verSdk >= 16) ? "minicap" : "minicap-nopie";
            shellService = AdbShellRunner.forSerial(deviceId);

        } else {
            // On a relaunch the binary name is taken from the context's serial field. The kill
            // task starts at once because nothing has to be pushed.
            bin = deviceContext.serial;
            MinicapClientManager.logStage("SetUp 2");
            killTask = ProcessKiller.startKillTask(bin, deviceId, timeout, delegate, execNamesAndPids);
            shellService = deviceContext.shellService;
        }
        // 2. find some free ports ....
        portsTask = BackgroundExecutor.getInstance().submitNamedCallable("Find three free consequent ports on " + deviceId,
                () -> (iDevice == null ? -1 : AndroidDeviceUtils.waitForFreePort(shellService, true)));

        MinicapClientManager.logStage("SetUp 3");
        final boolean toTraceMinicap = customization.toTraceMinicap();
        if (deviceContext == null) {
            final String deviceBinDir = "/data/local/tmp/minicap-devel";
            // Having no entries for this device means the scripts must be pushed. The binaries are
            // also pushed again when any entry's flag differs from toTraceMinicap, e.g. an entry
            // flagged true while toTraceMinicap is false.
            final boolean missingScripts = execNamesAndPids.isEmpty(deviceId);
            final boolean missingBinaries = missingScripts || execNamesAndPids.stream(deviceId).
                    anyMatch(p1 -> p1.getValue() ^ toTraceMinicap);
            // pb.command() returns the builder's own list, so later set calls on cmd change what
            // pb runs without building a new ProcessBuilder.
            cmd = (pb = new ProcessBuilder(MinicapUtils.SHELL.getAdbPath(), "-s", deviceId, "shell", "rm", "-rf", deviceBinDir)).command();
            // The directory is wiped and recreated only when binaries must be pushed, and
            // missingBinaries already includes the missing-scripts case.
            if (missingBinaries) {
                final ExecutionResult rmResult = MinicapUtils.SHELL.execute(pb, timeout);
                if (rmResult != null) {
                    return null;
                }
            }
            if (missingBinaries) {
                // Indices 4 and 5 turn rm -rf <dir> into mkdir -p <dir>.
                cmd.set(4, "mkdir");
                cmd.set(5, "-p");
                pb.command(cmd);
                final ExecutionResult mkdirResult = MinicapUtils.SHELL.execute(pb, timeout);
                if (mkdirResult != null) {
                    return null;
                }
            }
            // Local binaries and scripts are looked up in a minicap_bins folder under
            // getAdbFile().
            final File topBinDir = new File(MinicapUtils.SHELL.getAdbFile(), "minicap_bins");
            File dumpsys_window_dir = null, psgrepDir = null;
            {

                if (missingScripts || missingBinaries) {
                    final File scriptsDir = new File(topBinDir, "scripts");
                    // The dumpsys_window script comes from a different directory below SDK 19.
                    dumpsys_window_dir = new File(scriptsDir, verSdk < 19 ? "b4_kitkat" : "kitkat+");

                    // All script uploads are queued first and sent by the single pushAll below.
                    // Every script goes to deviceBinDir, so they travel in one adb push.
                    final FilePusher pusher = new FilePusher(this, delegate);

                    if (!pusher.pushFiles(deviceBinDir, true, scriptsDir, "displaysize.sh", "monitor_orientation.sh", "curdisp.sh", "kill-9.sh")) {
                        return null;
                    }
                    if (!pusher.pushFiles(deviceBinDir, true, dumpsys_window_dir, "dumpsys_window.sh")) {
                        return null;
                    }

                    // The psgrep script comes from the ps-e folder when DeviceSdk reports
                    // isStable, and from the ps folder otherwise.
                    psgrepDir = new File(scriptsDir, deviceSdk.isStable() ? "ps-e" : "ps");
                    if (!pusher.pushFiles(deviceBinDir, true, psgrepDir, "psgrep.sh")) {
                        return null;
                    }
                    if (!pusher.pushAll()) {
                        return null;
                    }
                }

                // On a first launch the kill task starts after the scripts are uploaded and runs
                // alongside the binary upload. It is awaited just before minicap starts.
                killTask = ProcessKiller.startKillTask(bin, deviceId, timeout, delegate, execNamesAndPids);
                if (missingBinaries) {

                    // Tracing selects the debug subfolder, and an SDK below 23 selects libsOld
                    // instead of libs. For example, SDK 21 with ABI armeabi-v7a and no tracing
                    // gives minicap_bins/libsOld/armeabi-v7a.
                    final File debugDir = toTraceMinicap ? new File(topBinDir, "debug") : topBinDir;
                    final File exeDir = new File(new File(debugDir, "libs" + (verSdk < 23 ? "Old" : ""))
                            , cpuAbi);
                    // A fresh pusher keeps this batch separate from the scripts already sent. The
                    // unspace and replace helpers are uploaded together with the binary.
                    final FilePusher pusher = new FilePusher(this, delegate);

                    if (!pusher.pushFiles(deviceBinDir, true, exeDir, bin, "unspace", "replace")) {
                        return null;
                    }

                    final File jniDir = new File(topBinDir, "jni");
                    final File minicap_target_dir = new File(new File(jniDir, "minicap-shared"), "aosp");
                    final File minicap_lib_dir = new File(minicap_target_dir, "libs");
                    // The shared library is looked up by release first and then by the clamped
                    // SDK. For example, release 8.1.0 with SDK 27 tries
                    // android-8.1.0/<abi>/minicap.so and then android-27/<abi>/minicap.so.
                    File minicap_so = new File(new File(minicap_lib_dir, "android-" + verRel), cpuAbi + "/minicap.so");
                    if (!minicap_so.isFile()) {
                        final File minicap_so_2 = minicap_so;
                        minicap_so = new File(new File(minicap_lib_dir, "android-" + verSdk), cpuAbi + "/minicap.so");
                        if (!minicap_so.isFile()) {
                            log.error("Neither ", minicap_so_2.getAbsolutePath(), " nor ",
                                    minicap_so.getAbsolutePath(), " are files");
                            return null;
                        }
                    }
                    log.debug("exeDir=", exeDir.getAbsolutePath(),
                            " bin=", bin,
                            " minicap_so=", minicap_so.getAbsolutePath(),
                            " dumpsys_window_dir=", dumpsys_window_dir == null ? null : dumpsys_window_dir.getAbsolutePath(),
                            " psgrepDir=", psgrepDir == null ? null : psgrepDir.getAbsolutePath(),
                            " sdk=", verSdk, " abi=", cpuAbi, " rel=", verRel);
                    if (!pusher.pushFile(deviceBinDir, true, minicap_so)) {
                        return null;
                    }
                    if (!pusher.pushAll()) {
                        return null;
                    }
                }
            }
            // From here the list becomes the launch command. The poller task receives this same
            // list but reads only its first five entries, and this method does not change those
            // afterwards.
            cmd.set(4, "LD_LIBRARY_PATH=/data/local/tmp/minicap-devel");
            cmd.set(5, deviceBinDir + '/' + bin);
            pollerTask = startOrientationPoller(cmd, deviceBinDir, null, null, portnum, delegate);
            cmd.set(6, "-P");
            // Indices 7 and 11 are set later, to the size spec and the port, once both are known.
            cmd.add(null);
            cmd.add("-Q");
            cmd.add(Integer.toString(quality));
            cmd.add("-b");
            cmd.add(null);
            if (customization.shouldSendWholeScreens()) {
                cmd.add("-w");
            }

            pb.command(cmd);
        } else {
            // A relaunch reuses the stored command list and takes the screen size from
            // getDeviceName. The poller is therefore started with that size and the stored
            // rotation.
            cmd = deviceContext.commandArgs;
            deviceScreenSize = deviceContext.getDeviceName();
            pollerTask = startOrientationPoller(cmd, "/data/local/tmp/minicap-devel", deviceScreenSize, deviceContext.getRotationMode(), portnum, delegate);
        }
        // first, we wait for the orientation poller to be launched
        BaseOrientationPoller poller;
        // When the size is still unknown, as on a first launch, the poller must finish starting
        // first because it supplies the size.
        if (deviceScreenSize == null) {
            if ((poller = awaitLauncher(pollerTask)) == null) {
                return null;
            }
            pollerHolder.setValue(poller);
            MinicapClientManager.logStage("SetUp 4");
            if ((deviceScreenSize = poller.getScreenSize()) == null) {
                log.f(() -> "Getting the display size of #" + deviceId + " has cause an error");
                return null;
            }

        }
        MinicapClientManager.logStage("SetUp 5");
        // For example, 1080x1920 becomes 1080x1920@<w>x<h>/0 at index 7, where each dimension is
        // scaled by scaleSize.
        final String imageSizeStr = scaleScreenSize(deviceScreenSize, customization.getImageScale());
        cmd.set(7, deviceScreenSize + '@' + imageSizeStr + "/0");
        final int portNum32;
        {
            try {
                final Integer port = portsTask.get(MinicapUtils.TIMEOUT.ms(), TimeUnit.MILLISECONDS);
                portNum32 = (port == null ? -32768 : port);
                cmd.set(11, Integer.toString(portNum32));
            } catch (final ExecutionException | InterruptedException | TimeoutException e1) {
                log.e(() -> "Failed to find three consequent ports on the device", e1);
                // On a timeout or failure the poller is still awaited and stored in pollerHolder,
                // so that launch's finally block stops it.
                pollerHolder.setValue(awaitLauncher(pollerTask));
                return null;
            }
        }
        // ProcessBuilder does not copy the list, so clientPb and the client share cmd.
        final ProcessBuilder clientPb = new ProcessBuilder(cmd);
        MinicapClientManager.logStage("SetUp 6");
        // Without an IDevice, null is pushed on the stack and passed to the connectors below.
        final PortForwarder2 portForwarder = iDevice == null ? null : new PortForwarder2(iDevice);
        stack.push(portForwarder);
        MinicapClientManager.logStage("SetUp 7");
        // On a first launch this returns the poller awaited earlier. On a relaunch with a known
        // size, this is the first wait for it.
        if ((poller = awaitLauncher(pollerTask)) == null) {
            return null;
        }
        pollerHolder.setValue(poller);
        MinicapClientManager.logStage("SetUp 8");
        final MinicapClient client = new MinicapClient(deviceId, session, deviceHolder, quality, poller,
                customization, toTraceMinicap, deviceContext, portnum, deviceScreenSize);
        clientHolder.setValue(client);
        client.state.androidDevice = portForwarder;
        client.state.shellService = shellService;
        client.state.iDevice = iDevice;
        client.state.commandExecutor = delegate;
        client.setPlatformInfo(bin, cmd);
        MinicapClientManager.logStage("SetUp 9");
        final ProcessExecution processRunner = new ProcessExecution();
        // Startup counts as successful only when waitForResult ends in ACCEPTED, and
        // ServerStartedPredicate decides that from minicap's output.
        processRunner.setAcceptor(new ServerStartedPredicate(this));
        MinicapClientManager.logStage("SetUp 10");
        try {
            // The kill task must end before minicap starts. A failed kill is only logged and the
            // launch goes on.
            killTask.get();
        } catch (final InterruptedException | ExecutionException e1) {
            log.d(() -> "Killing previous processes of minicap for device#" + deviceId + " seems to have failed", e1);
        }
        MinicapClientManager.logStage("SetUp 11");
        client.setProcess(MinicapUtils.SHELL.start(clientPb, StreamSelection.BOTH, processRunner));
        final ExecutionResult startResult = processRunner.waitForResult(Duration.ms(20), this.timeout);
        MinicapClientManager.logStage("SetUp 12");
        if (startResult.getState() != ResultState.ACCEPTED) {
            log.f(() -> "Running " + ProcessRunner.commandLineOf(clientPb) + " resulted in " + startResult);
            return null;
        }
        // Once startup is accepted, MinicapContinuer takes over the process output in the
        // background and stops the client when the process ends.
        BackgroundExecutor.getInstance().submitNamedCallable(
                "minicap continuer for device " + deviceId, new MinicapContinuer(this, processRunner, client, clientPb));
        MinicapClientManager.logStage("SetUp 13");
        SocketConnector msocket = null, mconfig = null, corientation = null;
        try {
            // The three services use consecutive ports, e.g. 1313 gives minicap on 1313,
            // minicap_config on 1314 and minicap_orientation on 1315. Each connector goes on the
            // stack at once, so a later failure closes it.
            stack.push(msocket = new SocketConnector(portForwarder, "minicap", portNum32, deviceId));
            stack.push(mconfig = new SocketConnector(portForwarder, "minicap_config", portNum32 + 1, deviceId));
            stack.push(corientation = new SocketConnector(portForwarder, "minicap_orientation", portNum32 + 2, deviceId));
            // Only the image and config connectors must be initialized; the orientation connector
            // is not checked.
            if (!msocket.isInitialized() || !mconfig.isInitialized()) {
                log.f(() -> "Failed to set adb-forwarder for one of minicap's services on device#" + deviceId);
                return null;
            }
        } catch (final Exception e1) {
            log.e(() -> "Failed to set up a minicap servce forwarder for device #" + deviceId, e1);
            return null;
        }
        client.setServers(msocket, mconfig, corientation);
        MinicapClientManager.logStage("SetUp 14");
        // The listener set stays write-locked while the client starts and inherits listeners from
        // the context, so no listener changes in between.
        client.listenerSet.writeLock();
        try {
            if (!poller.isRunning() || !client.start()) {
                return null;
            }
            MinicapClientManager.logStage("SetUp 15");
            client.inheritListeners(deviceContext);
        } finally {
            client.listenerSet.writeUnlock();
        }
        // The client is registered with the poller only after it has started.
        poller.addListener(client);
        // Taking the forwarder and connectors off the stack and clearing pollerHolder hands them
        // to the client, so launch's finally block neither closes nor stops them.
        stack.remove(corientation);
        stack.remove(mconfig);
        stack.remove(msocket);
        stack.remove(portForwarder);
        pollerHolder.setValue(null);
        return client;
    }

    /**
     * Scales both dimensions of the given screen size.
     *
     * @param screenSize the original screen size
     * @param scale      the actual scaling
     * @return the scaled size, or the original one if its format is unknown
     */
    private String scaleScreenSize(final String screenSize, final double scale) {
        // A size without exactly one x, such as 1080x1920x2, is returned unscaled.
        final String[] split = screenSize.split("x");
        if (split.length != 2) {
            log.warn("unknown screen size format " + screenSize);
            return screenSize;
        }

        final String sizeStr = MinicapClientManager.scaleSize(split[0], scale) + "x" + MinicapClientManager.scaleSize(split[1], scale);
        return sizeStr;
    }

    /**
     * Blocks until the poller task finishes. A null task, a null result, an interrupt or an
     * exception inside the task each yield null after logging.
     */
    private BaseOrientationPoller awaitLauncher(final Future<BaseOrientationPoller> pollerTask) {
        BaseOrientationPoller poller = null;
        try {
            if (pollerTask != null) {
                poller = pollerTask.get();
            }
            if (poller == null) {
                log.f(() -> "Failed to launch an orientation poller for #" + deviceId);
            }
        } catch (final InterruptedException e1) {
            log.e(() -> "Launching an orientation poller for #" + deviceId + " has been interrupted", e1);
        } catch (final ExecutionException e1) {
            log.e(() -> "Launching an orientation poller for #" + deviceId + " has caused an exception", e1);
        }
        return poller;
    }

    /**
     * Submits an OrientationPollerLauncher to the background executor with the shared command
     * list. The future yields null when no poller could run.
     */
    private Future<BaseOrientationPoller> startOrientationPoller(final List<String> cmd, final String deviceBinDir, final String deviceScreenSize,
                                                                 final Orientation currentOrientation, final int port, final AndroidDeviceControl deviceControl) {
        return BackgroundExecutor.getInstance().submitNamedCallable("LaunchOrientationPoller for " + deviceId + '#' + port, new OrientationPollerLauncher(this, cmd, deviceControl, deviceBinDir, deviceScreenSize, currentOrientation, port));
    }

    private static String swapDimensions(final String deviceScreenSize) {
        if (deviceScreenSize == null) {
            return null;
        }
        final String[] split = deviceScreenSize.split("x");
        if (split.length == 2) {
            return split[1] + 'x' + split[0];
        } else {
            log.f(() -> "Screen dimension=" + deviceScreenSize + " is not of format: WWWxHHH");
            return null;
        }
    }

    /**
     * SDKs above 27 are treated as 27 and logged; for example, 30 becomes 27, while 24 is returned
     * unchanged.
     */
    private int clampSdk(final int sdk) {
        final int sdk2 = Math.min(sdk, 27);
        if (sdk2 != sdk) {
            log.f(() -> "We will be assuming that SDK of device#" + deviceId + " is " + sdk2 + " despite that in real it is " + sdk + ", but these SDKs are compliant");
        }
        return sdk2;
    }
}

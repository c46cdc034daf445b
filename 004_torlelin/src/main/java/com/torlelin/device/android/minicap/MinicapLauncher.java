/*
 * Starts the minicap screen-capture server on an Android device through adb and returns a
 * connected MinicapClient, or null when any step fails. A first launch reads device properties,
 * prepares /data/local/tmp/minicap-devel, pushes scripts, binaries and the shared library, and
 * builds the launch command; a relaunch reuses the binary, shell, arguments, size and orientation
 * of the previous DeviceSession. Three free device ports are searched and an orientation poller is
 * started in the background while setup goes on. The server process is then started, its output
 * waited on, three connections forwarded and the client handed to the poller.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.AdbShellExecutor;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.DevicePortManager;
import com.torlelin.device.android.PortManager;
import com.torlelin.device.android.ShellExecutor;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.ProtectedByteArraySnapshot;
import com.torlelin.utils.MapWithCollection;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.StoppableTask;
import com.torlelin.utils.concurrent.TaskPool;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;

class MinicapLauncher {
	final static AppLogger log = AppLogger.getLogger(MinicapLauncher.class);

	private final StepReporter options;
	/**
	 * Fixed JPEG quality, written after -Q in the launch command and passed to the client.
	 */
	private final int quality = 100;
	final MinicapConfig config;
	final Duration timeout;
	final String deviceId;
	final MinicapServiceImpl service;
	
	MinicapLauncher(final String rawDevID, final MinicapServiceImpl service, final StepReporter prefs, final MinicapConfig config) {
		this.deviceId = rawDevID;
		this.service = service;
		this.options = prefs;
		this.config = config;
		this.timeout = config.getTimeout();
	}

	/**
	 * The holder receives the orientation poller once it exists; doLaunch clears it only on
	 * success, so the finally block stops the poller after every null return or exception.
	 */
	MinicapClient launch(final AtomicReference<PortManager> pm, final DeviceSession previous, final MapWithCollection<String, Pair<Integer, Boolean>> mapOfReservations,  final IDevice device, final int observersCount) {
		@SuppressWarnings("unchecked") final MutableObject<StoppableTask> stoppable = new MutableObject<>();
		
		try {
			return doLaunch(pm, stoppable, previous, mapOfReservations, device, observersCount);
		} finally {
			if (stoppable.getValue() != null) {
				try {
					stoppable.getValue().scheduleStop();
				} catch (Throwable e) {
					log.info(() -> "There was an error while stopping a minicap-orientation-poller of #" + deviceId);
				}
			}
		}
	}
	
	private MinicapClient doLaunch(final AtomicReference<PortManager> pm, final MutableObject<StoppableTask> stoppable, final DeviceSession previous, final MapWithCollection<String, Pair<Integer, Boolean>> mapOfReservations, final IDevice device, final int observersCount) {
		String bin = null;
		ShellExecutor shell;
		String cpuAbi = null;
		String sdkRelease = null;
		int sdkVersion = -1;
		Future<?> killCheck = null;
		
		MinicapServiceImpl.logStage("SetUp 1");

		// First launch: nothing is known yet, so the ABI, release and SDK level are read from the
		// device.
		if (previous == null) {
			cpuAbi = getProperty("ro.product.cpu.abi");
			sdkRelease = getProperty("ro.build.version.release");
			if (StringUtils.isEmpty(cpuAbi) || StringUtils.isEmpty(sdkRelease)) {
				return null;
			}

			try {
				// A missing property makes parseInt throw, which the catch below turns into a null
				// result.
				int sdkVersionEx = Integer.parseInt(getProperty("ro.build.version.sdk"));
				final String previewSDK = getProperty("ro.build.version.preview_sdk");
				boolean isPreview = StringUtils.isNotEmpty(previewSDK);

				if (isPreview) {
					// A preview build adds its preview number, so SDK 25 with preview_sdk 1 counts
					// as 26.
					sdkVersionEx += Integer.parseInt(previewSDK);
				}
				sdkVersion = clampSdk(sdkVersionEx);

				// Since clampSdk caps at 26, every reported level of 26 or more ends here with
				// null.
				if (sdkVersion > 25) {
					log.debug("Minicap is not supported on Android-O devices");
					return null;
				}
			} catch (final Exception e) {
				log.info(() -> "Could not retrieve integer property ro.build.version.sdk from " + deviceId);
				return null;
			}

			// SDK 16 and later run the "minicap" binary, older devices "minicap-nopie".
			bin = (sdkVersion >= 16) ? "minicap" : "minicap-nopie";
			shell = new AdbShellExecutor(deviceId, MinicapServiceImpl.adb.getAdbPath());
		} else {
			// Relaunch: the check for old processes is submitted at once and awaited before the
			// server starts.
			bin = previous.binary;
			
			MinicapServiceImpl.logStage("SetUp 2");
			killCheck = service.submitProcessCheck(bin, deviceId, timeout);
			shell = previous.shell;
		}
		
		// Runs while the files are pushed and is read only when the port goes into the command;
		// with no device the result is -1.
		final Future<Integer> assumingPorts = TaskPool.getInstance().submit("Find three free consequent ports on " + deviceId, () -> {
			return (device == null) ? -1 : AndroidDeviceUtils.findFreePorts(shell, null, true);
		});
		
		MinicapServiceImpl.logStage("SetUp 3");
		final List<String> args;
		String launchDimensions = null;
		final boolean rotate = config.isRotationEnabled();
		Future<OrientationPoller> launchFuture;
		
		if (previous == null) {
			final boolean hasNoPriorPush = mapOfReservations.isEmpty(deviceId);
			
			// A reservation for this device whose Boolean differs from the current rotation flag
			// forces a fresh install.
			final boolean hasOldRotationStrategy = !hasNoPriorPush && mapOfReservations.stream(deviceId).anyMatch(current -> current.getValue() ^ rotate);
			final boolean uninstallAnyway = hasNoPriorPush || hasOldRotationStrategy;
			final String TARGET_FOLDER = "/data/local/tmp/minicap-devel";
			// This builder's argument list is reused: first for rm, then for mkdir, and finally as
			// the minicap launch command.
			ProcessBuilder rmBuilder = new ProcessBuilder(MinicapServiceImpl.adb.getAdbPath(), "-s", deviceId, "shell", "rm", "-rf", TARGET_FOLDER);

			if (uninstallAnyway) {
				// A non-null result from runProcess is treated as failure.
				if (MinicapServiceImpl.adb.runProcess(rmBuilder, timeout) != null) {
					return null;
				}
			}

			args = rmBuilder.command();
			if (uninstallAnyway) {
				// Turns "rm -rf folder" into "mkdir -p folder" by replacing entries 4 and 5.
				args.set(4, "mkdir");
				args.set(5, "-p");
				rmBuilder.command(args);

				if (MinicapServiceImpl.adb.runProcess(rmBuilder, timeout) != null) {
					return null;
				}
			}

			final File minicapRootFolder = new File(MinicapServiceImpl.adb.getAdbFile(), "minicap_bins");

			File dumpsysWindowDir = null;
			File psgrepDir = null;
			// Helper scripts are pushed whenever the device folder was wiped.
			if (uninstallAnyway) {
				// The char literal compares as 26, so the ps probe runs only from that SDK level;
				// otherwise psgrep.sh comes from the plain "ps" folder.
				PsCheck psCheck = (sdkVersion >= '\u001a') ? PsCheck.start(deviceId) : null;
				
				final File scripts = new File(minicapRootFolder, "scripts");
				
				// Below SDK 19 the b4_kitkat variant of dumpsys_window.sh is pushed.
				dumpsysWindowDir = new File(scripts, sdkVersion < 19 ? "b4_kitkat" : "kitkat+");
				if (!pushAll(TARGET_FOLDER, true, scripts, "displaysize.sh", "monitor_orientation.sh", "curdisp.sh") ||
					! pushAll(TARGET_FOLDER, true, dumpsysWindowDir, "dumpsys_window.sh")) {
					return null;
				}

				psgrepDir = new File(scripts, (psCheck == null || !psCheck.isPsSuccessful()) ? "ps" : "ps-e");
				
				if (!pushAll(TARGET_FOLDER, true, psgrepDir, "psgrep.sh")) {
					return null;
				}
			}
			
			// Submitted after the scripts are pushed; awaited just before the server process
			// starts.
			killCheck = service.submitProcessCheck(bin, deviceId, timeout);
			
			if (uninstallAnyway) {
				// With rotation enabled the binaries come from the "debug" subfolder.
				final File minicapBinFolder = rotate ? new File(minicapRootFolder, "debug") : minicapRootFolder;
				// The char literal compares as 23, so devices below SDK 23 use "libsOld".
				final File libsBinFolder = new File(minicapBinFolder, "libs" + (sdkVersion < '\u0017' ? "Old" : ""));
				if (!pushAll(TARGET_FOLDER, true, new File(libsBinFolder, cpuAbi), bin, "unspace", "replace")) {
					return null;
				}
				
				final File exeDir = new File(libsBinFolder, cpuAbi);
				
				// First, try to find a minicap.so for the release version, otherwise fall back to the one for the SDK level
				File minicapSO = new File(new File(new File(new File(new File(new File(new File(minicapRootFolder, "jni"), "minicap-shared"), "aosp"), "libs"), "android-" + sdkRelease), cpuAbi), "minicap.so");
				
				// Falls back from the release folder to the SDK folder, e.g. from android-7.1.1 to
				// android-25; if neither holds minicap.so, launching gives up.
				if (!minicapSO.isFile()) {
					final File minicapSO2 = minicapSO;
					minicapSO = new File(new File(new File(new File(new File(new File(new File(minicapRootFolder, "jni"), "minicap-shared"), "aosp"), "libs"), "android-" + sdkVersion), cpuAbi), "minicap.so");
					
					if (!minicapSO.isFile()) {
						log.error("Neither ", minicapSO2.getAbsolutePath(), " nor ", minicapSO.getAbsolutePath(), " are files");
						return null;
					}
				}
				
				log.debug("exeDir=", exeDir.getAbsolutePath(), " bin=", bin, " minicap_so=", minicapSO.getAbsolutePath(), " dumpsys_window_dir=", (dumpsysWindowDir == null ? null : dumpsysWindowDir.getAbsolutePath()), " psgrepDir=", (psgrepDir == null ? null : psgrepDir.getAbsolutePath()), " sdk=", sdkVersion, " abi=", cpuAbi, " rel=", sdkRelease);
				if (!push(TARGET_FOLDER, true, minicapSO)) {
					return null;
				}
			}
			
			// Start the poller
			args.set(4, "LD_LIBRARY_PATH=" + TARGET_FOLDER);
			// At this point the command reads: adb -s id shell LD_LIBRARY_PATH=folder folder/bin
			// folder; the poller is started with this list.
			args.set(5, TARGET_FOLDER + '/' + bin);
			launchFuture = launchPoller(args, TARGET_FOLDER, null, null);

			// Final layout: 6 "-P", 7 projection (filled later), 8 "-Q", 9 quality, 10 "-b", 11
			// port (filled later).
			args.set(6, "-P");
			args.add(null);
			args.add("-Q");
			args.add(Integer.toString(quality));
			args.add("-b");
			args.add(null);
			rmBuilder.command(args);
		} else {
			// Relaunch reuses the stored argument list, screen size and orientation, so the size
			// need not be asked from the poller.
			args = previous.launchArgs;
			launchDimensions = previous.getScreenSize();
			launchFuture = launchPoller(args, "/data/local/tmp/minicap-devel", launchDimensions, previous.getOrientation());
		}

		// On a first launch the screen size is read from the poller, which means waiting for it
		// here.
		if (launchDimensions == null) {
			final ScreenController controller = awaitPoller(launchFuture);
			if (controller == null) {
				return null;
			}

			MinicapServiceImpl.logStage("SetUp 4");
			launchDimensions = controller.getScreenSize();
			if (launchDimensions == null) {
				log.info(() -> "Getting the display size of #" + deviceId + " has cause an error");
				return null;
			}
		}

		MinicapServiceImpl.logStage("SetUp 5");
		final String displaySize = scaleSize(launchDimensions, config.getImageScale());
		// The projection has the form "WxH@wxh/0": real size, scaled size and rotation 0.
		args.set(7, launchDimensions + '@' + displaySize + '/' + 0);
		final int residentPort;
		try {
			final Integer port = assumingPorts.get();
			// A null port becomes -32768 in the command.
			residentPort = (port == null) ? -32768 : port;
			args.set(11, Integer.toString(residentPort));
		} catch (ExecutionException | InterruptedException e) {
			log.info(() -> "Failed to find three consequent ports on the device");
			return null;
		}
		
		final ProcessBuilder psb = new ProcessBuilder(args);
		
		MinicapServiceImpl.logStage("SetUp 6");
		// Published through pm while launching; cleared again only on success.
		final DevicePortManager portManager = (device == null) ? null : new DevicePortManager(device);
		pm.set(portManager);
		
		MinicapServiceImpl.logStage("SetUp 7");
		// Calling get again on the same future returns the poller already obtained, or waits for
		// it on a relaunch.
		final OrientationPoller poller = awaitPoller(launchFuture);
		if (poller == null) {
			return null;
		}
		// From here on, any failure makes launch stop this poller.
		stoppable.setValue(poller);
		
		MinicapServiceImpl.logStage("SetUp 8");
		final MinicapClient client = new MinicapClient(deviceId, service, options, quality, poller, config, rotate, previous, observersCount, launchDimensions);
		client.minicapState.portManager = portManager;
		client.minicapState.shell = shell;
		client.minicapState.device = device;
		client.setLaunchArgs(bin, args);

		MinicapServiceImpl.logStage("SetUp 9");
		final ProcessExecution processCapture = new ProcessExecution();
		// Output counts as accepted once the SERVER_STARTED pattern appears in it.
		processCapture.setAcceptor(new ServerStartedPredicate(this));
		
		MinicapServiceImpl.logStage("SetUp 10");
		try {
			// Old processes must be gone before the new server starts; a failed check is only
			// logged.
			killCheck.get();
		} catch (final InterruptedException | ExecutionException e) {
			log.errorWithCause(() -> "Killing previous processes of minicap for device#" + deviceId + " seems to have failed", e);
		}
		
		MinicapServiceImpl.logStage("SetUp 11");
		client.setProcess(MinicapServiceImpl.adb.start(psb, StreamSelection.BOTH, processCapture));
		
		// Wait for the server to start
		final ExecutionResult procResult = processCapture.waitForResult(Duration.ofSeconds(20), timeout);
		
		MinicapServiceImpl.logStage("SetUp 12");
		// Any state other than ACCEPTED, such as a timeout or an early exit, aborts the launch.
		if (procResult.getState() != ResultState.ACCEPTED) {
			log.info(() -> "Running " + ProcessRunner.commandLineOf(psb) + " resulted in " + procResult);
			return null;
		}
		
		// The continuer keeps watching the running process and stops the client when it ends.
		TaskPool.getInstance().submit("minicap continuer for device " + deviceId, new MinicapContinuer(this, processCapture, client, psb));

		MinicapServiceImpl.logStage("SetUp 13");
		// The three services use consecutive ports, e.g. 1313, 1314 and 1315 for main, config and
		// orientation.
		final MinicapConnection main = new MinicapConnection(this, portManager, "minicap", residentPort);
		final MinicapConnection cfg = new MinicapConnection(this, portManager, "minicap_config", residentPort + 1);
		final MinicapConnection orientation = new MinicapConnection(this, portManager, "minicap_orientation", residentPort + 2);
		
		// Only the main and config connections are required; the orientation connection is not
		// checked.
		if (!main.isInitialized() || !cfg.isInitialized()) {
			log.info(() -> "Failed to set adb-forwarder for one of minicap's services on device#" + deviceId);
			return null;
		}
		
		client.setPipes(main, cfg, orientation);
		
		MinicapServiceImpl.logStage("SetUp 14");
		// start and the inheritance of earlier listeners run under the write lock, which finally
		// releases even when start fails.
		client.listenerLock.writeLock().lock();
		
		try {
			if (!client.start()) {
				return null;
			}
			
			MinicapServiceImpl.logStage("SetUp 15");
			
			if (previous != null) {
				client.inheritListeners(previous.listeners);
			}
		} finally {
			client.listenerLock.writeLock().unlock();
		}
		
		// The poller notifies the client only after the client has started.
		poller.addListener(client);
		
		// Clearing both holders marks success: the caller no longer sees a pending port manager
		// and launch does not stop the poller.
		pm.set(null);
		stoppable.setValue(null);
		return client;
	}
	
	/**
	 * Expects "WxH"; any other shape is logged and returned unscaled.
	 */
	private String scaleSize(String size, final double scale) {
		// Width X Height
		final String[] dims = size.split("x");
		
		if (dims == null || dims.length != 2) {
			log.warn("unknown screen size format " + size);
			return size;
		}
		
		return MinicapServiceImpl.scaleValue(dims[0], scale) + "x" + MinicapServiceImpl.scaleValue(dims[1], scale);
	}
	
	/**
	 * Returns null for a null future, a null result, an interruption or an exception, logging each
	 * case.
	 */
	private OrientationPoller awaitPoller(final Future<OrientationPoller> future) {
		OrientationPoller retval = null;
		
		try {
			if (future != null) {
				retval = future.get();
			}
			
			if (retval == null) {
				log.info(() -> "Failed to launch an orientation poller for #" + deviceId);
			}
		} catch (final InterruptedException e) {
			log.warningWithCause(() -> "Launching an orientation poller for #" + deviceId + " has been interrupted", e);
		} catch (final ExecutionException e) {
			log.warningWithCause(() -> "Launching an orientation poller for #" + deviceId + " has caused an exception", e);
		}
		
		return retval;
	}
	
	private Future<OrientationPoller> launchPoller(final List<String> launchArgs, final String targetFolder, final String launchDimensions, final Orientation orientation) {
		return TaskPool.getInstance().submit("LaunchOrientationPoller for #" + this, new OrientationPollerLauncher(this, launchArgs, targetFolder, launchDimensions, orientation));
	}

	/**
	 * Turns "1080x1920" into "1920x1080"; null input or any other format yields null.
	 */
	static String swapDimensions(final String screenSize) {
		if (screenSize == null) {
			return null;
		}
		
		// Width X Height
		final String[] dims = screenSize.split("x");
		if (dims.length == 2) {
			return dims[1] + 'x' + dims[0];
		}
		log.info(() -> "Screen dimension=" + screenSize + " is not of format: WWWxHHH");
		return null;
	}

	/**
	 * Levels above 26 are treated as 26, e.g. 28 becomes 26, and the difference is logged.
	 */
	private int clampSdk(final int sdkVersion) {
		final int retval = sdkVersion > 26 ? 26 : sdkVersion;
		if (retval != sdkVersion) {
			log.info(() -> "We will be assuming that SDK of device#" + deviceId + " is " + retval + " despite that in real it is " + sdkVersion + ", but these SDKs are compliant");
		}
		return retval;
	}
	
	/**
	 * Runs "adb shell getprop" and skips adb's own notice lines; the remaining line is returned
	 * only if it is the last one, otherwise the output counts as multiline and null is returned.
	 */
	private String getProperty(final String propName) {
		ProcessBuilder psb = new ProcessBuilder(MinicapServiceImpl.adb.getAdbPath(), "-s", deviceId, "shell", "getprop", propName);
		
		try {
			final ProtectedByteArraySnapshot readOut = MinicapServiceImpl.adb.execute(psb, StreamSelection.STDOUT, timeout);
			
			if (readOut == null || readOut.isEmpty()) {
				return null;
			}
			
			final String[] lines = readOut.toString().split("[\\r?\\n]+");
			int index = 0;
			
			// adb may prefix the value with daemon messages, e.g.:
			/* * daemon not running. starting it now on port 5037 *
			 * * daemon started successfully *
			 * 0 */
			for (final String line : lines) {
				++index;
				
				if (!line.startsWith("adb server is out of date.  killing...") && (!line.startsWith("* daemon ") || !line.endsWith(" *"))) {
					if (index == lines.length) {
						return line;
					}
					
					log.info(() -> "Retrieval of property " + propName + " from device " + deviceId + " yielded a multiline output: " + readOut);
					break;
				}
			}
		} catch (final IOException e) {
			log.warningWithCause(() -> "Failed to retrieve property " + propName + " from device " + deviceId, e);
		}
		
		return null;
	}

	/**
	 * Stops at the first file that fails and returns false; files pushed before it stay on the
	 * device.
	 */
	private boolean pushAll(final String targetFolder, final boolean chmod, final File binFolder, final String ... fileNames) {
		for (final String fileName :  fileNames) {
			if (!push(targetFolder, chmod, new File(binFolder, fileName))) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A missing local file fails at once, before adb is called.
	 */
	private boolean push(final String destFolder, final boolean chmod, final File source) {
		if (!source.isFile()) {
			log.info(() -> source.getAbsolutePath() + " is not a file");
			return false;
		}

		final ProcessBuilder psb = new ProcessBuilder(MinicapServiceImpl.adb.getAdbPath(), "-s", deviceId, "push", source.getAbsolutePath(), destFolder);

		if (MinicapServiceImpl.adb.runProcess(psb, timeout) != null) {
			return false;
		}

		if (chmod) {
			final List<String> args = psb.command();
			// Rewrites "adb -s id push src dest" into "adb -s id shell chmod 777 dest/name".
			args.set(3, "shell");
			args.set(4, "chmod");
			args.set(5, "777");
			args.add(destFolder + '/' + source.getName());
			psb.command(args);

			if (MinicapServiceImpl.adb.runProcess(psb, timeout) != null) {
				return false;
			}
		}

		return true;
	}
}

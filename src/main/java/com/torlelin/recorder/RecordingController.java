/*
 * Starts and stops script recording sessions on a device or the desktop. startRecording gathers a
 * RecordData, from the device and app selected in AppiumManager when AppConfig.isTmOnly is set or
 * else from a RecordDialog, then blocks on a LaunchWorker running prepareRecording.
 * prepareRecording sorts the application string into web, continue, current-app or named-app cases
 * and hands off to a per-platform method. That method opens the device, launches or installs the
 * app, and wires a Recorder, EventCollector and ScreenRecorder into shared fields. stopRecording
 * tears these down and returns the collected events, and serialRecordingMap keeps a recording flag
 * per device serial.
 */
package com.torlelin.recorder;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.LaunchFailException;
import com.torlelin.image.agent.appium.AppiumManager;
import com.torlelin.image.agent.appium.BrowserSettings;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.imagestudio.apps.AppManager;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.MessageBundle;

import imagestudio.LoadingDialog;
import imagestudio.RecordDialog;
import imagestudio.actions.DeviceOpener;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.DeviceWindow;
import imagestudio.scriptbuilder.ScriptRecorder;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class RecordingController implements RecorderState {
	/**
	 * Created eagerly at class initialization, so the constructor's registrations happen once, the
	 * first time the class is used.
	 */
	private static RecordingController instance = new RecordingController();

	/**
	 * These three fields hold the active session. A non-null recorder makes startRecording stop
	 * the old session first, and stopRecording nulls all three.
	 */
	private EventCollector recordListener = null;
	private Recorder recorder = null;
	private ScreenRecorder screenRecorder = null;

	/**
	 * Set by prepareRecording for device sessions; DeviceStatusListener compares against it when a
	 * device asks to stop recording.
	 */
	private AbstractDevice currentDevice;
	/** Whether the running session records a web page (a URL) rather than an application. */
	private boolean browserMode = false;
	private boolean outsideApp = false;
	/**
	 * Set true at the very start of prepareRecording, before any check, and set false only in
	 * stopRecording.
	 */
	private boolean recording = false;
	/**
	 * Last application string prepared; stopRecording does not clear it.
	 */
	private String application = null;

	/**
	 * Per-serial recording flags. Entries are never removed, only set to true or false.
	 */
	private ConcurrentHashMap<String, Boolean> serialRecordingMap = new ConcurrentHashMap<>();

	private static final Logger _log = Logger.getLogger(RecordingController.class);

	private RecordingController() {
		// RecorderHolder.getInstance() stays null until this runs. The device listener lets
		// DeviceManager stop a recording on the current device.
		RecorderHolder.setInstance(this);
		DeviceManager.getInstance().addDeviceListener(new DeviceStatusListener(this));
	}

	public static RecordingController getInstance() {
		return instance;
	}

	/**
	 * Called on the LaunchWorker thread. Returns the Originator of the started session or null;
	 * failures in the platform methods propagate as exceptions.
	 */
	final Originator prepareRecording(RecordData recordData) {
		Object deviceRaw = recordData.getDevice();
		AbstractDevice device = null;
		String deviceInfo = null;
		String desktopInfo = null;

		outsideApp = false;
		Originator ret = null;
		recording = true;

		// A null device returns null with recording already true.
		if (deviceRaw == null) {
			return ret;
		}

		if (deviceRaw instanceof AbstractDevice) {
			device = (AbstractDevice) deviceRaw;
			currentDevice = device;
		} else {
			// The chooser's desktop entry starts a UI event recorder with a screen recorder on
			// WindowsDesktopDevice and returns at once, with no application handling.
			// currentDevice keeps its old value here.
			if ("desktop".equalsIgnoreCase(String.valueOf(deviceRaw))) {
				recorder = new UIEventRecorder();
				recordListener = new EventCollector();
				screenRecorder = new ScreenRecorder(WindowsDesktopDevice.getInstance(), false);
				screenRecorder.start();
				recorder.setContext(screenRecorder);
				recorder.addListeners(recordListener, screenRecorder);
				recorder.start(false, false);
				ret = Originator.UNKNOWN;

				return ret;
			} else {
				// Any other non-device value goes on with a null device. recordOnDevice then
				// throws, unless the visual-recording branch is taken, which returns null.
				currentDevice = null;
			}
		}

		// application must be non-null here, since equalsIgnoreCase is called on it.
		application = recordData.getApplication();
		// chromeWeb and safariWeb are 1 when the name matches either browser label, ignoring case,
		// and 0 otherwise; for example, CHROME gives chromeWeb 1.
		int chromeWeb = !application.equalsIgnoreCase("Chrome (Android 4.1 or higher)")
				&& !application.equalsIgnoreCase("chrome") ? 0 : 1;
		int safariWeb = !application.equalsIgnoreCase("Safari (iOS 7 or higher)")
				&& !application.equalsIgnoreCase("safari") ? 0 : 1;
		boolean continueWeb = application.equalsIgnoreCase(RecordDialog.CONTINUE_WEB)
				|| application.equalsIgnoreCase("Continue Chrome")
				|| application.equalsIgnoreCase("Continue Safari");
		// In TmOnly mode, a Chrome or Safari session continues or reloads according to the
		// RecordData continue flag, which startRecording fills from the app's no-reset capability.
		if (AppConfig.isTmOnly) {
			if (chromeWeb != 0 || safariWeb != 0) {
				continueWeb = recordData.isContinue();
			}
		}

		boolean isWeb = false;
		String theApp = null;
		if (application.equalsIgnoreCase(RecordDialog.WEB) || chromeWeb != 0 || safariWeb != 0 || continueWeb) {
			String url = recordData.getUrl();
			if (url != null && !url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
				url = "http://" + url;
			}

			isWeb = true;
			if (!continueWeb) {
				RecordDialog.setURLHistory(url);
				if (chromeWeb != 0) {
					desktopInfo = "chrome:" + url;
				} else if (safariWeb != 0) {
					desktopInfo = "safari:" + url;
				} else {
					desktopInfo = "experibrowser:" + url;
				}

				theApp = desktopInfo;
			} else {
				// Continuing a web session opens no URL; only the CONTINUE_WEB marker is passed
				// on, and the Windows Phone path uses it.
				theApp = null;
				desktopInfo = null;
				if (continueWeb) {
					deviceInfo = RecordDialog.CONTINUE_WEB;
				}
			}
		} else if (application.equalsIgnoreCase(RecordDialog.CURRENT_LAUNCHED_APPLICATION)) {
			// An empty app name makes each platform path skip launching and skip the Launch event.
			theApp = "";
			deviceInfo = RecordDialog.CURRENT_LAUNCHED_APPLICATION;
		} else {
			theApp = application.toString();
		}

		boolean isVisual = recordData.isDynamic();
		boolean isLaunch = !recordData.isContinue();
		// Outside-app sessions pass a null app name, so no app is installed or registered and no
		// Launch event is recorded. A web URL may still be opened on iOS.
		if (recordData.isOutsideApp()) {
			outsideApp = true;
			ret = recordOnDevice(device, null, desktopInfo, isWeb, isVisual, deviceInfo, isLaunch,
					recordData.isInstrumented());
		} else if (RecordDialog.VISUAL_RECORDING.equalsIgnoreCase(theApp)) {
			// Visual recording starts the device's own recorder without launching any app.
			ret = startVisualRecording(device);
		} else {
			ret = recordOnDevice(device, theApp, desktopInfo, isWeb, isVisual, deviceInfo,
					isLaunch, recordData.isInstrumented());
		}

		return ret;
	}

	@Override
	public boolean isOutsideApp() {
		return outsideApp;
	}

	@Override
	public boolean isRecording() {
		return recording;
	}

	/**
	 * Blocks the calling thread until the worker finishes. Returns null when the user cancels,
	 * when a TmOnly precondition fails, or when preparation returns null or catches an Exception.
	 */
	public Originator startRecording() {
		LaunchWorker worker = null;

		try {
			// Ends a previous session before a new session is chosen.
			if (recorder != null) {
				stopRecording();
			}

			Collection<Device> devices = DeviceManager.getInstance().getDevices();
			List<Object> filtered = new ArrayList<>();

			// Offered devices are the rooted ones, minus Android emulators; emulators of other
			// types stay in the list.
			for (Device device : devices) {
				if (device.isRooted()) {
					if (!device.isEmulator() || device.getDeviceType() != DeviceType.ANDROID) {
						filtered.add(device);
					}
				}
			}

			if (!AppConfig.isTmOnly) {
				filtered.add("desktop");
			}

			RecordDataProvider rdh = null;
			// TmOnly mode skips the dialog. It requires, in this order, a selected device, a
			// reservation for a remote device, a Ready or Open state, and a selected app.
			if (AppConfig.isTmOnly) {
				RecordData recordData = new RecordData();
				Device device = AppiumManager.MANAGER.getDeviceSelectionProvider().getSelectedDevice();

				if (device == null) {
					Dialogs.showMessage("Please select a device.", "Recording");
					return null;
				}

				if (device.getDeviceInfo().isRemote() && !device.tryReserve(false)) {
					Dialogs.showMessage("The selected device need to be reserved", "Recording");
					return null;
				}

				if (device.getState() != DeviceStatus.Ready && device.getState() != DeviceStatus.Open) {
					Dialogs.showMessage("Please select a device that is ready.", "Recording");
					return null;
				}

				AppDescriptor app = AppiumManager.MANAGER.getSelectedApp();
				if (app == null) {
					Dialogs.showMessage("Please select an applicaiton.", "Recording");
					return null;
				}

				// The app's capabilities fill the RecordData: the URL, the instrument flag, and
				// no-reset as the continue flag. An app named no.app records outside any
				// application.
				String url = (String) AppiumManager.MANAGER.getAppCapabilityValue(app, BrowserSettings.URL);
				recordData.setUrl(url);
				recordData.setDevice(device);
				recordData.setDynamic(true);
				boolean instrumented = AppiumManager.MANAGER.getAppCapabilityBoolean(app, BrowserSettings.INSTRUMENT);
				recordData.setInstrumented(instrumented);
				boolean noReset = AppiumManager.MANAGER.getAppCapabilityBoolean(app, BrowserSettings.NO_RESET);
				recordData.setContinue(noReset);
				recordData.setApplication(app.toString());
				recordData.setOutsideApp("no.app".equals(app.getAppName()));
				rdh = new RecordDataHolder(this, recordData);
			} else {
				RecordDialog recordDialog = new RecordDialog(filtered.toArray());
				recordDialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
				recordDialog.setVisible(true);
				if (recordDialog.isCancel()) {
					return null;
				}
				rdh = (RecordDataProvider) recordDialog;
			}

			LoadingDialog dialog = new LoadingDialog(ApplicationController.getInstance().getFrame(), true, false);
			dialog.setTitle("Preparing For Recording...");
			dialog.setIndeterminate(true);
			dialog.setCancelInvisible();
			// The dialog is made visible through the event queue, and LaunchWorker.done() disposes
			// it.
			SwingUtilities.invokeLater(new ShowDialogTask(this, dialog));
			RecordData recordData = rdh.getRecordData();
			worker = new LaunchWorker(this, dialog, recordData);
			System.err.println(recordData);
			worker.execute();
			// get() blocks until prepareRecording returns. The worker already turns any Exception
			// into null, so get() throws only for an Error or an interruption.
			Originator newRecorder = (Originator) worker.get();
			return newRecorder;
		} catch (Throwable ex) {
			// The caught throwable, checked or not, is rethrown unwrapped.
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Works with no active session, since each teardown step checks for null. Returns the events
	 * gathered so far, or an empty array.
	 */
	public RecordedEvent[] stopRecording() {
		ScriptRecorder.getInstance().setShortDescription(MessageBundle.getString("start.Record.Action.text"));
		currentDevice = null;
		browserMode = false;
		recording = false;
		if (screenRecorder != null) {
			screenRecorder.stop();
		}

		if (recorder != null) {
			// Only a DeviceWindow recorder exposes its device, so only then is the serial flag
			// cleared.
			if ((recorder instanceof DeviceWindow) && (((DeviceWindow) recorder).getDevice() != null)) {
				AbstractDevice device = ((DeviceWindow) recorder).getDevice();
				RecordingController.getInstance().setSerialRecording(device.getDeviceInfo().getSerialNumber(), false);
			}
			recorder.kill();
		}

		RecordedEvent[] ret = new RecordedEvent[0];
		if (recordListener != null) {
			ret = recordListener.getEvents();
		}

		// Clearing these marks the session as ended, so the next startRecording does not stop it
		// again.
		recorder = null;
		recordListener = null;
		screenRecorder = null;

		return ret;
	}

	/**
	 * device is opened with a 10 s timeout unless it is null, already open or a Windows Phone,
	 * then recording is dispatched by type. Unsupported types, null included, throw.
	 */
	private Originator recordOnDevice(AbstractDevice device, String name, String desktopInfo, boolean isUrl,
			boolean isVisual, String specialAppName, boolean isLaunchApp, boolean instrumented) {
		boolean isWindowsPhoneDevice = device instanceof WindowsPhoneDevice;
		// Set before the device type is checked, so it stays set if dispatch throws, until
		// stopRecording clears it.
		browserMode = isUrl;
		if (!(isWindowsPhoneDevice || device == null || device.getState() == DeviceStatus.Open)) {
			DeviceOpener.openAndWait(device, 10000);
		}

		Originator ret = null;
		if (device instanceof AndroidDeviceController) {
			recordAndroid((AndroidDeviceController) device, name, desktopInfo, isUrl, isVisual, isLaunchApp,
					instrumented);
			ret = Originator.ANDROID;
		} else if (device instanceof IosDeviceController) {
			recordIphone((IosDeviceController) device, name, desktopInfo, isUrl, isVisual, isLaunchApp);
			ret = Originator.IPHONE;
		} else if (isWindowsPhoneDevice) {
			recordWindowsPhone((WindowsPhoneDevice) device, name, desktopInfo, isUrl, isVisual, specialAppName,
					isLaunchApp);
			ret = Originator.WINDOWS_PHONE;
		} else {
			throw new RuntimeException("This device doesn't support native recording");
		}

		return ret;
	}

	/**
	 * Only Windows Phone devices reach this, and the cast fails for any other type. If no
	 * instrumented app is running, the error is shown and an InternalException with code
	 * USER_INPUT_ERROR aborts the recording.
	 */
	private void ensureInstrumentedApp(AbstractDevice device) {
		WindowsPhoneDevice wpDevice = (WindowsPhoneDevice) device;
		if (!wpDevice.requireBrowser(true)) {
			String errMessage = "Cannot start recording. No instrumented application is running on device: "
					+ wpDevice.getDeviceInfo().getName();
			Dialogs.reportError(errMessage, "Start Recording");
			throw new InternalException(null, errMessage, "USER_INPUT_ERROR");
		} else {
			DeviceOpener.openAndWait(device, 10000);
		}
	}

	/**
	 * A null device records nothing and returns null; otherwise the device's own Originator is
	 * returned.
	 */
	private Originator startVisualRecording(AbstractDevice device) {
		Originator ret = null;
		if (device != null) {
			if (device instanceof WindowsPhoneDevice) {
				ensureInstrumentedApp(device);
			}
			// Same wiring as the native paths: the screen recorder starts first, becomes the
			// recorder's context, and is added with the collector as a listener. The only
			// difference is start(false, false) instead of their start(true, ...).
			recorder = device.getRecorder();
			recordListener = new EventCollector();
			screenRecorder = new ScreenRecorder(device, true);
			screenRecorder.start();
			recorder.setContext(screenRecorder);
			recorder.addListeners(recordListener, screenRecorder);
			recorder.start(false, false);
			setSerialRecording(device.getDeviceInfo().getSerialNumber(), true);
			ret = device.getOriginator();
		}

		return ret;
	}

	/**
	 * In a new web session, activityName is the browser-tagged URL text. For that reason
	 * installation is checked only for plain app names, while launching covers both.
	 */
	private void recordAndroid(AndroidDeviceController adroidDevice, String activityName, String desktopInfo,
			boolean useUrl, boolean useHirarechy, boolean isLaunchApp, boolean instrumented) {
		if (!useUrl && activityName != null && !activityName.isEmpty()) {
			installIfMissing(adroidDevice, activityName);
		}
		if (activityName != null && !activityName.isEmpty()) {
			launchAppIfNeeded(adroidDevice, activityName, useUrl, desktopInfo, isLaunchApp, instrumented);
		}

		recorder = adroidDevice.getRecorder();
		recordListener = new EventCollector();
		screenRecorder = new ScreenRecorder(adroidDevice, true);
		screenRecorder.start();
		recorder.setContext(screenRecorder);
		recorder.addListeners(recordListener, screenRecorder);
		recorder.start(true, useHirarechy);

		// add the once command launch app
		if (activityName != null && !activityName.equals("")) {
			RecordedEvent e = new RecordedEvent();
			e.eventType = EventType.Launch;
			e.activityName = activityName;
			recorder.onEvent(e);
		}

		// The serial is flagged only after the recorder starts, so a failure before this point
		// leaves the flag unchanged.
		getInstance().setSerialRecording(adroidDevice.getDeviceInfo().getSerialNumber(), true);
	}

	/**
	 * Opens the URL or registers the app, then wires the recorder. Any launch failure is reported
	 * with the app-not-installed message and rethrown as a RuntimeException.
	 */
	private void recordIphone(IosDeviceController iphoneDevice, String activityName, String desktopInfo, boolean useUrl,
			boolean useHirarcy, boolean isLaunchApp) {
		boolean publishEvents = true;

		try {
			if (useUrl) {
				if (desktopInfo != null) {
					iphoneDevice.openUrl(desktopInfo, isLaunchApp, true);
				}
			} else if (activityName != null && !activityName.isEmpty()) {
				try {
					iphoneDevice.registerCommandHandler(activityName,
							ArgumentMap.empty().put("instrumented", true).put("relaunch", isLaunchApp));
				} catch (LaunchFailException e) {
					// A LaunchFailException leads to one retry with the name prefixed by task:, so
					// com.app becomes task:com.app.
					_log.warn("Could not launch " + activityName + ", will try direct API");
					iphoneDevice.registerCommandHandler("task:" + activityName,
							ArgumentMap.empty().put("instrumented", true).put("relaunch", isLaunchApp));
				}
			}
		} catch (Exception e) {
			Dialogs.reportError(MessageBundle.getString("startRecording.appIsNotInstalled.message"),
					MessageBundle.getString("startRecording.Dialog.title"));

			throw new RuntimeException("Failed to launch application: " + e.getMessage());
		}

		recorder = iphoneDevice.getRecorder();
		recordListener = new EventCollector();
		screenRecorder = new ScreenRecorder(iphoneDevice, true);
		screenRecorder.start();
		recorder.setContext(screenRecorder);
		recorder.addListeners(recordListener, screenRecorder);
		recorder.start(true, useHirarcy);

		if (publishEvents && activityName != null && !activityName.equals("")) {
			RecordedEvent e = new RecordedEvent();
			e.eventType = EventType.Launch;
			e.activityName = activityName;
			recorder.onEvent(e);
		}

		getInstance().setSerialRecording(iphoneDevice.getDeviceInfo().getSerialNumber(), true);

		iphoneDevice.openDevice();
	}

	private void recordWindowsPhone(WindowsPhoneDevice wpDevice, String activityName, String desktopInfo, boolean useUrl,
			boolean useHirarcy, String specialAppName, boolean isLaunchApp) {
		// a launch event is recorded only when the application was launched here
		boolean publishEvents = false;
		if (activityName != null && !activityName.isEmpty()) {
			// An app that is already running is reused unless a relaunch was requested. In that
			// case only the device is opened, and no Launch event is recorded.
			if (wpDevice.isRunningApp(activityName) && !isLaunchApp) {
				DeviceOpener.openAndWait(wpDevice, 10000);
			} else {
				launchApp(wpDevice, activityName, useUrl, desktopInfo, isLaunchApp);
				publishEvents = true;
			}
		} else if (RecordDialog.CURRENT_LAUNCHED_APPLICATION.equals(specialAppName)
				|| RecordDialog.CONTINUE_WEB.equals(specialAppName)) {
			// With no app name, current-app and continue-web sessions need an instrumented app
			// that is already running.
			ensureInstrumentedApp(wpDevice);
		}

		recorder = wpDevice.getRecorder();
		recordListener = new EventCollector();
		screenRecorder = new ScreenRecorder(wpDevice, true);
		screenRecorder.start();
		recorder.setContext(screenRecorder);
		recorder.addListeners(recordListener, screenRecorder);
		recorder.start(true, useHirarcy);
		if (publishEvents) {
			RecordedEvent e = new RecordedEvent();
			e.eventType = EventType.Launch;
			e.activityName = activityName;
			recorder.onEvent(e);
		}

		getInstance().setSerialRecording(wpDevice.getDeviceInfo().getSerialNumber(), true);
	}

	/**
	 * Lists the device's packages. If the app is absent and the user agrees, it installs the app
	 * and blocks on an InstallAppWorker until that finishes.
	 */
	private void installIfMissing(AndroidDeviceController adroidDevice, String activityName) {
		try {
			if (activityName == null) {
				return;
			}

			String response = adroidDevice.adbShell(10 * 1000L, ADBCommand.Shell.PM.LIST_PACKAGES);
			// A cloud: prefix is dropped before both matching and lookup; for example,
			// cloud:com.foo/.Main yields package com.foo.
			if (activityName.startsWith("cloud:")) {
				activityName = activityName.substring("cloud:".length());
			}

			// The package part must match a whole entry of the package list.
			String packageName = activityName.split("/")[0];
			// Each output line is trimmed and must end in :package or =package. A null adb
			// response counts as installed, so no prompt appears.
			boolean appIsMissing = response != null && Arrays.stream(response.split("\\r?\\n")).map(String::trim)
					.noneMatch(line -> line.endsWith(":" + packageName) || line.endsWith("=" + packageName));
			if (appIsMissing) {
				boolean userChoose = Dialogs.confirm(
						"This application is not installed on the device. Try installing it?",
						"Application is not installed");
				if (userChoose) {
					LoadingDialog dialog = new LoadingDialog((Window) adroidDevice.getDeviceWindow(), true, false);
					dialog.setIndeterminate(true);
					dialog.setTitle("Install application...");
					AppDescriptor application = AppManager.getInstance().findApplication(activityName);
					dialog.setIndeterminate(true);
					SwingUtilities.invokeLater(new ShowInstallDialogTask(this, dialog));

					InstallAppWorker worker = new InstallAppWorker(this, dialog, adroidDevice, application);

					worker.execute();

					// Blocks until the installation ends. An install failure arrives as an
					// ExecutionException and is rethrown by sneakyThrow.
					worker.get();
				}
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Opens the device, then either opens the URL or registers the app with instrumented set to
	 * true and the relaunch flag.
	 */
	private void launchApp(AbstractDevice device, String activityName, boolean isWeb, String desktopInfo,
			boolean isLaunchApp) {
		try {
			DeviceOpener.openAndWait(device, 10000);
			if (isWeb) {
				if (desktopInfo != null) {
					device.openUrl(desktopInfo, isLaunchApp, true);
				}
			} else if (activityName != null) {
				device.registerCommandHandler(activityName,
						ArgumentMap.empty().put("instrumented", true).put("relaunch", isLaunchApp));
			}
		} catch (Exception e) {
			// An InterruptedException ends the launch with no report and no rethrow. Other
			// exceptions are reported and wrapped.
			if (!(e instanceof InterruptedException)) {
				Dialogs.reportError("Failed to launch the application: " + activityName, "Recording");
				throw new RuntimeException("Failed to launch the application: " + e.getMessage());
			}
		}
	}

	/**
	 * Called from recordAndroid; the branch used when not in TmOnly mode casts the device to
	 * AndroidDeviceController.
	 */
	private void launchAppIfNeeded(AbstractDevice device, String activityName, boolean isWeb,
			String desktopInfo, boolean isLaunchApp, boolean instrumented) {
		try {
			if (!(device instanceof WindowsPhoneDevice) && device.getState() != DeviceStatus.Open) {
				DeviceOpener.openAndWait(device, 10000);
			}

			if (isWeb) {
				if (desktopInfo != null) {
					device.openUrl(desktopInfo, isLaunchApp, true);
				}
			} else if (activityName != null) {
				// TmOnly mode registers the app unconditionally, passing the app's instrument flag
				// instead of true.
				if (AppConfig.isTmOnly) {
					device.registerCommandHandler(activityName, ArgumentMap.empty()
							.put("instrumented", instrumented).put("relaunch", isLaunchApp));
				} else if (((AndroidDeviceController) device).waitForIdle(1000L)) {
					// If the device goes idle within 1 s, the foreground package decides. A
					// current com.foo/.Main and a requested com.foo/.Other count as the same app;
					// since contains is a substring test, a requested com.foobar/.X would count as
					// the same app too.
					String currentAppName = ((AndroidDeviceController) device).getCurrentActivityName();
					boolean sameApp = currentAppName != null && !currentAppName.isEmpty()
							&& activityName.contains(currentAppName.split("/")[0]);

					// launch only when another application is in front or a relaunch was requested
					if (!sameApp || isLaunchApp) {
						device.registerCommandHandler(activityName,
								ArgumentMap.empty().put("instrumented", true).put("relaunch", isLaunchApp));
					}
				} else {
					device.registerCommandHandler(activityName,
							ArgumentMap.empty().put("instrumented", true).put("relaunch", isLaunchApp));
				}
			}

			DeviceOpener.openAndWait(device, 10000);
		} catch (Exception e) {
			if (!(e instanceof InterruptedException)) {
				// An InternalException is reported with its own message and rethrown as is; other
				// exceptions are wrapped in a RuntimeException.
				if (e instanceof InternalException) {
					String errMessage = "Failed to launch the application, " + e.getMessage();
					Dialogs.reportError(errMessage, "Recording");
					throw (InternalException) e;
				} else {
					Dialogs.reportError("Failed to launch the application: " + activityName, "Recording");
					throw new RuntimeException("Failed to launch the application: " + e.getMessage());
				}
			}
		}
	}

	public AbstractDevice getCurrentDevice() {
		return currentDevice;
	}

	public boolean isBrowserMode() {
		return browserMode;
	}

	@Override
	public String getApplication() {
		return application;
	}

	/**
	 * ConcurrentHashMap rejects null keys, so a null serial throws a NullPointerException.
	 */
	public void setSerialRecording(String serial, boolean on) {
		serialRecordingMap.put(serial, on);
	}

	/**
	 * An unknown serial is stored as false on its first lookup, so each query for a new serial
	 * adds a map entry.
	 */
	public boolean isSerialRecording(String serial) {
		Boolean ans = serialRecordingMap.computeIfAbsent(serial, key -> false);
		return ans.booleanValue();
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, so no checked exception has to be
		// declared. The erased cast lets the original throwable through unchanged, and the
		// RuntimeException return type allows callers to write throw sneakyThrow(ex).
		throw (T) thrown;
	}
}

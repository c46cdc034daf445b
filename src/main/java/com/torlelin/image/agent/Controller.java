package com.torlelin.image.agent;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.MockLocation;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.cookie.js.ScriptCookieManager;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.DeviceController;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.ObjectContainer;
import com.torlelin.image.agent.ElementType2;
import com.torlelin.image.FoundElement;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.ImageSearcher;
import com.torlelin.image.OperationResult;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.agent.appium.backend.context.Context2;
import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ElementTarget;
import com.torlelin.image.agent.commands.app.StartAppCommand;
import com.torlelin.image.agent.commands.multitouch.GestureNotStartedException;
import com.torlelin.image.agent.commands.multitouch.gesture.Gesture;
import com.torlelin.image.agent.commands.multitouch.gesture.TouchType;
import com.torlelin.image.agent.commands.multitouch.gesture.event.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.ElementEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.IndependentEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import com.torlelin.image.agent.commands.picker.PickerCommandFactory;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.ExecutionConfig;
import com.torlelin.image.agent.controller.ImageSaver;
import com.torlelin.image.agent.controller.ReportingLogic;
import com.torlelin.image.agent.controller.StopException;
import com.torlelin.image.agent.controller.device.DeviceHelper;
import com.torlelin.image.agent.controller.wrapper.CommandsRegistry;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.network.NetworkConditions;
import com.torlelin.image.xpath.ElementLocator;
import com.torlelin.imagestudio.documentation.MethodDocumentation;
import com.torlelin.imagestudio.documentation.StepInfo;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.licenseutil.LicenseManager4;
import com.torlelin.utils.EncryptUtils;

import imagestudio.model.DomainRepository;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * The XML-RPC "agent" handler of one client session: it holds the session's device, settings,
 * reporting and element lookup state, and runs each command of ControllerInterface. Commands
 * that a CommandHandler serves go to the handler; the others go to the session's device
 * (requireUiHandler()) and answer with the response map that ReportingLogic builds.
 */
public class Controller implements ControllerInterface, ControllerContext, ElementFinder {

	public static Logger log = Logger.getLogger(Controller.class);

	/** Run data (screenshots, reports) of all sessions; AgentManager deletes it on shutdown. */
	public static final File RUNDATA_DIR = ControllerManager.rundataDir;

	/** Where session events are reported (the studio bridge). */
	public static ImageStudioBridge controllerUI = new DefaultImageStudioBridge();

	/** Elements registered at run time; searched as the zone "runtime". */
	public static ArrayList<ObjectContainer> runtimeObjects = new ArrayList<ObjectContainer>();

	/** A stop request ends the next command; see CommandHandler.checkStop. */
	private static volatile boolean stop = false;

	private static final int DEFAULT_OPS_TIMEOUT = 10000;

	private String clientID;
	public int port;
	private String deviceName;
	public DeviceInfoImpl deviceInfo;
	private CommandStatus st = new CommandStatus();
	public final ExecutionConfig executionConfiguration = new ExecutionConfig();
	public final ReportingLogic reportingLogic;
	private final ImageSaver imageSaver;
	private final ExternalClientFileMapping externalClientFileMapping;
	private final ReportPublisher reportPublisher = new ReportPublisher();
	public Project project;
	private ImageSearcher zoneController;
	public Integer opsTimeout = DEFAULT_OPS_TIMEOUT;
	public boolean hybridClick = false;
	public Properties languageProperties = new Properties();
	public ViewNode lastDumpKeyboard;
	public String currentWindowId;
	public final AppiumCache mAppiumCache = new AppiumCache();
	private final Map<String, Long> activeDevicesSN = new ConcurrentHashMap<String, Long>();
	private final List<DelayedScreenGrabber> delayedScreenGrabbers = Collections.synchronizedList(new ArrayList<DelayedScreenGrabber>());
	private final Map<String, Object> capabilities = new HashMap<String, Object>();
	private Rectangle viewport = new Rectangle();
	private Screen lastScreen;
	private boolean duringLockDevice = false;
	private boolean inRecovery = false;
	private boolean appiumStMode = false;
	private String appTitle;

	/**
	 * The dump that native searches of one command share. Each command starts without one, a
	 * search that misses drops it, and so does whatever changes the screen (invalidate).
	 */
	public static final class AppiumCache {
		private ViewNode dump;

		synchronized ViewNode get(DeviceController device, CodeLoc dumpSource) {
			if (dump == null) {
				dump = device.getDump(dumpSource);
			}
			return dump;
		}

		public synchronized void invalidate() {
			dump = null;
		}
	}

	/** The elements that Appium sessions found, by id. */
	private final Map<String, AppElement> appiumElements = new ConcurrentHashMap<String, AppElement>();

	public Controller(String clientId) {
		this(clientId, -1);
	}

	public Controller(String clientId, int port) {
		this.clientID = clientId;
		this.port = port;
		this.externalClientFileMapping = com.torlelin.appsetup.AppConfig.useApplicationManager && clientId != null
				? new ExternalClientFileMapping(clientId) : ExternalClientFileMapping.DISABLED_INSTANCE;
		this.imageSaver = new ImageSaver(new File(RUNDATA_DIR, String.valueOf(Math.abs(String.valueOf(clientId).hashCode()))),
				new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()), externalClientFileMapping);
		this.reportingLogic = new ReportingLogic(this, externalClientFileMapping, reportPublisher, imageSaver, controllerUI);
		setNewZoneController();
	}

	// ---- stop flag and static helpers

	public static boolean isStopped() {
		return stop;
	}

	public static void setStop(boolean value) {
		stop = value;
	}

	/** Runs before every command, as CommandHandler.checkStop does for handled ones. */
	public void checkStop() {
		if (LicenseManager4.getInstance().isEvaluation() && clientID != null
				&& LicenseManager4.getInstance().getOperationCount() > 1000) {
			throw new SeeTestInternalError("You are currently using an evaluation version that is limited"
					+ " in the number of operations that can be performed");
		}
		if (isStopped()) {
			setStop(false);
			throw new StopException();
		}
	}

	/**
	 * Text may arrive encrypted with the agent's key; it is typed decrypted. Text that does not
	 * decrypt is used as given.
	 */
	public static String encryptConvert(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		try {
			return EncryptUtils.decrypt(text, "ENCRYPTION_KEY_PLACEHOLDER");
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * With exactMatch the two rectangles must be equal; otherwise the element only has to lie
	 * inside the requested one.
	 */
	public static boolean isSatisfyRecCondis(Rectangle requested, Rectangle element, boolean exactMatch) {
		if (requested == null || element == null) {
			return false;
		}
		return exactMatch ? requested.equals(element) : requested.contains(element);
	}

	// ---- ControllerContext

	@Override
	@HandlerExclusion
	public ReportingLogic getReportingLogic() {
		return reportingLogic;
	}

	@Override
	@HandlerExclusion
	public ExternalClientFileMapping getExternalClientFileMapping() {
		return externalClientFileMapping;
	}

	@Override
	@HandlerExclusion
	public ExecutionConfig getExecutionConfiguration() {
		return executionConfiguration;
	}

	@Override
	public boolean isDuringLockDevice() {
		return duringLockDevice;
	}

	@Override
	@HandlerExclusion
	public ImageSearcher getZoneController() {
		return zoneController;
	}

	@Override
	public void setNewZoneController() {
		zoneController = new ImageSearcher(DomainRepository.load(project, false));
	}

	@Override
	@HandlerExclusion
	public void setNewZoneController(Project project) {
		this.project = project;
		setNewZoneController();
	}

	@Override
	public String getClientId() {
		return clientID;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	@HandlerExclusion
	public Screen getScreenFrom(DeviceController deviceController, boolean keep) {
		if (deviceController == null) {
			return null;
		}
		Screen screen = deviceController.getScreenInFullQuality();
		if (keep) {
			lastScreen = screen;
		}
		return screen;
	}

	@Override
	public void setViewport(Rectangle viewport) {
		this.viewport = viewport;
	}

	@Override
	public void setInRecovery(boolean inRecovery) {
		this.inRecovery = inRecovery;
	}

	@Override
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	@HandlerExclusion
	public DeviceInfoImpl getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	@HandlerExclusion
	public void setDeviceInfo(DeviceInfoImpl deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	// ---- session state

	@Override
	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public void setPort(Integer port) {
		this.port = port == null ? -1 : port.intValue();
	}

	@HandlerExclusion
	public CommandStatus getSt() {
		return st;
	}

	/** Each command starts with a fresh status. */
	@Override
	public void initCommandParams() {
		st = new CommandStatus();
		mAppiumCache.invalidate();
	}

	@Override
	public void preExecutionChecking(String methodName) {
		checkStop();
	}

	@Override
	public void postExecutionChecking(String methodName) {
		for (DelayedScreenGrabber grabber : new ArrayList<DelayedScreenGrabber>(delayedScreenGrabbers)) {
			log.debug("After " + methodName + " a delayed screen is still pending: " + grabber);
		}
	}

	@Override
	public void postExecution(String methodName) {
		updatePostScreen();
	}

	@Override
	@HandlerExclusion
	public void aboutToExecute(String commandName, MethodDocumentation documentation, List<StepInfo> steps) {
		if (steps != null) {
			reportingLogic.setReportSteps(commandName, steps);
		}
	}

	@Override
	public void updatePostScreen() {
		reportingLogic.updatePostScreen();
	}

	@HandlerExclusion
	public void removeFromDelayedScreenGrabbers(DelayedScreenGrabber grabber) {
		delayedScreenGrabbers.remove(grabber);
	}

	/**
	 * Saves a screen into this session's image folder, marked with the gesture of spec (its swipe
	 * start and end, pinch center and clip or search rectangle; none when spec is null), and puts
	 * the file's path into params under key. async leaves the writing to the saver's thread.
	 */
	@HandlerExclusion
	public File saveImage(Screen screen, GestureParams spec, Map<String, Object> params, String key, boolean async) {
		ImageOptionsBuilder options = ScreenshotRenderer.builder();
		if (spec != null) {
			options.setOrigin(spec.swipeStart).setAnchor(spec.swipeEnd).setHotspot(spec.pinchCenter)
					.setClipRect(spec.clipRect != null ? spec.clipRect : spec.searchRect);
		}
		return imageSaver.save(screen, options.build(), params, key, async, null);
	}

	@HandlerExclusion
	public void doSaveImage(File imageFile, BufferedImage image) {
		try {
			imageFile.getParentFile().mkdirs();
			ImageIO.write(image, "png", imageFile);
		} catch (IOException e) {
			log.error("Failed to save image " + imageFile, e);
		}
	}

	/** Releases every device this session holds. */
	@Override
	public void releaseController() {
		for (String serialNumber : new ArrayList<String>(activeDevicesSN.keySet())) {
			DeviceLocker.getInstance().releaseDevice(serialNumber, false, false);
		}
		activeDevicesSN.clear();
		reportingLogic.setClientReleased(true);
	}

	@Override
	public Map<String, Object> releaseClient() {
		st.assignLogLine("Release client");
		releaseController();
		ControllerManager.getInstance().removeController(this);
		st.setStatus(true);
		return reportingLogic.buildResponse(st, null);
	}

	public Map<String, Long> getActiveDevicesSN() {
		return activeDevicesSN;
	}

	@Override
	public boolean bindDeviceBySN(String serialNumber) {
		if (serialNumber == null) {
			return false;
		}
		activeDevicesSN.put(serialNumber, Long.valueOf(System.currentTimeMillis()));
		return true;
	}

	@Override
	public boolean unbindDeviceBySN(String serialNumber) {
		return serialNumber != null && activeDevicesSN.remove(serialNumber) != null;
	}

	@Override
	public boolean ownsDeviceBySN(String serialNumber) {
		return serialNumber != null && activeDevicesSN.containsKey(serialNumber);
	}

	@Override
	public Map<String, Object> lockDevice(String query) {
		duringLockDevice = true;
		try {
			DeviceOperationResult result = DeviceLocker.getInstance().lockDevice(query, appTitle, clientID);
			if (result == null || !result.isSuccess()) {
				st.setStatus(false);
				st.setErrorMessage(result == null ? "No device was locked for " + query : result.getErrorMessage());
				return reportingLogic.buildResponse(st, null);
			}
			return setDevice(result.getDeviceName());
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to lock a device for " + query, null);
		} finally {
			duringLockDevice = false;
		}
	}

	/** Waits up to timeout ms for a device that is already reserved for this client. */
	@Override
	public Map<String, Object> lockPreReservedDevice(int timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			checkStop();
			for (String serialNumber : activeDevicesSN.keySet()) {
				com.torlelin.device.Device device = DeviceManager.getInstance().findOrCreateDevice(serialNumber);
				if (device != null) {
					return setDevice(device.getDeviceInfo().getName());
				}
			}
			if (System.currentTimeMillis() >= end) {
				st.setStatus(false);
				st.setErrorMessage("No device was reserved for client " + clientID + " within " + timeout + " ms");
				return reportingLogic.buildResponse(st, null);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InternalException(e, "Interrupted while waiting for a reserved device", "INTERNAL_ERROR");
			}
		}
	}

	@Override
	public String createNewManagerTest() {
		String testId = UUID.randomUUID().toString();
		reportPublisher.setManagerTestId(testId);
		return testId;
	}

	// ---- queries about the agent itself, answered outside the session's command status and report

	/** Answers that the agent is up, with its version. */
	public Map<String, Object> pingServer() {
		return agentAnswer("Ping server", () -> com.torlelin.licenseutil.LicenseInfo.getInstance().getProductVersion());
	}

	/** The agent's devices, as the device list document that lockDevice queries. */
	public Map<String, Object> getDevicesInformation() {
		return agentAnswer("Get devices information", () -> com.torlelin.device.DeviceListXmlBuilder
				.toXmlString(com.torlelin.device.DeviceListXmlBuilder.create().buildDeviceListXml()));
	}

	/** The agent's port when no other client holds it, else -1. */
	public Map<String, Object> getAvailableAgentPort() {
		int agentPort = AgentServer.getInstance().port;
		return agentAnswer("Get available agent port",
				() -> String.valueOf(AgentManager.getInstance().isPortFreeFor(clientID, agentPort, false) ? agentPort : -1));
	}

	public Map<String, Object> getAvilableAgentPort() {
		return getAvailableAgentPort();
	}

	private Map<String, Object> agentAnswer(String step, java.util.concurrent.Callable<String> query) {
		try {
			Map<String, Object> response = new HashMap<String, Object>();
			response.put("status", true);
			response.put("text", query.call());
			response.put("logLine", step);
			return response;
		} catch (Exception e) {
			return AgentServer.buildResponse(clientID, port, e.getMessage(), "Failed to " + step);
		}
	}

	@Override
	public void setAppiumStMode() {
		appiumStMode = true;
		executionConfiguration.setIgnoreErrors(true);
	}

	@Override
	public void setCapabilities(Map<String, Object> capabilities) {
		this.capabilities.clear();
		if (capabilities != null) {
			this.capabilities.putAll(capabilities);
		}
	}

	@Override
	public void addCapabilitiesToReport(Map<String, Object> capabilities) {
		reportingLogic.addCapabilitiesToReport(capabilities);
	}

	@Override
	public Map<String, Object> setShowReport(boolean showReport) {
		st.setReport(showReport);
		reportingLogic.setReportingActive(showReport);
		return done("Show report: " + showReport);
	}

	@Override
	public Map<String, Object> setShowPassImageInReport(boolean showPassImage) {
		// Reporters exist only once reporting started; with none there is no report to show images in.
		if (!reportingLogic.hasNoReporters()) {
			reportingLogic.setShowImageAsLink(!showPassImage);
		}
		return done("Show pass image in report: " + showPassImage);
	}

	@Override
	public Map<String, Object> setReporter(String format, String directory, String testName) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) reportingLogic.startReporting(format, directory, testName, st, getAppTitle(),
					currentDevice());
			return result;
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to set reporter", null);
		}
	}

	@Override
	public Map<String, Object> generateReport(boolean releaseClient) {
		// The text is the folder of the report written, null when no reporter was set.
		st.setText(reportingLogic.generateReports(null, st, capabilities, false).getMiddle());
		Map<String, Object> response = done("Generate report");
		if (releaseClient) {
			releaseController();
		}
		return response;
	}

	@Override
	public Map<String, Object> report(String message, boolean status) {
		st.assignLogLine(message);
		st.setStatus(status);
		return reportingLogic.buildResponse(st, null);
	}

	@Override
	public Map<String, Object> reportWithResult(String imagePath, String message, boolean status, String result,
			String text, Map<?, ?> parameters, long startTime, long endTime) {
		st.assignLogLine(message);
		st.setStatus(status);
		st.setText(text != null ? text : result);
		Map<String, Object> response = reportingLogic.buildResponse(st, null);
		response.put("result", result);
		if (imagePath != null) {
			response.put("imagePath", imagePath);
		}
		response.put("duration", Long.valueOf(endTime - startTime));
		return response;
	}

	private final List<String> stepsGroups = new ArrayList<String>();

	@Override
	public Map<String, Object> startStepsGroup(String caption) {
		stepsGroups.add(caption);
		return done("Start steps group: " + caption);
	}

	@Override
	public Map<String, Object> stopStepsGroup() {
		String caption = stepsGroups.isEmpty() ? "" : stepsGroups.remove(stepsGroups.size() - 1);
		return done("Stop steps group: " + caption);
	}

	// ---- video

	/** The running video recording of this session's device, or null. */
	private com.torlelin.device.DeviceActionListener videoRecording;

	/** Records the screen of the session's device into the video file at path (a temporary file when empty). */
	public Map<String, Object> startVideoRecording(String path) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			videoRecording = new com.torlelin.device.DeviceActionListener((com.torlelin.device.VideoRecorder) com.torlelin.imagestudio.ComponentRegistry
					.getInstance().get(((com.torlelin.device.Device) device).getSerialNumber(), com.torlelin.imagestudio.ComponentType.VideoCore));
			st.setStatus(videoRecording.recordAction(path == null || path.isEmpty() ? null : new File(path)));
			st.assignLogLine("Start video recording");
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to start video recording", device);
		}
	}

	/** Stops the recording; the text of the answer is the path of the video written. */
	public Map<String, Object> stopVideoRecording() {
		if (videoRecording == null) {
			st.setErrorMessage("No video is being recorded");
			return reportingLogic.buildResponse(st, null);
		}
		String file = videoRecording.stopRecording(60000L);
		videoRecording = null;
		st.assignLogLine("Stop video recording");
		st.setText(file);
		st.setStatus(file != null);
		return reportingLogic.buildResponse(st, null);
	}

	/**
	 * Names the client's project: the reports show its path, and the zones of the folder (its zone
	 * files and their images, the client's copy when the client sent its files) are what image
	 * elements are searched in. A folder the agent does not have leaves the session with no zones.
	 */
	@Override
	public Map<String, Object> setProjectBaseDirectory(String path) {
		reportingLogic.setProjectPath(path);
		File folder = path == null || path.isEmpty() ? null : new File(externalClientFileMapping.resolveMappedPath(path));
		if (folder != null && !folder.isDirectory()) {
			log.warn("[" + clientID + "] Project base directory " + path + " is not a folder of this agent; no zones are searched");
			folder = null;
		}
		// the searcher's own find-next and capture read the screen that setDevice gave the old one
		com.torlelin.image.ScreenSource screen = zoneController.getScreenProvider();
		setNewZoneController(folder == null ? null : Project.openProject(folder));
		zoneController.setScreenProvider(screen);
		return done("Set project base directory: " + path);
	}

	@Override
	public String convertClientPathToLocalPath(String clientPath) {
		return externalClientFileMapping.findOriginalPath(externalClientFileMapping.getRelativePath(clientPath));
	}

	/** Project properties of this session; properties the device knows go to the device too. */
	@Override
	public Map<String, Object> setProperty(String key, String value) {
		return setProperty(key, value, true);
	}

	public Map<String, Object> setProperty(String key, String value, boolean report) {
		st.setReport(report);
		if (deviceName == null) {
			languageProperties.setProperty(key, value == null ? "" : value);
			return done("Set property " + key + " to " + value);
		}
		return onDevice("Set property " + key + " to " + value, device -> ((Device) device).putProperty(key, value));
	}

	/**
	 * Sets a property under the given status rather than the session's, as queued properties are
	 * applied outside a client command.
	 */
	@HandlerExclusion
	public Map<String, Object> setPropertyInt(CommandStatus status, String key, String value, boolean report) {
		CommandStatus sessionStatus = st;
		st = status;
		try {
			return setProperty(key, value, report);
		} finally {
			st = sessionStatus;
		}
	}

	@Override
	public Map<String, Object> setSpeed(String speed) {
		executionConfiguration.setSwipeSpeed(com.torlelin.image.agent.controller.Speed.valueOf(speed.toUpperCase()));
		return done("Set speed: " + speed);
	}

	@Override
	public Map<String, Object> setDefaultTimeout(int timeout) {
		opsTimeout = timeout;
		return done("Set default timeout: " + timeout);
	}

	@Override
	public Map<String, Object> setDefaultClickDownTime(int clickDownTime) {
		executionConfiguration.setDefaultClickDownTime(clickDownTime);
		return done("Set default click down time: " + clickDownTime);
	}

	public int getDefaultClickDownTime() {
		return executionConfiguration.getDefaultClickDownTime();
	}

	public int getDragStartDelay() {
		return executionConfiguration.getDragStartDelay();
	}

	public void setDragStartDelay(int delay) {
		executionConfiguration.setDragStartDelay(delay);
	}

	public String getTextColor() {
		return executionConfiguration.getTextColor();
	}

	public String getTextColor2() {
		return executionConfiguration.getTextColor2();
	}

	public int getSensitivity() {
		return executionConfiguration.getSensitivity();
	}

	public boolean isOcrProcessAll() {
		return executionConfiguration.isOcrProcessAll();
	}

	public String getOcrTrainingPath() {
		return executionConfiguration.getOcrTrainingPath();
	}

	public int getOcrZoom() {
		String zoom = languageProperties.getProperty("ocr.zoom");
		return zoom == null ? 1 : Integer.parseInt(zoom.trim());
	}

	public void loginfo(String message) {
		log.info("[" + clientID + "] " + message);
	}

	public void logwarn(String message, Throwable t) {
		log.warn("[" + clientID + "] " + message, t);
	}

	// ---- device

	/** The device of this session, null when none is set; fails when it is not ready. */
	@HandlerExclusion
	public DeviceController getUiHandler() {
		if (deviceName == null) {
			return null;
		}
		return DeviceHelper.getDeviceOrThrow(deviceName);
	}

	/**
	 * The session's device, for the commands that act on it: none set is the user's error, save in
	 * the add-in, whose test objects then act on its focused device.
	 */
	private DeviceController requireUiHandler() {
		if (deviceName == null && this instanceof com.torlelin.image.agent.qtpaddin.QtpAddinController) {
			deviceName = ((com.torlelin.image.agent.qtpaddin.QtpAddinController) this).getFocusedDevice().getFullName();
		}
		if (deviceName == null) {
			throw new InternalException(null, "No device is set, use setDevice first", "USER_INPUT_ERROR");
		}
		return getUiHandler();
	}

	public String getAppTitle() {
		return appTitle != null ? appTitle : deviceName;
	}

	public boolean verifyDeviceConnected(String name) {
		return name != null && DeviceHelper.isDeviceConnected(name);
	}

	/** The part of the screen commands work in: the viewport, or the whole screen without one. */
	public Rectangle getWindow() {
		if (viewport != null && viewport.width > 0 && viewport.height > 0) {
			return viewport;
		}
		return requireUiHandler().getScreenRectangle();
	}

	/** Search areas given in legacy (viewport relative) form are moved into screen coordinates. */
	public Rectangle fixWindowByLegacyMode(Rectangle searchArea) {
		if (searchArea == null || viewport == null) {
			return searchArea;
		}
		Rectangle fixed = new Rectangle(searchArea);
		fixed.translate(viewport.x, viewport.y);
		return fixed;
	}

	@HandlerExclusion
	public Screen getScreen(boolean refresh) {
		if (refresh || lastScreen == null) {
			return getScreenFrom(requireUiHandler(), true);
		}
		return lastScreen;
	}

	@HandlerExclusion
	public Screen getScreenInFullQuality() {
		return getScreenFrom(requireUiHandler(), true);
	}

	@HandlerExclusion
	public ViewNode getDump(boolean includeHidden, DumpOptions options) {
		return requireUiHandler().getDump(options);
	}

	@HandlerExclusion
	public ViewNode getDump(boolean includeHidden, WindowsPhoneDevice device, CodeLoc dumpSource) {
		return device.getDump(dumpSource);
	}

	/** Waits until the device is idle and finds the index-th element of the xpath in its dump. */
	@HandlerExclusion
	public FoundElement getIdleObjPositionByXpath(String xpath, String zone, int index, Rectangle searchArea,
			boolean absoluteCoords, Rectangle excludeArea, boolean includeHidden, CodeLoc dumpSource) {
		DeviceController device = requireUiHandler();
		device.waitForIdle(0);
		ViewNode root = mAppiumCache.get(device, dumpSource);
		FoundElement found = ElementLocator.getInstance().findElementByIndex(index, absoluteCoords ? null : searchArea, false, searchArea, xpath, root);
		if (found == null) {
			mAppiumCache.invalidate();
		}
		return found;
	}

	/** On-device identification by a property: the element whose objectType is objectValue. */
	@HandlerExclusion
	public FoundElement getObjPositionByKVP(String zone, String element, int index, Rectangle searchArea,
			boolean kvpEnabled, boolean absoluteCoords, DeviceController device, String objectType, String objectValue,
			CodeLoc dumpSource) {
		String xpath = "//*[@" + objectType + "='" + objectValue.replace("'", "&apos;") + "']";
		return getIdleObjPositionByXpath(xpath, zone, index, searchArea, absoluteCoords, null, false, dumpSource);
	}

	/** Without xpath listeners no dump is taken here and the caller takes a full one. */
	@HandlerExclusion
	public ViewNode checkMobileListeners(Rectangle searchArea, String zone, CodeLoc dumpSource, String xpath) {
		if (xpathListeners.isEmpty()) {
			return null;
		}
		return requireUiHandler().getDump(dumpSource);
	}

	private final List<com.torlelin.image.agent.controller.XPathListener> xpathListeners = new ArrayList<com.torlelin.image.agent.controller.XPathListener>();

	/** A found element without size can not be acted on. */
	@HandlerExclusion
	public void assertElementDimension(IdentifiedElement element) {
		if (element != null && (element.getWidth() <= 0 || element.getHeight() <= 0)) {
			throw new InternalException(null, "The element was found with no size", "OPERATION_FAILURE");
		}
	}

	/** Waits, up to the operation timeout, for the device to be connected and idle. */
	@HandlerExclusion
	public void winActiveWait(CommandStatus status) {
		long end = System.currentTimeMillis() + opsTimeout.intValue();
		while (!verifyDeviceConnected(getAppTitle())) {
			checkStop();
			if (System.currentTimeMillis() > end) {
				status.setErrorMessage("The device " + getAppTitle() + " is not connected");
				throw new InternalException(null, "The device is offline", "DEVICE_INTERACTION");
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		requireUiHandler().waitForIdle(0);
	}

	/** Runs a command that a CommandHandler serves, with this session as its context. */
	private Map<String, Object> handler(String command, Object... args) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) CommandsRegistry.getInstance().getHandler(command, this, st).execute(args);
			return result;
		} catch (StopException e) {
			throw e;
		} catch (Exception e) {
			return reportingLogic.buildExceptionResponse(st, e, "Failed to " + command, null);
		}
	}

	/** Reports a step that needs no device. */
	private Map<String, Object> done(String step) {
		// the step's own line, also when it runs within another command's status (the Appium-style session start)
		st.setLogLine(step);
		st.setStatus(true);
		return reportingLogic.buildResponse(st, null);
	}

	/** What a command does on the session's device; it fills the command's status. */
	private interface DeviceStep {
		void run(DeviceController device) throws Exception;
	}

	/**
	 * Runs a command on the session's device and answers with its status; a failure of the device
	 * answers status false with the device's message.
	 */
	private Map<String, Object> onDevice(String step, DeviceStep action) {
		DeviceController device = null;
		try {
			checkStop();
			device = requireUiHandler();
			st.assignLogLine(step);
			st.setStatus(true);
			action.run(device);
			return reportingLogic.buildResponse(st, device);
		} catch (StopException e) {
			throw e;
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponseWithSt(st, t, "Failed to " + step, ReportingLogic.FLAG_ONE, device);
		}
	}

	/** Fails the command with the message when the device answers false. */
	private static void check(boolean done, String message) {
		if (!done) {
			throw new InternalException(null, message, "OPERATION_FAILURE");
		}
	}

	/**
	 * Finds the index-th element of the zone as the wait commands do, waiting up to the operation
	 * timeout, and keeps it as the command's element; fails "not found" when it does not show.
	 */
	private IdentifiedElement find(String zone, String element, int index) {
		IdentifiedElement found = waitForElementInt(zone, element, index, opsTimeout.intValue(), getWindow(),
				checkZoneAndElement(zone, element), 0, getTextColor(), null, (CodeLoc) null);
		st.setFound(found != null);
		if (found == null) {
			throw new InternalException(null, buildElementNotIdentifiedErrorMessage(element, zone), "ELEMENT_IDENTIFICATION");
		}
		st.setElement(found);
		st.setErrorMessage(null);
		return found;
	}

	/** Runs an element operation on the dump node of a found element, on the device or in its web page. */
	private String operate(DeviceController device, IdentifiedElement element, ElementOperation operation, String... args) {
		ViewNode node = element.getSearchElement();
		if (node == null) {
			throw new InternalException(null, "This option is not supported for elements found on the screen image", "USER_INPUT_ERROR");
		}
		OperationResult result = node instanceof WebElementNode ? ((WebElementNode) node).performOperation((AbstractDevice) device, operation, args)
				: device.performAction(node, operation, args);
		if (result == null) {
			return null;
		}
		check(!result.isError(), result.getResult());
		return result.getResult();
	}

	/** The device as an Android device, for the commands that only Android devices offer. */
	private static AndroidDeviceController android(DeviceController device) {
		if (!(device instanceof AndroidDeviceController)) {
			throw new InternalException(null, "This option is not supported on this device", "USER_INPUT_ERROR");
		}
		return (AndroidDeviceController) device;
	}

	/** Drags from one point to another in time ms, after the drag start delay. */
	private void drag(DeviceController device, Point from, Point to, int delay, Integer time) {
		st.setClickPoint(from);
		st.setTargetPoint(to);
		device.drag(from.x, from.y, to.x, to.y, delay, time == null ? 0 : time.intValue());
	}

	/** The multi-touch gesture being built: startMultiGesture starts it, performMultiGesture runs it. */
	private Gesture gesture;

	/** Adds a step to the gesture being built; none being built fails the command. */
	private Map<String, Object> gestureStep(String step, Supplier<TouchEvent> event) {
		return onDevice(step, device -> {
			if (gesture == null) {
				throw new GestureNotStartedException();
			}
			gesture.addEvent(event.get());
		});
	}

	public Map<String, Object> setDevice(String name) {
		return handler("setDevice", name);
	}

	public Map<String, Object> setApplicationTitle(String title) {
		appTitle = title;
		return handler("setApplicationTitle", title);
	}

	public Map<String, Object> getDeviceLog() {
		return handler("getDeviceLog");
	}

	public Map<String, Object> clearDeviceLog() {
		return handler("clearDeviceLog");
	}

	public Map<String, Object> startLoggingDevice(String path) {
		return handler("startLoggingDevice", path);
	}

	public Map<String, Object> stopLoggingDevice() {
		return handler("stopLoggingDevice");
	}

	@Override
	public Map<String, Object> getVisualDump(String type) {
		return handler("getVisualDump", type);
	}

	@Override
	public Map<String, Object> install(String path, boolean instrument, boolean keepData) {
		return handler("install", path, instrument, keepData);
	}

	@Override
	public Map<String, Object> installWithCustomKeystore(String path, boolean instrument, boolean keepData,
			String keystorePath, String keystorePassword, String keyAlias, String keyPassword) {
		return handler("installWithCustomKeystore", path, instrument, keepData, keystorePath, keystorePassword, keyAlias, keyPassword);
	}

	public Map<String, Object> openDevice() {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			device.openDevice();
			st.assignLogLine("Open device");
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to open device", device);
		}
	}

	public Map<String, Object> closeDevice() {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			device.closeDevice();
			st.assignLogLine("Close device");
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to close device", device);
		}
	}

	@Override
	public Map<String, Object> getDeviceProperty(String key) {
		return onDevice("Get device property " + key, device -> st.setText(device.getProperty(key)));
	}

	@Override
	public Map<String, Object> getProperty(String property) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Get property " + property);
			st.setText(device.getProperty(property));
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to get property " + property, device);
		}
	}

	@Override
	public Map<String, Object> deviceAction(String action) {
		return onDevice("Device action " + action, device -> check(device.isZonePresent(action), "Unknown device action " + action));
	}

	@Override
	public Map<String, Object> run(String command) {
		return onDevice("Run " + command, device -> st.setText(android(device).adbShellCommand(opsTimeout, command)));
	}

	public Map<String, Object> runNativeAPICall(String zone, String element, Integer index, String script) {
		return onDevice("Run native API call on " + element, device -> st.setText(operate(device, find(zone, element, index), ElementOperation.GET_PROPERTY, "jsExe:" + script)));
	}

	@Override
	public Map<String, Object> sleep(int time) {
		st.assignLogLine("Sleep " + time);
		long end = System.currentTimeMillis() + time;
		while (System.currentTimeMillis() < end) {
			checkStop();
			try {
				Thread.sleep(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		st.setStatus(true);
		return reportingLogic.buildResponse(st, null);
	}

	public Map<String, Object> capture() {
		return capture("Capture");
	}

	@Override
	public Map<String, Object> capture(String caption) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine(caption);
			Screen screen = getScreenFrom(device, true);
			st.assignScreenshot(screen);
			st.setStatus(true);
			Map<String, Object> response = reportingLogic.buildResponse(st, ReportingLogic.FLAG_FIVE, device);
			if (!response.containsKey("outFile")) {
				// no report step saved the screen
				saveImage(screen, null, response, "outFile", false);
			}
			return response;
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to capture", device);
		}
	}

	@Override
	public Map<String, Object> sendText(String text) {
		return onDevice("Send text", device -> device.flickElement(encryptConvert(text), null, -1, false, 0, 0));
	}

	@Override
	public Map<String, Object> closeKeyboard() {
		return onDevice("Close keyboard", device -> device.flickElement("{CloseKeyboard}", null, -1, false, 0, 0));
	}

	@Override
	public Map<String, Object> isKeyboardOpen() {
		return onDevice("Is keyboard open", device -> {
			st.setFound(((Device) device).isKeyboardOpen());
			st.setText(String.valueOf(st.isFound()));
		});
	}

	@Override
	public Map<String, Object> shake() {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Shake");
			device.shake();
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to shake", device);
		}
	}

	public Map<String, Object> reboot(Integer timeout) {
		return onDevice("Reboot", device -> check(((Device) device).reboot(timeout == null ? 0 : timeout.longValue()), "The device did not boot again"));
	}

	@Override
	public Map<String, Object> getNVProfiles() {
		return onDevice("Get network virtualization profiles", device -> {
			NetworkConditions.getInstance().refreshProfiles();
			st.setValues(NetworkConditions.getInstance().getProfileNames(false));
		});
	}

	public Map<String, Object> setNetworkConditions(String profile) {
		return setNetworkConditions(profile, 0);
	}

	@Override
	public Map<String, Object> setNetworkConditions(String profile, int duration) {
		return onDevice("Set network conditions " + profile, device -> NetworkConditions.getInstance().setNetworkConditionsTimed((Device) device, profile, duration));
	}

	@Override
	public Map<String, Object> getNetworkConnection(String connection) {
		return onDevice("Get network connection " + connection, device -> {
			st.setFound(device.isAppSupported(connection));
			st.setText(String.valueOf(st.isFound()));
		});
	}

	@Override
	public Map<String, Object> setNetworkConnection(String connection, boolean enable) {
		return onDevice("Set network connection " + connection + " " + enable, device -> device.setBoolean(connection, enable));
	}

	@Override
	public Map<String, Object> getLocation() {
		return onDevice("Get location", device -> {
			MockLocation location = device.getLocation();
			check(location != null, "The device did not give its location");
			st.setText(location.latitude() + "," + location.longitude());
		});
	}

	@Override
	public Map<String, Object> setLocation(String latitude, String longitude) {
		return onDevice("Set location " + latitude + "," + longitude,
				device -> device.setLocation(new MockLocation(Double.parseDouble(latitude.trim()), Double.parseDouble(longitude.trim()))));
	}

	@Override
	public Map<String, Object> clearLocation() {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Clear location");
			device.clearLocation();
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to clear location", device);
		}
	}

	@Override
	public Map<String, Object> enableMockLocation() {
		return onDevice("Enable mock location", device -> device.resetLocation());
	}

	// ---- applications

	@Override
	public Map<String, Object> getInstalledApplications() {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Get installed applications");
			List<String> apps = device.listInstalledApps(false);
			st.setValues(apps.toArray(new String[0]));
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to get installed applications", device);
		}
	}

	@Override
	public Map<String, Object> getCurrentApplicationName() {
		return onDevice("Get current application name", device -> st.setText(((AbstractDevice) device).getCurrentApplicationName()));
	}

	@Override
	public Map<String, Object> uninstall(String application) {
		return onDevice("Uninstall " + application, device -> check(((Device) device).uninstallApplication(application, false), "Failed to uninstall " + application));
	}

	@Override
	public Map<String, Object> launch(String activityURL, boolean instrument, boolean stopIfRunning) {
		return onDevice("Launch " + activityURL, device -> {
			Map<String, Object> options = new HashMap<String, Object>();
			options.put("instrumented", instrument);
			options.put("relaunch", stopIfRunning);
			StartAppCommand command = new StartAppCommand(st, activityURL, options, opsTimeout, app -> loginfo("Launching " + app));
			command.setDeviceSerial(((Device) device).getDeviceInfo().getSerialNumber());
			command.execute();
		});
	}

	@Override
	public Map<String, Object> startActivity(String packageName, String activityName, String launchPackage,
			String launchActivity, String intentAction, String intentCategory, String intentFlags,
			String extraArguments, boolean stopIfRunning, long timeout) {
		return onDevice("Start activity " + packageName + "/" + activityName, device -> device.startActivity(packageName, activityName,
				launchPackage, launchActivity, intentAction, intentCategory, intentFlags, extraArguments, stopIfRunning, timeout));
	}

	@Override
	public Map<String, Object> applicationClose(String packageName) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Close application " + packageName);
			st.setStatus(device.applicationClose(packageName));
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to close application " + packageName, device);
		}
	}

	@Override
	public Map<String, Object> applicationClearData(String packageName) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Clear application data " + packageName);
			device.applicationClearData(packageName);
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to clear data of " + packageName, device);
		}
	}

	// ---- elements

	public String checkEmptyZoneName(String zone) {
		return zone == null || zone.trim().isEmpty() ? "default" : zone;
	}

	/** Element names are used without surrounding blanks. */
	public String modifyElementNameIfNeeded(String elementName) {
		return elementName == null ? null : elementName.trim();
	}

	/** Which search the zone and element name ask for. */
	public ElementType2 checkZoneAndElement(String zone, String element) {
		if ("NATIVE".equalsIgnoreCase(zone)) {
			return ElementType2.NATIVE;
		}
		if ("WEB".equalsIgnoreCase(zone)) {
			return ElementType2.WEB;
		}
		if ("TEXT".equalsIgnoreCase(zone)) {
			return ElementType2.OCR;
		}
		return ElementType2.ELEMENT;
	}

	public boolean isOnDeviceIdentification(String objectType, String objectValue) {
		return objectType != null && !"xpath".equalsIgnoreCase(objectType) && objectValue != null;
	}

	public String buildElementNotIdentifiedErrorMessage(String elementName, String zoneName) {
		String message = "Element " + elementName + " in zone " + zoneName + " was not found";
		st.setStatus(false);
		st.setErrorMessage(message);
		return message;
	}

	/** The session's device when it is set and ready, else null. */
	private DeviceController currentDevice() {
		return deviceName == null ? null : DeviceHelper.findDevice(deviceName).orElse(null);
	}

	public Map<String, Object> buildResponse(int flags) {
		return reportingLogic.buildResponse(st, flags, currentDevice());
	}

	public Map<String, Object> buildExceptionResponse(Throwable t, String message, int flags) {
		return reportingLogic.buildExceptionResponseWithSt(st, t, message, flags, currentDevice());
	}

	/** Finds an element, waiting up to timeout ms for it to show. */
	@HandlerExclusion
	public IdentifiedElement waitForElementInt(String zone, String element, int index, int timeout, Rectangle window,
			ElementType2 method, int flags, String textColor, String trainingData, CodeLoc location) {
		return new ElementWaiter(this, zone, element, index, timeout, window, method, false, trainingData, false, false,
				null, false, st, null).waitForElement();
	}

	/** The same search, kept out of excludeArea. */
	@HandlerExclusion
	public IdentifiedElement waitForElementInt(String zone, String element, int index, int timeout, Rectangle window,
			ElementType2 method, int flags, String textColor, Rectangle excludeArea, ViewNode xmlSource) {
		return new ElementWaiter(this, zone, element, index, timeout, window, method, false, null, false, false,
				excludeArea, false, st, null).waitForElement();
	}

	/**
	 * The area to search, relative to a rectangle of the given size at x,y: "INSIDE" is the
	 * rectangle itself, "UP", "DOWN", "LEFT" and "RIGHT" the part of the window on that side. The
	 * second rectangle is the area to leave out (the rectangle itself unless inside).
	 */
	public Rectangle[] calcPosition1(String position, int width, int height, int x, int y, boolean absolute) {
		Rectangle window = absolute ? new Rectangle(0, 0, Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2) : getWindow();
		Rectangle self = new Rectangle(x, y, width, height);
		if (position == null || "INSIDE".equalsIgnoreCase(position)) {
			return new Rectangle[] { self, null };
		}
		Rectangle area;
		switch (position.toUpperCase()) {
		case "UP":
			area = new Rectangle(window.x, window.y, window.width, Math.max(0, y - window.y));
			break;
		case "DOWN":
			area = new Rectangle(window.x, y + height, window.width, Math.max(0, window.y + window.height - y - height));
			break;
		case "LEFT":
			area = new Rectangle(window.x, window.y, Math.max(0, x - window.x), window.height);
			break;
		case "RIGHT":
			area = new Rectangle(x + width, window.y, Math.max(0, window.x + window.width - x - width), window.height);
			break;
		default:
			throw new InternalException(null, "Unknown position " + position, "USER_INPUT_ERROR");
		}
		return new Rectangle[] { area, self };
	}

	/**
	 * Waits for the element as waitForElement does and returns it, null when none was found.
	 */
	@HandlerExclusion
	public IdentifiedElement locate(String zone, String element, int index, int timeout) {
		waitForElement(zone, element, index, timeout);
		return st.getElement();
	}

	public Map<String, Object> waitForElement(String zone, String element, int index, int timeout) {
		try {
			IdentifiedElement found = waitForElementInt(zone, element, index, timeout, getWindow(),
					checkZoneAndElement(zone, element), 0, getTextColor(), null, (CodeLoc) null);
			st.assignLogLine("Wait for element " + zone + ":" + element);
			st.setFound(found != null);
			st.setElement(found);
			st.setStatus(found != null);
			return buildResponse(ReportingLogic.FLAG_FIVE);
		} catch (StopException e) {
			throw e;
		} catch (Throwable t) {
			return buildExceptionResponse(t, "Failed to wait for element " + element, ReportingLogic.FLAG_ONE);
		}
	}

	/**
	 * Waits for an element with every setting of the search; the response holds the element
	 * found under "pos", null when none was found.
	 */
	public Map<String, Object> waitForElement(String zone, String element, int index, int timeout, Rectangle searchArea,
			ElementType2 method, boolean ignoreCase, String trainingData, boolean kvpEnabled, boolean absoluteCoords,
			Rectangle excludeArea) {
		IdentifiedElement found = new ElementWaiter(this, zone, element, index, timeout, searchArea != null ? searchArea : getWindow(),
				method, ignoreCase, trainingData, kvpEnabled, absoluteCoords, excludeArea, false, st, null).waitForElement();
		Map<String, Object> response = new HashMap<>();
		// The searches that call this read "pos" as a SearchRegion.
		response.put("pos", found == null ? null : SearchRegion.fromRectangle(
				new Rectangle(found.getTopLeft().x, found.getTopLeft().y, found.getWidth(), found.getHeight())));
		return response;
	}

	/**
	 * How many elements the locator finds in the area, the zone naming the identification method
	 * ("NATIVE", "WEB"): the elements are looked up by index until one is missing.
	 */
	@Override
	public int getElementCountInt(String zone, String element, Rectangle searchRect) {
		int count = 0;
		while (waitForElementInt(zone, element, count, 0, searchRect != null ? searchRect : getWindow(),
				ElementType2.valueOf(zone), 0, null, null, (CodeLoc) null) != null) {
			count++;
		}
		return count;
	}

	public boolean isElementFoundInt(String zone, String element, int index, boolean refresh) {
		return waitForElementInt(zone, element, index, 0, getWindow(), checkZoneAndElement(zone, element), 0,
				getTextColor(), null, (CodeLoc) null) != null;
	}

	/** The same check, against the given element tree. */
	@HandlerExclusion
	public boolean isElementFoundInt(String zone, String element, int index, ViewNode xmlSource) {
		return waitForElementInt(zone, element, index, 0, getWindow(), checkZoneAndElement(zone, element), 0,
				getTextColor(), null, xmlSource) != null;
	}

	@Override
	public Map<String, Object> click(String zone, String element, int index, int clickCount) {
		return clickElementOffset(zone, element, index, clickCount, 0, 0);
	}

	@Override
	public Map<String, Object> clickElementOffset(String zone, String element, int index, int clickCount, int x, int y) {
		return onDevice("Click " + zone + ":" + element, device -> {
			Point p = find(zone, element, index).getClickPoint();
			st.setClickPoint(new Point(p.x + x, p.y + y));
			device.click(getAppTitle(), currentWindowId, p.x + x, p.y + y, clickCount, false, getDefaultClickDownTime());
		});
	}

	@Override
	public Map<String, Object> clickCoordinate(int x, int y, int clickCount) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Click coordinate " + x + "," + y);
			device.click(getAppTitle(), currentWindowId, x, y, clickCount, false, getDefaultClickDownTime());
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to click at " + x + "," + y, device);
		}
	}

	@Override
	public Map<String, Object> dragCoordinates(int x1, int y1, int x2, int y2, int time) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Drag from " + x1 + "," + y1 + " to " + x2 + "," + y2);
			device.drag(x1, y1, x2, y2, 0, time);
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to drag", device);
		}
	}

	public Map<String, Object> drag(String zone, String element, Integer index, Integer xOffset, Integer yOffset, Integer time) {
		return onDevice("Drag " + zone + ":" + element, device -> {
			Point from = find(zone, element, index).getClickPoint();
			drag(device, from, new Point(from.x + xOffset, from.y + yOffset), getDragStartDelay(), time);
		});
	}

	public Map<String, Object> dragDrop(String zone, String element, Integer index, String toElement, Integer toIndex, Integer time) {
		return onDevice("Drag " + zone + ":" + element + " to " + toElement, device -> {
			Point to = find(zone, toElement, toIndex).getClickPoint();
			drag(device, find(zone, element, index).getClickPoint(), to, getDragStartDelay(), time);
		});
	}

	public Map<String, Object> swipe(String direction, Integer offset, Integer time) {
		return onDevice("Swipe " + direction, device -> {
			// As the recorder names a swipe: "Down" moves the finger up from offset pixels above the
			// window's bottom edge, "Up" down from below the top, "Right" and "Left" likewise; the
			// finger travels half the window.
			Rectangle w = getWindow();
			int cx = w.x + w.width / 2, cy = w.y + w.height / 2;
			switch (direction.trim().toLowerCase()) {
			case "down":
				drag(device, new Point(cx, w.y + w.height - offset), new Point(cx, Math.max(w.y, w.y + w.height - offset - w.height / 2)), 0, time);
				break;
			case "up":
				drag(device, new Point(cx, w.y + offset), new Point(cx, Math.min(w.y + w.height, w.y + offset + w.height / 2)), 0, time);
				break;
			case "right":
				drag(device, new Point(w.x + w.width - offset, cy), new Point(Math.max(w.x, w.x + w.width - offset - w.width / 2), cy), 0, time);
				break;
			case "left":
				drag(device, new Point(w.x + offset, cy), new Point(Math.min(w.x + w.width, w.x + offset + w.width / 2), cy), 0, time);
				break;
			default:
				throw new InternalException(null, "Wrong direction argument. Use one of: 'Up', 'Down', 'Right' or 'Left'.", "USER_INPUT_ERROR");
			}
		});
	}

	public Map<String, Object> pinch(boolean inside, int x, int y, int radius) {
		return pinch(inside, x, y, radius, false);
	}

	@Override
	public Map<String, Object> pinch(boolean inside, int x, int y, int radius, boolean horizontal) {
		return onDevice("Pinch", device -> check(device.pinch(inside, x, y, radius, horizontal), "Pinch is not supported on this device"));
	}

	@Override
	public Map<String, Object> elementGetText(String zone, String element, int index) {
		return onDevice("Get text of " + zone + ":" + element, device -> {
			IdentifiedElement found = find(zone, element, index);
			st.setText(found.getSearchElement() == null ? found.getText() : operate(device, found, ElementOperation.GET_PROPERTY, "text"));
		});
	}

	@Override
	public Map<String, Object> elementSendText(String zone, String element, int index, String text) {
		try {
			// SendTextCommand reads the device through getUiHandler, which is null while none is set
			requireUiHandler();
		} catch (InternalException e) {
			return reportingLogic.buildExceptionResponse(st, e, "Failed to send text", null);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) new SendTextCommand(this, zone, element, index, text).sendText();
		return result;
	}

	@Override
	public Map<String, Object> elementGetProperty(String zone, String element, int index, String property) {
		return onDevice("Get property " + property + " of " + zone + ":" + element,
				device -> st.setText(operate(device, find(zone, element, index), ElementOperation.GET_PROPERTY, property)));
	}

	@Override
	public Map<String, Object> elementSetProperty(String zone, String element, int index, String property, String value) {
		return onDevice("Set property " + property + " of " + zone + ":" + element,
				device -> operate(device, find(zone, element, index), ElementOperation.SET_PROPERTY, property, value));
	}

	public Map<String, Object> elementListSelect(String listDescription, String element, int index, boolean click) {
		return onDevice("Select " + element + " in list", device -> {
			st.setFound(android(device).scrollToElement(listDescription, element, index));
			check(st.isFound(), "Element " + element + " was not found in the list");
			if (click) {
				Point p = find("NATIVE", element, index).getClickPoint();
				device.click(getAppTitle(), currentWindowId, p.x, p.y, 1, false, getDefaultClickDownTime());
			}
		});
	}

	@Override
	public Map<String, Object> setPickerValues(String zone, String element, int index, int wheelIndex, String value) {
		return onDevice("Set picker " + zone + ":" + element + " to " + value, device -> {
			find(zone, element, index);
			BaseCommand command = new PickerCommandFactory(st, new ElementTarget(device, zone, element, checkZoneAndElement(zone, element), null, index, opsTimeout), value, wheelIndex).create();
			command.setDeviceSerial(((Device) device).getDeviceInfo().getSerialNumber());
			command.execute();
		});
	}

	@Override
	public Map<String, Object> findElements(String zone, String parent, String by, String value) {
		return onDevice("Find elements " + by + "=" + value, device -> {
			// Each element found is named by its XPath: the match of that index.
			String xpath = (parent == null ? "" : parent) + value;
			List<String> ids = new ArrayList<String>();
			while (waitForElementInt(zone, by + "=" + xpath, ids.size(), 0, getWindow(), checkZoneAndElement(zone, by + "=" + xpath), 0,
					getTextColor(), null, (CodeLoc) null) != null) {
				ids.add("(" + xpath + ")[" + (ids.size() + 1) + "]");
			}
			st.setErrorMessage(null);
			st.setFound(!ids.isEmpty());
			st.putAttribute("ids", ids.toArray(new String[0]));
		});
	}

	@Override
	public Map<String, Object> findByUiAutomator(String selector, boolean multiple) {
		return onDevice("Find by UiAutomator " + selector, device -> st.setValues(android(device).getUiObjectXpaths(selector, multiple)));
	}

	@Override
	@HandlerExclusion
	public Optional<AppElement> getById(String id) {
		return Optional.ofNullable(appiumElements.get(id));
	}

	@Override
	@HandlerExclusion
	public void setAppiumContextForAll(String[] ids, Context2 context) {
		if (ids == null) {
			return;
		}
		for (String id : ids) {
			appiumElements.put(id, new AppElement(id, context));
		}
	}

	@Override
	public Map<String, Object> hybridSelect(String zone, int index, String method, String value, String select) {
		return onDevice("Select " + select + " in " + method + "=" + value, device -> device.sendElementData(zone, index, method, value, select, opsTimeout));
	}

	@Override
	public Map<String, Object> hybridRunJavascript(String zone, int index, String script) {
		return onDevice("Run javascript", device -> st.setText(device.getElementText(zone, index, script, opsTimeout)));
	}

	@Override
	public Map<String, Object> getCookie(String name) {
		return onDevice("Get cookie " + name, device -> st.putAttribute("cookies", new ScriptCookieManager((AbstractDevice) device, "", 0, opsTimeout).getCookieNamed(name)));
	}

	@Override
	public Map<String, Object> getAllCookiesCommand() {
		return onDevice("Get all cookies", device -> st.putAttribute("cookies", new ScriptCookieManager((AbstractDevice) device, "", 0, opsTimeout).getCookies()));
	}

	@Override
	public Map<String, Object> getBrowserTabIdList() {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Get browser tab id list");
			st.setValues(device.getBrowserTabs().toArray(new String[0]));
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to get browser tabs", device);
		}
	}

	@Override
	public Map<String, Object> getCurrentBrowserTabId() {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Get current browser tab id");
			st.setText(device.getCurrentBrowserTabId());
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to get current browser tab", device);
		}
	}

	@Override
	public Map<String, Object> switchToBrowserTab(String tabId) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Switch to browser tab " + tabId);
			st.setStatus(device.selectBrowserTab(tabId));
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to switch to browser tab " + tabId, device);
		}
	}

	// ---- touch

	@Override
	public Map<String, Object> touchDown(String zone, String element, int index) {
		return onDevice("Touch down " + zone + ":" + element, device -> {
			Point p = find(zone, element, index).getClickPoint();
			device.sendTouchDown(p.x, p.y);
		});
	}

	@Override
	public Map<String, Object> touchDownCoordinate(int x, int y) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Touch down " + x + "," + y);
			device.sendTouchDown(x, y);
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to touch down", device);
		}
	}

	@Override
	public Map<String, Object> touchUp() {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Touch up");
			device.touchUp();
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to touch up", device);
		}
	}

	@Override
	public Map<String, Object> touchMove(String zone, String element, int index) {
		return onDevice("Touch move " + zone + ":" + element, device -> {
			Point p = find(zone, element, index).getClickPoint();
			device.sendTouchMove(p.x, p.y);
		});
	}

	@Override
	public Map<String, Object> touchMoveCoordinate(int x, int y) {
		DeviceController device = null;
		try {
			device = requireUiHandler();
			st.assignLogLine("Touch move " + x + "," + y);
			device.sendTouchMove(x, y);
			st.setStatus(true);
			return reportingLogic.buildResponse(st, device);
		} catch (Throwable t) {
			return reportingLogic.buildExceptionResponse(st, t, "Failed to touch move", device);
		}
	}

	@Override
	public Map<String, Object> multiTouchMove(String zone, String element, int index, int finger) {
		return gestureStep("Touch move " + zone + ":" + element, () -> new ElementEvent(zone, element, index, finger, TouchType.TOUCH_MOVE));
	}

	@Override
	public Map<String, Object> multiTouchMoveCoordinate(int x, int y, int finger) {
		return gestureStep("Touch move " + x + "," + y, () -> new CoordinateEvent(x, y, finger, TouchType.TOUCH_MOVE));
	}

	@Override
	public Map<String, Object> startMultiGesture(String name) {
		return onDevice("Start multi gesture " + name, device -> gesture = new Gesture(name));
	}

	@Override
	public Map<String, Object> performMultiGesture() {
		return onDevice("Perform multi gesture", device -> {
			Gesture started = gesture;
			gesture = null;
			if (started == null) {
				throw new GestureNotStartedException();
			}
			device.performTouches(started.resolveEvents((zone, element, index) -> find(zone, element, index).getClickPoint()));
		});
	}

	@Override
	public Map<String, Object> multiTouchDown(String zone, String element, int index, int finger) {
		return gestureStep("Touch down " + zone + ":" + element, () -> new ElementEvent(zone, element, index, finger, TouchType.TOUCH_DOWN));
	}

	@Override
	public Map<String, Object> multiTouchDownCoordinate(int x, int y, int finger) {
		return gestureStep("Touch down " + x + "," + y, () -> new CoordinateEvent(x, y, finger, TouchType.TOUCH_DOWN));
	}

	@Override
	public Map<String, Object> multiTouchUp(int finger) {
		return gestureStep("Touch up", () -> new IndependentEvent(finger, TouchType.TOUCH_UP));
	}

	@Override
	public Map<String, Object> multiWait(int time, int finger) {
		return gestureStep("Wait " + time, () -> new WaitEvent(finger, time));
	}
}

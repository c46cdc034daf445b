/*
 * Turns the outcome of each device command (a CommandStatus) into a response map and feeds that
 * map to the active report sinks, then finishes those reports on request. A reporting session runs
 * through startReporting, which creates the sinks and the report folder; then one buildResponse
 * call per command, which adds a step to every sink; then generateReports, which writes the
 * reports and sets the sink list back to null. The sink list, the tri-state enable flags and any
 * pending PostScreenGrabber are shared by these calls. The exception helpers fill in the failure
 * details on a status and then reuse buildResponse.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.mirror.Screen;
import com.torlelin.device.ios.ExperideviceLibrary;
import com.torlelin.device.AbstractDevice;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.agent.ReportPublisher;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ImageStudioBridge;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.SeeTestInternalError;
import com.torlelin.image.agent.ScreenshotRenderer;
import com.torlelin.image.agent.ImageOptionsBuilder;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.device.DeviceLog;
import com.torlelin.image.agent.report.PropertyReport;
import com.torlelin.image.agent.report.ReportFileManager;
import com.torlelin.image.agent.report.ReportSink;
import com.torlelin.image.agent.report.ReporterRegistry;
import com.torlelin.image.DeviceController;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.documentation.StepInfo;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.SceneModel;
import com.torlelin.imagestudio.model.SceneStore;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.licenseutil.LicenseInfo;
import com.torlelin.licenseutil.LicenseTracker;
import com.torlelin.recorder.SceneCapture;
import com.torlelin.utils.ThrowableUtils;
import com.torlelin.utils.InputUtils;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.VersionUtils;
import com.torlelin.utils.FileDownloader;
import com.torlelin.utils.EventBus2;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

/**
 * One instance serves one execution controller, while activeInstance is static and is shared by
 * every instance.
 */
public class ReportingLogic {
	static final Logger log = Logger.getLogger(Controller.class.getName());
	public static final boolean DEBUG_FLAG = false;
	public static final int NO_OPTION = 0;
	public static final int FLAG_ONE = 1;
	
	/**
	 * Worked out once, when the class loads: 2 in extended mode and 0 otherwise. When it is 0,
	 * flags & 0 is always zero, so no caller can turn on this option.
	 */
	public static final int FLAG_STEP_TWO = (DeviceSelection.getInstance().isExtendedMode()) ? 1 << 1 : 0;
	
	public static final int FLAG_FOUR = (1 << 2);
	/**
	 * Equals 5, which is FLAG_ONE and FLAG_FOUR together: it clears the execution settings and
	 * asks for a screen capture. buildErrorResponse uses it.
	 */
	public static final int FLAG_FIVE = (1 << 2) + 1;
	/**
	 * When this bit is set, addSceneInfo passes saveFrame = false to the image saver.
	 */
	public static final int FLAG_EIGHT = (1 << 3);
	
	/**
	 * Forces addSceneInfo to run even when reporting is inactive, no sinks exist or the dummy
	 * reporter is off.
	 */
	public static final int FLAG_SIXTEEN = (1 << 4);
	
	/**
	 * Like FLAG_STEP_TWO, this is 32 only in extended mode and 0 otherwise. When it is set,
	 * buildResponse also treats the step-two option as requested.
	 */
	public static final int FLAG_WINDOWS_FORMAT = (DeviceSelection.getInstance().isExtendedMode()) ? 1 << 5 : 0;
	
	public static final String END_TEST_LABEL = "End Test";
	public static final String DEVICE_CRASH_LOGS_ZIP = "deviceCrashLogs.zip";

	/**
	 * Set once by the constructor and handed to every sink's addStep as the start time of
	 * monitoring.
	 */
	private java.util.Date monitorStartTime = null;

	/**
	 * A null value means no reporting session is open. startReporting or the dummy setting fills
	 * it, and generateReports sets it back to null.
	 */
	private List<ReportSink> reporters = null;

	private List<StepInfo> reportSteps = null;
	private String reportName = null;
	private boolean reportingActive = true;

	/**
	 * Null means unset. initDefaultFlags replaces only null values with true, so an explicit false
	 * set before it survives.
	 */
	private Boolean dummyReporterEnabled = null;
	private Boolean reporterEnabled = null;
	/**
	 * When true, each response carries clientReleased and addSceneInfo skips saving screenshots.
	 */
	private boolean clientReleasedFlag = false;
	private String projectName = null;
	private String applicationVersion = null;

	private ControllerContext executionController;

	private ExternalClientFileMapping externalClientFileMapping;
	private ReportFileManager reportFileManager;

	private ReportPublisher managerHelper;

	ImageSaver imageSaver;
	private ImageStudioBridge scenarioTracker;

	/**
	 * Taken from the image saver. Its .png files are purged when reporting starts and by
	 * cleanScreenshots.
	 */
	private java.io.File screenshotDir = null;
	private String projectPath;

	public ReportingLogic(ControllerContext executionController, ExternalClientFileMapping externalClientFileMapping,
			ReportPublisher managerHelper, ImageSaver imageSaver, ImageStudioBridge scenarioTracker) {
		this.executionController = executionController;

		// The most recently built instance wins, and only in application-manager mode.
		if (AppConfig.useApplicationManager) {
			ReportingLogic.activeInstance = executionController;
		}

		this.externalClientFileMapping = externalClientFileMapping;
		this.reportFileManager = new ReportFileManager(externalClientFileMapping);
		this.managerHelper = managerHelper;
		this.imageSaver = imageSaver;
		this.scenarioTracker = scenarioTracker;

		resetMonitoringData();

		// Enable reporter by default for Dummy.
		if ("true".equalsIgnoreCase(ImageStudioConfiguration.getInstance().getProperty("use.dummy.reporter"))) {
			// Creating the sinks here lets buildResponse record steps without any startReporting
			// call. Only the property value "true", in any letter case, gets here.
			reporters = ReporterRegistry.getInstance().createReporters("dummy");
					initDefaultFlags();
		}

		// screenshotDir must be set before startReporting or cleanRunData use it.
		screenshotDir = imageSaver.getDirectory();
	}

	private PostScreenGrabber postScreenImage;

	private PropertyReport sceneReporter;

	private static ControllerContext activeInstance = null;

	public static ControllerContext getActiveInstance() {
		return activeInstance;
	}

	/**
	 * Runs right after sinks are created. Both flags end up true unless a caller already set them.
	 */
	public void initDefaultFlags() {
		if (getDummyReporterEnabled() == null)
			setDummyReporterEnabled(true);
		if (getReporterEnabled() == null)
			setReporterEnabled(true);
	}

	/**
	 * Maps the path only in application-manager mode and only when it is not null. Otherwise the
	 * path comes back unchanged, so null in gives null out.
	 */
	private String createFileMapping(String path, boolean isDir) {
		if (AppConfig.useApplicationManager) {
			if (path != null)
				return externalClientFileMapping.createFileMapping(path, isDir);
		}
		return path;
	}

	/**
	 * startReporting applies this parent mapping first and then createFileMapping. Outside
	 * application-manager mode both calls return the path unchanged.
	 */
	private String toLocalFileMapping(String path) {
		if (AppConfig.useApplicationManager) {
			return externalClientFileMapping.createMappingForParent(path);
		}
		return path;
	}

	private void resetMonitoringData() {
		monitorStartTime = new java.util.Date();
	}

	private boolean isReportingActive() {
		return reportingActive;
	}

	public void setReportingActive(boolean reportingActive) {
		this.reportingActive = reportingActive;
	}

	public Boolean getDummyReporterEnabled() {
		return dummyReporterEnabled;
	}

	public void setDummyReporterEnabled(Boolean dummyReporterEnable) {
		this.dummyReporterEnabled = dummyReporterEnable;
	}

	public Boolean getReporterEnabled() {
		return reporterEnabled;
	}

	public void setReporterEnabled(Boolean reporterEnable) {
		this.reporterEnabled = reporterEnable;
	}

	public void setReportSteps(String reportName, List<StepInfo> steps) {
		this.reportName = reportName;
		this.reportSteps = steps;
	}

	public void setClientReleased(boolean clientReleasedFlag) {
		this.clientReleasedFlag = clientReleasedFlag;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	/**
	 * Only runs when the FLAG_ONE bit is present. It clears the text colours and the OCR training
	 * path so they do not carry over into later commands.
	 */
	private void clearExecutionSettings(int flags) {
		if ((flags & FLAG_ONE) != NO_OPTION) {
			executionController.getExecutionConfiguration().setTextColor(null);
			executionController.getExecutionConfiguration().setTextColor2(null);
			executionController.getExecutionConfiguration().setOcrTrainingPath(null);
		}
	}

	/**
	 * The common path: FLAG_ONE only, so settings are cleared and no screen capture is asked for.
	 */
	public Map<String, Object> buildResponse(CommandStatus stat, DeviceController device) {
		return buildResponse(stat, FLAG_ONE, device);
	}

	/**
	 * The order matters. putLocatorInfo may swap in the element's own screen before addSceneInfo
	 * draws it, and the "report" key must be in place before the sink loop reads it.
	 */
	public Map<String, Object> buildResponse(CommandStatus stat, int flags, DeviceController device) {

		clearExecutionSettings(flags);

		// Windows format implies step two. For example, in extended mode flags = 32 makes both
		// booleans true; outside extended mode both bit values are 0, so both stay false.
		final boolean useWindowsFormat = (flags & FLAG_WINDOWS_FORMAT) != NO_OPTION;
		final boolean useStepTwo = ((flags & FLAG_STEP_TWO) != NO_OPTION) || useWindowsFormat;

		final boolean requestToAddScene = (flags & FLAG_FOUR) != NO_OPTION;

		final int mustRecorder = ((flags & FLAG_SIXTEEN) != NO_OPTION) ? 1 : 0;

		final HashMap<String, Object> data = new HashMap<String, Object>();
		// Status attributes go in first, so any later put with the same key overwrites them.
		for (Map.Entry<String, Object> entry : stat.getAttributes().entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}

		// The log line starts as the error message, and appendDeviceLogLine later extends it with
		// the device monitor text.
		stat.assignLogLine(stat.getErrorMessage());

		logStatus(stat);

		putTextArray(stat, data);

		putTimes(stat, data);

		// Screens are captured here only while the dummy reporter is on. The capture also needs
		// FLAG_FOUR and a device that is not null.
		if (isDummyReporterOn()) {
			captureScreenIfNeeded(stat, device, requestToAddScene);
		}

		appendDeviceLogLine(stat, device);
		putLogLine(stat, data);
		// The click interval and key-to-key delay are reset to -1 after every command, whatever
		// its outcome.
		executionController.getExecutionConfiguration().setClickInterval(-1);
		executionController.getExecutionConfiguration().setKeyToKeyDelay(-1);

		putErrorInfo(stat, data);

		putText(stat, data);
		// Read back in the sink loop below: false stops steps being added but still records the
		// response.
		data.put("report", stat.isReport());

		putClientReleased(data);

		putLocatorInfo(stat, data);

		// FLAG_SIXTEEN bypasses all three reporting conditions.
		if ((isReportingActive() && (reporters != null) && isDummyReporterOn()) || mustRecorder != 0) {
			addSceneInfo(stat, flags, device, data, useStepTwo, useWindowsFormat);
		}

		if(executionController.getDeviceName() != null)
			data.put("WinTitle", executionController.getDeviceName());
		
		data.put("port", "N/A");

		data.put("clientID", executionController.getClientId());
		data.put("product.version", LicenseInfo.getInstance().getProductVersion());

		putXpathFound(stat, data);
		data.put("found", stat.isFound());

		// Every sink is given the version and project name before addStep. "step.index" keeps the
		// index returned by the last sink, so if two sinks return 3 and then 7, the value is 7.
		if (reporters != null && isReportingActive()) {
			int lastStepIndex = -1;
			if (!data.containsKey("report") || (Boolean) data.get("report")) {
				for (ReportSink rep : reporters) {
					rep.setApplicationVersion(applicationVersion);
					rep.setProjectName(projectName);
					lastStepIndex = rep.addStep(data, executionController.getDeviceInfo(),
							monitorStartTime, reportSteps, reportName);
				}
				data.put("step.index", lastStepIndex);
			}
			reportFileManager.addResponse(data);
		}
		// The screenshot image is flushed only after every sink has consumed the map.
		if (hasImage(stat))
			stat.getScreenshot().getImage().flush();

		// The license tracker is updated only when a client id is present and not empty.
		if(executionController.getClientId() != null && !executionController.getClientId().isEmpty())
			LicenseTracker.getInstance().update();

		// Null values are only logged. They stay in the map that is returned.
		logNullValues(data);

		// Posting an empty line clears the device's displayed log line after each response.
		resetLogLine();
		return data;
	}

	private void resetLogLine() {
		postLogLine("");
	}

	private boolean hasImage(CommandStatus stat) {
		return stat.getScreenshot() != null && stat.getScreenshot().getImage() != null;
	}

	/**
	 * A path description is set by the XPathListenerException branch of
	 * buildExceptionResponseWithSt.
	 */
	private void putXpathFound(CommandStatus stat, final HashMap<String, Object> data) {
		if (stat.getPathDescription() != null) {
			data.put("xpathFound", stat.getPathDescription());
			// clear it so it is not sent again with the next response
			stat.setPathDescription(null);
		}
	}

	private boolean hasNoImage(CommandStatus stat) {
		return stat.getScreenshot() == null || stat.getScreenshot().getImage() == null;
	}

	/**
	 * For example: a failed command on a real device gives true; a successful one gives true only
	 * if the reporter is explicitly enabled; any emulator other than WP8 gives false.
	 */
	private boolean shouldCaptureScreen(CommandStatus stat, DeviceController device) {
		return (stat.isStatus() == false // command failed
				|| ((getReporterEnabled() != null) && getReporterEnabled())) // or reporting is enabled
				&& !isEmulatorNonWp(device); // and the device is not a non-WP8 emulator
	}

	private void logNullValues(final HashMap<String, Object> data) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				if (entry.getValue() == null)
					log.warn("Value for key " + entry.getKey() + " is null !!!");
			}
	}

	private boolean isEmulatorNonWp(DeviceController device) {
		return device.isEmulator() && (device.getDeviceType() != DeviceType.WP8);
	}

	/**
	 * The error message goes through handleLongExceStr with a limit of 200 and is written back to
	 * the status, so later readers see the same text. The cause is "UNKNOWN" unless the exception
	 * is an InternalException.
	 */
	private void putErrorInfo(CommandStatus stat, final HashMap<String, Object> data) {
		if (stat.getErrorMessage() != null) {
			stat.setErrorMessage(InputUtils.handleLongExceStr(stat.getErrorMessage(), 200));
			data.put("errorMessage", stat.getErrorMessage());
		}

		if (stat.getException() != null) {
			data.put("exception", ThrowableUtils.stackTraceToString(stat.getException()));
			String causeId = "UNKNOWN";
			if (stat.getException() instanceof InternalException) {
				causeId = ((InternalException) stat.getException()).getCauseId();
			}
			data.put("cause", causeId);
		}
	}

	/**
	 * A failed capture is logged and ignored, so the response is still built without a screen.
	 */
	private void captureScreenIfNeeded(CommandStatus stat, DeviceController device, boolean requestToAddScene) {
		if (device != null) {
			if (requestToAddScene) {
				if (needsScreenCapture(stat, device)) {
					try {
						stat.assignScreenshot(executionController.getScreenFrom(device, false));
					} catch (Exception e) {
						log.warn("Cannot get image from device when building response", e);
					}
				}
			}
		}
	}

	/**
	 * The second term covers what shouldCaptureScreen leaves out. A failed command on an Android
	 * emulator gets false from shouldCaptureScreen, but true here through the failed-emulator
	 * term, so it is still captured if no image exists.
	 */
	private boolean needsScreenCapture(CommandStatus stat, DeviceController device) {
		boolean isDeviceInError =
				device instanceof AbstractDevice && ((AbstractDevice) device).getState() == DeviceStatus.Error;
		return !isDeviceInError && hasNoImage(stat) &&
				(shouldCaptureScreen(stat, device) || !stat.isStatus() && isEmulatorNonWp(device));
	}

	/**
	 * The monitor text is added after a tab and in brackets. Any exception is swallowed, so
	 * monitor problems never break the response.
	 */
	private void appendDeviceLogLine(CommandStatus stat, DeviceController device) {
		try {
			if (device != null) {
				String deviceLogLine = device.getMonitorLog();
				if (deviceLogLine != null && !deviceLogLine.isEmpty()) {
					stat.assignLogLine(stat.getLogLine() + "\t(" + deviceLogLine + ")");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * In headless mode the log line is left out and only the status is logged.
	 */
	private void logStatus(CommandStatus stat) {
		if (!AppConfig.isHeadless) {
			log.debug(executionController.getClientId() + ": Controller: " + stat.getLogLine() +
					", status: " + stat.isStatus());
		} else {
			log.debug(executionController.getClientId() + ": Controller: " +
					"status: " + stat.isStatus());
		}

	}

	private void putClientReleased(final HashMap<String, Object> data) {
		if (clientReleasedFlag) {
			data.put("clientReleased", true);
		}
	}

	/**
	 * First, code points in the surrogate range D800–DFFF are written as Unicode escapes. Then
	 * every code point above FFFD is escaped as well, so only code points up to FFFD stay as
	 * literal text.
	 */
	public void putText(CommandStatus stat, final HashMap<String, Object> data) {
		if (stat.getText() != null) {
			String text = UnicodeEscaper.between(0xD800, 0xDFFF).translate(stat.getText());
			data.put("text", UnicodeEscaper
                    .above(0xFFFD).translate(text));
		}
	}

	private void putTextArray(CommandStatus stat, final HashMap<String, Object> data) {
		if (stat.getValues() != null) {
			data.put("textArray", stat.getValues());
		}
	}

	private void putLogLine(CommandStatus stat, final HashMap<String, Object> data) {
		if (stat.getLogLine() != null) {
			data.put("logLine", stat.getLogLine());
		}
	}

	/**
	 * A non-negative timeout field serves as the end time; otherwise the current time is used. For
	 * example, start 1000 with timeout -1 at clock 1500 gives time 500, which is then cast to int.
	 */
	private void putTimes(CommandStatus stat, final HashMap<String, Object> data) {
		long endTime = (stat.getTimeout() < 0) ? System.currentTimeMillis() : stat.getTimeout();

		data.put("time", (int) (endTime - stat.getStartTime()));
		data.put("startTime", new java.util.Date(stat.getStartTime()));
		data.put("endTime", new java.util.Date(endTime));

		// The script status plus one, which suggests a zero-based status turned into a one-based
		// index.
		data.put("scenarioIndex", scenarioTracker.getScriptStatus() + 1);
		data.put("status", stat.isStatus());
	}

	/**
	 * Runs before addSceneInfo. If the element carries its own screen, the old image is flushed
	 * and the element's screen becomes the screenshot that addSceneInfo renders.
	 */
	private void putLocatorInfo(CommandStatus stat, final HashMap<String, Object> data) {
		if (stat.getElement() != null) {
			// pointToString returns null for a null point, so "position" may hold null.
			// logNullValues will then warn about it.
			data.put("position", pointToString(stat.getElement().getTopLeft()));
			if (stat.getElement().getCenter() != null) {
				data.put("center", pointToString(stat.getElement().getCenter()));
				data.put("centerWinRelative", pointToString(getWinRelativeCenter((stat))));
			}
			if (stat.getElement().getClickPoint() != null) {
				data.put("click", pointToString(stat.getElement().getClickPoint()));
			}

			if (stat.getElement().getScreen() != null) {
				if (hasImage(stat))
					stat.getScreenshot().getImage().flush();
				stat.setScreenshot(stat.getElement().getScreen());
			}

			data.put("color", stat.getElement().getColor());
			data.put("bcolor", stat.getElement().getSecondaryColor());
			if (stat.getElement().getColorName() != null) {
				data.put("color.name", stat.getElement().getColorName());
			}

			if (stat.getElement().getSecondaryColorName() != null) {
				data.put("bcolor.name", stat.getElement().getSecondaryColorName());
			}
			
			if(stat.getElement().getFont() != null) {
				data.put("font", stat.getElement().getFont());
			}

			// Width, height and font size are always put, even if they are zero.
			data.put("width", stat.getElement().getWidth());
			data.put("height", stat.getElement().getHeight());
			data.put("font.size", stat.getElement().getFontSize());
		}
	}

	/**
	 * Nothing is drawn unless an image exists and the command failed or the reporter was not
	 * explicitly disabled.
	 */
	private void addSceneInfo(CommandStatus stat, int flags, DeviceController device, HashMap<String, Object> data,
	                          boolean useStepTwo, boolean useWindowsFormat) {

		ScreenshotRenderer displayedStep = null;

		if (hasImage(stat) && (!stat.isStatus() || !isReporterDisabled())) {
			Screen screen = stat.getScreenshot();
			CommandStatus pointsStatus = stat;

			// In Windows format, two reduced statuses are built. One keeps only the click and
			// target points for the main image. The other uses the zone as its target along with
			// the element, and feeds displayedStep, which goes to the PostScreenGrabber.
			if (useWindowsFormat) {
				pointsStatus = new CommandStatus();
				pointsStatus.setClickPoint(stat.getClickPoint());
				pointsStatus.setTargetPoint(stat.getTargetPoint());
				pointsStatus.assignScreenshot(screen);

				CommandStatus zoneStatus = new CommandStatus();
				zoneStatus.setTargetPoint(stat.getZone());
				zoneStatus.setElement(stat.getElement());
				zoneStatus.assignScreenshot(screen);

				final ImageOptionsBuilder builder = ScreenshotRenderer.builder();
				fillImageBuilder(zoneStatus, builder);
				displayedStep = builder.setScaleToWidth(stat.isValid())
						.build();
			}

			final ImageOptionsBuilder builder = ScreenshotRenderer.builder();
			// A screen of zero size skips the bounds, the saving and the scene capture.
			if (screen.getWidth() > 0 && screen.getHeight() > 0) {
				putAppBounds(data, screen);
				fillImageBuilder(pointsStatus, builder);

				if (useStepTwo) {
					// Kept until updatePostScreen consumes it. A later step-two response replaces
					// any grabber still pending.
					postScreenImage = new PostScreenGrabber(this, device, data, displayedStep);
				}

				final ScreenshotRenderer generator = builder.setScaleToWidth(stat.isValid())
						.build();
				
				// With FLAG_EIGHT set, saveFrame is false.
				boolean saveFrame = (flags & FLAG_EIGHT) == 0;

				if (!clientReleasedFlag) {
					imageSaver.save(screen, generator, data, "outFile", saveFrame,
							new Dimension(screen.getWidth(), screen.getHeight()));
				}

				// on a failed element identification, capture the scene and link to it
				if (!stat.isStatus() && isElementIdentificationError(stat)) {
					try {
						String deviceName = screen.getName();

						SceneModel currentProject;
						// A Device gets a full project capture; any other controller gets a scene
						// named after the screen. The result is saved before the link refers to
						// its image file.
						if (device instanceof Device) {
							currentProject = SceneCapture.captureProject((Device)device, (File)null, true, (ProgressReporter) NoOpProgressMonitor.getInstance());
						} else {
							currentProject = SceneCapture.captureScene(device, null, deviceName);
						}
						SceneStore.save(currentProject);

						try {
							final URIBuilder uriBuilder = new URIBuilder();
							uriBuilder.setScheme("scene").setHost("localhost");
							String currentSceneImage = currentProject.getImageFile().getAbsolutePath();
							uriBuilder.addParameter("pathToSceneImage", currentSceneImage);

							uriBuilder.addParameter("m_A_i_N__p_A_g_E__u_R_l", "");

							String endUrl = uriBuilder.build().toASCIIString();

							data.put("linkToDump", endUrl);
							data.put("pathToSceneImage", currentSceneImage);
						} catch (Exception e1) {

							log.error("Could not create URI scene for project " + DeviceSelection.getInstance().getProject().getDirectory().getAbsolutePath()
									+ " scene " + currentProject.getImageFile().getAbsolutePath(), e1);
						}
					} catch (Exception e1) {
						// A failed capture is logged and the response goes on without a link.
						log.error("Failed to capture the current scene", e1);
					}
				}
			}
		}
	}

	/**
	 * Happens at most once per pending grabber: it waits the grabber's minimum time, takes a fresh
	 * screen from the grabber's source, saves it, and then drops the grabber.
	 */
	public void updatePostScreen() {
		if(postScreenImage == null) return;
		
		postScreenImage.waitForMinTime();
		postScreenImage.saveGrabbed(executionController.getScreenFrom(postScreenImage.getScreenSource(), false));
		postScreenImage = null;
	}

	/**
	 * The folder is the session directory in application-manager mode and user.home otherwise,
	 * followed by seetest-reports/device_logs. It is created if missing, and the method throws if
	 * it cannot be created.
	 */
	private String getDeviceLogsDir() {
		String reportFolder = AppConfig.useApplicationManager
				? externalClientFileMapping.getSessionDirectory()
				: System.getProperty("user.home");

		java.io.File deviceLogsAbsolute = new java.io.File(
				new java.io.File(reportFolder, "seetest-reports"), "device_logs");

		if (!deviceLogsAbsolute.exists() && !deviceLogsAbsolute.mkdirs()) {
			throw new IllegalStateException("could not create folder " + deviceLogsAbsolute);
		}

		return deviceLogsAbsolute.getAbsolutePath();
	}

	/**
	 * Only the first sink's folder is checked, because startReporting gives every sink the same
	 * folder.
	 */
	public boolean hasReportFolder() {
		return reporters != null && reporters.get(0).getReportFolder() != null;
	}

	public String getReportFolder() {
		return hasReportFolder() ?
				reporters.get(0).getReportFolder().getAbsolutePath() :
				getDeviceLogsDir();
	}

	public void addCapabilitiesToReport(Map<String, Object> capabilities) {
		for (ReportSink reporter : reporters) {
			reporter.setCapabilities(capabilities);
		}
	}

	public void setDeviceName(String title) {
		if (reporters != null) {
			for (ReportSink reporter : reporters) {
				reporter.setApplicationTitle(title);
			}
		}
	}

	/**
	 * Returns (isDashboard, finalStatus, reporterType). The reporter type becomes null when it
	 * carried a REPORTER_TYPES= list. If no sink is generated, the status and paths stay null and
	 * the run time stays -1.
	 */
	public Triple<Boolean, String, String> generateReports(String reporterType, CommandStatus stat,
	                                               Map<String, Object> appConfig, boolean isCsvLinkEnabled) {
		String finalStatus = null;
		String reportHtmlPath = null;
		String reportCsvPath = null;
		double runTime = -1;
		long startTime = 0;

		boolean isDashboard = false;
		if (reporters != null) {
			final String propName = "REPORTER_TYPES=";
			List<Class<? extends ReportSink>> requestedReporterTypes = new LinkedList<Class<? extends ReportSink>>();

			try {
				// Check if the reporterType (message) contains a POSTFIX requesting a specific subset of
				// currently configured reporters.
				if (reporterType != null && reporterType.startsWith(propName)) {
					// "REPORTER_TYPES=xml,html" gives ["xml","html"]. Unknown names are logged and
					// skipped; if none is known the list stays empty and every sink generates.
					// "REPORTER_TYPES=" alone throws here, before reporterType is cleared, and the
					// catch below logs it.
					String typesString = reporterType.split(propName)[1];
					String[] types = typesString.split(",");
					reporterType = null;
					Map<String, Class<? extends ReportSink>> clsMap = ReporterRegistry.getInstance().getReporterTypes();
					for (String t : types) {
						if (!clsMap.containsKey(t)) {
							log.error("No such reporter type: " + t);
						} else
							requestedReporterTypes.add(clsMap.get(t));
					}
				}
			} catch (Exception e) {
				log.error("Failed to obtain requested reporter types", e);
			}

			ExecutionConfig execConfig = executionController.getExecutionConfiguration();
			// Step images are written in the background; they must be on disk before reports copy them.
			imageSaver.waitForPendingWrites();
			// Status and paths come from the last sink that generated, run time from the last
			// non-negative value, and start time from the first positive one.
			for (ReportSink rp : reporters) {
				boolean generateThisReport =
						requestedReporterTypes.isEmpty() || requestedReporterTypes.contains(rp.getClass());
				if (generateThisReport) {
					rp.setCsvLinkEnabled(isCsvLinkEnabled);
					externalClientFileMapping.convertOutputFilesToAbsolute(rp.getOutputFiles());

					// Give last minute chance to the client to set some custom status
					if (execConfig.getCustomStatus() != null) {
						rp.setStatus(execConfig.getCustomStatus());
					}

					finalStatus = rp.generateReport();
					reportHtmlPath = rp.getHtmlReportPath();
					reportCsvPath = rp.getCsvReportPath();
					double currRunTime = rp.getTotalTime();
					if (currRunTime >= 0)
						runTime = currRunTime;

					if (startTime == 0 && rp.getStartTime() > 0) {
						startTime = rp.getStartTime();
					}
				}
			}

			// Recorded even when no sink was generated, in which case the values are null and -1.
			reportFileManager.setResult(reportHtmlPath, reportCsvPath, runTime, execConfig.getCustomStatus());

			//clean up flags
			reporters = null;

			// Called only when a session existed, after reporters has been set to null.
			scenarioTracker.notifyScriptExecutionEnded();
		}

		if (AppConfig.useApplicationManager) {
			// When the manager helper handles the result, the call is marked as dashboard and the
			// local final status is dropped.
			if (managerHelper.generateReports(finalStatus, sceneReporter, appConfig, stat,
					reportFileManager.getResult().status, runTime, startTime, executionController.getClientId())) {
				isDashboard = true;
				finalStatus = null;
			}
		}

		return Triple.of(isDashboard, finalStatus, reporterType);
	}

	/**
	 * Uses FLAG_ONE, the same as the plain buildResponse.
	 */
	public Map<String, Object> buildExceptionResponse(CommandStatus status, Throwable ex, String msg,
			DeviceController device) {
		return buildExceptionResponseWithSt(status, ex, msg, FLAG_ONE, device);
	}

	public Map<String, Object> buildExceptionResponseWithSt(CommandStatus status, Throwable ex, String msg, int flags,
	                                                        DeviceController device) {
		//Device_interaction means exception was thrown because device went offline
		// or loat connection to it, so here we verify this status
		if (!(ex instanceof InternalException)
				|| !((InternalException) ex).getCauseId().equalsIgnoreCase("DEVICE_INTERACTION"))
			if (!isDeviceOnline()) {
				// The offline note is added straight onto msg, with no separator. Token shortages
				// are never reported as an offline device.
				if (!(ex instanceof NotEnoughTokensException)) {
					msg = msg + "The device is offline";
				}
				if (ex instanceof InternalException) {
					((InternalException) ex).setCauseId("DEVICE_INTERACTION");
				}
			}

		// An InternalException takes the dedicated path. An XPathListenerException counts as
		// success: it puts the controller into recovery and stores "type:xpath" for putXpathFound.
		// Anything else is reported and marks the command as failed.
		if (ex instanceof InternalException) {
			InternalException intExc = (InternalException) ex;
			return buildInternalExceptionResponse(status, flags, intExc, msg, device);
		} else if (ex instanceof XPathListenerException) {
			executionController.setInRecovery(true);
			status.setStatus(true);
			status.setPathDescription(((XPathListenerException) ex).listener.type + ":" +
					((XPathListenerException) ex).listener.xpath);
		} else {
			ErrorReporter.getInstance().reportError(ex);
			status.setException(ex);
			status.setStatus(false);
			// An existing message is kept. For msg "Tap" and message "x" the result is "Tap: x". A
			// RuntimeException whose cause has message "y" becomes "Tap. y" instead.
			if (status.getErrorMessage() == null) {
				status.setErrorMessage(msg + ((ex != null) ? ": " + ex.getMessage() : "."));

				if (ex != null && ex instanceof RuntimeException &&
						ex.getCause() != null && ex.getCause().getMessage() != null) {
					status.setErrorMessage(msg + ". " + ex.getCause().getMessage());
				}
			}
		}
		return buildResponse(status, flags, device);
	}

	/**
	 * Returns false when there is no device name or no match. A device with the same full name
	 * counts as online if it is Ready, Open or Unknown.
	 */
	private boolean isDeviceOnline() {
		boolean status = false;

		if (executionController.getDeviceName() == null)
			return status;

		for (Device dev : DeviceManager.getInstance().getDevices()) {
			if (dev.getFullName().equals(executionController.getDeviceName())) {
				if (dev.getState() == DeviceStatus.Ready
						|| dev.getState() == DeviceStatus.Open
						|| dev.getState() == DeviceStatus.Unknown) {
					status = true;
				}
			}
		}
		return status;
	}

	public void setShowImageAsLink(boolean showImageAsLink) {
		for (ReportSink rp : reporters) {
			rp.setShowImageAsLink(showImageAsLink);
		}
	}

	/**
	 * Stores the line on the status and sends it out at once through postLogLine.
	 */
	public void setErrorLine(CommandStatus stat, String errorLine) {
		stat.assignLogLine(errorLine);
		postLogLine(errorLine);
	}

	// sends the log line to the agent of a remote device
	private void sendGridLogLine(String logLine) {
		// Only remote devices in application-manager mode are sent the line, and only agents at
		// version 11.6 or later receive it. Failures are logged, not thrown.
		if (AppConfig.useApplicationManager && executionController.getDeviceInfo() != null) {
			final DeviceInfoImpl info = executionController.getDeviceInfo();

			if (info.isRemote()) {
				try {

					CloudAgentClient agentClient = RemoteAgentManager.getInstance().findAgent(info.getAgentHost());

					if (VersionUtils.isAtLeast(agentClient.getAgentVersion(), "11.6")) {
						agentClient.getAgentManagementService().updateGridLogLine(info.getSerialNumber(), logLine);
					}
				} catch (Exception e) {
					log.error("Failed to send log line to agent for device: " + info.getSerialNumber(), e);
				}
			}
		}
	}

	/**
	 * Does nothing without device info. Otherwise it posts a DeviceLog event for local listeners
	 * before sending the line to a remote agent.
	 */
	private void postLogLine(String logLine) {
		if (executionController.getDeviceInfo() != null) {
			EventBus2.post(new DeviceLog(executionController.getDeviceInfo().getSerialNumber(), logLine));
			sendGridLogLine(logLine);
		}
	}

	/**
	 * Differs from setErrorLine in that the status is set with setLogLine rather than
	 * assignLogLine.
	 */
	public void reportMessage(CommandStatus stat, String errorText) {
		stat.setLogLine(errorText);
		postLogLine(errorText);
	}

	public Map<String, Object> buildErrorResponse(CommandStatus status, InternalException ex,
	                                                          String msg, DeviceController device) {
		return buildInternalExceptionResponse(status, FLAG_FIVE, ex, msg, device);
	}

	/**
	 * Apart from StopException, this marks the status as failed. For msg "Swipe", message
	 * "timeout" and a cause with message "io", it builds "Swipe. timeout. io"; a
	 * SeeTestInternalError keeps just "Swipe. timeout".
	 */
	public Map<String, Object> buildInternalExceptionResponse(CommandStatus status, int flags, InternalException ex,
	                                                          String msg, DeviceController device) {
		// a stop is not treated as a failure
		if (!(ex instanceof StopException)) {
			ErrorReporter.getInstance().reportError(ex);
			status.setException(ex);
			status.setStatus(false);
			if (status.getErrorMessage() == null) {
				// With a null exception the message is msg alone.
				status.setErrorMessage(msg + ((ex != null) ? ". " + ex.getMessage() : ""));

				if (ex != null && ex instanceof SeeTestInternalError) {
					status.setErrorMessage(msg + ". " + ex.getMessage());
				} else if (ex != null && ex.getCause() != null) {
					status.setErrorMessage(msg + ". " + ex.getMessage() + ". " + ex.getCause().getMessage());
				}

				if (status.getErrorMessage() == null) {
					status.setErrorMessage(status.getException().getMessage());
				}
			}
		}
		return buildResponse(status, flags, device);
	}

	/**
	 * Always starts at the origin: a 1080 by 1920 screen gives "0,0,1080,1920".
	 */
	private void putAppBounds(final HashMap<String, Object> data, Screen screen) {
		data.put("appBounds",
				String.valueOf(0) + "," +
						String.valueOf(0) + "," +
						String.valueOf(screen.getWidth()) + "," +
						String.valueOf(screen.getHeight()));
	}

	/**
	 * The render region is set to the whole screenshot whenever a screenshot exists.
	 */
	private void fillImageBuilder(CommandStatus stat, final ImageOptionsBuilder builder) {
		builder.
				setOrigin(stat.getZone()).
				setOrigin(stat.getClickPoint()).
				setAnchor(stat.getTargetPoint()).
				setHotspot(stat.getSightPoint()).
				setShowCursor(stat.isComplete()).
				setHighlight(stat.isIgnored()).
				setOverlay(stat.getElement());

		if (stat.getScreenshot() != null)
			builder.setRegion(0, 0, stat.getScreenshot().getWidth(), stat.getScreenshot().getHeight());
	}

	/**
	 * True for a not-found status, or for an InternalException whose cause is
	 * ELEMENT_IDENTIFICATION. A null exception fails the instanceof test and gives false.
	 */
	private static boolean isElementIdentificationError(CommandStatus stat) {

		if (stat.isNotFound())
			return true;

		if (!(stat.getException() instanceof InternalException)) {
			return false;
		}

		InternalException exc = (InternalException) stat.getException();
		return "ELEMENT_IDENTIFICATION".equals(exc.getCauseId());
	}

	private Point getWinRelativeCenter(CommandStatus stat) {
		return new Point(stat.getElement().getCenter().x, stat.getElement().getCenter().y);
	}

	/**
	 * A point of (12,34) becomes "12,34".
	 */
	private static String pointToString(Point p) {
		if (p == null) {
			return null;
		}
		return Integer.toString(p.x) + "," + Integer.toString(p.y);
	}

	/**
	 * Only acts on iOS devices. Remote ones download a zip from their agent; local ones copy crash
	 * logs into a temp folder, zip it only if it is not empty, and delete it. The start time is
	 * converted from milliseconds to seconds, so 123456 ms becomes 123. Any Throwable is logged.
	 */
	public void downloadDeviceCrashLogs(DeviceController device) {

		if (device == null || !(device instanceof Device) || !DeviceUtils
				.isIosType(device.getDeviceType())) {
			return;
		}

		try {
			Device iOSdevice = (Device) device;

			if (iOSdevice.getDeviceInfo().isRemote()) {

				String httpProtocolPrefix = iOSdevice.getDeviceInfo().isSecured() ? "https://" : "http://";
				String url = httpProtocolPrefix + iOSdevice.getDeviceInfo().getAgentHost()
						+ "/remoting/downloadDeviceCrashReport/" + iOSdevice.getDeviceInfo()
						.getSerialNumber() + "/"
						+ (reporters.get(0).getStartTime() / 1000);

				URL urlConn = new URL(url);
				File zipTarget = new File(getReportFolder(), DEVICE_CRASH_LOGS_ZIP);
				try {
					FileDownloader.downloadFile(urlConn, zipTarget.getAbsolutePath());
				} catch (Exception ex) {

					log.error("error downloading iOS crash report");
				}
			} else {

				File tempDir = TempFileManager.getInstance().createTempDir("deviceCrashLogs", "", null);

				if (!tempDir.exists()) {
					tempDir.mkdir();
				}

				int res = ExperideviceLibrary
						.copy_device_crash_logs_since(iOSdevice.getDeviceInfo().getSerialNumber(),
								tempDir.getAbsolutePath(), (reporters.get(0)
										.getStartTime() / 1000));

				log.debug("retrieving device crash report returned status code " + res);

				try (Stream<Path> crashLogs = Files.list(Paths.get(tempDir.getAbsolutePath()))) {
					if (crashLogs.findAny().isPresent()) {
						File zipTarget = new File(getReportFolder(), DEVICE_CRASH_LOGS_ZIP);
						FileUtils.zip(tempDir, zipTarget);
					}
				}

				org.apache.commons.io.FileUtils.deleteDirectory(tempDir);
			}
		} catch (Throwable ex) {
			log.error("error during negotiating iOS device", ex);
		}
	}

	/**
	 * A null flag counts as off.
	 */
	public boolean isDummyReporterOn() {
		return ((getDummyReporterEnabled() != null) && getDummyReporterEnabled());
	}

	/**
	 * True only for an explicit false; null does not count as disabled.
	 */
	public boolean isReporterDisabled() {
		return ((getReporterEnabled() != null) && !getReporterEnabled());
	}

	public boolean hasNoReporters() {
		return reporters == null;
	}

	/**
	 * The session starts in this order: map the path, create new sinks that replace any earlier
	 * ones, set defaults, purge old .png screenshots, create the report folder, and then return a
	 * normal response.
	 */
	public Map<String, ?> startReporting(String reporterType, String reportPath,
	                                     String reportName, CommandStatus stat, String applicationTitle, DeviceController deviceController) {

		reportPath = createFileMapping(toLocalFileMapping(reportPath), false);
		
		reporters = ReporterRegistry.getInstance().createReporters(reporterType);
		initDefaultFlags();
		
		if (AppConfig.useApplicationManager) {
			// The property sink is added only once for each manager helper, because the helper's
			// flag is set straight afterwards.
			if (!managerHelper.isAddData()) {
				sceneReporter = new PropertyReport();
				reporters.add(sceneReporter);
				managerHelper.setAddData(true);
			}
		}

		for (ReportSink rp : reporters) {
			rp.setApplicationTitle(applicationTitle);
			// Uses the path stored by setProjectPathValue, translated back to the client's own
			// path.
			rp.setProjectPath(getClientPathFromLocalPath(projectPath));
		}

		if (!screenshotDir.exists()) {
			screenshotDir.mkdirs();
		}

		File[] files = screenshotDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().toLowerCase().endsWith(".png")) {
					f.delete();
				}
			}
		}

		// All sinks share one folder. A null report name becomes "Untitled".
		java.io.File reportFile = reportFileManager.createReportDirectory(reportName, reportPath,null);
		for (ReportSink rp : reporters) {
			rp.setReportFolder(reportFile);
			if (reportName == null)
				reportName = "Untitled";
			rp.setTestName(reportName);
		}
		// The status succeeds, with the folder path as its text, only when a folder was created.
		stat.setStatus(false);

		if (reportFile != null) {
			stat.setText(reportFile.getAbsolutePath());
			stat.setStatus(true);
		}

		return buildResponse(stat, FLAG_ONE, deviceController);
	}

	/**
	 * In application-manager mode, the local path is first made relative and then looked up in the
	 * mapping to find the original client path. Otherwise the path is returned as it is.
	 */
	private String getClientPathFromLocalPath(String projectPath) {
		if (AppConfig.useApplicationManager && projectPath != null) {
			projectPath = externalClientFileMapping.getRelativePath(projectPath);

			// find original path in map
			projectPath = externalClientFileMapping.findOriginalPath(projectPath);
		}

		return projectPath;
	}

	/**
	 * Passes the path to the current sinks only. setProjectPathValue instead stores it for the
	 * next startReporting.
	 */
	public void setProjectPath(String projectPath) {
		if (reporters != null)
			for (ReportSink rp : reporters) {
				rp.setProjectPath(projectPath);
			}
	}

	public void setProjectPathValue(String projectPath) {
		this.projectPath = projectPath;
	}

	/**
	 * Only runs when no reporting session is open, so screenshots of a session in progress are
	 * kept.
	 */
	public void cleanScreenshots() {
		if (reporters == null && screenshotDir!=null) {
			File[] files = screenshotDir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().toLowerCase().endsWith(".png")) {
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * The directory is deleted only if its name starts with "clientid", in any letter case. After
	 * an IOException the code waits 200 ms and tries once more, and a second failure is only
	 * logged.
	 */
	public void cleanRunData() {
		// clean run data dir
		try {
			if (screenshotDir != null && screenshotDir.exists() && screenshotDir.getName().toLowerCase().startsWith("clientid")) {
				org.apache.commons.io.FileUtils.deleteDirectory(screenshotDir);
			}
		} catch (IOException e) {
			Waiter.sleep(200);
			try {
				org.apache.commons.io.FileUtils.deleteDirectory(screenshotDir);
				screenshotDir.delete();
			} catch (IOException e1) {
				log.warn("Cannot remove rundata dir",e1);
			}
		}
	}
}

/*
 * Each addStep call records the caller's step map in memory, updates the step count, pass flag and
 * elapsed time, and forwards a JsonStepReportDto to the report service under the reportId opened
 * in the constructor. setApplicationTitle can subscribe a listener that PNG-encodes device frames
 * and sends them as images, and closed, guarded by closeLock, stops those sends once
 * generateReport begins. generateReport then adds device and capability info, asks the service to
 * write to reportFile and closes the service, so setReportFile must come first. The failure
 * getters scan the stored step maps for the first Boolean false status.
 */
package com.torlelin.image.agent.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.imagestudio.documentation.StepInfo;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.DeviceMonitorSample;
import com.torlelin.monitor.MonitorRegistry;
import com.torlelin.report.model.Report;
import com.torlelin.saga.client.Utils;
import com.torlelin.saga.impl.JsonStepReportDto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.boon.collections.ConcurrentHashSet;

/**
 * Sink that sends each step to a report service, plus PNG frames when a device is attached. Steps
 * are also kept in memory for failure queries.
 */
public class JsonReport implements ReportSink{

	private static Logger _log = org.apache.log4j.Logger.getLogger(JsonReport.class);

	private String reportId;

	private File reportFile;

	/**
	 * CopyOnWriteArrayList lets the failure getters iterate over a snapshot while addStep appends.
	 * getStepReports hands out this same list.
	 */
	private List<Map<String, Object>> stepReports;

	/**
	 * Keyed by the 1-based step number. It is a plain HashMap written only inside the synchronized
	 * addStep.
	 */
	private Map<Integer, List<StepInfo>> stepMonitorSamples;
	private String testName = null;

	private int stepCount = 0;

	private long startTime = 0;

	/**
	 * Cleared by any step whose status is Boolean false. setStatus can set it either way.
	 */
	private boolean allPassed = true;

	/**
	 * Seconds since the first step, rounded to milliseconds and refreshed on each addStep.
	 */
	private double totalTime = 0;

	/**
	 * Timestamp passed to the latest addStep. applyMonitoringSamples reads samples from this point
	 * on.
	 */
	private Date monitorStartTime = null;

	/**
	 * Filled only from addStep, whenever a step names a device.
	 */
	private Set<DeviceInfoImpl> devices;

	private Map<String, Object> capabilities = null;

	private boolean isCsvLinkEnabled = false;

	private com.torlelin.saga.client.ReportService reportService;

	/**
	 * Set once by generateReport. Frame listeners check it under closeLock before sending an
	 * image.
	 */
	private boolean closed = false;

	private final Object closeLock = new Object();

	private static SimpleDateFormat createTimestampFormat() {
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	}

	public JsonReport() {

		devices = new ConcurrentHashSet<DeviceInfoImpl>();
		stepMonitorSamples = new HashMap<Integer, List<StepInfo>>();
		stepReports = new CopyOnWriteArrayList<>();
		reportService = com.torlelin.saga.client.ReportServiceFactory.createService();
		// Every instance opens a service report here; generateReport closes the service.
		reportId = reportService.startReport("Json report");
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public synchronized int addStep(Map<String, Object> stepPropertyMap, DeviceInfoImpl selectedDevice, Date timestamp, List<StepInfo> steps, String title) {
		// The copy is taken before dtime, "time (ms)" and step are added below, so extraInfo
		// carries only the caller's own keys, stringified.
		final Map<String, String> info = new HashMap<>();
		stepPropertyMap.forEach((k, v) -> info.put(k, String.valueOf(v)));

		this.monitorStartTime = timestamp;
		// startTime is set at the first step, so totalTime measures from the first step, not from
		// construction.
		if (stepReports.isEmpty())
			startTime = System.currentTimeMillis();
		// An existing dtime is kept; otherwise the current time is written in the yyyy-MM-dd
		// HH:mm:ss,SSS format.
		if (!stepPropertyMap.containsKey("dtime"))
			stepPropertyMap.put("dtime", createTimestampFormat().format(new Date()));
		if (selectedDevice != null)
			devices.add(selectedDevice);
		boolean stepStatus = true;

		// A missing or non-Boolean status counts as passed.
		if (stepPropertyMap.containsKey("status") && stepPropertyMap.get("status") instanceof Boolean) {
			stepStatus = (Boolean) stepPropertyMap.get("status");
			if (!stepStatus)
				allPassed = false;
		}
		// The value is copied, not moved: both "time" and "time (ms)" stay in the map.
		if (stepPropertyMap.containsKey("time"))
			stepPropertyMap.put("time (ms)", stepPropertyMap.get("time"));
		stepCount++;
		// Step numbers start at 1 and are stored as Strings; getFailedStepName reads them back as
		// String.
		stepPropertyMap.put("step", String.valueOf(stepCount));
		stepReports.add(stepPropertyMap);

		// Seconds rounded to milliseconds: 1234 ms gives 1.234.
		totalTime = roundSeconds((System.currentTimeMillis() - startTime) / 1000.0);

		stepMonitorSamples.put(stepCount, steps);

		JsonStepReportDto stepReportDto = new JsonStepReportDto();
		stepReportDto.setStatus(stepStatus ? "OK" : "Failed");
		// A missing logLine becomes the text "null".
		stepReportDto.setLogLine(String.valueOf(stepPropertyMap.get("logLine")));
		stepReportDto.setTitle(title);
		if (stepPropertyMap.containsKey("text")) {
			stepReportDto.setText(String.valueOf(stepPropertyMap.get("text")));
		}
		Object startTimeInfo = stepPropertyMap.get("startTime");
		Object endTimeInfo = stepPropertyMap.get("endTime");
		// Only Date values set the step timestamps.
		if (startTimeInfo != null && startTimeInfo instanceof Date) {
			stepReportDto.setTimestamp(((Date)startTimeInfo).getTime());
		}
		if (endTimeInfo != null && endTimeInfo instanceof Date) {
			stepReportDto.setEndTimestamp(((Date)endTimeInfo).getTime());
		}
		stepReportDto.setExtraInfo(info);

		// The step is stored locally before it is sent, so the failure getters see it even if this
		// call throws.
		reportService.addReportStepInfo(reportId, stepReportDto);

		return stepCount;
	}

	/**
	 * Example: 2.0004 s becomes 2000.4, rounds to 2000 and returns 2.0.
	 */
	private static double roundSeconds(double seconds) {
		return Math.round(seconds * 1000) / 1000.0;
	}

	@Override
	public double getTotalTime() {
		return totalTime;
	}

	@Override
	public synchronized String generateReport() {
		// Listener removal comes first. Any frame still in flight is dropped by the closed check
		// below.
		DeviceEventBus.INSTANCE.removeListener(null, this);

		addDeviceInfo();
		addExtraInfo();

		// Setting closed under the lock waits for any listener already inside its synchronized
		// block to finish addImage before the report is generated and the service closed.
		synchronized (closeLock) {
			closed = true;
		}
		// The service gets the absolute path, while the caller gets getPath, which may be
		// relative.
		reportService.generateReport(reportId, reportFile.getAbsolutePath());
		reportService.close();

		return reportFile.getPath();
	}

	private void addDeviceInfo() {
		if (devices.size() > 0) {
			// Only the first device in iteration order is reported, however many steps named other
			// devices.
			DeviceInfoImpl selectedDevice = devices.iterator().next();
			Map<String, String> deviceInfo = new HashMap<>();
			deviceInfo.put("device.name", selectedDevice.getName());
			deviceInfo.put("device.manufacture", selectedDevice.getManufacturer());
			deviceInfo.put("device.model", selectedDevice.getModel());
			deviceInfo.put("device.os", selectedDevice.getDeviceType().getDeviceTypeString());
			deviceInfo.put("device.screenSize", selectedDevice.getScreenSize());
			deviceInfo.put("device.serialNumber", selectedDevice.getSerialNumber());
			deviceInfo.put("device.version", selectedDevice.getOsVersion());
			// Floor of the version number: 5.8 gives "5.0.x".
			deviceInfo.put("device.majorVersion", String.valueOf(Math.floor(selectedDevice.getVersionNumber())) + ".x");

			Utils.generateDeviceInfo(selectedDevice.getName(), selectedDevice.getManufacturer(),
					selectedDevice.getDisplayModel(), selectedDevice.getDeviceType().getDeviceTypeString(),
					selectedDevice.getScreenSize(), selectedDevice.getOsVersion(),
					selectedDevice.getSerialNumber());

			reportService.addReportDeviceInfo(reportId, deviceInfo);
		}
	}

	private void addExtraInfo() {
		if (capabilities != null) {
			final Map<String, String> info = new HashMap<>();
			// A null capability value becomes the text "null".
			capabilities.forEach((k, v) -> info.put(k, String.valueOf(v)));
			reportService.addReportExtraInfo(reportId, info);
		}
	}

	@Override
	public File getReportFile() {
		return reportFile;
	}

	@Override
	public void setReportFile(File reportFile) {
		this.reportFile = reportFile;
		// If the path does not exist, it is created as a directory. reportFile must be non-null.
		if (!this.reportFile.exists())
			this.reportFile.mkdirs();
	}

	@Override
	public void setApplicationTitle(String applicationTitle) {
		if (applicationTitle != null) {
			// The title is used as the device name for lookup. Frames that fail to encode are
			// ignored; frames after closed are skipped.
			final Device device = DeviceManager.getInstance().findOrCreateDevice(applicationTitle);
			if (device != null) {
				DeviceEventBus.INSTANCE.addListener(device, this, (ConnectionListener) e -> {
					try {
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// ImageIO.write returns false when no PNG writer accepts the image, and
						// such a frame is skipped.
						if (ImageIO.write(e.image, "PNG", baos)) {
							synchronized (closeLock) {
								if (!closed) {
									reportService.addImage(reportId, baos.toByteArray(), System.currentTimeMillis());
								}
							}
						}
					} catch (final IOException ioe) {
						//Nothing to do
					}
				});
			}
		}
	}

	/**
	 * The project path, enabled flag, log file, report name and project dir setters below are
	 * accepted and ignored by this sink.
	 */
	@Override
	public void setProjectPath(String projectPath) {
	}

	@Override
	public void setEnabled(boolean enabled) {

	}


	public String getTestName() {
		return testName;
	}

	@Override
	public void setTestName(String testName) {
		this.testName = testName;
	}

	@Override
	public void setLogFile(String logCatLogPath) {

	}

	@Override
	public String getFailedStepName() {
		// Returns the first failing step as "step:logLine", for example "3:Click". Non-String
		// values fall back to the "Unknown" texts.
		for (Map<String, Object> step: stepReports) {
			if (step.containsKey("status") && step.get("status") instanceof Boolean) {
				if (((Boolean)step.get("status")) == false) {

					String stepNumber = null;
					try {
						stepNumber = (String) step.get("step");
					} catch (Exception ex) {
						_log.debug("getFailedStepName: could not obtain step propery from step map");
					}

					String stepName = null;
					try {
						stepName = (String) step.get("logLine");
					} catch (Exception ex) {
						_log.debug("getFailedStepName: could not obtain logLine propery from step map");
					}

					if (stepNumber == null)
						stepNumber = "Unknown step number";
					if (stepName == null)
						stepName = "Unknown step name";

					return stepNumber + ":" + stepName;
				}
			}
		}
		return null;
	}

	/**
	 * Same scan as getFailedStepName, but returns the errorMessage of the first failing step. A
	 * non-String value throws ClassCastException, which is caught, so it also ends as "Unknown
	 * error message". Returns null when no step failed.
	 */
	@Override
	public String getFailedErrorMessage() {
		for (Map<String, Object> step: stepReports) {
			if (step.containsKey("status") && step.get("status") instanceof Boolean) {
				if (((Boolean)step.get("status")) == false) {
					String errorMessage = null;
					try {
						errorMessage = (String) step.get("errorMessage");
					} catch (Exception ex) {
						_log.debug("getFailedStepName: could not obtain errorMessage propery from step map");
					}
					if (errorMessage == null)
						errorMessage = "Unknown error message";

					return errorMessage;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the last device in iteration order, unlike addDeviceInfo, which uses the first. Samples
	 * start at the timestamp of the latest step. Without a device or monitor, an empty list is
	 * set.
	 */
	public void applyMonitoringSamples(Report report) {
		List<DeviceMonitorSample> samples = null;
		if (devices.size() > 0) {
			Iterator<DeviceInfoImpl> it =  devices.iterator();

			DeviceInfoImpl selectedDevice = null;
			while (it.hasNext())
				selectedDevice = it.next();
			DeviceMonitor monitor = null;
			if (selectedDevice != null)
				monitor = MonitorRegistry.getInstance().getMonitor(selectedDevice.getSerialNumber());
			if (monitor != null) {
				// devices is only filled by addStep, which also sets monitorStartTime, so the
				// timestamp is non-null whenever this line runs.
				samples = monitor.getSamplesSince(monitorStartTime);
			}
		}
		if (samples == null) {
			samples = new ArrayList<DeviceMonitorSample>();
		}

		report.setMonitoringSamples(samples);
		report.setCsvLinkEnabled(isCsvLinkEnabled);
	}

	@Override
	public List<Map<String, Object>> getStepReports() {
		return stepReports;
	}

	@Override
	public void setReportName(String reportFileName) {

	}

	/**
	 * Overrides whatever the steps recorded in allPassed.
	 */
	@Override
	public void setStatus(boolean status) {
		this.allPassed  = status;
	}

	@Override
	public void setProjectDir(String projectRoot) {

	}

	@Override
	public void setCapabilities(Map<String, Object> capabilities) {
		// The map is stored as given and read only when generateReport calls addExtraInfo.
		this.capabilities = capabilities;
	}

	@Override
	public void setCsvLinkEnabled(boolean isEnabled) {
		// The flag is only passed on to a Report in applyMonitoringSamples.
		this.isCsvLinkEnabled = isEnabled;
	}

	@Override
	public boolean isCsvLinkEnabled() {
		return isCsvLinkEnabled;
	}
}

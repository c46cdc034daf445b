/*
 * Builds a pass/fail summary of a test run in a Properties object. addStep records each device
 * and, on any step whose Boolean status is false, marks the run failed and keeps that step's error
 * message. generateReport hands the first device and the properties to ReportPropertyWriter, then
 * sets duration, name, status and cause. Several interface methods do nothing or return null.
 */
package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.imagestudio.documentation.StepInfo;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertyReport implements ReportSink {

	private File reportFile = null;
	/**
	 * Set when the object is constructed; every duration is measured from here.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Stays -1 until the first addStep or generateReport call.
	 */
	private long totalTime = -1;
	private String applicationTitle = null;
	private String testName = null;
	private Properties properties = new Properties();
	/**
	 * Insertion order is kept, so the first device added is the one generateReport uses; devices
	 * that are equal are stored once.
	 */
	private Set<DeviceInfoImpl> devices = new LinkedHashSet<DeviceInfoImpl>();
	private String projectPath;
	private String reportName;

	private String errorMessage = null;
	private boolean status = true;

	@Override
	public double getTotalTime() {
		return totalTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public int addStep(final Map<String, Object> stepPropertyMap, final DeviceInfoImpl selectedDevice, final Date timestamp, final List<StepInfo> steps, final String title) {
		totalTime = System.currentTimeMillis() - startTime;
		if (selectedDevice != null) {
			devices.add(selectedDevice);
		}

		// Only a Boolean status counts; a String such as "false" leaves the run status untouched.
		if (stepPropertyMap.containsKey("status") && stepPropertyMap.get("status") instanceof Boolean) {
			if (((Boolean)stepPropertyMap.get("status")) == false) {
				status = false;
				try {
					// A non-String message throws ClassCastException, which is ignored, so
					// errorMessage keeps any earlier value; a later failing step overwrites the
					// message of an earlier one.
					errorMessage = (String) stepPropertyMap.get("errorMessage");
				} catch (final Exception ex) {

				}
				if (errorMessage == null) {
					errorMessage = "Unknown error message";
				}

			}
		}
		// The return value is always 0 for every step.
		return 0;

	}

	@Override
	public void setReportFile(final File reportFile) {
		this.reportFile = reportFile;
	}

	@Override
	public void setApplicationTitle(final String applicationTitle) {
		this.applicationTitle = applicationTitle;
	}

	@Override
	public void setProjectPath(final String projectDir) {

	}

	@Override
	public void setEnabled(final boolean enabled) {

	}

	@Override
	public File getReportFile() {
		return null;
	}

	@Override
	public List<Map<String, Object>> getStepReports() {
		return null;
	}

	@Override
	public void setTestName(final String testName) {
		this.testName=testName;
	}

	@Override
	public void setLogFile(final String logCatLogPath) {

	}

	@Override
	public String getFailedStepName() {
		return null;
	}

	@Override
	public String getFailedErrorMessage() {
		return null;
	}

	@Override
	public void setReportName(final String reportName) {
		this.reportName = reportName;
	}

	@Override
	public void setProjectDir(final String projectDir) {
		this.projectPath = projectDir;
	}

	@Override
	public void setStatus(final boolean status2) {
		// This can reset status to true after a failure; the stored errorMessage is then left out
		// because cause is written only when status is false.
		this.status = status2;
	}

	@Override
	public String generateReport() {
		DeviceInfoImpl selectedDevice = null;
		if (devices.size() > 0)
			selectedDevice = devices.iterator().next();

		// ReportPropertyWriter receives the Properties object before the duration, name and status
		// below are set on it.
		ReportPropertyWriter.write(selectedDevice, properties, projectPath, reportName);

		totalTime = System.currentTimeMillis() - startTime;
		properties.setProperty("duration", String.valueOf(totalTime));
		properties.setProperty("name", testName != null ? testName : "Untitled");
		properties.setProperty("status", status ? "PASS" : "FAIL");
		if(!status && errorMessage != null)
			properties.setProperty("cause", errorMessage);
		// Returns null unless setReportFile was called with a file.
		return reportFile != null ? reportFile.getAbsolutePath() : null;
	}

	public Properties getProperties() {
		return properties;
	}

	public Map<String, String> getPropertyMap() {
		final Map<String, String> propertyMap = new HashMap<>();
		for (final Map.Entry<Object, Object> entry : this.getProperties().entrySet()) {
			// Keys and values are converted with toString.
			propertyMap.put(entry.getKey().toString(), entry.getValue().toString());
		}
		return propertyMap;
	}
}

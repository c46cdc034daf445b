/*
 * Holds no fields, so every result is fixed and independent of earlier calls or of which instance
 * is used.
 */
package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.imagestudio.documentation.StepInfo;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Sink that discards everything: steps and setters are ignored. generateReport returns "" rather
 * than null, getTotalTime -1 and getStartTime 0.
 */
public class NullReport implements ReportSink {

	@Override
	public long getStartTime() {
		return 0;
	}
	@Override
	public int addStep(final Map<String, Object> stepPropertyMap, final DeviceInfoImpl selectedDevice, final Date timestamp, final List<StepInfo> steps, final String title) {
		return 0;
	}

	@Override
	public String generateReport() {
		return "";
	}

	@Override
	public void setReportFile(final File reportFile) {
	}

	@Override
	public void setApplicationTitle(final String applicationTitle) {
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
		// null rather than an empty list, so callers that iterate the steps must check for null
		// first.
		return null;
	}
	@Override
	public void setTestName(final String testName) {
	}

	@Override
	public void setLogFile(final String logCatLogPath) {

	}

	@Override
	public String getFailedStepName() {
		// null here is what JsonReport returns when no step failed, so this sink always reads as a
		// run without failures.
		return null;
	}

	@Override
	public String getFailedErrorMessage() {
		return null;
	}

	@Override
	public double getTotalTime() {
		return -1;
	}

	@Override
	public void setReportName(final String reportName) {

	}
	@Override
	public void setProjectDir(final String projectDir) {

	}

	@Override
	public void setStatus(final boolean status) {

	}


}

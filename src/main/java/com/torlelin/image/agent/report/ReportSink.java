package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.imagestudio.documentation.StepInfo;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A report that the reporting logic feeds with the steps of one execution and asks to generate at
 * its end. Every report keeps its steps, times and pass/fail status; the settings that only some
 * reports use do nothing by default. A report keeps its output either in a report file (a folder
 * created on set) or in a report directory; setReportFolder hands the folder to both.
 */
public interface ReportSink {

	long getStartTime();

	int addStep(Map<String, Object> stepPropertyMap, DeviceInfoImpl selectedDevice, Date timestamp,
			List<StepInfo> steps, String title);

	String generateReport();

	double getTotalTime();

	String getFailedStepName();

	String getFailedErrorMessage();

	void setApplicationTitle(String applicationTitle);

	void setProjectPath(String projectPath);

	void setTestName(String testName);

	void setStatus(boolean status);

	default void setReportFolder(File reportFolder) {
		if (reportFolder == null) {
			return;
		}
		setReportFile(reportFolder);
		setReportDir(reportFolder);
	}

	default void setReportFile(File reportFile) {
	}

	default File getReportFile() {
		return null;
	}

	default void setReportDir(File reportDir) {
	}

	default File getReportDir() {
		return null;
	}

	/**
	 * The folder that setReportFolder handed in: the report directory, else the report file.
	 */
	default File getReportFolder() {
		File reportDir = getReportDir();
		return reportDir != null ? reportDir : getReportFile();
	}

	/**
	 * The index.html of the report directory, for a report that keeps one; else null.
	 */
	default String getHtmlReportPath() {
		File reportDir = getReportDir();
		return reportDir != null ? new File(reportDir, "index.html").getAbsolutePath() : null;
	}

	default String getCsvReportPath() {
		return null;
	}

	/**
	 * Files the report wrote for the client, each described by a map; none by default.
	 */
	default List<Map<String, Object>> getOutputFiles() {
		return Collections.emptyList();
	}

	default List<Map<String, Object>> getStepReports() {
		return getSteps();
	}

	default List<Map<String, Object>> getSteps() {
		return Collections.emptyList();
	}

	default void setEnabled(boolean enabled) {
	}

	default void setLogFile(String logFilePath) {
	}

	default void setReportName(String reportName) {
	}

	default void setProjectDir(String projectDir) {
	}

	default void setProjectName(String projectName) {
	}

	default void setApplicationVersion(String applicationVersion) {
	}

	default void setCapabilities(Map<String, Object> capabilities) {
	}

	default void setCsvLinkEnabled(boolean enabled) {
	}

	default boolean isCsvLinkEnabled() {
		return false;
	}

	default void setShowImageAsLink(boolean showImageAsLink) {
	}

	default void setCompactMode(boolean compactMode) {
	}

	default void setDeveloper(String developer) {
	}

	default void setDeviceName(String deviceName) {
	}
}

package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;

import java.io.File;
import java.util.Map;

/**
 * Types created by ReporterFactory through Class.newInstance, so every implementation needs an
 * accessible no-argument constructor.
 */
public interface Reporter {

	/**
	 * Collecting all the information. Get the information from the repository.
	 * @param repositoryCopy - the repository
	 * @param deviceGenericInfo - Information about the device
	 */
	int collectInfo(Map<String,Object> repositoryCopy, DeviceGenericInfo deviceGenericInfo);
	
	/**
	 * Generates a report
	 */
	String generateReport();

	/**
	 * Sets the report dir
	 * @param outputDir the report dir
	 */
	void setReportDir(File outputDir);

	/**
	 * Sets the application title
	 * @param applicationTitle the app title
	 */
	void setApplicationTitle (String applicationTitle);

	/**
	 * Sets the project path
	 * @param silkProjectPateh the project path
	 */
	void setProjectPath(String silkProjectPateh);

	/**
	 * Sets the current runnable name
	 * @param currentTestName the test name
	 */
	void setTestName(String currentTestName);

	/**
	 * Whether the current runnable failed
	 * @param failed whether the current runnable failed
	 */
	void setFailed(boolean failed);

	/**
	 * Gets the report dir
	 * @return the report dir
	 */
	File getReportDir();
}

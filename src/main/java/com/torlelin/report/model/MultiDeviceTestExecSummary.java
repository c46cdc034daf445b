/*
 * Summary block of a multi-device run, adding the tested application, project path, user and test
 * name to the status and timing fields inherited from ReportBase.
 */
package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.List;

public class MultiDeviceTestExecSummary extends ReportBase {
	private String testedApplication;
	private String projectPath;
	private String user;
	private String testName;

	/**
	 * Package-private with no setter; getDeviceSummaries returns this same instance, so entries
	 * are added through it. toString does not include the inherited ReportBase fields.
	 */
	List<DeviceSummary> deviceSummaries = new ArrayList<>();

	public String getTestedApplication() {
		return testedApplication;
	}

	public void setTestedApplication(String testedApplication) {
		this.testedApplication = testedApplication;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	public List<DeviceSummary> getDeviceSummaries() {
		return deviceSummaries;
	}

	@Override
	public String toString() {
		return "TestExecSummary [testedApplication=" + testedApplication + ", projectPath=" + projectPath + ", user="
				+ user + ", testName=" + testName + ", deviceSummaries=" + deviceSummaries + "]";
	}
}

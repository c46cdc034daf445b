/*
 * Summary block of a single-device run: tested application, project path and user, plus one
 * DeviceSummary, on top of the status and timing text from ReportBase.
 */
package com.torlelin.report.model;

public class TestExecSummary extends ReportBase {
	private String testedApplication;
	private String projectPath;
	private String user;

	/**
	 * Starts non-null so it can be filled through getDeviceSummary; passing null to the setter
	 * leaves it null.
	 */
	private DeviceSummary deviceSummary = new DeviceSummary();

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

	@Override
	public String toString() {
		return "TestExecSummary [testedApplication=" + testedApplication + ", projectPath=" + projectPath + ", user="
				+ user + ", ReportBase.toString()=" + super.toString() + "]";
	}

	public DeviceSummary getDeviceSummary() {
		return deviceSummary;
	}

	public void setDeviceSummary(DeviceSummary deviceSummary) {
		this.deviceSummary = deviceSummary;
	}
}

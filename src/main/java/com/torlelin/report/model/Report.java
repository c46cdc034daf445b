/*
 * Model of a single-device run, handed to renderReports, which puts each one into the template
 * context as "report". It combines run-wide text fields, one TestExecSummary, an ordered list of
 * ReportResult steps, device monitor samples and two flags. The summary and both lists start
 * non-null and empty, and setters can replace them.
 */
package com.torlelin.report.model;

import imagestudio.ImageStudioApp;

import com.torlelin.monitor.DeviceMonitorSample;

import java.util.ArrayList;
import java.util.List;

public class Report {
	private String title;
	private String status;
	private String duration;
	private TestExecSummary testExecSummary = new TestExecSummary();
	private List<ReportResult> reportResults = new ArrayList<>();
	/**
	 * Read from ImageStudioApp.silk once, when the Report is created. There is no setter, so a
	 * later change to that value does not reach reports that already exist.
	 */
	private boolean silk = ImageStudioApp.silk;
	/** The device monitor's samples taken during the test. */
	private List<DeviceMonitorSample> monitoringSamples = new ArrayList<>();
	/** Whether the report links to the CSV export of its steps. */
	private boolean csvLinkEnabled = false;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSilk() {
		return silk;
	}

	public TestExecSummary getTestExecSummary() {
		return testExecSummary;
	}

	public List<ReportResult> getReportResults() {
		return reportResults;
	}

	@Override
	public String toString() {
		// Prints only the title, status, duration, summary and steps, under the label HtmlReport.
		return "HtmlReport [title=" + title + ", status=" + status + ", duration=" + duration
				+ ", testExecSummary=" + testExecSummary + ", reportResult=" + reportResults
				+ "]";
	}

	public void setTestExecSummary(TestExecSummary testExecSummary) {
		this.testExecSummary = testExecSummary;
		
	}

	public void setReportResults(List<ReportResult> reportResults) {
		this.reportResults = reportResults;
		
	}

	public List<DeviceMonitorSample> getMonitoringSamples() {
		return monitoringSamples;
	}

	public void setMonitoringSamples(List<DeviceMonitorSample> monitoringSamples) {
		this.monitoringSamples = monitoringSamples;
	}

	public boolean isCsvLinkEnabled() {
		return csvLinkEnabled;
	}

	public void setCsvLinkEnabled(boolean csvLinkEnabled) {
		this.csvLinkEnabled = csvLinkEnabled;
	}
}

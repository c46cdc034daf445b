/*
 * Top-level model for a run across several devices, the object renderMultiDeviceReports puts into
 * the template context as "report". It carries a title, status and duration as text, one
 * MultiDeviceTestExecSummary and an ordered list of per-step MultiDeviceReportResult entries.
 */
package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.List;

public class MultiDeviceReport {
	private String title;
	private String status;
	private String duration;

	/**
	 * The summary and the result list both start non-null, so a new report can be filled through
	 * the getters. The setters replace them, and a null passed in stays null.
	 */
	private MultiDeviceTestExecSummary multiDeviceTestExecSummary = new MultiDeviceTestExecSummary();
	private List<MultiDeviceReportResult> multiDeviceReportResults = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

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

	public MultiDeviceTestExecSummary getMultiDeviceTestExecSummary() {
		return multiDeviceTestExecSummary;
	}

	public void setMultiDeviceTestExecSummary(MultiDeviceTestExecSummary multiDeviceTestExecSummary) {
		this.multiDeviceTestExecSummary = multiDeviceTestExecSummary;
	}

	public List<MultiDeviceReportResult> getMultiDeviceReportResults() {
		return multiDeviceReportResults;
	}

	public void setMultiDeviceReportResults(List<MultiDeviceReportResult> multiDeviceReportResults) {
		this.multiDeviceReportResults = multiDeviceReportResults;
	}

	@Override
	public String toString() {
		return "HtmlReport [title=" + title + ", status=" + status + ", duration=" + duration
				+ ", testExecSummary=" + multiDeviceTestExecSummary + ", reportResult=" + multiDeviceReportResults
				+ "]";
	}

}

/*
 * One step of a multi-device run: title, description, status and start time as text, plus the
 * per-device outcomes for that step.
 */
package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.List;

public class MultiDeviceReportResult {
	private String title;
	private String titleDesc;
	private String status;
	private String runStarted;
	/**
	 * There is no setter, so callers fill the list that getDeviceResults returns, which is this
	 * same instance; entries keep the order in which they were added.
	 */
	private List<DeviceResult> deviceResults = new ArrayList<DeviceResult>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleDesc() {
		return titleDesc;
	}

	public void setTitleDesc(String titleDesc) {
		this.titleDesc = titleDesc;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRunStarted() {
		return runStarted;
	}

	public void setRunStarted(String runStarted) {
		this.runStarted = runStarted;
	}

	public List<DeviceResult> getDeviceResults() {
		return deviceResults;
	}

	@Override
	public String toString() {
		return "ReportResult [title=" + title + ", titleDesc=" + titleDesc + ", status=" + status + ", runStarted="
				+ runStarted + ", deviceResults=" + deviceResults + "]";
	}
}

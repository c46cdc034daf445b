package com.torlelin.report.model;

/**
 * One line of the summary page, bound in the "reports" list of summary_report.vm.
 */
public class SummaryReportInfo {
	private String title;
	private String runStarted;
	private String status;
	private String duration;
	private String path;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRunStarted() {
		return runStarted;
	}

	public void setRunStarted(String runStarted) {
		this.runStarted = runStarted;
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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}

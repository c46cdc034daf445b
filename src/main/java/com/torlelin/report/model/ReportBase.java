/*
 * Abstract base for the step and summary models, holding status, timezone, start and completion
 * times, total duration and machine name. Every value is a preformatted string that is stored and
 * returned as given, so nothing here computes durations or checks that completion comes after the
 * start.
 */
package com.torlelin.report.model;

public abstract class ReportBase {
	private String status;
	private String timezone;
	private String runStarted;
	private String runCompleted;
	private String totalDuration;
	private String machineName;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getRunStarted() {
		return runStarted;
	}

	public void setRunStarted(String runStarted) {
		this.runStarted = runStarted;
	}

	public String getRunCompleted() {
		return runCompleted;
	}

	public void setRunCompleted(String runCompleted) {
		this.runCompleted = runCompleted;
	}

	public String getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(String totalDuration) {
		this.totalDuration = totalDuration;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	@Override
	public String toString() {
		// machineName is left out of this text; subclasses add this text to their own through
		// super.toString().
		return "ReportBase [status=" + status + ", timezone=" + timezone + ", runStarted=" + runStarted
				+ ", runCompleted=" + runCompleted + ", totalDuration=" + totalDuration + "]";
	}

}

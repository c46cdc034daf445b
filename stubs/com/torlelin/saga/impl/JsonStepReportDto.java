/*
 * Stand-in for com.torlelin.saga.impl.JsonStepReportDto (the JSON report library, not on Maven
 * Central): one step of a JSON report as it is written to the report file.
 */
package com.torlelin.saga.impl;

import java.util.Map;

public class JsonStepReportDto {
	private String status;
	private String logLine;
	private String title;
	private String text;
	private Long timestamp;
	private Long endTimestamp;
	private Map<String, String> extraInfo;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLogLine() {
		return logLine;
	}

	public void setLogLine(String logLine) {
		this.logLine = logLine;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public Map<String, String> getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Map<String, String> extraInfo) {
		this.extraInfo = extraInfo;
	}
}

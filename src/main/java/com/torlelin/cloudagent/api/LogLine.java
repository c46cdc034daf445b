package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One line of a device log as an agent streams it to the studio: the logcat header fields
 * (severity, process and thread, application, tag, time stamp) and the message.
 */
public class LogLine implements Serializable {

	private static final long serialVersionUID = 1L;

	public String severityLevel;
	public int pid;
	public int tid;
	public String appName;
	public String tag;
	public String timeStamp;
	private String message;

	public LogLine(String severityLevel, int pid, int tid, String appName, String tag, String timeStamp, String message) {
		this.severityLevel = severityLevel;
		this.pid = pid;
		this.tid = tid;
		this.appName = appName;
		this.tag = tag;
		this.timeStamp = timeStamp;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

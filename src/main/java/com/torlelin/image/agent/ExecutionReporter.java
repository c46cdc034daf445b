/*
 * Reports execution: per-session flags and status codes, a time string, and log messages.
 */
package com.torlelin.image.agent;

public interface ExecutionReporter {
	public void setSessionFlag(String sessionId, boolean flag);
	
	public void setTime(String time);

	public void logMessage(String msg);
	
	public int getStatusCode(String sessionId);
}

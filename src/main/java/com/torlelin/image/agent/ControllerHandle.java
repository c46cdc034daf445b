/*
 * Holds one controller with its idle timeout and a running flag, plus two millisecond clock stamps
 * the watchdog compares: the last activity time, set at construction and by updateLastUpdateTime,
 * and the last time the watchdog inspected this handle, set by markCpuCheck.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ControllerInterface;

class ControllerHandle {
	
	ControllerHandle(ControllerInterface ci, int timeout) {
		controller = ci;
		this.timeout = timeout;
		updateLastUpdateTime();
	}
	
	private ControllerInterface controller = null;
	private Long lastUpdateTime = System.currentTimeMillis();
	private boolean isRunning = false;
	private int timeout = 0;
	private Long lastCpuCheckTime = System.currentTimeMillis();
	
	public void setRunning(boolean running) {
		isRunning = running;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public ControllerInterface getController() {
		return controller;
	}
	
	public Long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void updateLastUpdateTime() {
		lastUpdateTime = System.currentTimeMillis();
	}
	
	public int getTimeout() {
		return timeout;
	}

	Long getLastCpuCheckTime() {
		return lastCpuCheckTime;
	}

	void markCpuCheck() {
		lastCpuCheckTime = System.currentTimeMillis();
	}
}

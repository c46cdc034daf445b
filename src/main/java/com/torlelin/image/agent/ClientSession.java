/*
 * Holds one client's controller, last access time and running flag. ClientWatchDog reads them to
 * decide expiry, and ControllerManager updates them on each request.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.Controller;

class ClientSession {
	
	private Controller controller = null;
	private Long lastAccess;
	private boolean running;

	ClientSession(ControllerManager owner, Controller controller) {
		lastAccess = System.currentTimeMillis();
		// Starts as not running, so a new session can expire once it has been idle past its
		// timeout.
		running = false;
		this.controller = controller;
		touch();
	}

	

	public void setRunning(boolean newState) {
		running = newState;
	}

	public boolean isRunning() {
		return running;
	}

	public Controller getController() {
		return controller;
	}

	public Long getLastAccess() {
		return lastAccess;
	}

	public void touch() {
		lastAccess = System.currentTimeMillis();
	}

}

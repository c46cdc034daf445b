package com.torlelin.imagestudio;

import org.apache.log4j.Logger;

/**
 * Whether the studio is monitored by a cloud server: the cloud server monitor starts it when the
 * connection is made and stops it when the connection is lost.
 */
public class StudioMonitor {

	private static final Logger log = Logger.getLogger(StudioMonitor.class);

	private static final StudioMonitor instance = new StudioMonitor();

	private volatile boolean monitoring = false;

	private StudioMonitor() {
	}

	public static StudioMonitor getInstance() {
		return instance;
	}

	public void startMonitor() {
		if (!monitoring) {
			monitoring = true;
			log.info("Studio monitoring started");
		}
	}

	public void stopMonitor() {
		if (monitoring) {
			monitoring = false;
			log.info("Studio monitoring stopped");
		}
	}

	public boolean isMonitoring() {
		return monitoring;
	}
}

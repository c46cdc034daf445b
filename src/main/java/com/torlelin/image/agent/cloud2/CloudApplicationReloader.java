/*
 * Provides one shared instance that asks CloudApplicationsSynchronizer to reload the cloud
 * applications. Any failure is logged and never propagated to the caller, and ReloadTask wraps the
 * call as a Runnable.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.image.agent.cloudserver.CloudApplicationsSynchronizer;

import org.apache.log4j.Logger;
import org.springframework.remoting.RemoteInvocationFailureException;

/**
 * Reload of cloud applications.
 * Cloud 8.3 or later is required
 */
public class CloudApplicationReloader {
	private static CloudApplicationReloader instance = new CloudApplicationReloader();
	private static final Logger log = Logger.getLogger(CloudApplicationReloader.class);
	public boolean enabled = false;
	/**
	 * Guards against re-entry into reloadApplications; the finally block resets it, so a failed
	 * reload never leaves it set.
	 */
	private volatile boolean reloading = false;

	public static CloudApplicationReloader getInstance() {
		return instance;
	}

	/** Reloads the cloud applications unless a reload is already running */
	public final synchronized void reloadApplications() {
		if (reloading) {
			return;
		}
		reloading = true;
		try {
			CloudServerManager.getInstance();
				try {
					CloudApplicationsSynchronizer.getInstance().reload();
				}
				catch (RemoteInvocationFailureException e) {
					log.error("Cannot reload cloud applications. Cloud version does not support cloud applications. Cloud 8.3 or later is required.");
				} catch (Exception e) {
					log.error("Cannot reload cloud applications", e);
				}
		} finally {
			reloading = false;
		}
	}
}

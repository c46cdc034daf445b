/*
 * Runnable wrapper that calls reloadApplications on the given CloudApplicationReloader.
 */
package com.torlelin.image.agent.cloud2;

public final class ReloadTask implements Runnable {

	private CloudApplicationReloader reloader;

	public ReloadTask(CloudApplicationReloader reloader) {
		this.reloader = reloader;
	}

	@Override
	public final void run() {
		reloader.reloadApplications();
	}
}

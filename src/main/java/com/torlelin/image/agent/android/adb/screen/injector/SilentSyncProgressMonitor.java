/*
 * Sync progress monitor that ignores every progress event and never reports cancellation, for
 * ddmlib file transfers that need no feedback.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.SyncService;

public final class SilentSyncProgressMonitor implements SyncService.ISyncProgressMonitor {

	public final void start(int totalWork) {
	}

	public final void stop() {
	}

	public final boolean isCanceled() {
		return false;
	}

	public final void startSubTask(String name) {
	}

	public final void advance(int work) {
	}
}

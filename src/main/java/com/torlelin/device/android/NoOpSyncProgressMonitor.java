/*
 * Sync progress monitor that ignores every progress event and never asks to cancel, so transfers
 * run to completion.
 */
package com.torlelin.device.android;

import com.android.ddmlib.SyncService.ISyncProgressMonitor;

public class NoOpSyncProgressMonitor implements ISyncProgressMonitor{

	@Override
	public void advance(int work) {	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void start(int totalWork) {
		
	}

	@Override
	public void startSubTask(String name) {
	}

	@Override
	public void stop() {

	}

}

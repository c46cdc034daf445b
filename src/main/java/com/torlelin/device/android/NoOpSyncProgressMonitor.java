package com.torlelin.device.android;

import com.android.ddmlib.SyncService.ISyncProgressMonitor;

/**
 * Never cancels and ignores all progress, for sync transfers that need no reporting.
 */
public class NoOpSyncProgressMonitor implements ISyncProgressMonitor{

	@Override
	public void advance(int arg0) {	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void start(int arg0) {
		
	}

	@Override
	public void startSubTask(String arg0) {
	}

	@Override
	public void stop() {

	}

}

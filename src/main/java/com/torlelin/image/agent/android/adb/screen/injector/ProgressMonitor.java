/*
 * Supplies a do-nothing progress monitor for sync file pulls; it ignores the capture passed in,
 * records no progress and never asks to cancel.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.MySyncService;

final class ProgressMonitor implements
		MySyncService.ISyncProgressMonitor {
	ProgressMonitor(ScreenCapture screenCapture) {
	}

	/* ISyncProgressMonitor methods */
	public final void start(int totalWork) {
	}

	public final void stop() {
	}

	public final boolean isCanceled() {
		// Returning false lets every pull run to completion.
		return false;
	}

	public final void startSubTask(String name) {
	}

	public final void advance(int work) {
	}
}

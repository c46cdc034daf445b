/*
 * When run, hands the capture thread's current size, image and rotated flag to its listener, then
 * records delivery through the static setter.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

final class FrameNotifyTask implements Runnable {
	private ScreenCaptureThread captureThread;

	FrameNotifyTask(ScreenCaptureThread screenCaptureThread) {
		this.captureThread = screenCaptureThread;
	}

	@Override
	public final void run() {
		this.captureThread.listener.onFrame(this.captureThread.size, this.captureThread.image,
				this.captureThread.rotated);
		ScreenCaptureThread.setFrameDelivered(captureThread, true);
	}
}
